package au.com.melrivio.vegememorygame;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.util.Random;

/**
 * Static helpers shared by the game screens, plus one background MediaPlayer held statically
 * across them.
 */
public class Globals {
	
	
	//-------------------------------------------------------------------------------------------------------------------------------------
	// Enumerators.
	//-------------------------------------------------------------------------------------------------------------------------------------
	
	
	// Types of game styles.
	public enum GameStyle {
	    /**
	     * Each style has its own high score key and its own star thresholds in showGameOverDialog.
	     */
	    MATCH, ORDERED, RANDOM;
	}
	

	
	//-------------------------------------------------------------------------------------------------------------------------------------
	// Constants.
	//-------------------------------------------------------------------------------------------------------------------------------------
	
	
	// Holds SharedPreferences constants.
	public static final String PREFS_GLOBAL = "GLOBALPREFS";
	/**
	 * These are stored preference keys. Renaming one stops previously saved values from being
	 * read.
	 */
	public static final String PREF_HS_MATCH = "HIGHSCOREMATCH";
	public static final String PREF_HS_ORDERED = "HIGHSCOREORDERED";
	public static final String PREF_HS_RANDOM = "HIGHSCORERANDOM";
	public static final String PREF_SOUND = "SOUNDON";
	public static final String PREF_MUSIC = "MUSICON";
	
	// Constants used for determining the minimum size allowed for full scaling.
	public static final double MIN_SCREEN_HEIGHT = 426.66667;
	public static final double MIN_SCREEN_WIDTH = 320;
	
	// Used for getting widths and heights from an array.
	public static final int POS_WIDTH = 1;
	/**
	 * These index the array from getScreenHeightWidth, where slot 0 holds the larger dimension.
	 */
	public static final int POS_HEIGHT = 0;
	
	// Intent constants.
	public static final String INTENT_STAR_SIZE = "star_size";
	public static final String INTENT_STAR_GOLD = "star_gold";
	public static final String INTENT_STAR_SILVER = "star_silver";
	public static final String INTENT_STAR_BRONZE = "star_bronze";
	public static final String INTENT_STAR_NONE = "star_none";
	public static final String INTENT_ASSIGN_WIDTH = "assigned_width";
	public static final String INTENT_ASSIGN_HEIGHT = "assigned_height";
	public static final String INTENT_DENSITY = "density";
	public static final String INTENT_STYLE = "game_style";
	/**
	 * These keys must match the ones the sender of the intent uses.
	 */
	public static final String INTENT_ADS = "is_ads_on";
	
	// Instance state.
	public static final String INSTANCE_SCORE = "score";
	public static final String INSTANCE_LIVES = "lives";
	
	// Background music player.
	private static MediaPlayer mp;
	
	
	
	
	//-----------------------------------------------------------------------------------------------------------------
	// Global methods.
	//-----------------------------------------------------------------------------------------------------------------
	
	
    // Determines an inSampleSize from the width ratio and then decodes the bitmap into memory.
    public static Bitmap decodeSampledBitmap(Resources res, int resId, int reqHeight, int reqWidth)
	{
    	
    	// Create a variable to hold the bitmap.
    	Bitmap bitmap = null;
    	
    	// The resources and resource id in the arguments aren't null. Decode the bitmap.
    	if ((res != null) && (resId != 0))
    	{
	   		// Create the options object.
	   		BitmapFactory.Options options = new BitmapFactory.Options();
	        
	   		// Set the options to get only the dimensions of the image.
	   		options.inJustDecodeBounds = true;
	   		
	   		// Get the original dimensions.
	   		BitmapFactory.decodeResource(res, resId, options);

	   		// Set the default sample size. This is used when this image isn't wider than the required width.
	   		int inSampleSize = 1;
	   		
	   		// Check if this image is wider than the required width and use the rounded down ratio as the sample size.
	   		if (options.outWidth > reqWidth)
	   			inSampleSize = (int) Math.floor(options.outWidth / (float) reqWidth);
	   		
	   		// Set the actual sample size, we don't want only the dimensions anymore as we want to decode the bitmap.
	   		options.inSampleSize = inSampleSize;
	   		// Without resetting this, the second decodeResource would again read only the bounds
	   		// and return no bitmap.
	   		options.inJustDecodeBounds = false;
	   		
	   		// Decode the bitmap into memory, scale it to the appropriate height and width. 
	   		try
	   		{
	   			// The sampled decode only keeps memory down; createScaledBitmap then produces
	   			// exactly reqWidth by reqHeight. For example, a 1000 wide image with reqWidth 300
	   			// gives inSampleSize floor(3.33) = 3. Note the argument order here is width then
	   			// height, while this method takes height then width.
	   			bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, resId, options), reqWidth, reqHeight, true);
	   		}
	   		
