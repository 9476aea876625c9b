// Stand-in for the Greystripe ad SDK's GSAd: an ad that reports to GSAdListeners. Ads are not rebuilt.
package com.greystripe.sdk;

public interface GSAd {
}
