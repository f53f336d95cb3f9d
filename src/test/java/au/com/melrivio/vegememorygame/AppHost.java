package au.com.melrivio.vegememorygame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * Host setup shared by the tests: Robolectric's media player learns the clips, the loading tasks run on a
 * test executor, and the menu is started from the launcher intent as a phone starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	protected final PausedExecutorService executor = new PausedExecutorService();
	protected ActivityController<MainActivity> menu;

	@Before
	public void setUpHost() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@After
	public void tearDownHost() {
		// The music player is held statically: end the menu as the phone would, which releases it.
		if (menu != null) {
			menu.pause().stop().destroy();
		}
		executor.shutdownNow();
	}

	/** Starts the launcher's activity and lets its loading task finish. */
	protected MainActivity startMenu() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("au.com.melrivio.vegememorygame");
		menu = Robolectric.buildActivity(MainActivity.class, launch).setup();
		runTasks();
		return menu.get();
	}

	/** Runs the loading tasks and what they post back to the main thread. */
	protected void runTasks() {
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static Bitmap bitmapOf(ImageView iv) {
		return iv.getDrawable() == null ? null : ((BitmapDrawable) iv.getDrawable()).getBitmap();
	}
}
