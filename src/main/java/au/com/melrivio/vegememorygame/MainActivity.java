package au.com.melrivio.vegememorygame;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

/**
 * Main menu for the app.
 *
 */
public class MainActivity extends Activity {

	private static final float SCREEN_SPACING_PROP = 0.3f;

	private int assignHeight;

	private int assignWidth;

	private AdView avMain;

	private int availHeight;

	private Bitmap bmIbMatchNormal;
	private Bitmap bmIbMatchPressed;
	private Bitmap bmIbOrderedNormal;
	private Bitmap bmIbOrderedPressed;
	private Bitmap bmIbRandomNormal;
	private Bitmap bmIbRandomPressed;
	private Bitmap bmStarBronze;
	private Bitmap bmStarGold;
	private Bitmap bmStarNone;
	private Bitmap bmStarSilver;

	private Bitmap bmTitle;

	private float density;

	private SharedPreferences.Editor editor;

	private boolean hasInterstitialAd;

	private int hsMatch;
	private int hsOrdered;
	private int hsRandom;

	private InterstitialAd iaMain;

	private int ibHeight;
	private ImageButton ibMatch;
	private ImageButton ibMusic;
	private ImageButton ibOrdered;
	private ImageButton ibRandom;
	private ImageButton ibSound;
	private int ibWidth;

	private boolean isAdvertisingOn;

	private boolean isBackupAd;

	private boolean isGoingToGame;
	private boolean isMusicOn;
	private boolean isResourcesLoaded = false;
	private boolean isSoundOn;

	private ImageView ivStarMatch;
	private ImageView ivStarOrdered;
	private ImageView ivStarRandom;

	private ImageView ivTitle;
	private int ivTitleHeight;

	private RelativeLayout layAvMain;
	private RelativeLayout layAvMainBackup;
	private RelativeLayout laySpacing;
	private RelativeLayout layWait;

	private int orientation;
	private int padding;
	private Resources res;
	private SharedPreferences settings;

	private StateListDrawable sldMatch;
	private StateListDrawable sldOrdered;
	private StateListDrawable sldRandom;
	private int starSize;
	private LoadStartingResources startTask;
	private String strVersion;
	private TextView tvScoreMatch;

	private TextView tvScoreOrdered;
	private TextView tvScoreRandom;
	private TextView tvVersion;

	private WebView wvInformation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isAdvertisingOn = true;

		res = getResources();

		setupLayoutAndViews();

		setupAdvertising();

		settings = getSharedPreferences(Globals.PREFS_GLOBAL, MODE_PRIVATE);

