/*
 * Starts the menu from the launcher intent and checks the screen it builds once its loading task
 * is done. The tests cover the music and sound toggles and what they save, and the credits dialog.
 * They also check the intent each game button starts, the stars and high scores shown on return,
 * and the portrait and landscape layouts. The star bitmaps are only reachable through the extras
 * the menu puts on a started game's intent, so tests take them from there and compare the menu's
 * images by identity.
 */
package au.com.melrivio.vegememorygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Every test here runs on a 360×640 dp screen unless it sets its own qualifiers.
 */
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest extends AppHost {

	/** Taps a menu button and returns the intent of the game it starts. */
	private Intent startedGame(MainActivity act, int buttonId) {
		// `getNextStartedActivity` takes the intent out of Robolectric's queue, so each call
		// returns the game that this tap started.
		act.findViewById(buttonId).performClick();
		return shadowOf(act).getNextStartedActivity();
	}

	private Bitmap star(Intent game, String key) {
		return game.getParcelableExtra(key);
	}

	/**
	 * Gives the resource the button's drawable was made from, which tells the on and off icons
	 * apart.
	 */
	private static int drawableRes(View ib) {
		return shadowOf(((ImageButton) ib).getDrawable()).getCreatedFromResId();
	}

	private static ShadowMediaPlayer music() {
		// `mp` is a static field of Globals, so no owner object is passed.
		return shadowOf((MediaPlayer) field(Globals.class, null, "mp"));
	}

	@Test
	public void startShowsTheLoadedMenu() {
		MainActivity act = startMenu();

		// The latest dialog is the loading dialog. Its progress has reached its maximum and it is
		// hidden once `startMenu` has run the tasks.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(11, loading.getMax());
		assertEquals(11, loading.getProgress());
		assertFalse(loading.isShowing());

		assertEquals(View.VISIBLE, act.findViewById(R.id.ivTitle).getVisibility());
		assertNotNull(((ImageView) act.findViewById(R.id.ivTitle)).getDrawable());
		for (int id : new int[] { R.id.ibMatch, R.id.ibOrdered, R.id.ibRandom }) {
			assertTrue(((ImageButton) act.findViewById(id)).getDrawable() instanceof StateListDrawable);
		}
		// A game is started only to reach the star bitmaps. With no high scores saved, each game
		// shows the none star and a score of 0.
		Intent game = startedGame(act, R.id.ibMatch);
		for (int id : new int[] { R.id.ivStarMatch, R.id.ivStarOrdered, R.id.ivStarRandom }) {
			assertSame(star(game, "star_none"), bitmapOf((ImageView) act.findViewById(id)));
		}
		for (int id : new int[] { R.id.tvScoreMatch, R.id.tvScoreOrdered, R.id.tvScoreRandom }) {
			assertEquals("0", ((TextView) act.findViewById(id)).getText().toString());
		}
		assertEquals("1.0", ((TextView) act.findViewById(R.id.tvVersion)).getText().toString());
		RelativeLayout banner = (RelativeLayout) act.findViewById(R.id.layAvMain);
		// The banner is an AdView placed as the first child of layAvMain.
		assertTrue(banner.getChildAt(0) instanceof AdView);
		assertEquals(View.GONE, act.findViewById(R.id.layWait).getVisibility());
		// The music is already playing when the menu has loaded.
		assertEquals(ShadowMediaPlayer.State.STARTED, music().getState());
	}

	@Test
	public void musicButtonTogglesSavesAndPausesTheMusic() {
		MainActivity act = startMenu();
		View ibMusic = act.findViewById(R.id.ibMusic);
		assertEquals(R.drawable.music_on, drawableRes(ibMusic));

		ibMusic.performClick();
		assertEquals(R.drawable.music_off, drawableRes(ibMusic));
		// Each default is the opposite of the expected value, so a key that was never written
		// fails the check.
		assertFalse(prefs().getBoolean(Globals.PREF_MUSIC, true));
		// Turning the music off pauses the shared player and does not release it. Turning it on
		// again starts the same player.
		assertEquals(ShadowMediaPlayer.State.PAUSED, music().getState());

		ibMusic.performClick();
		assertEquals(R.drawable.music_on, drawableRes(ibMusic));
		assertTrue(prefs().getBoolean(Globals.PREF_MUSIC, false));
		assertEquals(ShadowMediaPlayer.State.STARTED, music().getState());
	}

	@Test
	public void soundButtonTogglesSavesAndSilencesTheMenuButtons() {
		MainActivity act = startMenu();
		View ibSound = act.findViewById(R.id.ibSound);
		assertTrue(act.findViewById(R.id.ibMatch).isSoundEffectsEnabled());

		ibSound.performClick();
		assertEquals(R.drawable.sound_off, drawableRes(ibSound));
		assertFalse(prefs().getBoolean(Globals.PREF_SOUND, true));
		// Turning sound off clears the sound-effects flag on each of the three game buttons.
		for (int id : new int[] { R.id.ibMatch, R.id.ibOrdered, R.id.ibRandom }) {
			assertFalse(act.findViewById(id).isSoundEffectsEnabled());
		}

		ibSound.performClick();
		assertEquals(R.drawable.sound_on, drawableRes(ibSound));
		assertTrue(prefs().getBoolean(Globals.PREF_SOUND, false));
		assertTrue(act.findViewById(R.id.ibRandom).isSoundEffectsEnabled());
	}

	@Test
	public void savedTogglesAreReadAtStart() {
		// The values are committed before the menu starts, so the icons and flags checked here
		// come from what it reads at startup.
		prefs().edit().putBoolean(Globals.PREF_MUSIC, false).putBoolean(Globals.PREF_SOUND, false).commit();
		MainActivity act = startMenu();

		assertEquals(R.drawable.music_off, drawableRes(act.findViewById(R.id.ibMusic)));
		assertEquals(R.drawable.sound_off, drawableRes(act.findViewById(R.id.ibSound)));
		assertFalse(act.findViewById(R.id.ibOrdered).isSoundEffectsEnabled());
	}

	@Test
	public void titleOpensTheCreditsAndFinishClosesThem() {
		MainActivity act = startMenu();
		act.findViewById(R.id.ivTitle).performClick();

		AlertDialog credits = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(credits.isShowing());
		assertEquals("Credits", shadowOf(credits).getTitle().toString());
		WebView page = (WebView) shadowOf(credits).getView();
		// The credits page is loaded from the raw resource through the android_res file URL.
		assertEquals("file:///android_res/raw/information.html", shadowOf(page).getLastLoadedUrl());

		assertEquals("Finish", credits.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
		credits.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		// Idling the looper runs the dismissal posted by the button click before the dialog is
		// checked.
		idleFor(0);
		assertFalse(credits.isShowing());
	}

	@Test
	public void menuButtonsStartTheirGames() {
		MainActivity act = startMenu();

		Intent match = startedGame(act, R.id.ibMatch);
		assertEquals(GameMatchActivity.class.getName(), match.getComponent().getClassName());
		assertEquals(Globals.GameStyle.MATCH, match.getSerializableExtra(Globals.INTENT_STYLE));
		// The menu passes positive sizes for the game's layout and stars, and a density of 1 on
		// this screen.
		assertTrue(match.getIntExtra(Globals.INTENT_ASSIGN_WIDTH, 0) > 0);
		assertTrue(match.getIntExtra(Globals.INTENT_ASSIGN_HEIGHT, 0) > 0);
		assertTrue(match.getIntExtra(Globals.INTENT_STAR_SIZE, 0) > 0);
		assertEquals(1f, match.getFloatExtra(Globals.INTENT_DENSITY, 0f), 0f);
		assertNotNull(star(match, Globals.INTENT_STAR_GOLD));

		Intent ordered = startedGame(act, R.id.ibOrdered);
		// Ordered and random use the same activity and differ only in the style extra.
		assertEquals(GameSequenceActivity.class.getName(), ordered.getComponent().getClassName());
		assertEquals(Globals.GameStyle.ORDERED, ordered.getSerializableExtra(Globals.INTENT_STYLE));

		Intent random = startedGame(act, R.id.ibRandom);
		assertEquals(GameSequenceActivity.class.getName(), random.getComponent().getClassName());
		assertEquals(Globals.GameStyle.RANDOM, random.getSerializableExtra(Globals.INTENT_STYLE));
	}

	@Test
	public void starTiersFollowTheThresholdsOnReturnToTheMenu() {
		MainActivity act = startMenu();
		Intent game = startedGame(act, R.id.ibMatch);
		String[] stars = { Globals.INTENT_STAR_NONE, Globals.INTENT_STAR_BRONZE, Globals.INTENT_STAR_SILVER,
				Globals.INTENT_STAR_GOLD };
		// Per game: its key, its views and the scores just below bronze, then at bronze, silver and gold.
		Object[][] games = {
				{ Globals.PREF_HS_MATCH, R.id.tvScoreMatch, R.id.ivStarMatch, new int[] { 59, 60, 100, 130 } },
				{ Globals.PREF_HS_ORDERED, R.id.tvScoreOrdered, R.id.ivStarOrdered, new int[] { 4, 5, 10, 15 } },
				{ Globals.PREF_HS_RANDOM, R.id.tvScoreRandom, R.id.ivStarRandom, new int[] { 9, 10, 20, 30 } } };
		for (Object[] g : games) {
			int[] scores = (int[]) g[3];
			for (int tier = 0; tier < 4; tier++) {
				// Each score is committed and the menu is paused and resumed, so the new score and
				// star appear when the menu returns.
				prefs().edit().putInt((String) g[0], scores[tier]).commit();
				menu.pause().resume();
				assertEquals(Integer.toString(scores[tier]),
						((TextView) act.findViewById((Integer) g[1])).getText().toString());
				// All three games draw from the same star bitmaps, so those taken from the match
				// intent serve for each.
				assertSame(g[0] + " " + scores[tier], star(game, stars[tier]),
						bitmapOf((ImageView) act.findViewById((Integer) g[2])));
			}
		}
	}

	@Test
	public void rotationLaysOutTheLandscapeMenu() {
		MainActivity act = startMenu();
		RuntimeEnvironment.setQualifiers("+land");
		// A configuration change rebuilds the menu from the landscape layout.
		menu.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());

		assertEquals(R.layout.activity_main_land, shadowOf((View) act.findViewById(R.id.ibOrdered)).getSourceLayoutResId());
		assertEquals(View.VISIBLE, act.findViewById(R.id.ivTitle).getVisibility());
		assertNotNull(((ImageView) act.findViewById(R.id.ivTitle)).getDrawable());
		assertTrue(((ImageButton) act.findViewById(R.id.ibRandom)).getDrawable() instanceof StateListDrawable);
		assertNotNull(((ImageView) act.findViewById(R.id.ivStarOrdered)).getDrawable());
		assertEquals("0", ((TextView) act.findViewById(R.id.tvScoreRandom)).getText().toString());
		assertTrue(((RelativeLayout) act.findViewById(R.id.layAvMain)).getChildAt(0) instanceof AdView);
		// In landscape, laySpacingTitle gets a positive width.
		assertTrue(act.findViewById(R.id.laySpacingTitle).getLayoutParams().width > 0);
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void landscapeTitleThatDoesNotFitHidesAndTheBannerMoves() {
		MainActivity act = startMenu();
		RuntimeEnvironment.setQualifiers("+land");
		menu.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());

		// When the title is hidden, the banner moves out of layAvMain into layAvMainBackup.
		assertEquals(View.GONE, act.findViewById(R.id.ivTitle).getVisibility());
		assertEquals(0, ((RelativeLayout) act.findViewById(R.id.layAvMain)).getChildCount());
		assertTrue(((RelativeLayout) act.findViewById(R.id.layAvMainBackup)).getChildAt(0) instanceof AdView);

		// Turning back to portrait puts the banner back in layAvMain.
		RuntimeEnvironment.setQualifiers("+port");
		menu.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertTrue(((RelativeLayout) act.findViewById(R.id.layAvMain)).getChildAt(0) instanceof AdView);
	}
}
