package au.com.melrivio.vegememorygame;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
		// An hour-long clip: a short looped one makes the shadow player flood the main looper.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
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

	/** Starts a game as the menu's button does, with the extras the menu puts, and lets it load. */
	protected <T extends Activity> ActivityController<T> startGame(Class<T> type, int buttonId) {
		MainActivity act = startMenu();
		act.findViewById(buttonId).performClick();
		ActivityController<T> game = Robolectric.buildActivity(type, shadowOf(act).getNextStartedActivity()).setup();
		runTasks();
		return game;
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Globals.PREFS_GLOBAL, Context.MODE_PRIVATE);
	}

	/** Reads a private field, for what the app keeps to itself (its sound pool, the music player). */
	protected static Object field(Class<?> type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static Bitmap bitmapOf(ImageView iv) {
		return iv.getDrawable() == null ? null : ((BitmapDrawable) iv.getDrawable()).getBitmap();
	}

	/** Runs a step in the middle of a game's teardown, where the game releases its sound pool. */
	@Implements(SoundPool.class)
	public static class ShadowSoundPoolWithRelease extends ShadowSoundPool {
		static Runnable onRelease;

		@Implementation
		protected void release() {
			onRelease.run();
		}
	}

	/** Starts a game from the menu and leaves it while its loader reaches its next picture. */
	protected void leaveWhileLoading(Class<? extends Activity> type, int buttonId) {
		startMenu().findViewById(buttonId).performClick();
		List<Runnable> loaders = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(loaders::add);
		ActivityController<? extends Activity> game = Robolectric.buildActivity(type, shadowOf(menu.get())
				.getNextStartedActivity()).setup();
		ShadowSoundPoolWithRelease.onRelease = loaders.get(0);
		game.pause().stop().destroy();
	}
}
