/*
 * Tests sharing a tip by e-mail and the per-app share helpers, with target apps registered through
 * TestSupport.installApp. The e-mail path opens DailyTipActivity on the first tip and waits until
 * its illustration is in FileCache. It then confirms the share dialog and inspects the ACTION_SEND
 * intent for its package, subject, text and attached image. The helper tests call ShareOnInstagram
 * and ShareOnPinterest directly, both with and without their app installed.
 */
package com.app.fsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.app.fsd.entities.DailyTip;
import com.app.fsd.entities.DailyTipList;
import com.app.fsd.utils.FileCache;
import com.app.fsd.utils.ShareOnInstagram;
import com.app.fsd.utils.ShareOnPinterest;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/** Opens the newest tip, shown once its image is cached, and confirms the e-mail share. */
	private Intent shareTipByEmail() throws Exception {
		TestSupport.loadTips();
		final DailyTip tip = DailyTipList.instance.get(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyTipActivity.class).putExtra("dailyTipId", tip.getId());
		final DailyTipActivity activity = Robolectric.buildActivity(DailyTipActivity.class, intent).setup().get();
		// The attachment is read from the image cache, so the wait is required; without the file,
		// the mail goes out with no stream, as the third test shows.
		TestSupport.waitFor(() -> new FileCache(activity).getFile(tip.getIlustration()).exists());

		// The e-mail tab only opens a dialog; the mail intent is started after its positive button
		// is clicked and the looper is idled.
		activity.findViewById(R.id.soctabEmail).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).length() != 0);
		// The body must contain the tip's Pinterest URL, not only a title.
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(tip.getPinterestUrl()));
		// The stream is a file URI whose file must exist at the moment the mail is started.
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists());
		return mail;
	}

	@Test
	public void emailShareGoesToGmailFirst() throws Exception {
		TestSupport.installApp("com.android.email", "com.android.email.Compose", Intent.ACTION_SEND, "image/*");
		TestSupport.installApp("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail", Intent.ACTION_SEND, "image/*");
		// The package com.google.android.gm is chosen even though com.android.email was installed
		// first.
		assertEquals("com.google.android.gm", shareTipByEmail().getPackage());
	}

	@Test
	public void emailShareFallsBackToAnotherEmailApp() throws Exception {
		TestSupport.installApp("com.android.email", "com.android.email.Compose", Intent.ACTION_SEND, "image/*");
		// With only com.android.email present, the mail is addressed to that package.
		assertEquals("com.android.email", shareTipByEmail().getPackage());
	}

	@Test
	public void emailShareOfAnImageNoLongerCachedSendsTheMailWithoutIt() throws Exception {
		TestSupport.installApp("com.android.email", "com.android.email.Compose", Intent.ACTION_SEND, "image/*");
		TestSupport.loadTips();
		final DailyTip tip = DailyTipList.instance.get(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DailyTipActivity.class).putExtra("dailyTipId", tip.getId());
		final DailyTipActivity activity = Robolectric.buildActivity(DailyTipActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> new FileCache(activity).getFile(tip.getIlustration()).exists());
		// The image cache is emptied, as the launch does when it grows too big.
		FileCache.clear();

		activity.findViewById(R.id.soctabEmail).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		// The mail still goes to the same app; only the attachment is left out.
		assertEquals("com.android.email", mail.getPackage());
		assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void instagramAndPinterestHelpersHandImageAndTextToThatApp() throws Exception {
		TestSupport.installApp("com.instagram.android", "com.instagram.android.Share", Intent.ACTION_SEND, "image/*");
		TestSupport.installApp("com.pinterest", "com.pinterest.Share", Intent.ACTION_SEND, "image/*");
		Activity activity = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		// The image file is never created; the helpers are checked only on the URI they put in the
		// intent.
		File image = new File(activity.getCacheDir(), "look.jpg");

		new ShareOnInstagram(activity, "My look", image).share();
		Intent instagram = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.instagram.android", instagram.getPackage());
		assertEquals("My look", instagram.getStringExtra(Intent.EXTRA_TEXT));
		// The stream must equal Uri.fromFile(image), so the helper passes a file URI and not a
		// content URI.
		assertEquals(Uri.fromFile(image), instagram.getParcelableExtra(Intent.EXTRA_STREAM));

		new ShareOnPinterest(activity, "My pin", image).share();
		Intent pinterest = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.pinterest", pinterest.getPackage());
		assertEquals("My pin", pinterest.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void helperWithoutItsAppOffersTheImageToOtherApps() throws Exception {
		TestSupport.installApp("com.android.email", "com.android.email.Compose", Intent.ACTION_SEND, "image/*");
		Activity activity = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		File image = new File(activity.getCacheDir(), "look.jpg");

		new ShareOnInstagram(activity, "My look", image).share();
		// Without the helper's own app installed, the started activity carries the real send
		// intent inside EXTRA_INTENT, and that inner intent keeps the same text and image.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("My look", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
