/*
 * Gives the Robolectric tests one shared stub server and a first-launch app state before each
 * test. server() starts the server with the tips data only once per JVM and points twitter4j's
 * OAuth and REST endpoints at it through system properties. reset() calls server(), swaps in new
 * app singletons aimed at the same URL and clears static folder caches, so one test cannot see
 * another's data. waitFor drives the main looper so that callbacks from background work get
 * delivered; loadTips and the tests build on it.
 */
package com.app.fsd;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import com.app.fsd.entities.DailyTipList;
import com.app.fsd.entities.Favorites;
import com.app.fsd.service.BackgroudSyncService;
import com.app.fsd.ui.ImageLoader;
import com.app.fsd.utils.FSDJSON;
import com.app.fsd.utils.FetchHandler;
import com.facebook.android.Facebook;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Shared test set-up: one stub server for the run, the app's singletons reset before each test,
 * and waiting for background work while the main looper runs.
 */
public final class TestSupport {

	/**
	 * Set on the first server() call and never stopped or cleared here, so every test in the JVM
	 * talks to the same server and URL.
	 */
	private static StubServer server;

	private TestSupport() {
	}

	/**
	 * Synchronized so that two first callers cannot start two servers; the twitter4j properties
	 * are set only on that first start.
	 */
	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			server = StubServer.start(0, new File("stubs/data/tips.json"));
			String url = server.url();
			System.setProperty("twitter4j.oauth.requestTokenURL", url + "/oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", url + "/oauth/authorize");
			System.setProperty("twitter4j.oauth.authenticationURL", url + "/oauth/authenticate");
			System.setProperty("twitter4j.oauth.accessTokenURL", url + "/oauth/access_token");
			System.setProperty("twitter4j.restBaseURL", url + "/1.1/");
		}
		return server;
	}

	/**
	 * Fresh app state pointed at the stub server, as on a first launch.
	 */
	public static StubServer reset() throws Exception {
		StubServer s = server();
		// A new instance instead of clearing fields, so nothing an earlier test set survives;
		// serverUrl and the screen size must then be set on this new object.
		ApplicationSettings.instance = new ApplicationSettings();
		ApplicationSettings.instance.serverUrl = s.url();
		ApplicationSettings.instance.setScreenSize(480, 800);
		DailyTipList.instance = new DailyTipList();
		DailyTipList.instanceInCategory = new DailyTipList();
		Favorites.instance = new Favorites();
		BackgroudSyncService.isStarted = false;
		// Ends in a slash because the Facebook class appends Graph paths such as
		// oauth/access_token straight onto it.
		Facebook.GRAPH_URL = s.url() + "/graph/";
		// These caches hold folders of an earlier test's app.
		setStatic(Favorites.class, "privateDir", null);
		setStatic(FSDJSON.class, "privateDir", null);
		setStatic(ImageLoader.class, "fileCache", null);
		return s;
	}

	/**
	 * Reaches private static fields by reflection; a renamed field makes getDeclaredField throw
	 * NoSuchFieldException, failing every test in its set-up.
	 */
	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * Runs the main looper until the condition holds; fails after 20 seconds.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 20000 ms from the first call; the condition is checked before the clock,
		// so a condition that holds late still passes.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs the tasks queued on the main looper, such as results posted back by background
			// threads, before the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			// Gives background threads real time to progress between looper passes.
			Thread.sleep(20);
		}
	}

	/**
	 * Loads the first page of tips into DailyTipList.instance, as the launch does.
	 */
	public static void loadTips() throws InterruptedException {
		// One-element array so the anonymous handler can set a flag the lambda below can read;
		// onEnd sets it whatever res is, so a failed load also returns here.
		final boolean[] done = { false };
		DailyTipList.instance.Load(RuntimeEnvironment.getApplication(), false, new FetchHandler() {
			public void onStart() {
			}

			public void onEnd(boolean res, Object obj) {
				done[0] = true;
			}
		});
		waitFor(() -> done[0]);
	}

	/**
	 * Installs an app whose activity takes the action with data of the MIME type.
	 */
	public static void installApp(String packageName, String activity, String action, String mimeType) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ComponentName component = new ComponentName(packageName, activity);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		// Implicit intents passed to startActivity resolve only to filters that carry the DEFAULT
		// category, so without it the installed activity would not be found.
		filter.addCategory("android.intent.category.DEFAULT");
		filter.addDataType(mimeType);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}
}
