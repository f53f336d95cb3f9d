/*
 * Drives the match game from the menu's button and checks it on the board the app builds. The
 * board has 34 cells, and each cover keeps its board position under the key_position tag, so
 * `cell` maps a position to its cover or picture view. `pairs` groups positions by the picture
 * under the covers, and the tests tap those positions and read the score, sounds, dialog and saved
 * high score. The tests cover dealing, hits, misses, the end of a game, rotation and leaving while
 * the board loads.
 */
package au.com.melrivio.vegememorygame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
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
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameMatchActivityTest extends AppHost {

	/**
	 * Set by `startMatch`, which every test calls first, so the helpers below can use `act`.
	 */
	private ActivityController<GameMatchActivity> game;
	private GameMatchActivity act;

	private void startMatch() {
		game = startGame(GameMatchActivity.class, R.id.ibMatch);
		act = game.get();
	}

	/**
	 * View ids run ibTile0…ibTile33 and ivTile0…ivTile33, but their index need not be the board
	 * position. The cover's key_position tag gives the position, and the view named `name` plus
	 * that same index is returned.
	 */
	private View cell(String name, int pos) {
		for (int i = 0; i < 34; i++) {
			View cover = act.findViewById(act.getResources().getIdentifier("ibTile" + i, "id", act.getPackageName()));
			// The tag is cast to Integer and compared with `==` after unboxing, so it holds
			// position values, not view indices.
			if ((Integer) cover.getTag(R.integer.key_position) == pos) {
				return act.findViewById(act.getResources().getIdentifier(name + i, "id", act.getPackageName()));
			}
		}
		// If no cover carries the position, the test fails here rather than getting a null view.
		throw new AssertionError("no tile at " + pos);
	}

	private ImageButton cover(int pos) {
		return (ImageButton) cell("ibTile", pos);
	}

	/** The board's positions, two by two, grouped by the picture under the covers. */
	private List<int[]> pairs() {
		// Positions are visited from 0 up and the map keeps insertion order, so pairs are listed
		// by their lower position, with the lower position first. Two calls on the same board
		// therefore give the same list, which the rotation test relies on.
		Map<Bitmap, List<Integer>> byPicture = new LinkedHashMap<>();
		for (int pos = 0; pos < 34; pos++) {
			byPicture.computeIfAbsent(bitmapOf((ImageView) cell("ivTile", pos)), b -> new ArrayList<>()).add(pos);
		}
		List<int[]> pairs = new ArrayList<>();
		for (List<Integer> p : byPicture.values()) {
			// Each picture must sit under exactly two cells. A third copy, or a picture left
			// alone, fails the test.
			assertEquals(2, p.size());
			pairs.add(new int[] { p.get(0), p.get(1) });
		}
		return pairs;
	}

	/** Taps two covers as a player does and waits for the animations to end. */
	private void tap(int first, int second) {
		cover(first).performClick();
		cover(second).performClick();
		idleFor(1500);
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the activity's private sound pool so the test can ask which sound resources were
	 * played.
	 */
	private ShadowSoundPool sounds() {
		return shadowOf((SoundPool) field(GameMatchActivity.class, act, "soundPool"));
	}

	@Test
	public void dealCoversSeventeenShuffledPairs() {
		startMatch();

		// The latest dialog is the loading one. Its progress has reached its maximum and it is
		// already hidden once `startGame` has run the tasks.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(20, loading.getMax());
		assertEquals(20, loading.getProgress());
		assertFalse(loading.isShowing());
		List<int[]> pairs = pairs();
		assertEquals(17, pairs.size());
		// The board counts as shuffled if any pair is not on neighbouring positions. If the pairs
		// sat at (0,1), (2,3) and so on, the flag would stay false.
		boolean shuffled = false;
		for (int[] p : pairs) {
			shuffled |= p[1] != p[0] + 1;
		}
		assertTrue(shuffled);
		for (int pos = 0; pos < 34; pos++) {
			assertEquals(View.VISIBLE, cover(pos).getVisibility());
			assertTrue(cover(pos).isEnabled());
		}
		assertEquals(View.VISIBLE, act.findViewById(R.id.tvScore).getVisibility());
		assertEquals("0", text(R.id.tvScore));
	}

	@Test
	public void matchingPairStaysShownAndScoresThePairsLeft() {
		startMatch();
		int[] pair = pairs().get(0);

		// Turning the first cover hides it and disables it, so the same cover can't be tapped
		// twice.
		cover(pair[0]).performClick();
		assertEquals(View.INVISIBLE, cover(pair[0]).getVisibility());
		assertFalse(cover(pair[0]).isEnabled());
		// Sounds from the first tap are cleared, so the check below sees only what the matching
		// tap played.
		sounds().clearPlayed();
		cover(pair[1]).performClick();
		assertTrue(sounds().wasResourcePlayed(R.raw.sfx_correct));
		// A match scores the pairs still on the board, minus the misses so far. On a fresh board
		// that is 17, shown at once as a green "+17" animation.
		assertEquals("+17", text(R.id.tvScoreAnim));
		assertEquals(act.getResources().getColor(R.color.score_green),
				((TextView) act.findViewById(R.id.tvScoreAnim)).getCurrentTextColor());
		// The total only changes once the animation has ended.
		idleFor(1500);

		assertEquals("17", text(R.id.tvScore));
		assertEquals(View.INVISIBLE, cover(pair[0]).getVisibility());
		assertEquals(View.INVISIBLE, cover(pair[1]).getVisibility());
		assertFalse(cover(pair[1]).isEnabled());
		// After a match the other covers still take taps.
		assertTrue(cover(pairs().get(1)[0]).isEnabled());
	}

	@Test
	public void missShakesCoversAgainAndLowersTheNextPair() {
		startMatch();
		List<int[]> pairs = pairs();

		// A miss plays the incorrect sound and turns both covers back, enabled, without changing
		// the score.
		tap(pairs.get(0)[0], pairs.get(1)[0]);
		assertTrue(sounds().wasResourcePlayed(R.raw.sfx_incorrect));
		for (int pos : new int[] { pairs.get(0)[0], pairs.get(1)[0] }) {
			assertEquals(View.VISIBLE, cover(pos).getVisibility());
			assertTrue(cover(pos).isEnabled());
		}
		assertEquals("0", text(R.id.tvScore));

		tap(pairs.get(0)[0], pairs.get(0)[1]);
		// One miss lowers the next match's step from 17 to 16.
		assertEquals("16", text(R.id.tvScore));
	}

	@Test
	public void missesPastThePairsLeftMakeANegativeStep() {
		startMatch();
		List<int[]> pairs = pairs();

		// After 18 misses the first match scores 17 − 18 = −1, shown in red, and the total goes
		// below zero.
		for (int miss = 0; miss < 18; miss++) {
			tap(pairs.get(0)[0], pairs.get(1)[0]);
		}
		cover(pairs.get(0)[0]).performClick();
		cover(pairs.get(0)[1]).performClick();

		assertEquals("-1", text(R.id.tvScoreAnim));
		assertEquals(act.getResources().getColor(R.color.score_red),
				((TextView) act.findViewById(R.id.tvScoreAnim)).getCurrentTextColor());
		idleFor(1500);
		assertEquals("-1", text(R.id.tvScore));
	}

	@Test
	public void lastPairOpensTheScoreDialogAndSavesTheHighScore() {
		startMatch();
		// Every pair is matched with no miss, so the steps run 17, 16, … 1 and add up to 17·18/2 =
		// 153.
		for (int[] pair : pairs()) {
			tap(pair[0], pair[1]);
		}

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("153", ((TextView) dialog.findViewById(R.id.tvDialogScore)).getText().toString());
		// The star bitmaps are the extras the menu put on the game's intent, so they are compared
		// by identity.
		Bitmap gold = act.getIntent().getParcelableExtra(Globals.INTENT_STAR_GOLD);
		assertSame(gold, bitmapOf((ImageView) dialog.findViewById(R.id.ivDialogStarLeft)));
		assertSame(gold, bitmapOf((ImageView) dialog.findViewById(R.id.ivDialogStarRight)));
		// The high score is already saved when the dialog opens.
		assertEquals(153, prefs().getInt(Globals.PREF_HS_MATCH, 0));

		// The dialog's OK button is checked only after three seconds have passed.
		idleFor(3000);
		View ok = dialog.findViewById(R.id.ibDialogScore);
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		assertFalse(dialog.isShowing());
		assertTrue(act.isFinishing());

		// Pausing and resuming the menu makes it show the new high score and its star.
		menu.pause().resume();
		MainActivity main = menu.get();
		assertEquals("153", ((TextView) main.findViewById(R.id.tvScoreMatch)).getText().toString());
		assertSame(gold, bitmapOf((ImageView) main.findViewById(R.id.ivStarMatch)));
	}

	@Test
	public void lowerScoreLeavesTheHighScore() {
		// A stored high score above the 153 this game reaches must stay as it is.
		prefs().edit().putInt(Globals.PREF_HS_MATCH, 200).commit();
		startMatch();
		for (int[] pair : pairs()) {
			tap(pair[0], pair[1]);
		}

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(200, prefs().getInt(Globals.PREF_HS_MATCH, 0));
	}

	@Test
	public void scoreDialogStarFollowsTheMatchThresholds() {
		startMatch();
		String[] stars = { Globals.INTENT_STAR_NONE, Globals.INTENT_STAR_BRONZE, Globals.INTENT_STAR_SILVER,
				Globals.INTENT_STAR_GOLD };
		// The scores are one just below bronze, then bronze, silver and gold, so the thresholds
		// are 60, 100 and 130.
		int[] scores = { 59, 60, 100, 130 };
		for (int tier = 0; tier < 4; tier++) {
			// Calls the shared game-over dialog directly with each score, so the tiers are checked
			// without playing four games.
			Globals.showGameOverDialog(act, act.getIntent(), act.getLayoutInflater(), act.getResources(), prefs(),
					false, true, scores[tier], null, Globals.GameStyle.MATCH);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertSame(scores[tier] + "", act.getIntent().getParcelableExtra(stars[tier]),
					bitmapOf((ImageView) dialog.findViewById(R.id.ivDialogStarLeft)));
			dialog.dismiss();
		}
	}

	@Test
	public void middleCellShowsTheToast() {
		startMatch();
		// Tapping the centre cell, which shows the score, raises a toast.
		act.findViewById(R.id.tvScore).performClick();
		assertEquals("Do something special", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotationKeepsTheBoardScoreAndTurnedTiles() {
		startMatch();
		List<int[]> pairs = pairs();
		// Before rotating, one pair is matched (score 17) and the first tile of the next pair is
		// turned.
		tap(pairs.get(0)[0], pairs.get(0)[1]);
		cover(pairs.get(1)[0]).performClick();
		Bitmap before = bitmapOf((ImageView) cell("ivTile", 0));

		RuntimeEnvironment.setQualifiers("+land");
		game.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		// The landscape board loads again through the loading tasks, which run here.
		runTasks();

		assertEquals(R.layout.activity_game_match_land, shadowOf((View) act.findViewById(R.id.tvScore)).getSourceLayoutResId());
		// After the reload the cell shows a new bitmap instance, yet the pairs sit at the same
		// positions as before.
		assertNotSame(before, bitmapOf((ImageView) cell("ivTile", 0)));
		List<int[]> after = pairs();
		for (int i = 0; i < 17; i++) {
			assertEquals(pairs.get(i)[0], after.get(i)[0]);
			assertEquals(pairs.get(i)[1], after.get(i)[1]);
		}
		assertEquals("17", text(R.id.tvScore));
		assertEquals(View.INVISIBLE, cover(pairs.get(0)[0]).getVisibility());
		assertEquals(View.INVISIBLE, cover(pairs.get(0)[1]).getVisibility());
		assertEquals(View.INVISIBLE, cover(pairs.get(1)[0]).getVisibility());
		assertEquals(View.VISIBLE, cover(pairs.get(1)[1]).getVisibility());

		// Turning the partner of the tile left open before rotating completes the pair: 17 + 16 =
		// 33.
		cover(pairs.get(1)[1]).performClick();
		idleFor(1500);
		assertEquals("33", text(R.id.tvScore));
	}

	@Test
	@Config(shadows = ShadowSoundPoolWithRelease.class)
	public void leavingWhileTheBoardLoadsDoesNotCrash() {
		leaveWhileLoading(GameMatchActivity.class, R.id.ibMatch);
	}
}
