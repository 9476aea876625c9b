/*
 * Callback pair: onStart before the work and onEnd with a success flag and result.
 */
package com.app.fsd.utils;

public interface FetchHandler {

	public void onStart();
	public void onEnd(final boolean res, final Object obj);
}
