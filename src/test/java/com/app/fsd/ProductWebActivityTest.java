/*
 * Follows a product from the tip pager to its shop page. DailyTipActivity is opened on one product
 * and its current page is clicked to start ProductWebActivity. That activity's WebView must load
 * the product's eshop URL and reload once on the refresh button. Picking the last share-chooser
 * item must copy that URL to the clipboard and finish the activity.
 */
package com.app.fsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.app.fsd.adapters.DailyTipPagerAdapter;
import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProductWebActivityTest {

	@Test
	public void productTapOpensItsShopAndShareCopiesTheLink() throws Exception {
		TestSupport.reset();
		TestSupport.loadTips();
		DailyTip tip = DailyTipList.instance.get(0);
		Product product = tip.getProducts().get(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyTipActivity.class)
				.putExtra("dailyTipId", tip.getId()).putExtra("productId", product.getId());
		DailyTipActivity tipActivity = Robolectric.buildActivity(DailyTipActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) tipActivity.findViewById(R.id.viewPagerDailyTip);

		((DailyTipPagerAdapter) pager.getAdapter()).getPageView(pager.getCurrentItem()).performClick();
		Intent shop = shadowOf(tipActivity).getNextStartedActivity();
		assertEquals(ProductWebActivity.class.getName(), shop.getComponent().getClassName());

		ProductWebActivity activity = Robolectric.buildActivity(ProductWebActivity.class, shop).setup().get();
		// The WebView is read as child 0 of flWebContainer rather than by id.
		WebView web = (WebView) ((FrameLayout) activity.findViewById(R.id.flWebContainer)).getChildAt(0);
		assertEquals(product.getEshopUrl(), shadowOf(web).getLastLoadedUrl());

		activity.findViewById(R.id.btnWebRefresh).performClick();
		// The shadow counts reload calls; exactly one must follow a single click.
		assertEquals(1, shadowOf(web).getReloadInvocations());

		activity.findViewById(R.id.webheader_share_btn).performClick();
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListAdapter items = chooser.getListView().getAdapter();
		// Copy link is expected as the last entry, so its index is count minus one however many
		// other share targets the chooser lists.
		int last = items.getCount() - 1;
		assertEquals("Copy link", items.getItem(last).toString());
		shadowOf(chooser).clickOnItem(last);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(product.getEshopUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Copying the link also finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
