// Stand-in for the Greystripe ad SDK's GSFullscreenAd. Ads are not rebuilt: there is no ad server, so
// every fetch fails with SERVER_ERROR, no ad is ever ready and display() shows nothing.
package com.greystripe.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GSFullscreenAd implements GSAd {

	private static final String LOG_TAG = "FSD::GSFullscreenAd";

	private final List<GSAdListener> listeners = new ArrayList<GSAdListener>();

	public GSFullscreenAd(Context context) {
	}

	public void addListener(GSAdListener listener) {
		listeners.add(listener);
	}

	/**
	 * Reports onFailedToFetchAd with SERVER_ERROR to each listener on the main thread.
	 */
	public void fetch() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (GSAdListener listener : new ArrayList<GSAdListener>(listeners)) {
					listener.onFailedToFetchAd(GSFullscreenAd.this, GSAdErrorCode.SERVER_ERROR);
				}
			}
		});
	}

	public boolean isAdReady() {
		return false;
	}

	public void display() {
		Log.d(LOG_TAG, "No ad to display");
	}
}
