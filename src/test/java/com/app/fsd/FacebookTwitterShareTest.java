/*
 * Shares the first loaded tip from DailyTipActivity to Facebook and Twitter, with both services
 * answered by the test server that TestSupport.reset returns. Each test checks what that server
 * received and which toast the user saw. setUp waits until the tip's illustration is in the file
 * cache, so every share starts with the image already downloaded. The Twitter test walks the whole
 * PIN sign-in: the browser page, the PIN screen and the results fed back into
 * TweetToTwitterActivity.
 */
package com.app.fsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.utils.FileCache;
import com.app.fsd.utils.TweetPinActivity;
import com.app.fsd.utils.TweetToTwitterActivity;
import com.facebook.android.Facebook;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookTwitterShareTest {

	private StubServer server;
	private DailyTipActivity activity;
	private DailyTip tip;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.reset();
		TestSupport.loadTips();
		tip = DailyTipList.instance.get(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyTipActivity.class).putExtra("dailyTipId", tip.getId());
		activity = Robolectric.buildActivity(DailyTipActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> new FileCache(activity).getFile(tip.getIlustration()).exists());
	}

	/**
	 * Taps a share tab and returns the confirmation dialog it opened, which is the latest dialog
	 * Robolectric recorded.
	 */
	private AlertDialog confirm(int tab) {
		activity.findViewById(tab).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void shareOnFacebook(String message) throws Exception {
		// Counting the photos before the share lets the wait detect exactly one new post, whatever
		// was posted earlier.
		final int photos = server.photos().size();
		AlertDialog dialog = confirm(R.id.soctabFacebook);
		((EditText) dialog.findViewById(R.id.edtFacebookMessage)).setText(message);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Both the upload and the success toast are awaited, because the toast alone could be left
		// over from an earlier share.
		TestSupport.waitFor(() -> server.photos().size() == photos + 1
				&& activity.getString(R.string.message_productsharedonfacebook).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void facebookSignsInPostsThePhotoAndThenSendsTheProfile() throws Exception {
		shareOnFacebook("Love this look");
		// The photo's name starts with the message typed into the dialog, and may carry more text
		// after it.
		assertTrue(server.photos().get(server.photos().size() - 1).get("name").startsWith("Love this look"));

		// Signed in now, the next share also sends the user's profile to the backend.
		final int users = server.users().size();
		shareOnFacebook("Again");
		TestSupport.waitFor(() -> server.users().size() > users);
		// The profile sent to the backend carries the e-mail of the signed-in account.
		assertEquals("anna.novak@example.com", server.users().get(server.users().size() - 1).get("email"));
	}

	@Test
	public void facebookPostThatFailsOnTheNetworkReportsTheFailure() throws Exception {
		// A first successful share signs in, so the next attempt goes straight to the post that is
		// meant to fail.
		shareOnFacebook("Love this look");
		// The graph server is gone now.
		Facebook.GRAPH_URL = "http://127.0.0.1:1/graph/";
		confirm(R.id.soctabFacebook).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> activity.getString(R.string.message_productsharedonfacebook_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void facebookShareWithNoWritableStorageSaysItFailed() throws Exception {
		File missing = new File(activity.getCacheDir(), "unmounted");
		assertFalse(missing.exists());
		// Points external storage at a folder that does not exist, leaving the share without
		// writable storage; it must report failure and post nothing.
		ShadowEnvironment.setExternalStorageDirectory(missing.toPath());
		final int photos = server.photos().size();
		confirm(R.id.soctabFacebook).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper's queued tasks lets the failure toast appear before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.message_productsharedonfacebook_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(photos, server.photos().size());
	}

	@Test
	public void twitterSignsInWithThePinThenTweetsAndLaterTweetsAtOnce() throws Exception {
		confirm(R.id.soctabTwitter).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the confirmation start TweetToTwitterActivity, which the
		// test then builds by hand from the captured intent.
		shadowOf(Looper.getMainLooper()).idle();
		Intent tweet = shadowOf(activity).getNextStartedActivity();
		String message = tweet.getStringExtra("message");
		TweetToTwitterActivity twitter = Robolectric.buildActivity(TweetToTwitterActivity.class, tweet).setup().get();

		// The browser shows the PIN for the request token.
		IntentForResult browser = shadowOf(twitter).getNextStartedActivityForResult();
		InputStream page = new URL(browser.intent.getDataString()).openStream();
		// The PIN is the run of digits the pattern finds after oauth_pin in the page; the \A
		// delimiter makes Scanner return the whole page as one token.
		Matcher pin = Pattern.compile("oauth_pin\">(\\d+)<").matcher(new Scanner(page).useDelimiter("\\A").next());
		assertTrue(pin.find());
		// The browser's result comes back cancelled, and the activity answers by opening the PIN
		// screen for a result.
		shadowOf(twitter).receiveResult(browser.intent, Activity.RESULT_CANCELED, null);

		Intent pinScreen = shadowOf(twitter).getNextStartedActivityForResult().intent;
		TweetPinActivity pinActivity = Robolectric.buildActivity(TweetPinActivity.class, pinScreen).setup().get();
		((EditText) pinActivity.findViewById(R.id.edtTwitterPIN)).setText(pin.group(1));
		pinActivity.findViewById(R.id.btnTwitterPIN).performClick();
		// Activities built separately under Robolectric do not pass results to each other, so the
		// PIN screen's result code and data are handed to twitter by hand.
		shadowOf(twitter).receiveResult(pinScreen, shadowOf(pinActivity).getResultCode(), shadowOf(pinActivity).getResultIntent());

		assertEquals("Tweet Successful!", ShadowToast.getTextOfLatestToast());
		assertEquals(message, server.tweets().get(server.tweets().size() - 1));
		assertTrue(twitter.isFinishing());

		// Already signed in from the flow above, a new TweetToTwitterActivity posts its message
		// and finishes during setup, with no browser or PIN step.
		TweetToTwitterActivity again = Robolectric.buildActivity(TweetToTwitterActivity.class,
				new Intent(activity, TweetToTwitterActivity.class).putExtra("message", "Once more")).setup().get();
		assertEquals("Once more", server.tweets().get(server.tweets().size() - 1));
		assertTrue(again.isFinishing());
	}
}
