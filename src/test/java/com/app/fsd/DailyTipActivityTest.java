/*
 * Opens DailyTipActivity for the first loaded tip and checks its pager, the clearing of the tip's
 * new flag in memory and in the saved settings, the favorites toggle and the Pin It link. Each
 * test starts from TestSupport.reset and loadTips, so tip is the first tip in the loaded list.
 */
package com.app.fsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Favorites;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DailyTipActivityTest {

	private DailyTip tip;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.loadTips();
		tip = DailyTipList.instance.get(0);
	}

	/**
	 * The extras name the tip, the product to open at and the source tab; open(0) is used where
	 * the starting page does not matter.
	 */
	private ActivityController<DailyTipActivity> open(int productId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyTipActivity.class)
				.putExtra("dailyTipId", tip.getId()).putExtra("productId", productId).putExtra("sourceTab", "tabHome");
		return Robolectric.buildActivity(DailyTipActivity.class, intent).setup();
	}

	@Test
	public void opensAtTheProductClearsTheNewFlagAndKeepsItsPageAcrossAPause() throws Exception {
		// The tip is marked new both in memory and in the saved settings, so the test can see the
		// activity clear both.
		tip.setIsNew(true);
		ApplicationSettings.instance.newDailyTips.addNewDailyTip(tip.getId());
		ApplicationSettings.instance.Save(RuntimeEnvironment.getApplication());
		ActivityController<DailyTipActivity> controller = open(tip.getProducts().get(1).getId());
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.viewPagerDailyTip);

		// Pages: finish, tip, products, finish.
		assertEquals(tip.getProducts().size() + 3, pager.getAdapter().getCount());
		// Pages run finish, tip, then the products, so product index 1 sits at page 3: 0 is
		// finish, 1 the tip, 2 product 0 and 3 product 1.
		assertEquals(3, pager.getCurrentItem());
		assertFalse(tip.isNew());
		ApplicationSettings saved = new ApplicationSettings();
		saved.Load(RuntimeEnvironment.getApplication());
		assertFalse(saved.newDailyTips.isDailyTipNew(tip.getId()));

		controller.get().findViewById(R.id.btnNextDailyTip).performClick();
		assertEquals(4, pager.getCurrentItem());
		// Pausing and resuming must not reset the pager to the page of the product it opened at.
		controller.pause().resume();
		pager = (ViewPager) controller.get().findViewById(R.id.viewPagerDailyTip);
		assertEquals(4, pager.getCurrentItem());
		controller.get().findViewById(R.id.btnPrevDailyTip).performClick();
		assertEquals(3, pager.getCurrentItem());
	}

	@Test
	public void heartTogglesTheTipInSavedFavorites() throws Exception {
		DailyTipActivity activity = open(0).get();

		activity.findViewById(R.id.soctabVaforites).performClick();
		assertEquals(activity.getString(R.string.message_addedtofavorites), ShadowToast.getTextOfLatestToast());
		// A new Favorites object that loads the file checks the saved copy, not just the
		// activity's own state.
		Favorites saved = new Favorites();
		saved.Load(activity);
		assertNotNull(saved.getDailyTipById(tip.getId()));

		activity.findViewById(R.id.soctabVaforites).performClick();
		assertEquals(activity.getString(R.string.message_removedfromfavorites), ShadowToast.getTextOfLatestToast());
		saved.Load(activity);
		assertNull(saved.getDailyTipById(tip.getId()));
	}

	@Test
	public void pinItPinsTheShownIllustrationWithItsDescription() throws Exception {
		DailyTipActivity activity = open(0).get();

		activity.findViewById(R.id.soctabPinterest).performClick();

		Intent pin = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pin.getAction());
		Uri uri = pin.getData();
		// The illustration URL is passed as both the pinned media and the page link.
		assertEquals(tip.getIlustration(), uri.getQueryParameter("media"));
		assertEquals(tip.getIlustration(), uri.getQueryParameter("url"));
		assertTrue(uri.getQueryParameter("description").startsWith("My new fashion must"));
	}
}
