/*
 * Runs a pairs-matching memory game on a 34-tile board, where each board position has a picture
 * view under a button cover. Tapping two covers reveals both pictures: a match keeps them revealed
 * and scores points, while a mismatch shakes them and fades the covers back. onCreate reads the
 * ads extra and the sound and music preferences, builds the animations and sound pool, lays out
 * the board, and starts a background task that decodes bitmaps at the computed tile size. On its
 * first finish the task shuffles the answers, then binds pictures and covers to the views. A
 * configuration change rebuilds the views and reruns the task but keeps answers, areShowing and
 * score.
 */
package au.com.melrivio.vegememorygame;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class GameMatchActivity extends Activity {
	
	/**
	 * Distinct pictures per game; each appears on two tiles, so NUM_TILES is twice this.
	 */
	private static final int NUM_FRUIT = 17;
	private static final int NUM_TILES = 34;
	
	// animation constants, in milliseconds
	private static final int ANIM_DURATION_CORRECT		= 300;
	private static final int ANIM_DURATION_INCORRECT	= 500;
	private static final int ANIM_DURATION_FADEBACK		= 300;
	private static final int ANIM_DURATION_TILECOVER	= 300;
	private static final int ANIM_DURATION_SCORE		= 1000;
	/**
	 * Used as a repeat count with REVERSE mode, so 1 means grow once and shrink back.
	 */
	private static final int ANIM_FREQUENCY_CORRECT		= 1;
	/**
	 * Both the repeat count and the divisor of the total: 500 / 10 gives 50 ms per swing.
	 */
	private static final int ANIM_FREQUENCY_INCORRECT	= 10;

	/**
	 * Chosen in setupLayoutAndViews to pick which layout-to-board index table applies.
	 */
	private static final int ROTATION_LAND		= 0;
	private static final int ROTATION_LAND_REV	= 1;
	private static final int ROTATION_PORT		= 2;
	private static final int ROTATION_PORT_REV	= 3;
	
	/**
	 * Grid counts used only to size tiles and margins.
	 */
	private static final int NUM_TILES_W = 5;
	private static final int NUM_TILES_H = 7;
	
	private static final int TAG_KEY_POS_ID = R.integer.key_position;
	/**
	 * Selects setBackground over the older setBackgroundDrawable in setDrawables.
	 */
	private static final boolean isJellyBean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	
	/**
	 * Set once answers has been filled and shuffled, so reruns of the loader after a configuration
	 * change keep the same board.
	 */
	private boolean isStarted;
	private boolean hasInterstitialAd;
	private boolean isAdvertisingOn;
	private boolean isLandscape;
	/**
	 * True while one tile of a pair is revealed and waiting; answer1 then holds its board
	 * position.
	 */
	private boolean isTileSelected;
	private boolean isSoundOn;
	private boolean isMusicOn;
	
	private Bitmap bmTileExposed;
	private Bitmap bmTileNormal;
	private Bitmap bmTilePressed;
	
	/**
	 * Indexed by board position; true once a cover is removed, including the first tile of a
	 * pending pair; enableGameTiles never enables these.
	 */
	private boolean[] areShowing = new boolean[NUM_TILES];
	/**
	 * Maps board position to picture index 0 to 16, each value on exactly two positions after the
	 * loader fills it.
	 */
	private int[] answers = new int[NUM_TILES];
	/**
	 * Shuffled in onCreate; only the first NUM_FRUIT entries are decoded, so each game uses a
	 * random 17 of these 24 pictures.
	 */
	private int[] tileIDs = {
		R.drawable.vege_0,
		R.drawable.vege_1,
		R.drawable.vege_2,
		R.drawable.vege_3,
		R.drawable.vege_4,
		R.drawable.vege_5,
		R.drawable.vege_6,
		R.drawable.vege_7,
		R.drawable.vege_8,
		R.drawable.vege_9,
		R.drawable.vege_10,
		R.drawable.vege_11,
		R.drawable.vege_12,
		R.drawable.vege_13,
		R.drawable.vege_14,
		R.drawable.vege_15,
		R.drawable.vege_16,
		R.drawable.vege_17,
		R.drawable.vege_18,
		R.drawable.vege_19,
		R.drawable.vege_20,
		R.drawable.vege_21,
		R.drawable.vege_22,
		R.drawable.vege_23 };
	
	/**
	 * Indexed by picture index, the values stored in answers.
	 */
	private Bitmap[] bms = new Bitmap[NUM_FRUIT];
	/**
	 * Indexed by board position, not by the number in the layout view id; setupLayoutAndViews does
	 * that mapping.
	 */
	private ImageButton[] tiles = new ImageButton[NUM_TILES];
	private ImageView[] tilePics = new ImageView[NUM_TILES];
	
	private int marginW;
	private int marginH;
	/**
	 * Board position of the first tile of the current pair.
	 */
	private int answer1;
	private int score;
	private int orientation;
	private int sfxCorrect;
	private int sfxIncorrect;
	private int tileSize;
	/**
	 * Mismatches since the last match, subtracted from the next match's points and then reset.
	 */
	private int incorrectCount;
	private int pairsLeft;
	
	private Animation animScore;
	private AnimationSet animFadeback;
	private Animation animIncorrect;
	private Animation animCorrect;

	private Intent intent;
	
	private Random random;
	
	private Resources res;
	private InterstitialAd iaDialog;
	/**
	 * Replaced on every configuration change; onDestroy stops whichever is current.
	 */
	private LoadStartingResources startTask;
	private SharedPreferences settings;
	private SoundPool soundPool;

	private TextView tvScore;
	private TextView tvScoreAnim;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		intent = getIntent();
		// Ads default to on when the extra is absent.
		isAdvertisingOn = intent.getBooleanExtra(Globals.INTENT_ADS, true);
		incorrectCount = 0;
		pairsLeft = NUM_FRUIT;  	// pairs
		res = getResources();
		random = new Random();
		score = 0;
		// Must run before the loader starts, because the loader decodes bitmaps at the tileSize
		// computed here.
		setupLayoutAndViews();
		settings = getSharedPreferences(Globals.PREFS_GLOBAL, MODE_PRIVATE);
		isMusicOn = settings.getBoolean(Globals.PREF_MUSIC, true);
		isSoundOn = settings.getBoolean(Globals.PREF_SOUND, true);
		// Shuffled before loading so the first 17 entries are a random pick.
		Globals.shuffleArray(tileIDs, random);

		// Pulses to 110% about the centre and back; its end re-enables the tiles disabled while a
		// pair was checked.
		animCorrect = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animCorrect.setDuration(ANIM_DURATION_CORRECT);
		animCorrect.setRepeatCount(ANIM_FREQUENCY_CORRECT);
		animCorrect.setRepeatMode(Animation.REVERSE);
		animCorrect.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation arg0) {}
			@Override public void onAnimationRepeat(Animation arg0) {}
			
			@Override public void onAnimationEnd(Animation arg0) {
				enableGameTiles( true );
			}
		});

		// Fade back and spin image if incorrect
		Animation animFade = new AlphaAnimation(0, 1);
		Animation animRotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        Animation animScale  = new ScaleAnimation(2, 1, 2, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    // Fades in, spins once and shrinks from double size, all sharing the set's duration; it
	    // mirrors the cover-removal animation in clickGameTile.
	    animFadeback = new AnimationSet(true);
	    animFadeback.addAnimation(animFade);
	    animFadeback.addAnimation(animRotate);
	    animFadeback.addAnimation(animScale);
	    animFadeback.setDuration(ANIM_DURATION_FADEBACK);
	    
		// shake image if incorrect
		animIncorrect = new RotateAnimation(-5, 5, 50, 50);
		// Pivot is at (50, 50) in absolute pixels; 11 runs of 50 ms, about 550 ms of shaking.
		animIncorrect.setDuration(ANIM_DURATION_INCORRECT / ANIM_FREQUENCY_INCORRECT);
		animIncorrect.setRepeatCount(ANIM_FREQUENCY_INCORRECT);
		animIncorrect.setRepeatMode(Animation.REVERSE);

		// animate score when updating
		animScore = new ScaleAnimation(3f, 0f, 3f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Scales the delta text from triple size to nothing; only at its end is the delta hidden
		// and the new total written to tvScore.
		animScore.setDuration(ANIM_DURATION_SCORE);
		animScore.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation arg0) {}
			@Override public void onAnimationRepeat(Animation arg0) {}
			
			@Override public void onAnimationEnd(Animation arg0) {
				if (tvScoreAnim != null) {
					tvScoreAnim.setVisibility(View.INVISIBLE);
				}
				if (tvScore != null) {
					tvScore.setText(Integer.toString(score));
				}
			}
		});

		// At most three sounds play at once.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		sfxCorrect = soundPool.load(this, R.raw.sfx_correct, 1);
		sfxIncorrect = soundPool.load(this, R.raw.sfx_incorrect, 1);
		
		// The loader shows a dialog, so it is not started for a finishing activity.
		if (!isFinishing()) {
			startTask = new LoadStartingResources(this);
			startTask.execute();
		}

		// start loading ad if there is one to be displayed
		hasInterstitialAd = Globals.hasInterstitialAd(random, isAdvertisingOn);
		// The ad is requested now so it can be ready when the game-over dialog needs it.
		if (hasInterstitialAd) {
			iaDialog = new InterstitialAd(this);
			iaDialog.setAdUnitId(res.getString(R.string.ad_id_gameover_interstitial));
			AdRequest arInterstitial = new AdRequest.Builder().build();
			iaDialog.loadAd(arInterstitial);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The activity is kept through the change, so game state fields survive; only views are
		// rebuilt and bitmaps redecoded for the new tileSize.
		setupLayoutAndViews();
		if (!isFinishing()) {
			startTask = new LoadStartingResources(this);
			startTask.execute();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The loader is stopped before the fields it fills are cleared below.
		if (startTask != null) {
			// The progress dialog is dismissed first so it does not outlive the window.
			startTask.pDialog.dismiss();
			startTask.cancel(true);
			startTask = null;
		}
		
		if (animCorrect  != null) {
			animCorrect.cancel();
			 animCorrect = null;
		}
		
		if (animFadeback != null) {
			animFadeback.cancel();
			 animFadeback  = null;
		}
		
		if (animIncorrect != null) {
			animIncorrect.cancel();
			animIncorrect = null;
		}
		
		if (animScore != null) {
			animScore.cancel();
			animScore = null;
		}
		
		// Every picture bitmap is recycled through Globals before the array is dropped.
		if (bms != null) {
			for (Bitmap bm : bms) {
				Globals.recycleBitmap(bm);
			}
			bms = null;
		}
		
		Globals.recycleBitmap(bmTileExposed);
		Globals.recycleBitmap(bmTileNormal);
		Globals.recycleBitmap(bmTilePressed);
		
		if (res != null) {
			res.flushLayoutCache();
			res = null;
		}
		
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
		
		if (tiles != null) {
			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = null;
			}
			tiles = null;
		}

		if (tilePics != null) {
			for (int i = 0; i < tilePics.length; i++) {
				tilePics[i] = null;
			}
			tilePics = null;
		}
		
		random = null;
		settings = null;
		tvScore = null;
		tvScoreAnim = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Music stops whenever the activity leaves the foreground and restarts in onResume if
		// enabled.
		Globals.playMusic(this, false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Globals.playMusic(this, isMusicOn);
	}

	public void clickGameTile(View v)	{
		final ImageButton ib = (ImageButton) v;
		// The tag is the board position set in setDrawables, so it indexes answers and areShowing
		// directly.
		final int posID = ((Integer)ib.getTag(R.integer.key_position)).intValue();

		// Disabled at once so the same tile cannot count as both halves of a pair.
		ib.setEnabled(false);
		Animation animAlpha = new AlphaAnimation(1, 0);
	    Animation animScale = new ScaleAnimation(1,2,1,2,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
	    Animation animSpin  = new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    AnimationSet animSet = new AnimationSet(true);
	    animSet.addAnimation(animAlpha);
	    animSet.addAnimation(animScale);
	    animSet.addAnimation(animSpin);
	    animSet.setDuration(ANIM_DURATION_TILECOVER);
	    ib.startAnimation(animSet);
	    ib.setVisibility(View.INVISIBLE);
	    // Marked before the pair check so enableGameTiles leaves this tile disabled.
	    areShowing[posID] = true;
	    
	    if (isTileSelected) {
			// Blocks further taps until the match pulse or the mismatch shake ends.
			enableGameTiles(false);
	    	// test if chosen pairs match or not
			if (answers[answer1] == answers[posID]) {
				// correct answer
				int currentMod = pairsLeft - incorrectCount;
				// Example: the first match with no misses earns 17 - 0 = +17; with 3 pairs left
				// after 5 misses it earns 3 - 5, shown as -2 in red.
				score = score + currentMod;
				incorrectCount = 0;
				pairsLeft--;
				String animStr;
				if (currentMod >= 0) {
					animStr = "+" + currentMod;
				}
				else {
					animStr = Integer.toString(currentMod);
				}
				tvScoreAnim.setText(animStr);
				int color = (currentMod >= 0) ? R.color.score_green : R.color.score_red;
				tvScoreAnim.setTextColor(res.getColor(color));
				// tvScoreAnim shows only the delta; tvScore catches up when animScore ends.
				tvScoreAnim.startAnimation(animScore);
				Globals.playSound(soundPool, sfxCorrect, 0, isSoundOn);
				// One animation object runs on both pictures; its end listener re-enables play.
				tilePics[answer1].startAnimation(animCorrect);
				tilePics[posID].startAnimation(animCorrect);
				// pairsLeft was decremented above, so this fires on the last pair.
				if (pairsLeft == 0) {
					Globals.showGameOverDialog(this, intent, getLayoutInflater(), res, settings, hasInterstitialAd, isSoundOn, score, iaDialog, Globals.GameStyle.MATCH);
				}
			}
			else {
				// incorrect answer
				incorrectCount++;
				Globals.playSound(soundPool, sfxIncorrect, 0, isSoundOn);
				
				// The listener is replaced on each mismatch to capture posID; answer1 is read when
				// the callbacks run, and is still the first position because all tiles stay
				// disabled until the end.
				animIncorrect.setAnimationListener( new Animation.AnimationListener() {
					@Override public void onAnimationStart(Animation arg0) {
						// Cleared at the start so enableGameTiles at the end re-enables these two
						// tiles as well.
						areShowing[answer1] = false;
						areShowing[posID] = false;
					}
					
					@Override public void onAnimationRepeat(Animation arg0) {}
					
					@Override public void onAnimationEnd(Animation arg0)	{
						// Covers fade back in with the spin-and-shrink animation before becoming
						// visible again.
						tiles[answer1].startAnimation(animFadeback);
						tiles[posID].startAnimation(animFadeback);
						tiles[answer1].setVisibility(View.VISIBLE);
						tiles[posID].setVisibility(View.VISIBLE);
						enableGameTiles( true );
					}
				});
				tilePics[answer1].startAnimation(animIncorrect);
				tilePics[posID].startAnimation(animIncorrect);
			}
			
		} else {
			// remember chosen tile
			answer1 = posID;
			Globals.playSound(soundPool, sfxCorrect, 1, isSoundOn);
		}
		
		// Toggled after both branches, so accepted taps alternate between first and second of a
		// pair.
		isTileSelected = !isTileSelected;
	}
	
	/**
	 * Only shows a toast.
	 */
	public void clickGameTileMiddle(View v) {
		Toast.makeText(this, "Do something special", Toast.LENGTH_SHORT).show();
	}
	
	private void enableGameTiles(final boolean isEnabled) {
		if (tiles != null) {
			for (int i = 0; i < NUM_TILES; i++) {
				// The tag position is used, which equals i because setDrawables tags tiles[i] with
				// i.
				if (tiles[i] != null && !areShowing[((Integer)tiles[i].getTag(R.integer.key_position)).intValue()]) {
					tiles[i].setEnabled(isEnabled);
				}
			}
		}
	}
	
	private BitmapDrawable getBitmapDrawable(final Bitmap bm) {
		return new BitmapDrawable(res, bm);
	}
	
	private int getTotalHeight() {
		// Seven tiles plus eight margins: one above, one below and six between.
		return (tileSize * NUM_TILES_H) + (marginH * (NUM_TILES_H + 1));
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setDrawables() {
		for (int i = 0; i < NUM_TILES; i++) {
			if (isJellyBean) {
				// Each picture view has the exposed-tile background with its picture drawn on top,
				// and the cover button sits over it.
				tilePics[i].setBackground(getBitmapDrawable(bmTileExposed));
			}
			else {
				tilePics[i].setBackgroundDrawable(getBitmapDrawable(bmTileExposed));
			}
			tiles[i].setTag(R.integer.key_position, Integer.valueOf(i));
			// answers[i] picks which decoded picture this board position shows.
			tilePics[i].setImageBitmap(bms[answers[i]]);

			StateListDrawable tileCover = new StateListDrawable();
			// The pressed state is added first because a StateListDrawable uses the first matching
			// entry and the empty state set matches everything.
			tileCover.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(res, bmTilePressed));
			tileCover.addState(new int[] { }, new BitmapDrawable(res, bmTileNormal));
			tiles[i].setImageDrawable(tileCover);
			
			// Restores revealed tiles after the views are rebuilt.
			if (areShowing[i]) {
				tiles[i].setVisibility(View.INVISIBLE);
			}
        }
		tvScore.setVisibility(View.VISIBLE);
	}
	
	private void setupLayoutAndViews() {
		orientation = res.getConfiguration().orientation;
		isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        setContentView(isLandscape ? R.layout.activity_game_match_land : R.layout.activity_game_match);
        
        int deviceRotation = getWindowManager().getDefaultDisplay().getRotation();
        int rotationType = ROTATION_PORT;
        // Rotations 0 and 90 use the normal table for the orientation; 180 and 270 use the
        // reversed one.
        if ((deviceRotation == Surface.ROTATION_0) || (deviceRotation == Surface.ROTATION_90)) {
        	rotationType = isLandscape ? ROTATION_LAND : ROTATION_PORT;
        } else if ((deviceRotation == Surface.ROTATION_180) || (deviceRotation == Surface.ROTATION_270)) {
        	rotationType =  isLandscape ? ROTATION_LAND_REV : ROTATION_PORT_REV;
        }
        
		int[] dimens = Globals.getScreenHeightWidth(getWindowManager().getDefaultDisplay());
        int availHeight = dimens[Globals.POS_HEIGHT];
        int availWidth  = dimens[Globals.POS_WIDTH];

        // Example: 1080 px wide gives margins of 13 and a tile of (1080 - 78) / 5 = 200.
        marginW = availWidth / 80;
        marginH = marginW;
        
        tileSize = (availWidth - (marginW * (NUM_TILES_W + 1))) / NUM_TILES_W;
        
        // shrink tiles if they don't fit heightwise
        if (getTotalHeight() > availHeight) { 
			// Example: with 1400 px available, 7 * 200 + 104 is too tall, so tiles shrink to 185,
			// giving 1399.
			while (getTotalHeight() > availHeight) {
				tileSize--;
			}
			// Leftover width is spread over the 6 horizontal gaps: (1080 - 925) / 6 = 25.
			marginW = (availWidth - (tileSize * NUM_TILES_W)) / (NUM_TILES_W + 1);
        } else {
			// tiles fit heightwise, spread the remaining space
        	marginH = (availHeight - (tileSize * NUM_TILES_H)) / (NUM_TILES_H + 1);
        }
        
        tvScore = (TextView) findViewById(R.id.tvScore);
        tvScoreAnim = (TextView) findViewById(R.id.tvScoreAnim);
        // In landscape the two margins swap roles.
        if (isLandscape) {
			((ViewGroup.MarginLayoutParams)tvScore.getLayoutParams()).topMargin = marginW;
        } else {
			((ViewGroup.MarginLayoutParams)tvScore.getLayoutParams()).topMargin = marginH;
        }
		tvScore.setHeight(tileSize);
		tvScore.setWidth(tileSize);
        tvScore.setText(Integer.toString(score));
		// Text is half a tile high, in raw pixels.
		tvScore.setTextSize(TypedValue.COMPLEX_UNIT_PX, tileSize / 2);
        tvScoreAnim.setTextSize(TypedValue.COMPLEX_UNIT_PX, tileSize / 2);

        String packageName = getPackageName();
	    // Layout views are named ibTile0 to ibTile33 and ivTile0 to ivTile33; pos is the board
	    // position each view fills for the current rotation.
	    for (int i = 0; i < NUM_TILES; i++) {
	    	int pos = i;
	    	
	    	// map layout tile index to board position for the current rotation
	    	if (rotationType == ROTATION_LAND) {
		    	// Example: layout view 0 becomes board position 4.
		    	switch (i) {
		    	case 0: pos =  4; break; case 1: pos =  9; break; case 2: pos = 14; break; case 3: pos = 18; break;
		    	case 4: pos = 23; break; case 5: pos = 28; break; case 6: pos = 33; break; case 7: pos =  3; break;
		    	case 8: pos =  8; break; case 9: pos = 13; break; case 10:pos = 17; break; case 11:pos = 22; break;
		    	case 12:pos = 27; break; case 13:pos = 32; break; case 14:pos =  2; break; case 15:pos =  7; break;
		    	case 16:pos = 12; break; case 17:pos = 21; break; case 18:pos = 26; break; case 19:pos = 31; break;
		    	case 20:pos =  1; break; case 21:pos =  6; break; case 22:pos = 11; break; case 23:pos = 16; break;
		    	case 24:pos = 20; break; case 25:pos = 25; break; case 26:pos = 30; break; case 27:pos =  0; break;
		    	case 28:pos =  5; break; case 29:pos = 10; break; case 30:pos = 15; break; case 31:pos = 19; break;
		    	case 32:pos = 24; break; case 33:pos = 29; break; default:pos = 0; 
		    	}
	    	} else if (rotationType == ROTATION_LAND_REV) {
		    	// Each entry is 33 minus the landscape entry, so view 0 becomes 29.
		    	switch (i) {
		    	case 0: pos = 29; break; case 1: pos = 24; break; case 2: pos = 19; break; case 3: pos = 15; break;
		    	case 4: pos = 10; break; case 5: pos =  5; break; case 6: pos =  0; break; case 7: pos = 30; break;
		    	case 8: pos = 25; break; case 9: pos = 20; break; case 10:pos = 16; break; case 11:pos = 11; break;
		    	case 12:pos =  6; break; case 13:pos =  1; break; case 14:pos = 31; break; case 15:pos = 26; break;
		    	case 16:pos = 21; break; case 17:pos = 12; break; case 18:pos =  7; break; case 19:pos =  2; break;
		    	case 20:pos = 32; break; case 21:pos = 27; break; case 22:pos = 22; break; case 23:pos = 17; break;
		    	case 24:pos = 13; break; case 25:pos =  8; break; case 26:pos =  3; break; case 27:pos = 33; break;
		    	case 28:pos = 28; break; case 29:pos = 23; break; case 30:pos = 18; break; case 31:pos = 14; break;
		    	case 32:pos =  9; break; case 33:pos =  4; break; default:pos = 0;
		    	}
	       	} else if (rotationType == ROTATION_PORT_REV) {
				// The table is pos = 33 - i; the plain portrait rotation keeps pos = i.
				switch (i) {
				case 0: pos = 33; break; case 1: pos = 32; break; case 2: pos = 31; break; case 3: pos = 30; break;
				case 4: pos = 29; break; case 5: pos = 28; break; case 6: pos = 27; break; case 7: pos = 26; break;
				case 8: pos = 25; break; case 9: pos = 24; break; case 10:pos = 23; break; case 11:pos = 22; break;
				case 12:pos = 21; break; case 13:pos = 20; break; case 14:pos = 19; break; case 15:pos = 18; break;
				case 16:pos = 17; break; case 17:pos = 16; break; case 18:pos = 15; break; case 19:pos = 14; break;
				case 20:pos = 13; break; case 21:pos = 12; break; case 22:pos = 11; break; case 23:pos = 10; break;
				case 24:pos =  9; break; case 25:pos =  8; break; case 26:pos =  7; break; case 27:pos =  6; break;
				case 28:pos =  5; break; case 29:pos =  4; break; case 30:pos =  3; break; case 31:pos =  2; break;
				case 32:pos =  1; break; case 33:pos =  0; break; default:pos = 0; 
				}
	    	}
	    	tiles[pos] = (ImageButton) findViewById(res.getIdentifier("ibTile" + i, "id", packageName));
	        tilePics[pos] = (ImageView) findViewById(res.getIdentifier("ivTile" + i, "id", packageName));
	        if (isLandscape) {
				((ViewGroup.MarginLayoutParams)tilePics[pos].getLayoutParams()).topMargin = marginW;
				// Only the first 7 layout views here (the first 5 in portrait) get a left margin.
				if (i < NUM_TILES_H) {
					((ViewGroup.MarginLayoutParams)tilePics[pos].getLayoutParams()).leftMargin = marginH;
				}
	        } else {
				((ViewGroup.MarginLayoutParams)tilePics[pos].getLayoutParams()).topMargin = marginH;
				if (i < NUM_TILES_W) {
					((ViewGroup.MarginLayoutParams)tilePics[pos].getLayoutParams()).leftMargin = marginW;
				}
	        }
		}
	    Globals.setButtonSoundEffects(isSoundOn, tiles);
	}
	
    /**
     * Decodes bitmaps off the UI thread behind a horizontal progress dialog, then binds them on
     * the UI thread.
     */
    private class LoadStartingResources extends AsyncTask<Void, Integer, Boolean> {
    	
    	Context context;
    	ProgressDialog pDialog;
    	boolean isSuccessful = false;
    	
    	LoadStartingResources(final Context context) {
    		this.context = context;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		pDialog = new ProgressDialog(context);
    		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		// Seventeen pictures plus three tile bitmaps make 20 steps.
    		pDialog.setMax(NUM_FRUIT + 3);
    		// The dialog cannot be dismissed by the user; only onPostExecute or onDestroy closes
    		// it.
    		pDialog.setCancelable(false);
    		pDialog.setCanceledOnTouchOutside(false);
    		pDialog.show();
    	}

		@Override
    	protected Boolean doInBackground(final Void... params) {
        	// The loop stops early once the task is cancelled.
        	for (int i = 0; i < NUM_FRUIT && !isCancelled(); i++) {
        		bms[i] = Globals.decodeSampledBitmap(res, tileIDs[i], tileSize, tileSize);
        		if (!isStarted) {
	        		// Before the first shuffle, answers is filled in pairs: 0, 0, 1, 1, up to 16,
	        		// 16.
	        		answers[i * 2]     = i;
	        		answers[i * 2 + 1] = i;
        		}
        		publishProgress(i + 1);
            }
        	bmTileExposed = Globals.decodeSampledBitmap(res, R.drawable.game_tile_normal, tileSize, tileSize);
        	publishProgress(NUM_FRUIT + 1);
        	bmTileNormal = Globals.decodeSampledBitmap(res, R.drawable.match_tile_normal, tileSize, tileSize);
        	publishProgress(NUM_FRUIT + 2);
        	bmTilePressed = Globals.decodeSampledBitmap(res, R.drawable.match_tile_pressed, tileSize, tileSize);
        	publishProgress(NUM_FRUIT + 3);
    		// Reports success only if not cancelled.
    		if (!isCancelled()) {
        		isSuccessful = true;
        	}
    		return isSuccessful;
    	}
		
    	@Override
        protected void onProgressUpdate(final Integer... progress) {
    		pDialog.setProgress(progress[0]);
        }

		@Override
        protected void onPostExecute(final Boolean result) {
        	super.onPostExecute(result);
        	pDialog.dismiss();
        	if (isSuccessful) {
        		if (!isStarted) {
        			// Shuffled only once per game, so rebuilds keep every picture at its board
        			// position.
        			Globals.shuffleArray(answers, random);
        			isStarted = true;
        		}
        		setDrawables();
        	}
        }
    }
	
}
