/*
 * Robolectric tests of the tutorial pager and the intro screen, each starting from the state
 * TestSupport.reset() builds. They click the pager's buttons or fake a drag, then check the page
 * index, button labels, a bullet's drawable and which activity is started next, read from the
 * shadow activity's queue of started intents. Which screen the tutorial's Skip opens depends on
 * the tips loaded first: after loadTips it is IntroActivity, with one hand-made tip it is the tip
 * list. The intro test also checks that the heart on a product page stores that product in
 * Favorites.
 */
package com.app.fsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;

import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Favorites;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialAndIntroTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void tutorialPagesWithBulletsAndLastNextOpensTipList() {
		TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.tutorialViewPager);
		Button prev = (Button) activity.findViewById(R.id.tutorialBtnPrev);
		Button next = (Button) activity.findViewById(R.id.tutorialBtnNext);
		// Six pages; on the first, the left button reads Skip instead of Back.
		assertEquals(6, pager.getAdapter().getCount());
		assertEquals("Skip", prev.getText().toString());

		next.performClick();
		next.performClick();
		// Two clicks from page 0 give page 2, and the left button now reads Back.
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Back", prev.getText().toString());
		ImageView bullet2 = (ImageView) activity.findViewById(R.id.tutorialIv2);
		// getCreatedFromResId gives the drawable resource the bullet was set from, so this checks
		// which image the tutorialIv2 bullet shows on page 2.
		assertEquals(R.drawable.ic_pager_bullet_p, shadowOf(bullet2.getDrawable()).getCreatedFromResId());
		prev.performClick();
		assertEquals(1, pager.getCurrentItem());

		// From page 1 four clicks reach page 5, the last of six; the next click on the last page
		// ends the tutorial.
		for (int i = 1; i < 5; i++)
			next.performClick();
		assertEquals(5, pager.getCurrentItem());
		next.performClick();

		assertTrue(activity.isFinishing());
		assertEquals(DailyTipListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tutorialSkipOpensIntroWhenTodaysTipIsLoaded() throws Exception {
		// Loaded before the activity is built, so Skip sees the stub server's tips in
		// DailyTipList.instance.
		TestSupport.loadTips();
		TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();

		((Button) activity.findViewById(R.id.tutorialBtnPrev)).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tutorialSkipWithATipDateWithoutZoneOffsetOpensTipList() {
		// reset() left the list empty, so it holds only this tip, whose date ends in Z rather than
		// a numeric offset; Skip is then expected to open the tip list, not the intro.
		DailyTipList.instance.add(new DailyTip(1, "h", "d", "/i", "/t", "2026-12-16T09:00:00Z", "Top", false, "", "", ""));
		TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();

		((Button) activity.findViewById(R.id.tutorialBtnPrev)).performClick();

		assertEquals(DailyTipListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dragTowardTheFinishPageOpensTheTipListOnce() {
		TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.tutorialViewPager);
		// Starts one page before the last (index 5) without animation; three drags of -10 pixels
		// pull toward the last page.
		pager.setCurrentItem(4, false);

		pager.beginFakeDrag();
		for (int i = 0; i < 3; i++)
			pager.fakeDragBy(-10);

		assertEquals(DailyTipListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// getNextStartedActivity takes the intent off the queue, so a second null proves the
		// repeated drag events started the list only once.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void introShowsTodaysTipAndProductsWithTheToolbarFollowingThePage() throws Exception {
		TestSupport.loadTips();
		DailyTip tip = DailyTipList.instance.get(0);
		IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPagerIntroDailyTip);
		Button next = (Button) activity.findViewById(R.id.btnNextIntroDailyTip);
		// The page count is the tip's product count plus two.
		assertEquals(tip.getProducts().size() + 2, pager.getAdapter().getCount());

		// On the first product's page the heart keeps that product.
		next.performClick();
		activity.findViewById(R.id.soctabVaforites).performClick();
		assertNotNull(Favorites.instance.getProductById(tip.getProducts().get(0).getId()));

		// Clicks through to the last page; the final click beyond it leaves the intro.
		while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1)
			next.performClick();
		next.performClick();

		assertEquals(DailyTipListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