		startTask = new LoadStartingResources(this);
		// The task decodes at the sizes calculateScreenAndWidgetSize set, so it has to start after
		// setupLayoutAndViews.
		startTask.execute();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setupLayoutAndViews();
		setImagesAndViews(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Globals.clearLayout(layAvMain);
		Globals.clearLayout(layAvMainBackup);
		Globals.clearLayout(laySpacing);
		Globals.clearLayout(layWait);

		Globals.recycleBitmap(bmIbMatchNormal);
		Globals.recycleBitmap(bmIbMatchPressed);
		Globals.recycleBitmap(bmIbOrderedNormal);
		Globals.recycleBitmap(bmIbOrderedPressed);
		Globals.recycleBitmap(bmIbRandomNormal);
		Globals.recycleBitmap(bmIbRandomPressed);
		Globals.recycleBitmap(bmStarBronze);
		Globals.recycleBitmap(bmStarGold);
		Globals.recycleBitmap(bmStarNone);
		Globals.recycleBitmap(bmStarSilver);

		Globals.recycleBitmap(bmTitle);

		Globals.stopMusic();

		if (avMain != null) {
			avMain.destroy();
		}

		if (editor != null) {
			editor.clear();
			editor = null;
		}

		// A late ad callback would otherwise reach this menu after its fields are cleared.
		if (iaMain != null) {
			iaMain.setAdListener(null);
		}
		iaMain = null;

		ibMatch = null;
		ibMusic = null;
		ibOrdered = null;
		ibRandom = null;
		ibSound = null;

		ivStarMatch = null;
		ivStarOrdered = null;
		ivStarRandom = null;

		ivTitle = null;

		res.flushLayoutCache();
		res = null;

		settings = null;

		sldMatch = null;
		sldOrdered = null;
		sldRandom = null;

		startTask.pDialog.dismiss();
		startTask.cancel(true);
		startTask = null;

		strVersion = null;

		tvScoreMatch = null;
		tvScoreOrdered = null;
		tvScoreRandom = null;

		tvVersion = null;

		wvInformation = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (avMain != null) {
			avMain.pause();
		}

		// If leaving MainActivity and it is not to go to a game screen then stop music playback.
		if (!isGoingToGame) {
			Globals.playMusic(this, false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Preferences have to be read before the sound flags and scores are used below.
		updateSettings();

		setButtonSoundEffects(isSoundOn);

		// Take care of scenario when onResume is called but the Resources have not finished loading (normal on start of
		// the app).
		if (isResourcesLoaded) {
			setImagesAndViews(false);
		}

		if (avMain != null) {
			avMain.resume();
		}

		// Reset so that leaving the app from the menu later stops the music in onPause.
		isGoingToGame = false;

		Globals.playMusic(this, isMusicOn);
	}

	/**
	 * Toggles the music on or off, updates the button image and saves the preference
	 */
	public void clickMusic(View v) {
		ImageButton ib = (ImageButton) v;

		isMusicOn = !isMusicOn;

		ib.setImageDrawable(isMusicOn ? res.getDrawable(R.drawable.music_on) : res.getDrawable(R.drawable.music_off));

		Globals.playMusic(this, isMusicOn);

		// commit writes synchronously, so the toggle is stored before this method returns.
		editor = settings.edit(); // save new preference
		editor.putBoolean(Globals.PREF_MUSIC, isMusicOn);
		editor.commit();
	}

	/**
	 * Toggles the sound effects on or off, updates the button image and saves the preference
	 */
	public void clickSound(View v) {
		ImageButton ib = (ImageButton) v;

		isSoundOn = !isSoundOn;

		ib.setImageDrawable(isSoundOn ? res.getDrawable(R.drawable.sound_on) : res.getDrawable(R.drawable.sound_off));

		setButtonSoundEffects(isSoundOn);

		editor = settings.edit(); // save new preference
		editor.putBoolean(Globals.PREF_SOUND, isSoundOn);
		editor.commit();
	}

	/**
	 * Shows the credits in an alertDialog with WebView
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void clickTitleImage(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(res.getString(R.string.credits));

		wvInformation = new WebView(this);

		WebSettings settings = wvInformation.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);

		// setDisplayZoomControls exists only from API 11. Pinch zoom stays enabled while the
		// on-screen buttons are hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(false);
		}

		// This URL form loads the page from the app's res/raw folder.
		wvInformation.loadUrl("file:///android_res/raw/information.html");

		alert.setView(wvInformation);

		alert.setNegativeButton(res.getString(R.string.but_finish), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		alert.show();
	}

	/**
	 * Launches the Match game
	 */
	public void startGameMatch(View button) {
		startGame(Globals.GameStyle.MATCH);
	}

	/**
	 * Launches the Ordered game
	 */
	public void startGameOrdered(View button) {
		startGame(Globals.GameStyle.ORDERED);
	}

	/**
	 * Launches the Random game
	 */
	public void startGameRandom(View button) {
		startGame(Globals.GameStyle.RANDOM);
	}

	/**
	 * Local method to work out measurements of screen
	 */
	private void calculateScreenAndWidgetSize() {
		density = res.getDisplayMetrics().density; // get density of device

		int[] dimens = Globals.getScreenHeightWidth(getWindowManager().getDefaultDisplay()); // get total screen
																								// measurements

		availHeight = dimens[Globals.POS_HEIGHT]; // height for game
		int availWidth = dimens[Globals.POS_WIDTH]; // width for game

		// Here the assignHeight and assignWidth are calculated to decide how much of the full screen is used for the
		// buttons.
		// The is based on the baseline dimensions of 320 density independent pixels for width and 426.66667 for height.
		// At these dimensions (which should be the smallest allowed for the app).
		assignWidth = (int) (availWidth - ((availWidth - density * Globals.MIN_SCREEN_WIDTH) * 0.6));
		// The height in use equals the full height at exactly 426.66667dp and keeps 53% of any
		// extra. For example, at density 2 and 1920px: the baseline is 853.33, 501.33 of the extra
		// is dropped, and assignHeight is 1418.
		assignHeight = (int) (availHeight - ((availHeight - density * Globals.MIN_SCREEN_HEIGHT) * 0.47));

		// For example, an assignWidth of 816 gives a title height of 398 after truncation.
		ivTitleHeight = (int) (assignWidth / 2.048); // derived from dimensions of actual image

		// Buttons have different height and width for landscape
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ibHeight = (int) (assignWidth * 0.225);
			ibWidth = (int) (ibHeight * 2.44444); // derived from dimensions of actual image
		} else {
			// For example, in portrait an assignWidth of 816 gives ibWidth 448, ibHeight 183 and
			// starSize 142.
			ibWidth = (int) (assignWidth * 0.55);
			ibHeight = (int) (ibWidth / 2.44444); // derived from dimensions of actual image
		}

		starSize = (int) (ibHeight * 0.77778); // derived from dimensions of actual image
		// Integer division, so a starSize of 142 gives a padding of 14, and any starSize below 10
		// gives no padding.
		padding = starSize / 10; // padding for the ImageButtons
	}

	/**
	 * Take care of setting more time intensive drawable objects on the screen
	 */
	private void setImagesAndViews(boolean isWaiting) {
		if (isWaiting) {
			layWait.setVisibility(View.VISIBLE);
		} else {
			layWait.setVisibility(View.GONE);

			// The StateListDrawables are built in onPostExecute, so this is only meaningful once
			// isResourcesLoaded is true.
			ibMatch.setImageDrawable(sldMatch); // not until Resources have loaded or it will crash!
			ibOrdered.setImageDrawable(sldOrdered);
			ibRandom.setImageDrawable(sldRandom);

			ivTitle.setImageBitmap(bmTitle);

			ibMusic.setImageDrawable(isMusicOn ? res.getDrawable(R.drawable.music_on) : res
					.getDrawable(R.drawable.music_off));
			ibSound.setImageDrawable(isSoundOn ? res.getDrawable(R.drawable.sound_on) : res
					.getDrawable(R.drawable.sound_off));

			Bitmap bmStarMatch;
			Bitmap bmStarOrdered;
			Bitmap bmStarRandom;

			// Thresholds are checked from gold downward, and a score equal to a threshold earns
			// that star.
			if (hsMatch >= res.getInteger(R.integer.score_match_gold)) {
				bmStarMatch = bmStarGold;
			} else if (hsMatch >= res.getInteger(R.integer.score_match_silver)) {
				bmStarMatch = bmStarSilver;
			} else if (hsMatch >= res.getInteger(R.integer.score_match_bronze)) {
				bmStarMatch = bmStarBronze;
			} else {
				bmStarMatch = bmStarNone;
			}

			if (hsOrdered >= res.getInteger(R.integer.score_ordered_gold)) {
				bmStarOrdered = bmStarGold;
			} else if (hsOrdered >= res.getInteger(R.integer.score_ordered_silver)) {
				bmStarOrdered = bmStarSilver;
			} else if (hsOrdered >= res.getInteger(R.integer.score_ordered_bronze)) {
				bmStarOrdered = bmStarBronze;
			} else {
				bmStarOrdered = bmStarNone;
			}

			if (hsRandom >= res.getInteger(R.integer.score_random_gold)) {
				bmStarRandom = bmStarGold;
			} else if (hsRandom >= res.getInteger(R.integer.score_random_silver)) {
				bmStarRandom = bmStarSilver;
			} else if (hsRandom >= res.getInteger(R.integer.score_random_bronze)) {
				bmStarRandom = bmStarBronze;
			} else {
				bmStarRandom = bmStarNone;
			}

			// Set star images
			ivStarMatch.setImageBitmap(bmStarMatch);
			ivStarOrdered.setImageBitmap(bmStarOrdered);
			ivStarRandom.setImageBitmap(bmStarRandom);

			// Set high scores

			tvScoreMatch.setText(Integer.toString(hsMatch));
			tvScoreOrdered.setText(Integer.toString(hsOrdered));
			tvScoreRandom.setText(Integer.toString(hsRandom));

			// isAdvertisingOn is set before setupAdvertising runs, so avMain exists whenever this
			// is true.
			if (isAdvertisingOn) {
				avMain.setVisibility(View.VISIBLE);

				// avMain must be detached from both containers before it is added to one. Adding a
				// view that already has a parent throws.
				layAvMain.removeAllViews();
				layAvMainBackup.removeAllViews();

				if (isBackupAd) {
					layAvMainBackup.addView(avMain);
				} else {
					layAvMain.addView(avMain);
				}
			} else if (avMain != null) {
				avMain.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Local method to set extra padding around menu buttons
	 * 
	 * @param ib
	 *            The ImageButton to set the padding to
	 */
	private void setMenuButtonPadding(ImageButton ib) {
		ib.setPadding(padding, 0, padding, padding);
	}

	/**
	 * Local method to set sound effects for menu buttons
	 * 
	 * @param isOn
	 *            Boolean value for whether to switch sound (which plays by default) off or on.
	 */
	private void setButtonSoundEffects(boolean isOn) {
		ibMatch.setSoundEffectsEnabled(isOn);
		ibOrdered.setSoundEffectsEnabled(isOn);
		ibRandom.setSoundEffectsEnabled(isOn);
	}

	/**
	 * Method to handle setting spacing between view objects and accounting for empty space.
	 */
	private void setSpacing() {
		final boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);

		// Reset on every layout pass, so the banner returns to the main container after a
		// rotation. Only the landscape overflow sets it again.
		isBackupAd = false;

		ivTitle.setVisibility(View.VISIBLE); // start by assuming the Title image is visible

		int spacing = 0;

		if (isLandscape) {
			// Total size of components
			int total = (starSize * 2) + ibWidth + assignWidth;
			spacing = availHeight - total;

			// In landscape, a component sum that exceeds availHeight hides the title and moves the
			// banner to the backup container instead of adjusting the spacer.
			if (total > availHeight) {
				ivTitle.setVisibility(View.GONE);
				isBackupAd = true;
			} else {
				laySpacing.getLayoutParams().width = (int) (spacing * SCREEN_SPACING_PROP);
			}

		} else {
			int extraSpace = (int) (50 * density); // space for the banner ad
			int spacingMin = (int) (60 * density); // in density independent format

			// Total size of components
			int total = ivTitleHeight + (3 * ibHeight) + (3 * padding) + extraSpace + spacingMin;

			// Condition where total size of components exceeds the available space so Title should not be shown.
			if (total > availHeight) {
				total -= ivTitleHeight;
				ivTitle.setVisibility(View.GONE);
			}

			spacing = availHeight - total;

			// spacing is converted to dp here. Under 50dp all of it goes to the spacer; otherwise
			// only 30% does.
			if ((spacing / density) < 50) {
				// Set to minimum of given space.
				laySpacing.getLayoutParams().height = spacing + extraSpace;
			} else {
				laySpacing.getLayoutParams().height = (int) (spacing * SCREEN_SPACING_PROP) + extraSpace;
			}
		}
	}

	/**
	 * Sets up the banner ad and, at random, an interstitial ad
	 */
	private void setupAdvertising() {
		if (isAdvertisingOn) {
			avMain = new AdView(this);
			avMain.setAdSize(AdSize.BANNER);
			avMain.setAdUnitId(res.getString(R.string.ad_id_main));
			AdRequest adRequest = new AdRequest.Builder().build();
			avMain.loadAd(adRequest);

			// nextInt(100) returns 0 to 99, and 20 of those values are below 20.
			hasInterstitialAd = new Random().nextInt(100) < 20; // 20% probability

			if (hasInterstitialAd) {

				iaMain = new InterstitialAd(this);
				iaMain.setAdUnitId(res.getString(R.string.ad_id_main_interstitial));
				iaMain.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();

						if (isResourcesLoaded) {
							setImagesAndViews(false); // this is here because sometimes the onAdClosed() method is
														// called before the resources have loaded
						} else {
							// The ad finished before loading did, so clearing the flag lets
							// onPostExecute show the menu directly instead of waiting.
							hasInterstitialAd = false;
						}
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);

						if (isResourcesLoaded) {
							setImagesAndViews(false); // this is here because sometimes the onAdFailedToLoad() method is
														// called before the resources have loaded
						} else {
							hasInterstitialAd = false;
						}
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();

						// The interstitial is shown as soon as it loads.
						iaMain.show();
					}
				});
				AdRequest arInterstitial = new AdRequest.Builder().build();
				iaMain.loadAd(arInterstitial);
			}

		}
	}

	/**
	 * Method to set important objects and variables to be useful for different layouts of main menu screen. Includes,
	 * importantly, a call for density and screen sizes to be fetched for setting button sizes.
	 */
	private void setupLayoutAndViews() {
		orientation = res.getConfiguration().orientation;

		// Each call inflates a fresh layout, so every view reference below must be looked up
		// again.
		setContentView((orientation == Configuration.ORIENTATION_LANDSCAPE) ? R.layout.activity_main_land
				: R.layout.activity_main); // screen
											// layout
		calculateScreenAndWidgetSize();

		ibMatch = (ImageButton) findViewById(R.id.ibMatch);
		ibMusic = (ImageButton) findViewById(R.id.ibMusic);
		ibOrdered = (ImageButton) findViewById(R.id.ibOrdered);
		ibRandom = (ImageButton) findViewById(R.id.ibRandom);
		ibSound = (ImageButton) findViewById(R.id.ibSound);

		ivStarMatch = (ImageView) findViewById(R.id.ivStarMatch);
		ivStarOrdered = (ImageView) findViewById(R.id.ivStarOrdered);
		ivStarRandom = (ImageView) findViewById(R.id.ivStarRandom);

		ivTitle = (ImageView) findViewById(R.id.ivTitle);

		laySpacing = (RelativeLayout) findViewById(R.id.laySpacingTitle);
		layWait = (RelativeLayout) findViewById(R.id.layWait);

		tvScoreMatch = (TextView) findViewById(R.id.tvScoreMatch);
		tvScoreOrdered = (TextView) findViewById(R.id.tvScoreOrdered);
		tvScoreRandom = (TextView) findViewById(R.id.tvScoreRandom);

		tvVersion = (TextView) findViewById(R.id.tvVersion);

		// Detach the banner from the previous layout's containers before the references are
		// replaced. Otherwise avMain keeps its old parent and the later addView fails.
		if (layAvMain != null) {
			layAvMain.removeAllViews();
		}

		if (layAvMainBackup != null) {
			layAvMainBackup.removeAllViews();
		}

		layAvMain = (RelativeLayout) findViewById(R.id.layAvMain);
		layAvMainBackup = (RelativeLayout) findViewById(R.id.layAvMainBackup);

		tvScoreMatch.setHeight(starSize);
		tvScoreMatch.setWidth(starSize);
		tvScoreOrdered.setHeight(starSize);
		tvScoreOrdered.setWidth(starSize);
		tvScoreRandom.setHeight(starSize);
		tvScoreRandom.setWidth(starSize);

		setMenuButtonPadding(ibMatch);
		setMenuButtonPadding(ibOrdered);
		setMenuButtonPadding(ibRandom);

		setSpacing();

		// Set version number in text field
		try {
			strVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The version text is left null when the package lookup fails.
			strVersion = null;
			e.printStackTrace();
		}

		tvVersion.setText(strVersion);
	}

	/**
	 * Launches the requested game activity for the user and passes necessary objects that only need to be set up once
	 * 
	 * @param style
	 *            The GameStyle of the game requested by the user.
	 */
	private void startGame(Globals.GameStyle style) {
		// Ordered and Random share GameSequenceActivity and are told apart only by the game_style
		// extra.
		final boolean isMatch = (style == Globals.GameStyle.MATCH);

		Intent intent;

		if (isMatch) {
			intent = new Intent(this, GameMatchActivity.class);
		} else {
			intent = new Intent(this, GameSequenceActivity.class);
		}

		if (intent != null) {
			// Set before startActivity so the following onPause leaves the music playing.
			isGoingToGame = true;
			// These keys have to match the ones the game activities read.
			intent.putExtra(Globals.INTENT_ADS, isAdvertisingOn);
			intent.putExtra(Globals.INTENT_ASSIGN_HEIGHT, assignHeight);
			intent.putExtra(Globals.INTENT_ASSIGN_WIDTH, assignWidth);
			intent.putExtra(Globals.INTENT_DENSITY, density);
			intent.putExtra(Globals.INTENT_STYLE, style);
			intent.putExtra(Globals.INTENT_STAR_BRONZE, bmStarBronze);
			intent.putExtra(Globals.INTENT_STAR_GOLD, bmStarGold);
			intent.putExtra(Globals.INTENT_STAR_NONE, bmStarNone);
			intent.putExtra(Globals.INTENT_STAR_SILVER, bmStarSilver);
			intent.putExtra(Globals.INTENT_STAR_SIZE, starSize);

			startActivity(intent);
		}
	}

	/**
	 * Refreshes the highscore values and the music and sound preferences. This is called on entering the
	 * MainActivity onResume.
	 */
	private void updateSettings() {
		hsMatch = settings.getInt(Globals.PREF_HS_MATCH, 0);
		hsOrdered = settings.getInt(Globals.PREF_HS_ORDERED, 0);
		hsRandom = settings.getInt(Globals.PREF_HS_RANDOM, 0);

		// Music and sound default to on until a value is saved, and scores default to 0.
		isMusicOn = settings.getBoolean(Globals.PREF_MUSIC, true);
		isSoundOn = settings.getBoolean(Globals.PREF_SOUND, true);
	}

	/**
	 * Private inner class to load bitmaps as background thread while showing a progress dialog
	 */
	private class LoadStartingResources extends AsyncTask<Void, Integer, Boolean> {
		ProgressDialog pDialog;

		Context context;

		LoadStartingResources(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			bmIbMatchNormal = Globals.decodeSampledBitmap(res, R.drawable.menu_match_normal, ibHeight, ibWidth);
			// The progress steps run from 1 to 11 to match setMax(11). Any added bitmap needs both
			// changed.
			publishProgress(1);

			bmIbMatchPressed = Globals.decodeSampledBitmap(res, R.drawable.menu_match_pressed, ibHeight, ibWidth);
			publishProgress(2);

			bmIbOrderedNormal = Globals.decodeSampledBitmap(res, R.drawable.menu_ordered_normal, ibHeight, ibWidth);
			publishProgress(3);

			bmIbOrderedPressed = Globals.decodeSampledBitmap(res, R.drawable.menu_ordered_pressed, ibHeight, ibWidth);
			publishProgress(4);

			bmIbRandomNormal = Globals.decodeSampledBitmap(res, R.drawable.menu_random_normal, ibHeight, ibWidth);
			publishProgress(5);

			bmIbRandomPressed = Globals.decodeSampledBitmap(res, R.drawable.menu_random_pressed, ibHeight, ibWidth);
			publishProgress(6);

			bmStarBronze = Globals.decodeSampledBitmap(res, R.drawable.star_bronze, starSize, starSize);
			publishProgress(7);

			bmStarGold = Globals.decodeSampledBitmap(res, R.drawable.star_gold, starSize, starSize);
			publishProgress(8);

			bmStarNone = Globals.decodeSampledBitmap(res, R.drawable.star_none, starSize, starSize);
			publishProgress(9);

			bmStarSilver = Globals.decodeSampledBitmap(res, R.drawable.star_silver, starSize, starSize);
			publishProgress(10);

			bmTitle = Globals.decodeSampledBitmap(res, R.drawable.title, ivTitleHeight, assignWidth);
			publishProgress(11);

			// Cancelling does not stop the remaining decodes; it only affects the result reported
			// here.
			return !isCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			pDialog.dismiss();

			if (result) {

				sldMatch = new StateListDrawable();
				// The pressed state must be added before the empty state set. StateListDrawable
				// uses the first matching entry, and the empty set matches every state.
				sldMatch.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(res, bmIbMatchPressed));
				sldMatch.addState(new int[] {}, new BitmapDrawable(res, bmIbMatchNormal));

				sldOrdered = new StateListDrawable();
				sldOrdered.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(res,
						bmIbOrderedPressed));
				sldOrdered.addState(new int[] {}, new BitmapDrawable(res, bmIbOrderedNormal));

				sldRandom = new StateListDrawable();
				sldRandom.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(res,
						bmIbRandomPressed));
				sldRandom.addState(new int[] {}, new BitmapDrawable(res, bmIbRandomNormal));

				isResourcesLoaded = true;
				// While an interstitial is expected, the wait overlay stays up until onAdClosed or
				// onAdFailedToLoad redraws the menu.
				setImagesAndViews(hasInterstitialAd);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(context);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setMax(11);
			pDialog.setCancelable(false);
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			pDialog.setProgress(progress[0]);
		}
	}
}