	   		// Caught an OutOfMemoryError, run the garbage collector.
	   		catch (OutOfMemoryError e)
	   		{
	   			// On OutOfMemoryError the bitmap stays null and is returned as null, so callers
	   			// must handle a null result. The gc calls only request a collection.
	   			System.gc();
	   			Runtime.getRuntime().gc();
	   			e.printStackTrace();
	   		}
    	}
   		
    	// Return the results.
   		return bitmap;
   	}
    
    
	// Recycles a bitmap.
	public static void recycleBitmap(Bitmap bm)
	{
		
		// Bitmap isn't null, recycle it.
		if (bm != null) 
			bm.recycle();
	}
	

	// Gets the screen dimensions, with the larger one as the height and the smaller one as the width.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static int[] getScreenHeightWidth(Display display)
	{
		
		// Create a variable to hold the height and width.
		int[] dimens = new int[2];
		int width, height;
 		
		// Device is API 13 or higher. Use the point object to get the dimensions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
        	
        	// Create a new point variable and get the size from the display.
        	Point size = new Point();
        	display.getSize(size);
            
            // Set the members for the normal sized screen.
        	height = size.y;
            width = size.x;
        }
        
        // Device is lower than API 13. Use the deprecated methods to get the dimensions.
        else
        {
        	//noinspection deprecation
			height = display.getHeight();
        	//noinspection deprecation
			width = display.getWidth();
        }
      	
       	// Store the larger dimension as the height and the smaller one as the width.
    	dimens[Globals.POS_HEIGHT] = Math.max(height, width);
    	// The result is ordered by size, not by orientation: index 0 always holds the larger side
    	// and index 1 the smaller.
    	dimens[Globals.POS_WIDTH] = Math.min(height, width);
    	
    	// Return the dimensions.
    	return dimens;
	}
	
	
	// Reset a handler.
	public static void clearHandler(Handler hand, Runnable run, boolean clear)
	{
		
		// Remove the pending callbacks of the runnable.
		if (hand != null)
			hand.removeCallbacks(run);

	}
	
	
	// Remove all views in a layout.
	public static void clearLayout(RelativeLayout lay)
	{
		
		// Remove any views on the view group.
		if (lay != null)
			lay.removeAllViews();
		
	}
	
	
	// Sets the sound effects of an array of buttons to either on or off.
	public static void setButtonSoundEffects(boolean isSoundon, ImageButton[] btns)
	{
		
		// The array of buttons isn't null.
		if (btns != null)
		{
			
			// Apply the effects to all the buttons.
			for (ImageButton btn : btns)
				btn.setSoundEffectsEnabled(isSoundon);
		}
	}
	
	
	// Play a sound, with the pitch lowered for each remaining click.
	public static void playSound(SoundPool sPool, int soundID, int streamsLeft, boolean isSoundOn)
	{
		if (isSoundOn)
		{
			if (sPool != null)
			{
				// Each remaining stream lowers the pitch by 0.05, e.g. 0 gives 1.0 and 3 gives
				// 0.85. From 18 upward the value stops at the 0.1 floor.
				float pitch = 1 - (streamsLeft*0.05f);
				if (pitch < 0.1f)
					pitch = 0.1f;
				
				// Both volumes are full, the priority is 1 and the loop count is 0, so the sound
				// plays once.
				sPool.play(soundID, 1, 1, 1, 0, pitch);
			}
		}
	}


	// Play the background music.
	public static void playMusic(Context con, boolean isMusicOn)
	{
		if (isMusicOn)
		{
			// One shared player is created on first use and kept while paused, so music resumes
			// from where it stopped.
			if (mp == null)
			{
				mp = MediaPlayer.create(con, R.raw.music);
				mp.setLooping(true);
			}
			
			mp.start();
		}
		else
			if (mp != null)
				mp.pause();
	}
	
	
	// Stop the background music.
	public static void stopMusic()
	{
		if (mp != null)
		{
			// After this, mp is null so the next playMusic creates a fresh player.
			mp.reset();
			mp.release();
			mp = null;
		}
	}
	
	
	// Return whether this time, we want to show this ad.
	public static boolean hasInterstitialAd(Random rand, boolean isAdvertsOn)
	{
		// nextInt(100) gives 0 to 99, so this is a 33 percent chance. The random value is drawn
		// even when ads are off.
		return (rand.nextInt(100)<33) && isAdvertsOn;
	}

	
	/**
	 * Chain order is: score grows 0 to 3 (800 ms), shrinks 3 to 1 (800 ms), then both stars grow 0
	 * to 1.2 (300 ms) and settle 1.2 to 1 (300 ms), about 2.2 s in all. The stars and the continue
	 * button become visible only when the star growth starts. Both stars share the same animation
	 * instances.
	 */
	private static Animation getScoreDialogAnimation(final ImageView ivStarLeft, 
													 final ImageView ivStarRight, 
													 final ImageButton ibScore, 
													 final TextView tvScore)
	{
		
		// Create the animation for the stars shrinking.
		final Animation animStarIn = new ScaleAnimation(1.2f, 1, 1.2f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animStarIn.setDuration(300);
		
		// Create the animation for the stars expanding.
		final Animation animStarOut = new ScaleAnimation(0, 1.2f, 0, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animStarOut.setDuration(300);
		
		// Show the stars and button when expanding starts, then shrink the stars.
		animStarOut.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation a)
			{
				ivStarLeft.setVisibility(View.VISIBLE);
				ivStarRight.setVisibility(View.VISIBLE);
				ibScore.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation a){}
			public void onAnimationEnd(Animation a)
			{
				ivStarLeft.startAnimation(animStarIn);
				ivStarRight.startAnimation(animStarIn);
			}
		});
		
		// Create the animation for the score.
		final Animation animScoreIn = new ScaleAnimation(3, 1, 3, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animScoreIn.setDuration(800);
		
		// Start the star animation once the score has shrunk.
		animScoreIn.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation a){}
			public void onAnimationRepeat(Animation a){}
			public void onAnimationEnd(Animation a)
			{
				ivStarLeft.startAnimation(animStarOut);
				ivStarRight.startAnimation(animStarOut);
			}
		});
		
		// Create the animation for the score.
		final Animation animScoreOut = new ScaleAnimation(0, 3, 0, 3, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animScoreOut.setDuration(800);
		
		animScoreOut.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation a){}
			public void onAnimationRepeat(Animation a){}
			public void onAnimationEnd(Animation a){tvScore.startAnimation(animScoreIn);}
		});
		
		// Return the scale out animation object.
		return animScoreOut;
		
	}
	
	
	// Shuffle an array.
	public static void shuffleArray(int[] ints, Random rand)
	{
	    // Fisher-Yates shuffle: index ranges over 0 to i inclusive, so an element may stay in
	    // place. Arrays of length 0 or 1 are left unchanged.
	    for (int i = ints.length - 1; i > 0; i--)
	    {
	      int index = rand.nextInt(i + 1);
	      // Simple swap
	      int a = ints[index];
	      ints[index] = ints[i];
	      ints[i] = a;
	    }
	}
	
	
	// Show the game over score dialog and save any new high score.
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void showGameOverDialog(final Activity act,
						  					  final Intent intent, 
						  					  LayoutInflater inflator, 
						  					  Resources res, 
						  					  SharedPreferences settings, 
						  					  final boolean hasIntAd, 
						  					  final boolean isSoundOn, 
						  					  final int score, 
						  					  final InterstitialAd intAd,
						  					  final GameStyle style)
	{
		
		// Get the star size.
		int starSize = intent.getIntExtra(Globals.INTENT_STAR_SIZE, 0);

		// Create the score dialog.
		final RelativeLayout layScore = (RelativeLayout) inflator.inflate(R.layout.dialog_score, null);
		final ImageButton ibScore = (ImageButton) layScore.findViewById(R.id.ibDialogScore);
		final ImageView ivStarLeft = (ImageView) layScore.findViewById(R.id.ivDialogStarLeft);
		final ImageView ivStarRight = (ImageView) layScore.findViewById(R.id.ivDialogStarRight);
		final TextView tvScore = (TextView) layScore.findViewById(R.id.tvDialogScore);
		final View vSpacingBottom = layScore.findViewById(R.id.vDialogSpacingBottom);
		final View vSpacingTop = layScore.findViewById(R.id.vDialogSpacingTop);
		final Dialog dialog = new Dialog(act);
		// requestWindowFeature must be called before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layScore);
		// The dialog can't be cancelled by back or an outside touch, so the continue button is the
		// only way to dismiss it and finish the activity.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		
		// Create the gradient.
		GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{res.getColor(R.color.bg_score_start), res.getColor(R.color.bg_score_end)});
		bg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		// The radius is four times the star size, e.g. a star size of 50 gives 200. A missing
		// extra gives a star size of 0, so both the radius and the spacing heights are 0.
		bg.setGradientRadius(starSize * 4);
		
		// Apply the view properly based on Android version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			layScore.setBackground(bg);
		else
			//noinspection deprecation
			layScore.setBackgroundDrawable(bg);
		
		// Apply the star size to the spacing.
		vSpacingBottom.getLayoutParams().height = starSize;
		vSpacingTop.getLayoutParams().height = starSize;
		
		// Handle the click for the continue button.
		ibScore.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				
				// Should we show an ad at the end of the game?
				if (hasIntAd)
				{
					
					// The ad is loaded.
					if (intAd.isLoaded())
						intAd.show();
				}
				
				// Close down this activity.
				dialog.dismiss();
				act.finish();
				
			}
		});
		
		// Create the sound pool and play the result sound once it has loaded.
		SoundPool soundPoolResult = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		// The listener is set before any load call so the result sound plays as soon as it is
		// ready. A streamsLeft of 0 plays at normal pitch.
		soundPoolResult.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
		{
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status)
			{
				Globals.playSound(soundPool, sampleId, 0, isSoundOn);
			}
		});
		
		// The result sound's pool is released when the dialog closes.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialogInterface)
			{
				soundPoolResult.release();
			}
		});
		
		// Pick the star and result sound and get the latest high score.
		Bitmap bmStar = null;
		String currentPref = "";
		int currentHighScore;
		
		// Switch on the style and set the latest preference.
		switch (style)
		{
			case MATCH:
				currentPref = Globals.PREF_HS_MATCH;
				
				// Tiers are tested from highest to lowest, and a score equal to a threshold earns
				// that tier. Reordering these checks would award lower stars.
				if (score >= res.getInteger(R.integer.score_match_gold))
				{
					bmStar = intent.getParcelableExtra(Globals.INTENT_STAR_GOLD);
					soundPoolResult.load(act, R.raw.result_gold, 1);
				}
				else if (score >= res.getInteger(R.integer.score_match_silver))
				{
					bmStar = intent.getParcelableExtra(Globals.INTENT_STAR_SILVER);
					soundPoolResult.load(act, R.raw.result_silver, 1);
				}
				else if (score >= res.getInteger(R.integer.score_match_bronze))
				{
					bmStar = intent.getParcelableExtra(Globals.INTENT_STAR_BRONZE);
					soundPoolResult.load(act, R.raw.result_bronze, 1);
				}
				else
				{
					bmStar = intent.getParcelableExtra(Globals.INTENT_STAR_NONE);
					soundPoolResult.load(act, R.raw.result_none, 1);
				}
				break;
				
			case ORDERED:
				currentPref = Globals.PREF_HS_ORDERED;
				
				if (score >= res.getInteger(R.integer.score_ordered_gold))
				{
					bmStar = intent.getParcelableExtra(Globals.INTENT_STAR_GOLD);
					soundPoolResult.load(act, R.raw.result_gold, 1);
				}
				else if (score >= res.getInteger(R.integer.score_ordered_silver))
				{
					bmStar = intent.getParcelableExtra(Globals.INTENT_STAR_SILVER);
					soundPoolResult.load(act, R.raw.result_silver, 1);
				}
				else if (score >= res.getInteger(R.integer.score_ordered_bronze))
				{
					bmStar = intent.getParcelableExtra(Globals.INTENT_STAR_BRONZE);
					soundPoolResult.load(act, R.raw.result_bronze, 1);
				}
				else
				{
					bmStar = intent.getParcelableExtra(Globals.INTENT_STAR_NONE);
					soundPoolResult.load(act, R.raw.result_none, 1);
				}
				break;
				
			case RANDOM:
				currentPref = Globals.PREF_HS_RANDOM;

				if (score >= res.getInteger(R.integer.score_random_gold))
				{
					bmStar = intent.getParcelableExtra(Globals.INTENT_STAR_GOLD);
					soundPoolResult.load(act, R.raw.result_gold, 1);
				}
				else if (score >= res.getInteger(R.integer.score_random_silver))
				{
					bmStar = intent.getParcelableExtra(Globals.INTENT_STAR_SILVER);
					soundPoolResult.load(act, R.raw.result_silver, 1);
				}
				else if (score >= res.getInteger(R.integer.score_random_bronze))
				{
					bmStar = intent.getParcelableExtra(Globals.INTENT_STAR_BRONZE);
					soundPoolResult.load(act, R.raw.result_bronze, 1);
				}
				else
				{
					bmStar = intent.getParcelableExtra(Globals.INTENT_STAR_NONE);
					soundPoolResult.load(act, R.raw.result_none, 1);
				}
				break;
		}
		
		
		// Get the current high score.
		currentHighScore = settings.getInt(currentPref, 0);
		
		// Check if the latest score is larger than the high score, if so, save it.
		if (score > currentHighScore)
		{
			final SharedPreferences.Editor editor = settings.edit();
			editor.putInt(currentPref, score);
			editor.commit();
		}
		
		// Set the star.
		ivStarLeft.setImageBitmap(bmStar);
		ivStarRight.setImageBitmap(bmStar);
		
		// Show the dialog.
    	dialog.show();		
		
    	// Set up the text view and start the animation.
		tvScore.setText(Integer.toString(score));
		tvScore.startAnimation(Globals.getScoreDialogAnimation(ivStarLeft, ivStarRight, ibScore, tvScore));
		
	}
}
