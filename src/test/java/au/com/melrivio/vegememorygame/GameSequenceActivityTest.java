/*
 * Drives the sequence game in its ordered and random styles, started from the matching menu
 * button. `watch` samples the game icon every 20 ms while the tiles are disabled. It records each
 * tile whose bitmap the icon shows, giving the sequence just played. `tap` presses tiles and
 * checks the splash each one shows. The tests cover loading, sequence growth per style, lives, the
 * end of a game with its saved level, star tiers, rotation and leaving while the tiles load.
 */
package au.com.melrivio.vegememorygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.media.SoundPool;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class GameSequenceActivityTest extends AppHost {

	private ActivityController<GameSequenceActivity> game;
	private GameSequenceActivity act;

	/**
	 * `menuButton` picks the style: ibOrdered or ibRandom on the menu.
	 */
	private void start(int menuButton) {
		game = startGame(GameSequenceActivity.class, menuButton);
		act = game.get();
	}

	/**
	 * Looks up a view by its id name, for the numbered ids ib0…ib11, vSplash0…vSplash11 and
	 * ivLife1…ivLife3.
	 */
	private View view(String name) {
		return act.findViewById(act.getResources().getIdentifier(name, "id", act.getPackageName()));
	}

	private ImageButton tile(int i) {
		return (ImageButton) view("ib" + i);
	}

	private String score() {
		return ((TextView) act.findViewById(R.id.tvScore)).getText().toString();
	}

	/**
	 * A lost life leaves its image view without a drawable, so null here means that life is gone.
	 */
	private Bitmap life(int n) {
		return bitmapOf((ImageView) view("ivLife" + n));
	}

	/** Watches the sequence play on the game icon, with the tiles greyed, until the tiles open. */
	private List<Integer> watch() {
		List<Integer> shown = new ArrayList<>();
		Bitmap last = null;
		// The loop runs at most 1000 steps of 20 ms, about 20 s of looper time, and stops once
		// tile 0 takes taps again. While the sequence plays, tile 11 keeps a colour filter, which
		// greys the tiles.
		for (int step = 0; step < 1000 && !tile(0).isEnabled(); step++) {
			assertNotNull(tile(11).getColorFilter());
			Bitmap now = bitmapOf((ImageView) act.findViewById(R.id.ivGameIcon));
			// A picture is recorded only when the icon's bitmap has changed since the last sample.
			// This way a picture held for several samples counts once.
			for (int i = 0; i < 12 && now != last; i++) {
				// The icon shows the tile's own Bitmap instance, so identity finds which tile was
				// played.
				if (now == bitmapOf(tile(i))) {
					shown.add(i);
				}
			}
			last = now;
			idleFor(20);
		}
		// If the play has not ended within the step limit, the test fails here. The filter must
		// also be gone once the tiles open.
		assertTrue(tile(0).isEnabled());
		assertNull(tile(11).getColorFilter());
		return shown;
	}

	/** Taps a tile and checks its splash: a green disc when right, a red cross when wrong. */
	private void tap(int i, boolean right) {
		tile(i).performClick();
		View splash = view("vSplash" + i);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// A right tap leaves an oval splash and a wrong one a path-drawn cross. Both are
		// ShapeDrawable backgrounds on the splash view.
		ShapeDrawable shape = (ShapeDrawable) splash.getBackground();
		assertTrue(right ? shape.getShape() instanceof OvalShape : shape.getShape() instanceof PathShape);
	}

	private void tapAll(List<Integer> sequence) {
		for (int i : sequence) {
			tap(i, true);
		}
	}

	/**
	 * Takes the next tile round the 12, so it always differs from the answer: 3 gives 4, and 11
	 * gives 0.
	 */
	private int wrongTile(int answer) {
		return (answer + 1) % 12;
	}

	@Test
	public void orderedGrowsTheSameSequenceByOneEachLevel() {
		start(R.id.ibOrdered);

		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The latest dialog is the loading one. Its progress is at its maximum and it is hidden
		// once `startGame` has run the tasks.
		assertEquals(16, loading.getMax());
		assertEquals(16, loading.getProgress());
		assertFalse(loading.isShowing());
		assertEquals(R.drawable.bg_ordered_xml,
				shadowOf(act.findViewById(R.id.layGameBackground).getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, act.findViewById(R.id.layGameInfo).getVisibility());
		assertEquals("0", score());
		assertNotNull(life(1));
		assertNotNull(life(2));
		assertNotNull(life(3));
		// The tiles stay disabled until the first sequence has played.
		assertFalse(tile(0).isEnabled());

		List<Integer> sequence = watch();
		assertEquals(1, sequence.size());
		// Each cleared level raises the score by one and adds one step to the ordered sequence.
		// The earlier steps keep their order, so level 2's sequence begins with level 1's.
		for (int level = 1; level <= 3; level++) {
			tapAll(sequence);
			assertEquals(Integer.toString(level), score());
			List<Integer> next = watch();
			assertEquals(level + 1, next.size());
			assertEquals(sequence, next.subList(0, level));
			sequence = next;
		}
	}

	@Test
	public void randomPlaysFreshSequencesThatGrowEveryFiveLevels() {
		start(R.id.ibRandom);
		assertEquals(R.drawable.bg_random_xml,
				shadowOf(act.findViewById(R.id.layGameBackground).getBackground()).getCreatedFromResId());

		for (int level = 0; level <= 5; level++) {
			List<Integer> sequence = watch();
			// A random sequence has 3 steps plus one for every five levels: levels 0 to 4 play 3,
			// and level 5 plays 4.
			assertEquals("level " + level, level / 5 + 3, sequence.size());
			tapAll(sequence);
			assertEquals(Integer.toString(level + 1), score());
		}
	}

	@Test
	public void wrongTileCostsALifeAndReplaysTheSequence() {
		start(R.id.ibOrdered);
		List<Integer> sequence = watch();

		// A wrong tile plays the incorrect sound, takes the third life and replays the same
		// sequence. The score stays 0.
		tap(wrongTile(sequence.get(0)), false);
		SoundPool sounds = (SoundPool) field(GameSequenceActivity.class, act, "soundPool");
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.sfx_incorrect));
		assertEquals(sequence, watch());
		assertNull(life(3));
		assertNotNull(life(2));
		assertEquals("0", score());
	}

	@Test
	public void thirdWrongTileEndsTheGameAndSavesTheLevel() {
		start(R.id.ibOrdered);
		// Clearing level 1 makes the score 1 and the sequence two steps long. That score is the
		// level saved at the end.
		tapAll(watch());
		List<Integer> sequence = watch();

		// The first two wrong taps take lives 3 and then 2, with no dialog shown, and replay the
		// sequence each time.
		for (int lives = 2; lives >= 1; lives--) {
			tap(wrongTile(sequence.get(0)), false);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(sequence, watch());
			assertNull(life(lives + 1));
			assertNotNull(life(lives));
		}
		tap(wrongTile(sequence.get(0)), false);
		// After the third wrong tap, three seconds pass before the game-over dialog is read.
		idleFor(3000);
		assertNull(life(1));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("1", ((TextView) dialog.findViewById(R.id.tvDialogScore)).getText().toString());
		Bitmap none = act.getIntent().getParcelableExtra(Globals.INTENT_STAR_NONE);
		assertSame(none, bitmapOf((ImageView) dialog.findViewById(R.id.ivDialogStarLeft)));
		// A score of 1 is below the ordered bronze threshold of 5, so the dialog shows the none
		// star. That score is also saved as the ordered high score.
		assertEquals(1, prefs().getInt(Globals.PREF_HS_ORDERED, 0));

		dialog.findViewById(R.id.ibDialogScore).performClick();
		assertTrue(act.isFinishing());
		menu.pause().resume();
		assertEquals("1", ((TextView) menu.get().findViewById(R.id.tvScoreOrdered)).getText().toString());
	}

	@Test
	public void scoreDialogStarFollowsTheOrderedAndRandomThresholds() {
		start(R.id.ibRandom);
		String[] stars = { Globals.INTENT_STAR_NONE, Globals.INTENT_STAR_BRONZE, Globals.INTENT_STAR_SILVER,
				Globals.INTENT_STAR_GOLD };
		// For each style: its high-score key and the scores just below bronze, then at bronze,
		// silver and gold. Ordered tiers start at 5, 10 and 15, random at 10, 20 and 30.
		Object[][] styles = { { Globals.GameStyle.ORDERED, Globals.PREF_HS_ORDERED, new int[] { 4, 5, 10, 15 } },
				{ Globals.GameStyle.RANDOM, Globals.PREF_HS_RANDOM, new int[] { 9, 10, 20, 30 } } };
		for (Object[] style : styles) {
			int[] scores = (int[]) style[2];
			for (int tier = 0; tier < 4; tier++) {
				// The style is passed to the dialog, so a random game's activity can check the
				// ordered thresholds too.
				Globals.showGameOverDialog(act, act.getIntent(), act.getLayoutInflater(), act.getResources(), prefs(),
						false, true, scores[tier], null, (Globals.GameStyle) style[0]);
				Dialog dialog = ShadowDialog.getLatestDialog();
				assertSame(style[0] + " " + scores[tier], act.getIntent().getParcelableExtra(stars[tier]),
						bitmapOf((ImageView) dialog.findViewById(R.id.ivDialogStarRight)));
				dialog.dismiss();
			}
			// The scores rise through the loop, so each style's stored high score ends at its gold
			// score.
			assertEquals(scores[3], prefs().getInt((String) style[1], 0));
		}
	}

	@Test
	public void rotationKeepsTilesLivesAndScore() {
		start(R.id.ibOrdered);
		tapAll(watch());
		List<Integer> sequence = watch();
		// A wrong tap after level 1 leaves score 1 and two lives. `watch` waits for the replay, so
		// the tiles are open when the rotation comes.
		tap(wrongTile(sequence.get(0)), false);
		watch();

		RuntimeEnvironment.setQualifiers("+land");
		game.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());

		// After the change, tile 0 comes from the landscape layout.
		assertEquals(R.layout.activity_game_sequence_land, shadowOf(tile(0)).getSourceLayoutResId());
		assertEquals("1", score());
		assertNull(life(3));
		assertNotNull(life(2));
		assertNotNull(life(1));
		// Every tile has its picture and takes taps right after the change.
		for (int i = 0; i < 12; i++) {
			assertNotNull(bitmapOf(tile(i)));
			assertTrue(tile(i).isEnabled());
		}
		// The sequence from before the rotation still clears the level, so the score goes to 2.
		tapAll(sequence);
		assertEquals("2", score());
	}

	@Test
	@Config(shadows = ShadowSoundPoolWithRelease.class)
	public void leavingWhileTheTilesLoadDoesNotCrash() {
		// The shadow sound pool runs the first queued loader when the game releases its pool, in
		// the middle of teardown. The test passes if nothing throws.
		leaveWhileLoading(GameSequenceActivity.class, R.id.ibOrdered);
	}
}
