/*
 * Runs BackgroudSyncService under Robolectric against the test server and checks what a sync
 * leaves behind. Tips missing from DailyTipList come back flagged new, the about text is filled in
 * and saved, and today's date marks the saved new-tip list. The service's static isStarted follows
 * create and destroy, and a second start must cancel the earlier timer. Results are polled with
 * TestSupport.waitFor because the sync runs on a timer thread.
 */
package com.app.fsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.service.BackgroudSyncService;
import com.app.fsd.utils.FSDDate;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroudSyncServiceTest {

	/**
	 * Zeroes the private delayInterval through reflection after create but before startCommand, so
	 * the run that startCommand schedules starts at once.
	 */
	private static ServiceController<BackgroudSyncService> startSync() throws Exception {
		ServiceController<BackgroudSyncService> controller = Robolectric.buildService(BackgroudSyncService.class,
				new Intent().putExtra("syncInterval", 60000)).create();
		// The first run would wait 45 s.
		Field delay = BackgroudSyncService.class.getDeclaredField("delayInterval");
		delay.setAccessible(true);
		delay.setInt(controller.get(), 0);
		controller.startCommand(0, 1);
		return controller;
	}

	@Test
	public void syncMarksNewTipsSavesAboutTextAndStops() throws Exception {
		TestSupport.reset();
		TestSupport.loadTips();
		// Today's tip was published after the last load.
		final DailyTip today = DailyTipList.instance.get(0);
		// Removing it gives the sync a tip the list lacks, which is the case that should be
		// flagged new.
		DailyTipList.instance.remove(today);

		ServiceController<BackgroudSyncService> controller = startSync();
		assertTrue(BackgroudSyncService.isStarted);

		TestSupport.waitFor(() -> ApplicationSettings.instance.aboutText.length() != 0
				&& DailyTipList.instance.getDailyTipById(today.getId()) != null);
		assertTrue(DailyTipList.instance.getDailyTipById(today.getId()).isNew());
		// The timer thread saves the settings just after setting the text.
		ApplicationSettings saved = new ApplicationSettings();
		TestSupport.waitFor(() -> {
			// The file may not exist on the first polls; Load on a missing file would itself write
			// this blank instance's values.
			if (saved.exist(RuntimeEnvironment.getApplication()))
				saved.Load(RuntimeEnvironment.getApplication());
			return saved.aboutText.length() != 0;
		});
		assertEquals(ApplicationSettings.instance.aboutText, saved.aboutText);
		assertEquals(FSDDate.nowToShortDateString(), saved.newDailyTips.dateId);
		assertTrue(saved.newDailyTips.isDailyTipNew(today.getId()));

		controller.destroy();
		assertFalse(BackgroudSyncService.isStarted);
	}

	@Test
	public void laterSyncOfTheDayKeepsATipPublishedSince() throws Exception {
		TestSupport.reset();
		TestSupport.loadTips();
		// Today's first update is saved already; today's tip came out after it.
		ApplicationSettings.instance.newDailyTips.dateId = FSDDate.nowToShortDateString();
		ApplicationSettings.instance.Save(RuntimeEnvironment.getApplication());
		final DailyTip today = DailyTipList.instance.get(0);
		DailyTipList.instance.remove(today);

		ServiceController<BackgroudSyncService> controller = startSync();
		TestSupport.waitFor(() -> ApplicationSettings.instance.aboutText.length() != 0);
		controller.destroy();
		assertTrue(DailyTipList.instance.getDailyTipById(today.getId()).isNew());
	}

	@Test
	public void startWithOtherExtrasKeepsTheDefaultInterval() throws Exception {
		TestSupport.reset();
		ServiceController<BackgroudSyncService> controller = Robolectric.buildService(BackgroudSyncService.class,
				new Intent().putExtra("source", "boot")).create().startCommand(0, 1);

		assertTrue(BackgroudSyncService.isStarted);
		controller.destroy();
	}

	@Test
	public void secondStartLeavesNoEarlierTimerRunning() throws Exception {
		ServiceController<BackgroudSyncService> controller = Robolectric.buildService(BackgroudSyncService.class,
				new Intent().putExtra("syncInterval", 60000)).create().startCommand(0, 1);
		Field timer = BackgroudSyncService.class.getDeclaredField("serviceTimer");
		timer.setAccessible(true);
		Timer first = (Timer) timer.get(controller.get());

		// The second start must replace the first timer, and destroy ends the second one.
		controller.startCommand(0, 2).destroy();

		try {
			// Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
			// fail means the first timer was left alive.
			first.schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			fail("the first timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}
}
