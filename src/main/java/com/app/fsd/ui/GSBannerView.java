/*
 * Wraps the Greystripe banner view and fullscreen ad, both built from one context, and offers the
 * banner for placement in a layout along with calls to fetch, display and refresh. The fullscreen
 * ad works in two steps: fetchFullscreen starts a fetch only when no ad is ready, and
 * displayFullscreen shows the ad only if one is ready by then, otherwise it just logs. The two
 * listeners react only to fetch failures, which they log; every other callback is empty.
 */
package com.app.fsd.ui;

import android.content.Context;
import android.util.Log;

import com.greystripe.sdk.GSAd;
import com.greystripe.sdk.GSAdErrorCode;
import com.greystripe.sdk.GSAdListener;
import com.greystripe.sdk.GSFullscreenAd;
import com.greystripe.sdk.GSMobileBannerAdView;

/**
 * Holds one banner ad and one fullscreen ad of its own.
 */
public class GSBannerView
{
    private static final String LOG_TAG = "FSD::GSBannerView";

    private GSFullscreenAd myFullscreenAd;
    private GSMobileBannerAdView myBannerAd;

    private Context context;

    public GSBannerView(Context context)
    {
        this.context = context;

        initialize();
    }

    /**
     * This method is public, and calling it again replaces both ads and their listeners with new
     * instances.
     */
    public void initialize()
    {
        myFullscreenAd = new GSFullscreenAd(context);
        myBannerAd = new GSMobileBannerAdView(context);

        myBannerAd.addListener(new MyBannerListener());
        myFullscreenAd.addListener(new MyFullscreenListener());
    }

    /**
     * Callers place this view in their layout; refreshBanner refreshes the same instance.
     */
    public GSMobileBannerAdView getGSMobileBannerAdView()
    {
        return myBannerAd;
    }

    public void fetchFullscreen()
    {
        Log.d(LOG_TAG, "fetchFullscreen");

        // Begin fetching an ad if we don't have one ready
        if (!myFullscreenAd.isAdReady())
        {
            myFullscreenAd.fetch();
        }
        else
        {
            // An ad has been previously fetched and is ready to be displayed.
            Log.d(LOG_TAG, "Ad ready!  Display it!");
        }
    }

    public void displayFullscreen()
    {
        Log.d(LOG_TAG, "displayFullscreen");
        if (myFullscreenAd.isAdReady())
        {
            myFullscreenAd.display();
        }
        else
        {
            // No ad is ready, so there is nothing to display here.
            Log.d(LOG_TAG, "Ad not ready!");
        }
    }

    public void refreshBanner()
    {
        // Refreshes the banner held by this object; the fullscreen ad is unaffected.
        myBannerAd.refresh();
    }

    /**
     * Only fetch failures are handled; they are logged under this class's tag.
     */
    private class MyBannerListener implements GSAdListener
    {
        public void onFetchedAd(GSAd ad)
        {
        }

        public void onFailedToFetchAd(GSAd ad, GSAdErrorCode error)
        {
            String errorString = error.toString();
            Log.e(LOG_TAG, errorString);
        }

        public void onAdClickthrough(GSAd ad)
        {
        }

        public void onAdExpansion(GSAd ad)
        {
        }

        public void onAdCollapse(GSAd ad)
        {
        }

        public void onAdDismissal(GSAd ad)
        {
        }
    }

    /**
     * Fetch failures of the fullscreen ad are logged with the same tag as banner failures.
     */
    private class MyFullscreenListener implements GSAdListener
    {
        public void onFetchedAd(GSAd ad)
        {
        }

        public void onFailedToFetchAd(GSAd ad, GSAdErrorCode error)
        {
            String errorString = error.toString();
            Log.e(LOG_TAG, errorString);
        }

        public void onAdClickthrough(GSAd ad)
        {
        }

        public void onAdExpansion(GSAd ad)
        {
        }

        public void onAdCollapse(GSAd ad)
        {
        }

        public void onAdDismissal(GSAd ad)
        {
        }
    }
}
