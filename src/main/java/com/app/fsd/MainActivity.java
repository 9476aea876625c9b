/*
 * Launcher splash that loads settings and favorites and registers the device with GCM, sending the
 * registration id to the server. After a two-second delay it trims the file cache, loads the daily
 * tips and routes to IntroActivity, TutorialActivity or DailyTipListActivity. An "EXIT" extra on
 * its own intent, kept across instance state, marks that routing has happened. The next onResume
 * that sees it stops the sync service and finishes. GCMReceiver listens for the ON_REGISTERED
 * broadcast and runs the same sending task with the id it carries.
 */
package com.app.fsd;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Favorites;
import com.app.fsd.service.BackgroudSyncService;
import com.app.fsd.utils.FSDDate;
import com.app.fsd.utils.FetchHandler;
import com.app.fsd.utils.FileCache;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends Activity {
	private static final String LOG_TAG = "FSD::MainActivity";
	private IntentFilter onRegisteredFilter;

	private GCMReceiver gcmReceiver;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		ProgressBar pregress = (ProgressBar) findViewById(R.id.loading_progress);
		// The old filter is cleared before the spinner is tinted a semi-transparent white.
		pregress.getIndeterminateDrawable().clearColorFilter();
		pregress.getIndeterminateDrawable().setColorFilter(0x88ffffff, PorterDuff.Mode.SRC_ATOP);

		// A recreated instance whose routing already happened copies the flag back onto its
		// intent, so onResume finishes it instead of running the splash again.
		if (savedInstanceState != null && savedInstanceState.getBoolean("EXIT")) {
			getIntent().putExtra("EXIT", true);
		} else {

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// This is read before Load is called, since first run is decided by whether saved
			// settings already exist.
			final boolean isFirstTime = !ApplicationSettings.instance.exist(getApplicationContext());

			ApplicationSettings.instance.setScreenSize(metrics.widthPixels, metrics.heightPixels);
			ApplicationSettings.instance.Load(getApplicationContext());
			Favorites.instance.Load(getApplicationContext());

			gcmReceiver = new GCMReceiver();
			onRegisteredFilter = new IntentFilter();
			onRegisteredFilter.addAction("com.app.fsd.ON_REGISTERED");
			registerReceiver(gcmReceiver, onRegisteredFilter);

			// memClass is the per-app heap limit in megabytes, and cacheSize is one eighth of it
			// in bytes; for example, 64 gives 8,388,608. Both values are only logged.
			int memClass = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();
			int cacheSize = 1048576 * memClass / 8;
			Log.d(LOG_TAG, "Memory Class :" + memClass);
			Log.d(LOG_TAG, "Memory Cache size : " + cacheSize);

			registerDeviceToGCM();

			// The Handler is bound to the main thread, and the 2000 ms delay keeps the splash on
			// screen before loading.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The worker thread prepares a Looper but immediately posts all of its work
					// back with runOnUiThread, so the cache check and the Load call run on the
					// main thread.
					Thread loadThread = new Thread() {
						@Override
						public void run() {
							Looper.prepare(); // initialize Looper

							MainActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									FileCache fc = new FileCache(MainActivity.this.getApplicationContext());
									// The cache is cleared on first run, or when getSize exceeds
									// 200 with an SD card mounted and 50 without one.
									int limit = fc.hasSDCardMounted() ? 200 : 50;
									if (isFirstTime || fc.getSize() > limit) {
										FileCache.clear();
									}

									// loading daily tips
									DailyTipList.instance.Load(MainActivity.this, true, new FetchHandler() {
										@Override
										public void onStart() {
										}

										@Override
										public void onEnd(boolean result, Object data) {
											// The intro is shown only to a returning user after a
											// successful load, and only when the newest tip (index
											// 0) is for today's date and marked new.
											if (result && !isFirstTime && DailyTipList.instance != null
													&& DailyTipList.instance.size() != 0) {

												DailyTip lastDailyTip = DailyTipList.instance.get(0);
												if (FSDDate.isDailyTipForCurrentDate(lastDailyTip.getDayOfDaily())
														&& lastDailyTip.isNew()) {
													Intent intent = new Intent(MainActivity.this, IntroActivity.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(intent);
													overridePendingTransition(0, 0);
													// The flag set here lets onResume finish this
													// activity when the user comes back, and the return
													// skips the other routes.
													getIntent().putExtra("EXIT", true);
													return;
												}
											}

											if (isFirstTime) {
												Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												startActivity(intent);
												overridePendingTransition(0, 0);
											} else {
												Intent intent = new Intent(MainActivity.this, DailyTipListActivity.class);
												// Returning users go to the tip list. First-time
												// users go to the tutorial above.
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
												startActivity(intent);
												overridePendingTransition(0, 0);
											}

											getIntent().putExtra("EXIT", true);

										}
									});

								}
							});
						}
					};

					loadThread.start();

				}
			}, 2000L);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The static isStarted flag keeps a second start request from being sent, and the sync
		// interval travels as an extra.
		if (!BackgroudSyncService.isStarted) {
			Intent syncService = new Intent(getApplicationContext(), BackgroudSyncService.class);
			syncService.putExtra("syncInterval", ApplicationSettings.instance.serviceSyncInterval);
			startService(syncService);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Exit path: stops the sync service; onDestroy drops the receiver registered in onCreate.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			// clean service
			if (BackgroudSyncService.isStarted) {
				final Intent syncService = new Intent(getApplicationContext(), BackgroudSyncService.class);
				stopService(syncService);
			}

			finish();
		} else {
			// Being offline only produces a toast here. Routing continues either way.
			if (!InternetConnectionStatus.getInstance(this).isOnline(this)) {
				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(MainActivity.this,
								MainActivity.this.getResources().getText(R.string.message_internetconnection_problem),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The flag is saved so that a recreated instance sees it in onCreate.
		outState.putBoolean("EXIT", getIntent().getBooleanExtra("EXIT", false));
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// gcmReceiver is created only in onCreate's non-restoring branch, so it may be null here.
		if (gcmReceiver != null)
			unregisterReceiver(gcmReceiver);
	}

	private void registerDeviceToGCM() {
		// When offline, registration is skipped for this launch.
		if (!InternetConnectionStatus.getInstance(this).isOnline(this)) {
			return;
		}

		// checkDevice throws on a device that cannot use GCM, and the error is logged and
		// registration abandoned.
		try {
			GCMRegistrar.checkDevice(this);
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage());
			return;
		}

		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);

		// An empty id starts an asynchronous registration. GCMReceiver, registered for
		// ON_REGISTERED, sends on whatever id that broadcast carries.
		if (regId.equals("")) {
			String gcmSenserId = ApplicationSettings.instance.gcmSenserId;
			GCMRegistrar.register(this, gcmSenserId);
		} else {
			Log.i(LOG_TAG, "GCM alerdy registered.");

			// An existing id is sent to the server again on every launch that gets this far.
			new GCMSendRegistrationIdTask(this, regId).execute();
		}
	}

	/**
	 * 
	 * GCMSendRegistrationIdTask used to send the GCM registration id to the server
	 * 
	 */
	private final class GCMSendRegistrationIdTask extends AsyncTask<String, Void, WebResponse> {
		/**
		 * Up to five POST attempts, with waits that start near two seconds and double after each
		 * failure.
		 */
		private final static int MAX_ATTEMPTS = 5;
		private final static int BACKOFF_MILLI_SECONDS = 2000;

		private Random random = null;
		private String registrationId;
		private Activity activity;
		private boolean internetAccess = false;

		public GCMSendRegistrationIdTask(Activity activity, String registrationId) {
			this.activity = activity;
			this.registrationId = registrationId;

			random = new Random();
		}

		@Override
		protected void onPreExecute() {

			// This runs on the UI thread before doInBackground reads the flag. When offline, no
			// attempt is made and the result is null.
			internetAccess = true;
			if (!InternetConnectionStatus.getInstance(this.activity).isOnline(this.activity)) {
				internetAccess = false;

				MainActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, getResources().getText(R.string.message_internetconnection_problem),
								Toast.LENGTH_SHORT).show();
					}
				});
			}

		}

		@Override
		protected WebResponse doInBackground(String... regIds) {

			if (internetAccess) {
				// The first wait is 2000 ms plus 0–999 ms of jitter, doubled after each failure.
				// Starting at 2500, the waits are 2500, 5000, 10000 and 20000 ms, and the fifth
				// failure breaks out without sleeping.
				long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
				for (int i = 1; i <= MAX_ATTEMPTS; i++) {
					Log.d(LOG_TAG, "GCM Server" + " Attempt #" + i + " to register");

					String registerUrl = ApplicationSettings.instance.getRegisterUrl();

					List<NameValuePair> postParams = new ArrayList<NameValuePair>(2);
					postParams.add(new BasicNameValuePair("device_id", registrationId));
					postParams.add(new BasicNameValuePair("device_type", "android"));

					WebResponse response = WebClient.executeHttpPost(registerUrl, postParams);

					// Only an HTTP 200 counts as success. Any other status, or no response, is
					// logged and retried.
					if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						return response;
					}

					String responseData = "";
					if (response != null)
						responseData = response.getData();

					Log.e(LOG_TAG, "Failed to register on attempt " + i + " " + responseData);

					if (i == MAX_ATTEMPTS) {
						break;
					}

					try {
						Log.d(LOG_TAG, "Sleeping for " + backoff + " ms before retry");
						Thread.sleep(backoff);
					} catch (InterruptedException e) {
						Log.d(LOG_TAG, "Thread interrupted: abort remaining retries!");
						// The interrupt status is restored and the remaining attempts are
						// abandoned, returning null.
						Thread.currentThread().interrupt();
						return null;
					}

					// increase backoff exponentially
					backoff *= 2;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(WebResponse response) {

			// Success marks the device as registered on the server. Any failure, including the
			// offline null, unregisters the device from GCM.
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				GCMRegistrar.setRegisteredOnServer(activity, true);

				Log.i(LOG_TAG, "GCM Registration successfully");
			} else {
				if (response == null) {
					Log.e(LOG_TAG, "HttpResponse is null");
				} else {
					Log.e(LOG_TAG, "Status: " + response.getStatusLine().getStatusCode());

					String errResponse = response.getData();
					Log.e(LOG_TAG, "Message: " + errResponse);
				}

				GCMRegistrar.unregister(activity);
			}
		}
	}

	private class GCMReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The id is taken from the broadcast extra as is and passed on as device_id.
			String regId = intent.getStringExtra("gcm_registration_id");

			new GCMSendRegistrationIdTask(MainActivity.this, regId).execute();

		}

	}
}
