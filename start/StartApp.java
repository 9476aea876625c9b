/*
 * Runs under Robolectric with native graphics, so drawing the decor view yields real pixels for
 * the PNG. The server port comes from the fsd.port system property, default 8089, the same port as
 * the Facebook class's default Graph URL. The loop plays the part of the system: every intent the
 * current activity starts is built and set up as the new current activity, and the run ends once
 * no new screen has opened for 4 seconds. printTexts then walks the last screen's view tree.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.fsd.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The app's start (README): runs the stub server, launches MainActivity as the launcher would,
 * follows the screens it opens while its startup runs, then prints the screen reached with its
 * visible texts and saves a PNG of it (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(Integer.getInteger("fsd.port", 8089), new File("stubs/data/tips.json"));
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity current = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

			// Startup waits 2 s on its splash, then loads; each screen it opens is started in turn.
			long quietSince = System.currentTimeMillis();
			// The 4000 ms quiet window restarts whenever a new screen opens, so it always outlasts
			// the 2 s splash before the loop can end.
			while (System.currentTimeMillis() - quietSince < 4000) {
				// idleFor moves the looper's clock on 50 ms and runs what falls due, so delayed
				// posts like the splash timer fire; the sleep below lets real background threads
				// progress.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Intent next = shadowOf(current).getNextStartedActivity();
				// Intents without an explicit component, such as implicit ones, are skipped and
				// the current screen stays.
				if (next != null && next.getComponent() != null) {
					// asSubclass throws ClassCastException if the started class is not an
					// Activity, ending the run.
					Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					current = Robolectric.buildActivity(cls, next).setup().get();
					quietSince = System.currentTimeMillis();
				}
				Thread.sleep(50);
			}

			View screen = current.getWindow().getDecorView();
			System.out.println("Screen: " + current.getClass().getName());
			printTexts(screen);

			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/screen.png");
			FileOutputStream out = new FileOutputStream(png);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Saved " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// Hidden or fully off-screen views are skipped with their whole subtree.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() != 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				printTexts(group.getChildAt(i));
		}
	}
}
