// Stand-in for the GCM client library's GCMRegistrar. Push messaging is a Google service and is not
// rebuilt: register() issues a local registration id and delivers it to the app's GCMIntentService,
// as the push service would; the id is kept in SharedPreferences.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String LOG_TAG = "FSD::GCMRegistrar";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private GCMRegistrar() {
	}

	/**
	 * Throws UnsupportedOperationException below API level 8.
	 */
	public static void checkDevice(Context context) {
		// The library's checkDevice also throws when the com.google.android.gsf package is
		// missing; this stub checks only the API level.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	/**
	 * Throws IllegalStateException when the app declares no <package>.GCMIntentService service.
	 */
	public static void checkManifest(Context context) {
		// The library checks the app's C2D_MESSAGE permission and its GCM broadcast receivers
		// instead; this stub only looks up the GCMIntentService.
		ComponentName service = getServiceComponent(context);
		try {
			context.getPackageManager().getServiceInfo(service, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service " + service.getClassName() + " declared in the manifest");
		}
	}

	/**
	 * Returns "" until registered.
	 */
	public static String getRegistrationId(Context context) {
		// The library also returns an empty id after an app version change clears the stored one;
		// here the id stays until unregistered.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Issues a new registration id for the sender and delivers it to the app's service.
	 */
	public static void register(Context context, String senderId) {
		String registrationId = senderId + ":" + UUID.randomUUID();
		Log.i(LOG_TAG, "Registering sender " + senderId);
		Intent intent = newRegistrationIntent(context);
		intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
		context.startService(intent);
	}

	public static void unregister(Context context) {
		Log.i(LOG_TAG, "Unregistering");
		Intent intent = newRegistrationIntent(context);
		intent.putExtra(EXTRA_UNREGISTERED, getRegistrationId(context));
		context.startService(intent);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	/**
	 * Stores the id the service received; null clears it and the on-server flag.
	 */
	static void storeRegistrationId(Context context, String registrationId) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (registrationId == null) {
			editor.remove(PROPERTY_REG_ID);
			editor.remove(PROPERTY_ON_SERVER);
		} else {
			editor.putString(PROPERTY_REG_ID, registrationId);
		}
		editor.commit();
	}

	private static Intent newRegistrationIntent(Context context) {
		Intent intent = new Intent(INTENT_REGISTRATION);
		ComponentName service = getServiceComponent(context);
		intent.setClassName(service.getPackageName(), service.getClassName());
		return intent;
	}

	private static ComponentName getServiceComponent(Context context) {
		String packageName = context.getPackageName();
		return new ComponentName(packageName, packageName + ".GCMIntentService");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
