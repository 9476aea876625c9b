// Stand-in for the GCM client library's GCMBaseIntentService. Push messaging is a Google service and
// is not rebuilt: this turns the REGISTRATION and RECEIVE intents (from GCMRegistrar, or sent as the
// push service would) into the app's callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

@SuppressWarnings("deprecation")
public abstract class GCMBaseIntentService extends IntentService {

	private static final String LOG_TAG = "FSD::GCMBaseIntentService";

	public GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		String action = intent.getAction();
		// Unlike the library, an error answer goes straight to onError with no retry or backoff,
		// and no RETRY action or wake lock is handled.
		if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (registrationId != null) {
				GCMRegistrar.storeRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				GCMRegistrar.storeRegistrationId(context, null);
				onUnregistered(context, unregistered);
			} else if (error != null) {
				onError(context, error);
			}
		} else if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
			onMessage(context, intent);
		} else {
			Log.w(LOG_TAG, "Unknown action: " + action);
		}
	}
}
