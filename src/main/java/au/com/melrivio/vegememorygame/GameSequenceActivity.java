/*
 * Runs a sequence-memory game on a grid of twelve image tiles: a run of images is shown one at a
 * time in a central icon view, and the player must tap the matching tiles in the same order.
 * onCreate reads the grid size and game style from the launching intent, lays out the views, then
 * starts a background task that decodes the bitmaps at the computed tile size; when the task
 * succeeds, the tiles are skinned and level 0 starts. startLevel builds or keeps the answers array
 * and disables the tiles, and scheduleGameIcon chains handler posts that show each answer in turn
 * and enable the tiles after the last one. clickGameTile checks each tap against
 * answers[clickNum]: a full match moves to the next level, and a miss costs a life and replays the
 * same sequence, until no lives remain and the game-over dialog appears.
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
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

public class GameSequenceActivity extends Activity {

	/**
	 * Sizes bms, ibs and vSplashes, bounds every random answer to 0..11, and sets the progress
	 * dialog's maximum.
	 */
	private static final int NUM_TILES = 12;

	// animation constants
	private static final int ANIM_DURATION_FADEOUT = 500;
	/**
	 * Fade length in milliseconds for each sequence icon; it is shorter than the 200 ms gap
	 * between a fade-out and the next fade-in in scheduleGameIcon.
	 */
	private static final int ANIM_DURATION_GAME = 150;

	/**
	 * Chooses setBackground (API 16 and later) over the deprecated setBackgroundDrawable.
	 */
	private static final boolean isJellyBean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

	// animation objects
	private Animation animFruitIn, animFruitOut;

	// drawable objects
	private Bitmap bmLife, bmStarter;
	/**
	 * Decoded by the loader task and combined per button into a state-dependent background by
	 * getTileBackground.
	 */
	private Bitmap bmTileDisabled, bmTileNormal, bmTilePressed;

	// ImageView, RelativeLayout, TextView, View objects
	private ImageView ivGameIcon, ivLife1, ivLife2, ivLife3;
	private RelativeLayout layGameBackground, layGameInfo;
	private TextView tvScore;
	private View vSpacing;

	/**
	 * Overlay views, one per tile at the same index as ibs, flashed with the correct or incorrect
	 * shape after a tap.
	 */
	private View[] vSplashes;

	// arrays of resources
	private Bitmap[] bms;
	/**
	 * A button's index is also the index of its image in bms and the answer value stored in its
	 * tag.
	 */
	private ImageButton[] ibs;

	/**
	 * Only used to scale the default grid dimensions when the intent lacks them.
	 */
	private float density;

	/**
	 * Also serves as the current level, because startLevel assigns its level argument to score.
	 */
	private int score;
	private int lives; // number of lives remaining
	/**
	 * Reset to 0 by every startLevel call, so a replay after a miss starts from the first answer
	 * again.
	 */
	private int clickNum; // answer the user is trying to guess.

	// animation handlers
	private Handler handler;
	private Runnable runnableClearCurrentIcon;
	/**
	 * Held as fields so onDestroy can remove pending posts; each scheduleGameIcon call overwrites
	 * both with the runnables for its own step.
	 */
	private Runnable runnableNewIcon;

	// assignHeight and assignWidth are the allotted dimensions of the GridLayout.
	// margin is the border around each tile.
	private int assignHeight, assignWidth, margin, tileSize;
	/**
	 * Only ORDERED and RANDOM are handled; any other value makes setupLayoutAndViews call
	 * finish().
	 */
	private Globals.GameStyle gameStyle;

	// colour filter for disabled button
	private PorterDuffColorFilter filterDisable;

	private boolean hasInterstitialAd;
	/**
	 * True from startLevel until the final fade-out starts; onConfigurationChanged uses it to keep
	 * freshly inflated tiles disabled mid-sequence.
	 */
	private boolean isSequencing;
	private boolean isMusicOn;
	private boolean isSoundOn;
	private boolean isAdvertisingOn;

	// interstitial ad object, this may not be shown (based on hasInterstitialAd)
	private InterstitialAd iaDialog;

	/**
	 * Kept so it can be passed to the game-over dialog.
	 */
	private Intent intent;

	// AsyncTask object
	private LoadStartingResources task;

	// preference variables
	private SharedPreferences settings;
	private int orientation;

	private Resources res;

	// randomisation object
	private Random random;

	// answers[] contains the sequence of tiles the player has to repeat.
	private int[] answers;
	private SharedPreferences.Editor editor;

	// sound effect ids
	private int sfxCorrect, sfxIncorrect;

	/**
	 * sdCorrect is built once in onCreate, while sdIncorrect is rebuilt in every
	 * setupLayoutAndViews call because its cross path is sized in tile pixels.
	 */
	private ShapeDrawable sdCorrect, sdIncorrect;
	private SoundPool soundPool;
	
	{
		// Runs before onCreate, so the arrays exist before setupLayoutAndViews fills them and are
		// reused whenever the layout is rebuilt.
		isSequencing = false;
		score = 0;
		bms = new Bitmap[NUM_TILES];
		ibs = new ImageButton[NUM_TILES];
		vSplashes = new View[NUM_TILES];
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intent = getIntent();
		density = intent.getFloatExtra(Globals.INTENT_DENSITY, 1f);
		// Without the extras, the grid defaults to the minimum screen size scaled by density; for
		// density 2 that is twice the minimum in pixels.
		assignHeight = intent.getIntExtra(Globals.INTENT_ASSIGN_HEIGHT, (int)(Globals.MIN_SCREEN_HEIGHT * density));
		assignWidth = intent.getIntExtra(Globals.INTENT_ASSIGN_WIDTH, (int)(Globals.MIN_SCREEN_WIDTH * density));
		gameStyle = (Globals.GameStyle)intent.getSerializableExtra(Globals.INTENT_STYLE);
		isAdvertisingOn = intent.getBooleanExtra(Globals.INTENT_ADS, true);

		// MULTIPLY by 50/255 on each colour channel darkens a disabled tile to about a fifth of
		// its brightness.
		filterDisable = new PorterDuffColorFilter(Color.argb(255, 50, 50, 50), PorterDuff.Mode.MULTIPLY);
		handler = new Handler();
		// Three lives match the three life icons that setIconsAndTags fills.
		lives = 3;

		random = new Random();
		// create a randomiser for this game

		animFruitIn = new AlphaAnimation(0.0f, 1.0f);
		animFruitIn.setDuration(ANIM_DURATION_GAME);
		animFruitOut = new AlphaAnimation(1.0f, 0.0f);
		animFruitOut.setDuration(ANIM_DURATION_GAME);

		// the soundpool loads and decodes sound effect files and holds them in memory so they can
		// be played right away. note that you should release this
		// resource when finished using it.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);

		// SoundPool.load returns an id that is later passed to playSound; the loading itself
		// happens asynchronously.
		sfxCorrect = soundPool.load(this, R.raw.sfx_correct, 1);
		sfxIncorrect = soundPool.load(this, R.raw.sfx_incorrect, 1);

		// The sound setting is read before setupLayoutAndViews applies it to the tiles.
		settings = getSharedPreferences(Globals.PREFS_GLOBAL, MODE_PRIVATE);
		// The music flag is applied in onResume, not here.
		isMusicOn = settings.getBoolean(Globals.PREF_MUSIC, true);
		isSoundOn = settings.getBoolean(Globals.PREF_SOUND, true);

		res = getResources();
		
		// Must run before the loader starts, because it computes tileSize, which sets the decode
		// size of every bitmap, and it needs res, isSoundOn and gameStyle already set.
		setupLayoutAndViews();

		// create a disk drawable for the correct colour splash
		sdCorrect = new ShapeDrawable(new OvalShape());
		sdCorrect.getPaint().setColor(res.getColor(R.color.correct));
		
		// kick off the AsyncTask
		if (!isFinishing()) {
			task = new LoadStartingResources(this);
			task.execute();
		}

		// let Globals decide whether an interstitial ad will be used for this game
		hasInterstitialAd = Globals.hasInterstitialAd(random, isAdvertisingOn);

		// if hasInterstitialAd is true, then create a new instance of InterstitialAd class.
		if (hasInterstitialAd) {
			// the ad is requested now so that it is ready when the game over dialog is shown
			iaDialog = new InterstitialAd(this);
			iaDialog.setAdUnitId(res.getString(R.string.ad_id_gameover_interstitial));

			AdRequest arInterstitial = new AdRequest.Builder().build();
			iaDialog.loadAd(arInterstitial);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Inflating a new layout creates new buttons, so backgrounds, images, tags, life icons and
		// the score must be applied again; the bitmaps are reused at their existing decode size.
		setupLayoutAndViews();
		setDrawablesAndShowGameInfo();
		// Newly inflated buttons start enabled, so they are disabled again while a sequence is
		// still playing.
		if (isSequencing) enableTiles(false);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// The loader is stopped before the fields it fills are cleared below.
		if (task != null) {
			// Dismissing the dialog before cancelling keeps it from outliving the activity, since
			// a cancelled task does not reach onPostExecute.
			task.pDialog.dismiss();
			task.cancel(true);
			task = null;
		}
		if (bms != null) {
			// Afterwards bms is null, so any callback that still runs must not index it.
			for (Bitmap bm : bms) Globals.recycleBitmap(bm);
			bms = null;
		}

		Globals.recycleBitmap(bmLife);
		Globals.recycleBitmap(bmStarter);
		Globals.recycleBitmap(bmTileDisabled);
		Globals.recycleBitmap(bmTileNormal);
		Globals.recycleBitmap(bmTilePressed);

		Globals.clearLayout(layGameBackground);
		Globals.clearLayout(layGameInfo);
		
		Globals.clearHandler(handler, runnableClearCurrentIcon, false);
		Globals.clearHandler(handler, runnableNewIcon, true);

		if (vSplashes != null) {
			for (int i=0; i<vSplashes.length; i++) vSplashes[i] = null;
			vSplashes = null;
		}
		if (editor != null) {
			editor.clear();
			editor = null;
		}
		if (ibs != null) {
			for (int i=0; i<ibs.length; i++) ibs[i] = null;
			ibs = null;
		}
		if (soundPool != null) {
			// release the SoundPool as soon as it is no longer needed
			soundPool.release();
			soundPool = null;
		}
		if (animFruitIn != null) {
			animFruitIn.cancel();
			animFruitIn = null;
		}
		if (animFruitOut != null) {
			animFruitOut.cancel();
			animFruitOut = null;
		}
		if (res != null) {
			res.flushLayoutCache();
			res = null;
		}

		filterDisable = null;
		gameStyle = null;
		iaDialog = null;
		intent = null;
		ivGameIcon = null;
		ivLife1 = null;
		ivLife2 = null;
		ivLife3 = null;
		random = null;
		settings = null;
		sdCorrect = null;
		sdIncorrect = null;
		tvScore = null;
		vSpacing = null;

    }

	@Override
	protected void onPause() {
		super.onPause();
		// Music stops whenever the activity leaves the foreground and restarts in onResume only if
		// the music preference is on.
		Globals.playMusic(this, false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Globals.playMusic(this, isMusicOn);
	}

	/**
	 * Both tags hold the button's own index (see setIconsAndTags), so a tile's answer value equals
	 * its position.
	 */
	public void clickGameTile(View v) {
		
		boolean isCorrect;
		int ans = (Integer)v.getTag(R.integer.key_answer);
		int pos = (Integer)v.getTag(R.integer.key_position);
		
		isCorrect = (ans == answers[clickNum]);
		
		// The splash is shown on the tapped tile's overlay before the outcome is handled, whether
		// the tap was right or wrong.
		showColourSplash(isCorrect, vSplashes[pos]);
		
		if (isCorrect) {
			// ansLen is the last valid index; with four answers and clickNum 1, playSound receives
			// 4 - 1 - 1 = 2, and it receives 0 on the final tap.
			int ansLen = answers.length - 1;
			if (clickNum == ansLen) {
				Globals.playSound(soundPool, sfxCorrect, 0, isSoundOn);
				// Completing the sequence raises score by one and builds a new sequence for that
				// level.
				startLevel(score + 1, false);
			}
			else {
				Globals.playSound(soundPool, sfxCorrect, ansLen - clickNum, isSoundOn);
				clickNum++;
			}
			
		}
		else {
			Globals.playSound(soundPool, sfxIncorrect, 0, isSoundOn);
			
			lives--;
			
			// After the decrement, 2 hides ivLife3, 1 hides ivLife2 and 0 hides ivLife1, so the
			// icons go in the reverse of the order setIconsAndTags fills them.
			switch (lives) {
				case 0:
					animateFadeOut(ivLife1, ANIM_DURATION_FADEOUT);
					break;
				case 1:
					animateFadeOut(ivLife2, ANIM_DURATION_FADEOUT);
					break;
				case 2:
					animateFadeOut(ivLife3, ANIM_DURATION_FADEOUT);
					break;
			}

			if (lives == 0) {
				Globals.showGameOverDialog(this, intent, 
						getLayoutInflater(), res, settings, hasInterstitialAd, isSoundOn, 
						score, iaDialog, gameStyle);
			}
			else {
				// A repeat keeps score and the answers array and only replays the sequence.
				startLevel(score, true);
			}
		}
		
	}
	
	/**
	 * Shrinks the view to nothing about its centre; the bitmap is cleared at the end because the
	 * view returns to full size once the animation stops.
	 */
	private void animateFadeOut(final ImageView iv, final int duration) {
		final Animation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(duration);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				iv.setImageBitmap(null);
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
		iv.startAnimation(anim);
	}

	private void enableTiles(boolean isEnabled) {
		for (ImageButton ib : ibs) ib.setEnabled(isEnabled);

		// grey out disabled buttons with a colour filter
		if (!isEnabled) {
			for (ImageButton ib : ibs) ib.setColorFilter(filterDisable);
		}
		else {
			for (ImageButton ib : ibs) ib.clearColorFilter();
		}
	}

	// return a StateListDrawable to create the background (by usage of drawable maps)
	private StateListDrawable getTileBackground() {
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { -android.R.attr.state_enabled }, new BitmapDrawable(res, bmTileDisabled));
		bg.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(res, bmTilePressed));
		bg.addState(new int[] {}, new BitmapDrawable(res, bmTileNormal));
		
		return bg;
	}

	private int getTotalHeight() {
		
		// returns the height of four rows of tiles with their margins plus the game info bar
		
		return tileSize * 4 + margin * 4 + tileSize;
	}
	
	/**
	 * For pos 0, the starter image fades out at 800 ms and answers[0] appears at 1000 ms; each new
	 * icon then schedules the next step, which clears it after 400 ms and shows the next icon
	 * after 600 ms. With two answers, icons appear at 1000 and 1600 ms, and the final clear at
	 * 2000 ms enables the tiles.
	 */
	private void scheduleGameIcon(final int pos) {
		
		// When pos equals answers.length, only the clear runnable is posted, and its fade-out ends
		// the sequence.
		final boolean finishedFlag = (pos == answers.length);
		
		runnableClearCurrentIcon = new Runnable() {
			public void run() {
				animFruitOut.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						// The null check covers an animation that ends after onDestroy has cleared
						// the view field.
						if (ivGameIcon != null) ivGameIcon.setImageBitmap(null);
						if (finishedFlag) enableTiles(true);
					}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationStart(Animation animation) {
						// The flag clears when the last fade-out starts, but the tiles are enabled
						// only once it ends.
						if (finishedFlag) isSequencing = false;
					}
				});
				ivGameIcon.startAnimation(animFruitOut);
			}
		};
		
		runnableNewIcon = new Runnable() {
			public void run() {
				if (!finishedFlag) {
					ivGameIcon.setImageBitmap(bms[answers[pos]]);
					// The next step is scheduled when this icon is shown, so all the delays are
					// counted from the moment each icon appears.
					scheduleGameIcon(pos + 1);
					ivGameIcon.startAnimation(animFruitIn);
				}
			}
		};
		
		// long delay 800, small delay 400
		
		handler.postDelayed(runnableClearCurrentIcon, (pos == 0) ? 800 : 400);
		
		if (!finishedFlag) {
			handler.postDelayed(runnableNewIcon, (pos == 0) ? 1000 : 600);
		}
		
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	private void setDrawablesAndShowGameInfo() {
		
		// Needs the decoded bitmaps, so it runs from the loader's onPostExecute and after layout
		// rebuilds.
		if (isJellyBean) {
			for (ImageButton ib : ibs) ib.setBackground(getTileBackground());
		}
		else {
			for (ImageButton ib : ibs) ib.setBackgroundDrawable(getTileBackground());
		}
		setIconsAndTags();
		
		layGameInfo.setVisibility(View.VISIBLE);
		tvScore.setText(Integer.toString(score, 10));
	}

	/**
	 * Because bms[i] is shown on ibs[i] with answer tag i, an answer value both selects the image
	 * in the sequence and names the tile that must be tapped.
	 */
	private void setIconsAndTags() {
		// set each tile on this puzzle with the correct criteria
		int ibsLen = ibs.length;
		for (int i=0; i<ibsLen; i++) {
			ibs[i].setImageBitmap(bms[i]);
			ibs[i].setTag(R.integer.key_answer, Integer.valueOf(i));
			ibs[i].setTag(R.integer.key_position, Integer.valueOf(i));
		}
		
		// The cases fall through, so lives of 2 fills ivLife2 and ivLife1, and 0 fills none.
		switch (lives) {
			case 3:
				ivLife3.setImageBitmap(bmLife);
			case 2:
				ivLife2.setImageBitmap(bmLife);
			case 1:
				ivLife1.setImageBitmap(bmLife);
		}
	}

	private void setupLayoutAndViews() {
		orientation = res.getConfiguration().orientation;

		final boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		
		// Each orientation has its own layout, which is why the margin assignments below differ by
		// orientation.
		setContentView(isLandscape ? R.layout.activity_game_sequence_land : R.layout.activity_game_sequence);

		ibs[0] = (ImageButton)findViewById(R.id.ib0);
		ibs[1] = (ImageButton)findViewById(R.id.ib1);
		ibs[2] = (ImageButton)findViewById(R.id.ib2);
		ibs[3] = (ImageButton)findViewById(R.id.ib3);
		ibs[4] = (ImageButton)findViewById(R.id.ib4);
		ibs[5] = (ImageButton)findViewById(R.id.ib5);
		ibs[6] = (ImageButton)findViewById(R.id.ib6);
		ibs[7] = (ImageButton)findViewById(R.id.ib7);
		ibs[8] = (ImageButton)findViewById(R.id.ib8);
		ibs[9] = (ImageButton)findViewById(R.id.ib9);
		ibs[10] = (ImageButton)findViewById(R.id.ib10);
		ibs[11] = (ImageButton)findViewById(R.id.ib11);

		ivGameIcon = (ImageView)findViewById(R.id.ivGameIcon);
		ivLife1 = (ImageView)findViewById(R.id.ivLife1);
		ivLife2 = (ImageView)findViewById(R.id.ivLife2);
		ivLife3 = (ImageView)findViewById(R.id.ivLife3);

		layGameBackground = (RelativeLayout)findViewById(R.id.layGameBackground);
		layGameInfo = (RelativeLayout)findViewById(R.id.layGameInfo);

		tvScore = (TextView)findViewById(R.id.tvScore);
		vSpacing = findViewById(R.id.vSpacing);

		vSplashes[0] = findViewById(R.id.vSplash0);
		vSplashes[1] = findViewById(R.id.vSplash1);
		vSplashes[2] = findViewById(R.id.vSplash2);
		vSplashes[3] = findViewById(R.id.vSplash3);
		vSplashes[4] = findViewById(R.id.vSplash4);
		vSplashes[5] = findViewById(R.id.vSplash5);
		vSplashes[6] = findViewById(R.id.vSplash6);
		vSplashes[7] = findViewById(R.id.vSplash7);
		vSplashes[8] = findViewById(R.id.vSplash8);
		vSplashes[9] = findViewById(R.id.vSplash9);
		vSplashes[10] = findViewById(R.id.vSplash10);
		vSplashes[11] = findViewById(R.id.vSplash11);
		
		// Uses isSoundOn, which onCreate reads before the first call.
		Globals.setButtonSoundEffects(isSoundOn, ibs);

		switch (gameStyle) {
			case ORDERED:
				layGameBackground.setBackgroundResource(R.drawable.bg_ordered_xml);
				layGameInfo.setBackgroundResource(R.drawable.bg_ordered_info);
				break;
			case RANDOM:
				layGameBackground.setBackgroundResource(R.drawable.bg_random_xml);
				layGameInfo.setBackgroundResource(R.drawable.bg_random_info);
				break;
			default:
				finish();
				break;
		}

		// tileSize is the number of pixels for the height and width of each button without the margins.
		
		margin = assignWidth / 80;
		tileSize = (assignWidth - margin * 2) / 3;
		
		// shrink the tiles until the whole grid fits into the assigned height
		
		while (getTotalHeight() > assignHeight) {
			// Continuing that example with assignHeight 800: 156 gives 624 + 24 + 156 = 804, too
			// tall, so tileSize drops to 155, giving 799.
			tileSize--;
		}
		
		// set the margins between the tiles
		
		if (isLandscape) {
			((MarginLayoutParams)ibs[0].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[0].getLayoutParams()).leftMargin = margin;
			((MarginLayoutParams)ibs[1].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[1].getLayoutParams()).leftMargin = margin;
			((MarginLayoutParams)ibs[2].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[2].getLayoutParams()).leftMargin = margin;
			((MarginLayoutParams)ibs[3].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[3].getLayoutParams()).leftMargin = margin;
			((MarginLayoutParams)ibs[4].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[5].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[6].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[7].getLayoutParams()).bottomMargin = margin;
		}
		else {
			((MarginLayoutParams)ibs[0].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[0].getLayoutParams()).topMargin = margin;
			((MarginLayoutParams)ibs[1].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[1].getLayoutParams()).leftMargin = margin;
			((MarginLayoutParams)ibs[1].getLayoutParams()).rightMargin = margin;
			((MarginLayoutParams)ibs[1].getLayoutParams()).topMargin = margin;
			((MarginLayoutParams)ibs[2].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[2].getLayoutParams()).topMargin = margin;
			((MarginLayoutParams)ibs[3].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[4].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[5].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[6].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[7].getLayoutParams()).bottomMargin = margin;
			((MarginLayoutParams)ibs[8].getLayoutParams()).bottomMargin = margin;
		}

		// The leftover space after shrinking goes to the spacer (1 px in the example above), as a
		// width in landscape and as a height in portrait.
		int spacingSize = assignHeight - getTotalHeight();

		if (isLandscape) {
			vSpacing.getLayoutParams().width = spacingSize;
		}
		else {
			vSpacing.getLayoutParams().height = spacingSize;
		}

		ivGameIcon.setMaxHeight(tileSize);
		ivGameIcon.setMaxWidth(tileSize);
		ivGameIcon.setMinimumHeight(tileSize);
		ivGameIcon.setMinimumWidth(tileSize);

		if (isLandscape) {
			// The info bar is one tile deep, which matches the extra tileSize term in
			// getTotalHeight.
			layGameInfo.getLayoutParams().width = tileSize;
		}
		else {
			layGameInfo.getLayoutParams().height = tileSize;
		}
		layGameInfo.setPadding(0, 0, 0, 0);
		
		// cross shape for the incorrect colour splash
		Path path = new Path();
		path.moveTo(tileSize/10, 0);
		path.lineTo(0, tileSize/10);
		path.lineTo(tileSize/2-tileSize/10, tileSize/2);
		path.lineTo(0, tileSize*9/10);
		path.lineTo(tileSize/10, tileSize);
		path.lineTo(tileSize/2, tileSize/2+tileSize/10);
		path.lineTo(tileSize*9/10, tileSize);
		path.lineTo(tileSize, tileSize*9/10);
		path.lineTo(tileSize/2+tileSize/10, tileSize/2);
		path.lineTo(tileSize, tileSize/10);
		path.lineTo(tileSize*9/10, 0);
		path.lineTo(tileSize/2, tileSize/2-tileSize/10);
		path.close();

		// The standard size equals tileSize, so the path keeps its own coordinates when drawn at
		// tile size.
		sdIncorrect = new ShapeDrawable(new PathShape(path, tileSize, tileSize));
		sdIncorrect.getPaint().setColor(res.getColor(R.color.incorrect));
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	private void showColourSplash(final boolean isCorrect, final View v) {
		
		Runnable runnable = new Runnable() {
			public void run() {
				v.setVisibility(View.INVISIBLE);
			}
		};

		if (isJellyBean) {
			v.setBackground(isCorrect ? sdCorrect : sdIncorrect);
		}
		else {
			v.setBackgroundDrawable(isCorrect ? sdCorrect : sdIncorrect);
		}
		
		v.setVisibility(View.VISIBLE);
		handler.postDelayed(runnable, 100);
	}

	/**
	 * Starting from level 0, a random game has 0/5 + 3 = 3 answers and level 7 has 4, while an
	 * ordered game at level 7 has 8.
	 */
	private void startLevel(int level, boolean isRepeat) {
		
		clickNum = 0; // what tile the player is trying to match

		isSequencing = true;
		enableTiles(false);
		score = level;
		tvScore.setText(Integer.toString(score, 10));

		if (!isRepeat) {
			// not a repeat, initialise the answers array

			int numAnswers;

			// in random mode the sequence starts with three answers and gains one every five
			// levels, otherwise it gains one answer every level

			if (gameStyle == Globals.GameStyle.RANDOM)
				numAnswers = level / 5 + 3;
			else
				numAnswers = level + 1;

			// if ordered, then the answers need to be copied in order back into the new answers
			// array.

			if (gameStyle == Globals.GameStyle.ORDERED) {
				// In ordered mode each new level keeps the previous answers and adds one random
				// answer at the end; at level 0 the only index is the last, so the missing earlier
				// array is never read.
				int[] oldAnswers = answers;
				answers = new int[numAnswers];
				for (int i = 0; i < numAnswers; i++) {
					if (i == numAnswers - 1) {
						answers[i] = random.nextInt(NUM_TILES);
					}
					else {
						answers[i] = oldAnswers[i];
					}
				}
			}
			else if (gameStyle == Globals.GameStyle.RANDOM) {
				answers = new int[numAnswers];
				for (int i = 0; i < numAnswers; i++) {
					answers[i] = random.nextInt(NUM_TILES);
				}
			}
		}

		// The starter image stays in the icon view until the first fade-out, 800 ms in.
		ivGameIcon.setImageBitmap(bmStarter);
		scheduleGameIcon(0);
		
	}

	// this AsyncTask loads the game bitmaps in the background while a progress dialog is
	// shown on the screen. Once the resources are loaded, the game is started.
	
	private class LoadStartingResources extends AsyncTask<Void, Integer, Boolean> {
		
		private ProgressDialog pDialog;
		private boolean isSuccessful;
		private Context context;
		
		{
			// Set only by doInBackground once every decode has run without cancellation.
			isSuccessful = false;
		}

		LoadStartingResources(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// the activity context is required for the ProgressDialog constructor
			pDialog = new ProgressDialog(context);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Progress values 1 to 12 are the tile images and 13 to 16 the three tile backgrounds
			// and the starter; the life icon reports no step of its own.
			pDialog.setMax(NUM_TILES + 4); // extra four for the tile backgrounds and the starter image
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		protected Boolean doInBackground(Void... params) {
			
			// Only the first NUM_TILES entries are decoded after the shuffle, so twelve of these
			// ids go unused in each game.
			int[] tileIDs = new int[] {
				R.drawable.vege_0, R.drawable.vege_1, R.drawable.vege_2, R.drawable.vege_3, 
				R.drawable.vege_4, R.drawable.vege_5, R.drawable.vege_6, R.drawable.vege_7, 
				R.drawable.vege_8, R.drawable.vege_9, R.drawable.vege_10, R.drawable.vege_11, 
				R.drawable.vege_12, R.drawable.vege_13, R.drawable.vege_14, R.drawable.vege_15, 
				R.drawable.vege_16, R.drawable.vege_17, R.drawable.vege_18, R.drawable.vege_19, 
				R.drawable.vege_20, R.drawable.vege_21, R.drawable.vege_22, R.drawable.vege_23
			};
			
			// shuffling the array so there's no favouring of certain tile images towards
			// the front (or back) of the grid
			
			Globals.shuffleArray(tileIDs, random);
			
			for (int i=0; i<NUM_TILES && !isCancelled(); i++) {
				// Each image is decoded for the tileSize worked out before the task started.
				bms[i] = Globals.decodeSampledBitmap(res, tileIDs[i], tileSize, tileSize);
				publishProgress(i + 1);
			}
			
			bmTileDisabled = Globals.decodeSampledBitmap(res, R.drawable.game_tile_disabled,
					tileSize, tileSize);
			publishProgress(NUM_TILES + 1);
			
			bmTileNormal = Globals.decodeSampledBitmap(res, R.drawable.game_tile_normal,
					tileSize, tileSize);
			publishProgress(NUM_TILES + 2);
			
			bmTilePressed = Globals.decodeSampledBitmap(res, R.drawable.game_tile_pressed,
					tileSize, tileSize);
			publishProgress(NUM_TILES + 3);
			
			bmStarter = Globals.decodeSampledBitmap(res, R.drawable.starter,
					tileSize, tileSize);
			publishProgress(NUM_TILES + 4);
			
			// The life icon reuses the first vegetable image at a third of the tile size.
			bmLife = Globals.decodeSampledBitmap(res, R.drawable.vege_0,
					tileSize / 3, tileSize / 3);
			
			// A cancelled task reports failure, and AsyncTask skips onPostExecute for a cancelled
			// task anyway.
			if (!isCancelled()) isSuccessful = true;

			return isSuccessful;
		}

		protected void onProgressUpdate(Integer... progress) {
			pDialog.setProgress(progress[0]);
		}

		/**
		 * Runs on the UI thread, so views can be changed here; the game begins at the current
		 * score, which is 0 for a new game.
		 */
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			pDialog.dismiss();

			if (isSuccessful) {
				setDrawablesAndShowGameInfo();
				
				// start the game
				startLevel(score, false);
			}
		}

	}

}
