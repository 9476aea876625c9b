// Stand-in for the Greystripe ad SDK's GSMobileBannerAdView. Ads are not rebuilt: the banner is a plain
// View and every refresh fails with SERVER_ERROR, as there is no ad server.
package com.greystripe.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GSMobileBannerAdView extends View implements GSAd {

	private final List<GSAdListener> listeners = new ArrayList<GSAdListener>();

	public GSMobileBannerAdView(Context context) {
		super(context);
	}

	public void addListener(GSAdListener listener) {
		listeners.add(listener);
	}

	/**
	 * Reports onFailedToFetchAd with SERVER_ERROR to each listener on the main thread.
	 */
	public void refresh() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (GSAdListener listener : new ArrayList<GSAdListener>(listeners)) {
					listener.onFailedToFetchAd(GSMobileBannerAdView.this, GSAdErrorCode.SERVER_ERROR);
				}
			}
		});
	}
}
