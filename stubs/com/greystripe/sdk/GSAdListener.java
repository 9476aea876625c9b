// Stand-in for the Greystripe ad SDK's GSAdListener: ad events. Ads are not rebuilt.
package com.greystripe.sdk;

public interface GSAdListener {
	public void onFetchedAd(GSAd ad);

	public void onFailedToFetchAd(GSAd ad, GSAdErrorCode error);

	public void onAdClickthrough(GSAd ad);

	public void onAdExpansion(GSAd ad);

	public void onAdCollapse(GSAd ad);

	public void onAdDismissal(GSAd ad);
}
