/*
 * Drives the launch routing of MainActivity under Robolectric. Each test first prepares saved
 * settings, a cached tip file, the image cache or connectivity, then launches and waits out the
 * splash delay. It checks which screen was started, what was loaded, cached or deleted, and which
 * services ran. ApplicationSettings.instance and DailyTipList.instance are read after the launch,
 * and setUp calls TestSupport.reset() before every test.
 */
package com.app.fsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.app.fsd.entities.DailyTipList;
import com.app.fsd.service.BackgroudSyncService;
import com.app.fsd.utils.FSDDate;
import com.app.fsd.utils.FSDJSON;
import com.app.fsd.utils.FileCache;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Application context used for file paths, started services, system services and strings.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Launches MainActivity, lets its splash delay pass and returns the screen it opens. */
	private Intent launch() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Advances the clock two seconds to cover the splash delay. waitFor then keeps checking
		// until a started activity appears; peek leaves it queued so getNextStartedActivity can
		// return it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Writes yesterday's cache, every tip but today's, and returns the id of today's tip. */
	private int cacheAllButTodaysTip() throws Exception {
		// Fetches the same tip feed the app downloads, from the settings URL through WebClient, so
		// the written cache matches the server except for one entry.
		JSONArray tips = new JSONArray(WebClient.executeHttpGet(ApplicationSettings.instance.getDailyTipsUrl(), null).getData());
		int todaysId = tips.getJSONObject(0).getInt("id");
		// Drops the first entry, which this helper treats as today's tip, so the launch finds
		// exactly one tip missing from the cache.
		tips.remove(0);
		new FileWriter(FSDJSON.getFilePath(app)).append(tips.toString()).close();
		return todaysId;
	}

	private List<String> startedServices() {
		List<String> services = new ArrayList<String>();
		Intent intent;
		// Drains the shadow's queue of started services; each call removes one intent, so a second
		// call returns an empty list.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			services.add(intent.getComponent().getClassName());
		return services;
	}

	@Test
	public void firstLaunchClearsCacheLoadsTipsOpensTutorialAndStartsServices() throws Exception {
		File cached = new FileCache(app).getFile("http://example/image.png");
		// A file placed in the image cache, which the first launch must delete.
		new FileWriter(cached).append("x").close();

		Intent next = launch();

		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(cached.exists());
		assertEquals(4, DailyTipList.instance.size());
		assertTrue(new File(FSDJSON.getFilePath(app)).exists());
		List<String> services = startedServices();
		assertTrue(services.contains(BackgroudSyncService.class.getName()));
		assertTrue(services.contains(GCMIntentService.class.getName()));
	}

	@Test
	public void laterLaunchWithTodaysNewTipOpensIntro() throws Exception {
		// Saved settings make this a later launch; the first test shows that without them the
		// launch goes to the tutorial.
		ApplicationSettings.instance.Save(app);
		int todaysId = cacheAllButTodaysTip();

		Intent next = launch();

		assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(todaysId, DailyTipList.instance.get(0).getId());
		assertTrue(DailyTipList.instance.get(0).isNew());
		// The new tip is recorded in the saved new-tips set, not only flagged on the DailyTip
		// object.
		assertTrue(ApplicationSettings.instance.newDailyTips.isDailyTipNew(todaysId));
	}

	@Test
	public void laterLaunchOfTheDayKeepsATipPublishedSinceTheFirst() throws Exception {
		// Today's first update is saved already; today's tip came out after it.
		ApplicationSettings.instance.newDailyTips.dateId = FSDDate.nowToShortDateString();
		ApplicationSettings.instance.Save(app);
		int todaysId = cacheAllButTodaysTip();

		Intent next = launch();

		assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(todaysId, DailyTipList.instance.get(0).getId());
	}

	@Test
	public void laterLaunchClearsOversizedCacheAndOpensTipList() throws Exception {
		// Runs a first launch so that the next one counts as later, and checks along the way that
		// it routes to the tutorial.
		assertEquals(TutorialActivity.class.getName(), launch().getComponent().getClassName());
		File big = new FileCache(app).getFile("http://example/big.png");
		RandomAccessFile file = new RandomAccessFile(big, "rw");
		// 201 × 1024 × 1024 bytes in one cached file, which the later launch must delete.
		file.setLength(201L * 1024 * 1024);
		file.close();

		Intent next = launch();

		// With no new tip to show, the later launch opens DailyTipListActivity.
		assertEquals(DailyTipListActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(big.exists());
	}

	@Test
	public void relaunchWithTheExitFlagFinishes() throws Exception {
		// A configuration change relaunches the activity with its intent, which routing flagged.
		Intent flagged = new Intent(app, MainActivity.class).putExtra("EXIT", true);
		// Passing a Bundle to setup gives the activity a saved state, as a relaunch would.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, flagged).setup(new Bundle()).get();

		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreatedAfterRoutingFinishesWithoutRoutingAgain() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TestSupport.waitFor(() -> shadowOf(controller.get()).getNextStartedActivity() != null);

		controller.recreate();
		// Waits three seconds, longer than the two-second splash wait, so any second routing would
		// have started an activity by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		assertTrue(controller.get().isFinishing());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void offlineLaunchShowsToastAndStillRoutes() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);

		Intent next = launch();

		assertEquals(app.getString(R.string.message_internetconnection_problem), ShadowToast.getTextOfLatestToast());
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		// Offline, no tips load and GCMIntentService is not started, yet routing to the tutorial
		// still happens.
		assertEquals(0, DailyTipList.instance.size());
		assertFalse(startedServices().contains(GCMIntentService.class.getName()));
	}
}
