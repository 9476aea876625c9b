/*
 * Sends push messages straight to GCMIntentService and follows each posted notification to the
 * intent it would open. A message with a daily_tip_id must open DailyTipActivity for that tip,
 * after fetching the tip into DailyTipList.instance. A message with an empty id must open
 * IntroActivity.
 */
package com.app.fsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.app.fsd.entities.DailyTipList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/** Delivers a push message to the app's service and returns the screen its notification opens. */
	private Intent push(String dailyTipId, final String text) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setClassName(app, GCMIntentService.class.getName())
				.putExtra("message", text).putExtra("daily_tip_id", dailyTipId);
		// startCommand with flags 0 and start id 1 delivers the intent as the system would.
		Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);

		final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Waits for exactly one shown notification carrying this message's text. Because the size
		// must be 1, the second push has to replace the first notification rather than add
		// another.
		TestSupport.waitFor(() -> notifications.size() == 1
				&& text.equals(notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT)));
		// getSavedIntent gives the intent held inside the notification's PendingIntent.
		return shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
	}

	@Test
	public void messageNamingATipFetchesItAndOpensIt() throws Exception {
		// Tip 1 is the oldest, beyond the first page that the message reloads.
		Intent target = push("1", "A new look is in");

		assertEquals(DailyTipActivity.class.getName(), target.getComponent().getClassName());
		// 0 is the default, so a missing extra fails here instead of matching.
		assertEquals(1, target.getIntExtra("dailyTipId", 0));
		assertNotNull(DailyTipList.instance.getDailyTipById(1));

		// A second message, while the first notification is still shown, opens its own tip.
		assertEquals(9, push("9", "Another look").getIntExtra("dailyTipId", 0));
	}

	@Test
	public void messageWithoutTipOpensTheIntroOfTodaysTip() throws Exception {
		assertEquals(IntroActivity.class.getName(), push("", "A new look is in").getComponent().getClassName());
	}
}
