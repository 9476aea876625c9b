/*
 * Runs the favorites screens under Robolectric. Favorites are saved through Favorites.instance. A
 * newly built FavoriteListActivity must read them back, a tapped cell must start FavoriteActivity,
 * and a confirmed long press must delete one entry from both the grid and the saved file. Each
 * test starts from TestSupport.reset(). The shared DailyTipList.instance and Favorites.instance
 * are replaced with new objects before the screen is built, so only what add() persisted can
 * appear.
 */
package com.app.fsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Favorites;
import com.app.fsd.entities.Product;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void gridShowsFavoritesOpensOneAndLongPressDeletes() throws Exception {
		TestSupport.loadTips();
		// Takes the second tip and the third product of the first tip, so the grid holds one tip
		// and one product. This indexing needs loadTips to supply at least two tips and three
		// products in the first one.
		DailyTip tip = DailyTipList.instance.get(1);
		Product product = DailyTipList.instance.get(0).getProducts().get(2);
		Favorites.instance.add(tip, RuntimeEnvironment.getApplication());
		Favorites.instance.add(product, RuntimeEnvironment.getApplication());
		// A fresh launch knows favorites only from the saved file.
		DailyTipList.instance = new DailyTipList();
		Favorites.instance = new Favorites();

		FavoriteListActivity activity = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.gridViewFavorites);
		assertEquals(2, grid.getAdapter().getCount());
		// With favorites present, the empty-state text is INVISIBLE rather than GONE; the third
		// test checks the reverse case.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvFavoritesEmpty).getVisibility());

		// The view is null and the id 0, so the listener gets only position 1. Nothing is really
		// launched: the intent is read from the shadow and FavoriteActivity is built from it.
		grid.performItemClick(null, 1, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(FavoriteActivity.class.getName(), opened.getComponent().getClassName());
		FavoriteActivity favorite = Robolectric.buildActivity(FavoriteActivity.class, opened).setup().get();
		ViewPager pager = (ViewPager) favorite.findViewById(R.id.viewPagerDailyTip);
		// The pager in FavoriteActivity holds both favorites, not only the one that was tapped.
		assertEquals(2, pager.getAdapter().getCount());

		// Calls the long-click listener directly at position 0. The later asserts show this
		// position is the tip; the next test covers the real touch path.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so any work queued by the delete button finishes before the grid
		// is looked up again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((GridView) activity.findViewById(R.id.gridViewFavorites)).getAdapter().getCount());
		// A new Favorites loaded from the file proves the deletion was saved and not only removed
		// from the adapter.
		Favorites saved = new Favorites();
		saved.Load(activity);
		assertNull(saved.getDailyTipById(tip.getId()));
		assertEquals(1, saved.getProducts().size());
	}

	@Test
	public void longPressAsksToDeleteWithoutOpeningTheFavorite() throws Exception {
		TestSupport.loadTips();
		Favorites.instance.add(DailyTipList.instance.get(1), RuntimeEnvironment.getApplication());
		FavoriteListActivity activity = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		GridView grid = (GridView) activity.findViewById(R.id.gridViewFavorites);
		View cell = grid.getChildAt(0);
		// Centre of the first cell, so both touch events land inside it.
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;

		long down = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moves the looper clock 200 ms past the long-press timeout, so the long press fires while
		// the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		// The UP event reuses the DOWN time as its down time, so both events form one gesture. The
		// release after a long press must start no activity.
		grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(ShadowAlertDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noFavoritesShowsTheEmptyText() {
		FavoriteListActivity activity = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		// With nothing saved, the empty text shows and the grid is hidden.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvFavoritesEmpty).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.gridViewFavorites).getVisibility());
	}

	@Test
	public void productWithoutPriceIsStillThereAfterRelaunch() {
		// The first product has a null price and the second a price of 19.5. Both must survive the
		// save, the reset of the singleton and the reload, so a null price must not drop an entry.
		Favorites.instance.add(new Product(1, 1, "Scarf", "", "/i.png", "/t.png", null, "http://shop/1", ""), RuntimeEnvironment.getApplication());
		Favorites.instance.add(new Product(2, 1, "Belt", "", "/i.png", "/t.png", 19.5, "http://shop/2", ""), RuntimeEnvironment.getApplication());
		Favorites.instance = new Favorites();

		FavoriteListActivity activity = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		assertEquals(2, ((GridView) activity.findViewById(R.id.gridViewFavorites)).getAdapter().getCount());
	}
}
