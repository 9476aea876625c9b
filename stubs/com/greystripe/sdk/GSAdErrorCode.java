// Stand-in for the Greystripe ad SDK's GSAdErrorCode: why an ad fetch failed. Ads are not rebuilt.
package com.greystripe.sdk;

public enum GSAdErrorCode {
	NO_NETWORK,
	SERVER_ERROR
}
