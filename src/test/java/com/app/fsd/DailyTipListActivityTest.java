/*
 * Drives DailyTipListActivity against the test server. It covers paging with Load more, image
 * loading and its file cache, the offline error and retry, category filtering reached through the
 * Categories tab, and an empty category. Row counts come from the list adapter and are polled with
 * TestSupport.waitFor, because tips and images arrive off the main thread. One test reaches into
 * ImageLoader's private executor to wait for every image load, then checks that a reused row keeps
 * the image of its latest binding.
 */
package com.app.fsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.fsd.entities.DailyTip;
import com.app.fsd.adapters.DailyTipListAdapter;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.ui.ImageLoader;
import com.app.fsd.utils.FileCache;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DailyTipListActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/**
	 * Counts the tips bound to the list, not just the rows on screen.
	 */
	private static int rows(DailyTipListActivity activity) {
		return ((ListView) activity.findViewById(R.id.dtlListView)).getAdapter().getCount();
	}

	@Test
	public void showsRowsAndLoadsMoreDownToTheOldestTip() throws Exception {
		final DailyTipListActivity activity = Robolectric.buildActivity(DailyTipListActivity.class).setup().get();
		// The first page holds four tips, and each Load more adds the next page.
		TestSupport.waitFor(() -> rows(activity) == 4);
		ListView list = (ListView) activity.findViewById(R.id.dtlListView);
		assertEquals(View.VISIBLE, list.getVisibility());

		// A row shows the tip image, loaded and cached, and up to five product thumbnails.
		DailyTip newest = DailyTipList.instance.get(0);
		// getView with no recycled view builds a fresh row for the newest tip, outside the list's
		// own layout pass.
		View row = list.getAdapter().getView(0, null, list);
		final ImageView image = (ImageView) row.findViewById(R.id.ivDtlDailyTip);
		TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		// FileCache.getFile names the file from the illustration URL, so its existence shows the
		// download was written to disk.
		assertTrue(new FileCache(activity).getFile(newest.getIlustration()).exists());
		assertEquals(View.VISIBLE, row.findViewById(R.id.ivDtlProduct5).getVisibility());
		row.findViewById(R.id.ivDtlProduct2).performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(DailyTipActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(newest.getId(), opened.getIntExtra("dailyTipId", 0));
		// Tapping the second thumbnail passes the id of product index 1, so the tip screen can
		// open at that product.
		assertEquals(newest.getProducts().get(1).getId(), opened.getIntExtra("productId", 0));

		final View loadMore = activity.findViewById(R.id.rlLoadMore);
		loadMore.performClick();
		TestSupport.waitFor(() -> rows(activity) == 8);
		loadMore.performClick();
		// The third page brings only three tips, 4 + 4 + 3 = 11, yet the button stays visible;
		// only a load that adds nothing hides it.
		TestSupport.waitFor(() -> rows(activity) == 11);
		assertEquals(View.VISIBLE, loadMore.getVisibility());
		loadMore.performClick();
		TestSupport.waitFor(() -> loadMore.getVisibility() != View.VISIBLE);
		assertEquals(11, rows(activity));
		// INVISIBLE rather than GONE, so the button keeps its space in the layout.
		assertEquals(View.INVISIBLE, loadMore.getVisibility());
	}

	/**
	 * The centre pixel serves as a fingerprint for comparing which image a view shows.
	 */
	private static int colour(ImageView image) {
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	@Test
	public void aReusedRowKeepsItsNewImageWhenTheEarlierLoadEndsLater() throws Exception {
		// Emptying the loader's cache first means the older tip's image has to be fetched rather
		// than found in memory.
		ImageLoader.clearCache();
		final DailyTipListActivity activity = Robolectric.buildActivity(DailyTipListActivity.class).setup().get();
		TestSupport.waitFor(() -> rows(activity) == 4);
		activity.findViewById(R.id.rlLoadMore).performClick();
		TestSupport.waitFor(() -> rows(activity) == 8);
		ListView list = (ListView) activity.findViewById(R.id.dtlListView);
		DailyTipListAdapter adapter = (DailyTipListAdapter) list.getAdapter();

		// The newest tip's image is in memory once a row has shown it.
		View row = adapter.getView(0, null, list);
		final ImageView image = (ImageView) row.findViewById(R.id.ivDtlDailyTip);
		TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		int newest = colour(image);

		// The row is bound to an older tip not shown yet, whose image must load, then at once
		// reused for the newest tip, whose image shows from memory.
		adapter.getView(7, row, list);
		adapter.getView(0, row, list);
		Field field = ImageLoader.class.getDeclaredField("executorService");
		field.setAccessible(true);
		final ThreadPoolExecutor loads = (ThreadPoolExecutor) field.get(adapter.imageLoader);
		// Waits until the executor has finished every task it was given, including the pending
		// load for row 7.
		TestSupport.waitFor(() -> loads.getCompletedTaskCount() == loads.getTaskCount());
		TestSupport.waitFor(() -> true);
		assertEquals(newest, colour(image));
	}

	@Test
	public void offlineWithNothingCachedShowsErrorThenTryAgainLoads() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, InternetConnectionStatus.isOnline returns false, so the activity
		// shows the error table in place of the list.
		shadowOf(cm).setActiveNetworkInfo(null);
		final DailyTipListActivity activity = Robolectric.buildActivity(DailyTipListActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tblConnectionError).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.dtlListView).getVisibility());

		// The saved NetworkInfo is restored before Try again, so the retry sees the device online.
		shadowOf(cm).setActiveNetworkInfo(online);
		activity.findViewById(R.id.btnTryAgain).performClick();

		TestSupport.waitFor(() -> rows(activity) == 4);
		assertEquals(View.GONE, activity.findViewById(R.id.tblConnectionError).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dtlListView).getVisibility());
	}

	@Test
	public void categoriesTabListsCategoriesAndOneCategoryNarrowsTheList() throws Exception {
		DailyTipListActivity home = Robolectric.buildActivity(DailyTipListActivity.class).setup().get();
		// The home screen's own tab is selected, and Toolbar.setSelected leaves a selected tab
		// unclickable.
		assertFalse(home.findViewById(R.id.tabHome).isClickable());
		home.findViewById(R.id.tabCategories).performClick();
		Intent categories = shadowOf(home).getNextStartedActivity();
		assertEquals(CategoryListActivity.class.getName(), categories.getComponent().getClassName());

		CategoryListActivity categoryList = Robolectric.buildActivity(CategoryListActivity.class, categories).setup().get();
		// textView4 is a cell of the category table, filled in the enum's declared order.
		TextView dress = (TextView) categoryList.findViewById(R.id.textView4);
		assertEquals("Dress", dress.getText().toString());
		dress.performClick();
		Intent dressList = shadowOf(categoryList).getNextStartedActivity();
		assertEquals("Dress", dressList.getStringExtra("category"));
		// The header's left button runs onBackPressed, which finishes the category list.
		categoryList.findViewById(R.id.header_left_btn).performClick();
		assertTrue(categoryList.isFinishing());

		final DailyTipListActivity activity = Robolectric.buildActivity(DailyTipListActivity.class, dressList).setup().get();
		// Only three of the server's tips are in the Dress category.
		TestSupport.waitFor(() -> rows(activity) == 3);
		ListView list = (ListView) activity.findViewById(R.id.dtlListView);
		for (int i = 0; i < 3; i++)
			assertEquals("Dress", ((DailyTip) list.getAdapter().getItem(i)).getCategory());
		assertEquals("Dress", ((TextView) activity.findViewById(R.id.header_text)).getText().toString());
		// In a category list both tabs stay clickable, so the user can get back to the full list
		// or to the categories.
		assertTrue(activity.findViewById(R.id.tabCategories).isClickable());
		assertTrue(activity.findViewById(R.id.tabHome).isClickable());

		// Load more in the category finds nothing older and hides itself.
		final View loadMore = activity.findViewById(R.id.rlLoadMore);
		assertEquals(View.VISIBLE, loadMore.getVisibility());
		loadMore.performClick();
		TestSupport.waitFor(() -> loadMore.getVisibility() == View.INVISIBLE);
		assertEquals(3, rows(activity));
	}

	@Test
	public void emptyCategorySaysSoAndOffersNoLoadMore() throws Exception {
		// The server has no tips in Pant, so the first load already finds the category empty.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyTipListActivity.class).putExtra("category", "Pant");
		ActivityController<DailyTipListActivity> controller = Robolectric.buildActivity(DailyTipListActivity.class, intent).setup();
		final TextView empty = (TextView) controller.get().findViewById(R.id.tvDailyTipsEmpty);
		TestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals("No daily tips in category Pant", empty.getText().toString());
		// With nothing loaded there is no page to continue from, so Load more is never offered.
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.rlLoadMore).getVisibility());
	}
}
