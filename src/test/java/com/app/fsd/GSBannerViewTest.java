/*
 * Builds a GSBannerView on a FavoriteListActivity after TestSupport.reset(). It then runs a
 * fullscreen fetch, a fullscreen display and a banner refresh, and counts the exact messages
 * logged under the tag FSD::GSBannerView.
 */
package com.app.fsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.fsd.ui.GSBannerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GSBannerViewTest {

	@Test
	public void withNoAdServerFetchAndRefreshFailAndNothingIsDisplayed() throws Exception {
		TestSupport.reset();
		GSBannerView ads = new GSBannerView(Robolectric.buildActivity(FavoriteListActivity.class).setup().get());
		// The banner ad view must exist even though no ad is ever served.
		assertNotNull(ads.getGSMobileBannerAdView());

		ads.fetchFullscreen();
		ads.displayFullscreen();
		ads.refreshBanner();
		// Idles the looper so queued callbacks have logged before the messages are counted.
		shadowOf(Looper.getMainLooper()).idle();

		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FSD::GSBannerView"))
			messages.add(item.msg);
		// Exactly two SERVER_ERROR lines and one Ad not ready! line; any extra attempt changes
		// these counts and fails the test.
		assertEquals(2, messages.stream().filter(m -> m.equals("SERVER_ERROR")).count());
		assertEquals(1, messages.stream().filter(m -> m.equals("Ad not ready!")).count());
	}
}
