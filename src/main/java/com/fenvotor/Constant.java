/*
 * Holds the app's shared static settings: screen-scaling state, preference names and keys,
 * sound-category numbers, storage paths, intent-extra keys, and tables of sound and sticker
 * resources. Code elsewhere reads these fields directly. The tables line up by index: each
 * category's path array pairs with its title array, and the four sticker arrays pair with one
 * another. The screen fields start at their defaults and only become meaningful after
 * calculateMetrics has been given the display's DisplayMetrics, so that call must come before
 * anything reads layout sizes or offsets.
 */
package com.fenvotor;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Has only static members, so it is used through the class name and never instantiated.
 */
public class Constant {
	// Trace tag
	public static final Boolean TRACE = false;

	// 159 Mobile App ID
	public static String SERVICE_APPID_159Mobile = "YOUR_SERVICE_APP_ID";

	// Screen Demension
	public static int bestW = 320;
	/**
	 * Together with bestW, this is the 320x480 reference size that calculateMetrics scales to the
	 * real screen. Changing either value changes every derived layout, scale and offset field.
	 */
	public static int bestH = 480;
	/**
	 * The largest size with the reference aspect ratio that fits on the screen. Both values are 0
	 * until calculateMetrics runs.
	 */
	public static int layoutW, layoutH;
	/**
	 * The scale factors from the reference size to the layout size. They can differ slightly from
	 * each other because layoutW and layoutH are truncated to int before the division.
	 */
	public static float metricW, metricH;
	/**
	 * The raw display size in pixels, copied from DisplayMetrics.
	 */
	public static int screenW, screenH;
	/**
	 * Pixel offsets that centre the scaled layout inside the screen.
	 */
	public static int top, left;
	public static int densityDpi;
	/**
	 * Starts at 1 so reads made before calculateMetrics get an unscaled value; calculateMetrics
	 * then overwrites it with the display's density.
	 */
	public static float density = 1;

	// for preferences
	public static final int PREFS_MODE = Context.MODE_PRIVATE;
	/**
	 * The name of the private preferences file. The key strings below name the individual settings
	 * stored in it.
	 */
	public static final String PREFS_NAME = "MyPrefsFile";
	public static final String PREFS_SOUND_STATUS = "sound";
	public static final String PREFS_AUDIO_PATH = "sound_path";
	public static final String PREFS_VOLUME_STATUS = "volume";
	public static final String PREFS_FLASH_STATUS = "flash";
	public static final String PREFS_NINE_STATUS = "nine";
	public static final String PREFS_SOUND_RANDOM = "random";

	// for category
	public static final int CATEGOTY_DOG = 0;
	/**
	 * The category numbers 0 to 4 follow the same order as the blocks of ALL_AUDIO_PATH, which
	 * holds ten entries per category. Entry i of a category sits at index category * 10 + i; for
	 * example, CATEGOTY_CAT (1) with i = 3 gives index 13, which is cat_04.
	 */
	public static final int CATEGOTY_CAT = 1;
	public static final int CATEGOTY_BIRD = 2;
	public static final int CATEGOTY_ANIMAL = 3;
	/**
	 * CATEGORY lists six drawables. The first five follow these numbers, and the sixth,
	 * category_record, has no number defined here.
	 */
	public static final int CATEGOTY_SONORANT = 4;

	// for path
	public static final String APP_PATH = "/mnt/sdcard/pet_snap/";
	/**
	 * These folder values begin with a slash and have no trailing slash, so they are meant to be
	 * joined onto a base directory. APP_PATH and STICKER_PATH are full paths ending in a slash, so
	 * a file name can be appended to them directly.
	 */
	public static final String FILE_FOLDER = "/pet_snap";
	public static final String FILE_TYPE = ".png";
	public static final String AUDIO_FOLDER = "/pet_snap/AudioRecorder";
	public static final String AUDIO_TYPE = ".3gp";
	public static final String STICKER_FOLDER = "/pet_snap/sticker";
	public static final String STICKER_PATH = "/mnt/sdcard/pet_snap/sticker/";
	
	
	// Audio path
	public static final String AUDIO_PATH_DEFAULT = "android.resource://com.fenvotor/" + R.raw.effect_camera;

	public static final String[] AUDIO_PATH_DOG = { 
			"android.resource://com.fenvotor/" + R.raw.dog_02,
			"android.resource://com.fenvotor/" + R.raw.dog_03,
			"android.resource://com.fenvotor/" + R.raw.dog_04,
			"android.resource://com.fenvotor/" + R.raw.dog_05,
			"android.resource://com.fenvotor/" + R.raw.dog_06,
			"android.resource://com.fenvotor/" + R.raw.dog_07,
			"android.resource://com.fenvotor/" + R.raw.dog_08,
			"android.resource://com.fenvotor/" + R.raw.dog_09,
			"android.resource://com.fenvotor/" + R.raw.dog_10,
			"android.resource://com.fenvotor/" + R.raw.dog_11 };

	/**
	 * String resource ids for the display titles, where index i names the sound at index i of
	 * AUDIO_PATH_DOG. The two arrays must keep the same length and order.
	 */
	public static final int[] AUDIO_FILENAME_DOG = { 
														R.string.audio_dog_01, R.string.audio_dog_02, R.string.audio_dog_03,
														R.string.audio_dog_04, R.string.audio_dog_05, R.string.audio_dog_06,
														R.string.audio_dog_07, R.string.audio_dog_08, R.string.audio_dog_09,
														R.string.audio_dog_10 };

	/**
	 * Follows the same pairing as the dog arrays: ten URIs here, matched by index with
	 * AUDIO_FILENAME_CAT. The bird, animal and sonorant pairs below work the same way.
	 */
	public static final String[] AUDIO_PATH_CAT = { 
														"android.resource://com.fenvotor/" + R.raw.cat_01,
														"android.resource://com.fenvotor/" + R.raw.cat_02,
														"android.resource://com.fenvotor/" + R.raw.cat_03,
														"android.resource://com.fenvotor/" + R.raw.cat_04,
														"android.resource://com.fenvotor/" + R.raw.cat_05,
														"android.resource://com.fenvotor/" + R.raw.cat_06,
														"android.resource://com.fenvotor/" + R.raw.cat_07,
														"android.resource://com.fenvotor/" + R.raw.cat_08,
														"android.resource://com.fenvotor/" + R.raw.cat_09,
														"android.resource://com.fenvotor/" + R.raw.cat_10 };

	public static final int[] AUDIO_FILENAME_CAT = { 
														R.string.audio_cat_01, R.string.audio_cat_02, R.string.audio_cat_03,
														R.string.audio_cat_04, R.string.audio_cat_05, R.string.audio_cat_06,
														R.string.audio_cat_07, R.string.audio_cat_08, R.string.audio_cat_09,
														R.string.audio_cat_10 };

	public static final String[] AUDIO_PATH_BIRD = { 
														"android.resource://com.fenvotor/" + R.raw.bird_01,
														"android.resource://com.fenvotor/" + R.raw.bird_02,
														"android.resource://com.fenvotor/" + R.raw.bird_03,
														"android.resource://com.fenvotor/" + R.raw.bird_04,
														"android.resource://com.fenvotor/" + R.raw.bird_05,
														"android.resource://com.fenvotor/" + R.raw.bird_06,
														"android.resource://com.fenvotor/" + R.raw.bird_07,
														"android.resource://com.fenvotor/" + R.raw.bird_08,
														"android.resource://com.fenvotor/" + R.raw.bird_09,
														"android.resource://com.fenvotor/" + R.raw.bird_10 };

	public static final int[] AUDIO_FILENAME_BIRD = { 
														R.string.audio_bird_01, R.string.audio_bird_02, R.string.audio_bird_03,
														R.string.audio_bird_04, R.string.audio_bird_05, R.string.audio_bird_06,
														R.string.audio_bird_07, R.string.audio_bird_08, R.string.audio_bird_09,
														R.string.audio_bird_10 };

	public static final String[] AUDIO_PATH_ANIMAL = { 
														"android.resource://com.fenvotor/" + R.raw.animal_01,
														"android.resource://com.fenvotor/" + R.raw.animal_02,
														"android.resource://com.fenvotor/" + R.raw.animal_03,
														"android.resource://com.fenvotor/" + R.raw.animal_04,
														"android.resource://com.fenvotor/" + R.raw.animal_05,
														"android.resource://com.fenvotor/" + R.raw.animal_06,
														"android.resource://com.fenvotor/" + R.raw.animal_07,
														"android.resource://com.fenvotor/" + R.raw.animal_08,
														"android.resource://com.fenvotor/" + R.raw.animal_09,
														"android.resource://com.fenvotor/" + R.raw.animal_10 };

	public static final int[] AUDIO_FILENAME_ANIMAL = { 
														R.string.audio_animal_01, R.string.audio_animal_02, R.string.audio_animal_03,
														R.string.audio_animal_04, R.string.audio_animal_05, R.string.audio_animal_06,
														R.string.audio_animal_07, R.string.audio_animal_08, R.string.audio_animal_09,
														R.string.audio_animal_10 };

	public static final String[] AUDIO_PATH_SONORANT = { 
														"android.resource://com.fenvotor/" + R.raw.sonorant_01,
														"android.resource://com.fenvotor/" + R.raw.sonorant_02,
														"android.resource://com.fenvotor/" + R.raw.sonorant_03,
														"android.resource://com.fenvotor/" + R.raw.sonorant_04,
														"android.resource://com.fenvotor/" + R.raw.sonorant_05,
														"android.resource://com.fenvotor/" + R.raw.sonorant_06,
														"android.resource://com.fenvotor/" + R.raw.sonorant_07,
														"android.resource://com.fenvotor/" + R.raw.sonorant_08,
														"android.resource://com.fenvotor/" + R.raw.sonorant_09,
														"android.resource://com.fenvotor/" + R.raw.sonorant_10 };

	public static final int[] AUDIO_FILENAME_SONORANT = { 
														R.string.audio_sonorant_01, R.string.audio_sonorant_02, R.string.audio_sonorant_03,
														R.string.audio_sonorant_04, R.string.audio_sonorant_05, R.string.audio_sonorant_06,
														R.string.audio_sonorant_07, R.string.audio_sonorant_08, R.string.audio_sonorant_09,
														R.string.audio_sonorant_10 };

	
	// for sticker
	public static final String[] STICKER_LIST = {
										"android.resource://com.fenvotor/" + R.drawable.s1_1,
										"android.resource://com.fenvotor/" + R.drawable.s2_1,
										"android.resource://com.fenvotor/" + R.drawable.s3_1,
										"android.resource://com.fenvotor/" + R.drawable.s4_1,
										"android.resource://com.fenvotor/" + R.drawable.s5_1,
										"android.resource://com.fenvotor/" + R.drawable.s6_1,
										"android.resource://com.fenvotor/" + R.drawable.s7_1,
										"android.resource://com.fenvotor/" + R.drawable.s8_1,
										"android.resource://com.fenvotor/" + R.drawable.s9_1,
										"android.resource://com.fenvotor/" + R.drawable.s10_1,
										"android.resource://com.fenvotor/" + R.drawable.s11_1,
										"android.resource://com.fenvotor/" + R.drawable.s12_1,
										"android.resource://com.fenvotor/" + R.drawable.s13_1,
										"android.resource://com.fenvotor/" + R.drawable.s14_1,
										"android.resource://com.fenvotor/" + R.drawable.s15_1,
										"android.resource://com.fenvotor/" + R.drawable.s16_1,};
	/**
	 * Holds the same sixteen drawables as STICKER_LIST, but as plain resource ids instead of URIs.
	 * This array, STICKER_CUT_LIST_ID and STICKER_THUMB_ID all share one index per sticker, so
	 * adding a sticker means adding it at the same position in all four arrays.
	 */
	public static final int[] STICKER_LIST_ID = {
										R.drawable.s1_1,R.drawable.s2_1,R.drawable.s3_1,R.drawable.s4_1,
										R.drawable.s5_1,R.drawable.s6_1,R.drawable.s7_1,R.drawable.s8_1,
										R.drawable.s9_1,R.drawable.s10_1,R.drawable.s11_1,R.drawable.s12_1,
										R.drawable.s13_1,R.drawable.s14_1,R.drawable.s15_1,R.drawable.s16_1,};
	/**
	 * Holds the _2 variant of each sticker, at the same index as its _1 drawable in
	 * STICKER_LIST_ID.
	 */
	public static final int[] STICKER_CUT_LIST_ID = {
										R.drawable.s1_2,R.drawable.s2_2,R.drawable.s3_2,R.drawable.s4_2,
										R.drawable.s5_2,R.drawable.s6_2,R.drawable.s7_2,R.drawable.s8_2,
										R.drawable.s9_2,R.drawable.s10_2,R.drawable.s11_2,R.drawable.s12_2,
										R.drawable.s13_2,R.drawable.s14_2,R.drawable.s15_2,R.drawable.s16_2,};
	/**
	 * Holds the thumbnail drawable for each sticker, again at the same index.
	 */
	public static final int[] STICKER_THUMB_ID = {R.drawable.thumb_s1_1,R.drawable.thumb_s2_1,R.drawable.thumb_s3_1,R.drawable.thumb_s4_1,
										R.drawable.thumb_s5_1,R.drawable.thumb_s6_1,R.drawable.thumb_s7_1,R.drawable.thumb_s8_1,
										R.drawable.thumb_s9_1,R.drawable.thumb_s10_1 ,R.drawable.thumb_s11_1,R.drawable.thumb_s12_1,
										R.drawable.thumb_s13_1,R.drawable.thumb_s14_1,R.drawable.thumb_s15_1,R.drawable.thumb_s16_1};
	
	// bundle
	public static final String BUNDLE_FOLDER_PATH = "folder_path";
	/**
	 * Keys for values passed between activities in intent extras. DeleteDialog reads
	 * BUNDLE_RECORD_PATH and BUNDLE_RECORD_FILENAME.
	 */
	public static final String BUNDLE_IMAGE_PATH = "img_path";
	public static final String BUNDLE_PAGE = "snap_page";
	public static final String BUNDLE_RECORD_FILENAME = "record_filename";
	public static final String BUNDLE_RECORD_PATH = "record_path";
	
	// category
	public static final Integer[] CATEGORY = {
			R.drawable.category_dog,
			R.drawable.category_cat,
			R.drawable.category_bird,
			R.drawable.category_animal,
			R.drawable.category_sonorant,
			R.drawable.category_record
			};
	
	// all built-in sounds
	public static final String[] ALL_AUDIO_PATH = { 
		
		//DOG
		"android.resource://com.fenvotor/" + R.raw.dog_02,
		"android.resource://com.fenvotor/" + R.raw.dog_03,
		"android.resource://com.fenvotor/" + R.raw.dog_04,
		"android.resource://com.fenvotor/" + R.raw.dog_05,
		"android.resource://com.fenvotor/" + R.raw.dog_06,
		"android.resource://com.fenvotor/" + R.raw.dog_07,
		"android.resource://com.fenvotor/" + R.raw.dog_08,
		"android.resource://com.fenvotor/" + R.raw.dog_09,
		"android.resource://com.fenvotor/" + R.raw.dog_10,
		"android.resource://com.fenvotor/" + R.raw.dog_11,
			
		// CAT
		"android.resource://com.fenvotor/" + R.raw.cat_01,
		"android.resource://com.fenvotor/" + R.raw.cat_02,
		"android.resource://com.fenvotor/" + R.raw.cat_03,
		"android.resource://com.fenvotor/" + R.raw.cat_04,
		"android.resource://com.fenvotor/" + R.raw.cat_05,
		"android.resource://com.fenvotor/" + R.raw.cat_06,
		"android.resource://com.fenvotor/" + R.raw.cat_07,
		"android.resource://com.fenvotor/" + R.raw.cat_08,
		"android.resource://com.fenvotor/" + R.raw.cat_09,
		"android.resource://com.fenvotor/" + R.raw.cat_10,
		
		// BIRD
		"android.resource://com.fenvotor/" + R.raw.bird_01,
		"android.resource://com.fenvotor/" + R.raw.bird_02,
		"android.resource://com.fenvotor/" + R.raw.bird_03,
		"android.resource://com.fenvotor/" + R.raw.bird_04,
		"android.resource://com.fenvotor/" + R.raw.bird_05,
		"android.resource://com.fenvotor/" + R.raw.bird_06,
		"android.resource://com.fenvotor/" + R.raw.bird_07,
		"android.resource://com.fenvotor/" + R.raw.bird_08,
		"android.resource://com.fenvotor/" + R.raw.bird_09,
		"android.resource://com.fenvotor/" + R.raw.bird_10,
		
		// ANIMAL
		"android.resource://com.fenvotor/" + R.raw.animal_01,
		"android.resource://com.fenvotor/" + R.raw.animal_02,
		"android.resource://com.fenvotor/" + R.raw.animal_03,
		"android.resource://com.fenvotor/" + R.raw.animal_04,
		"android.resource://com.fenvotor/" + R.raw.animal_05,
		"android.resource://com.fenvotor/" + R.raw.animal_06,
		"android.resource://com.fenvotor/" + R.raw.animal_07,
		"android.resource://com.fenvotor/" + R.raw.animal_08,
		"android.resource://com.fenvotor/" + R.raw.animal_09,
		"android.resource://com.fenvotor/" + R.raw.animal_10,

		// ONOMATOPOEIA
		"android.resource://com.fenvotor/" + R.raw.sonorant_01,
		"android.resource://com.fenvotor/" + R.raw.sonorant_02,
		"android.resource://com.fenvotor/" + R.raw.sonorant_03,
		"android.resource://com.fenvotor/" + R.raw.sonorant_04,
		"android.resource://com.fenvotor/" + R.raw.sonorant_05,
		"android.resource://com.fenvotor/" + R.raw.sonorant_06,
		"android.resource://com.fenvotor/" + R.raw.sonorant_07,
		"android.resource://com.fenvotor/" + R.raw.sonorant_08,
		"android.resource://com.fenvotor/" + R.raw.sonorant_09,
		"android.resource://com.fenvotor/" + R.raw.sonorant_10

	};
	
	
	/**
	 * Fits the 320x480 reference size onto the actual display. It takes the smaller of the width
	 * and height ratios so the scaled layout keeps its aspect ratio without overflowing, then
	 * centres it and stores every result in the static fields.
	 */
	public static void calculateMetrics(DisplayMetrics dm) {
		float widthScale = (float) dm.widthPixels / (float) bestW;
		float heightScale = (float) dm.heightPixels / (float) bestH;

		densityDpi = dm.densityDpi;
		screenW = dm.widthPixels;
		screenH = dm.heightPixels;
		// Using the smaller ratio for both sides keeps the layout inside the screen. For example,
		// on a 480x800 screen the width ratio is 480/320 = 1.5 and the height ratio is 800/480 ≈
		// 1.667; the minimum, 1.5, gives layoutW = 480 and layoutH = 720.
		layoutW = (int) (Math.min(heightScale, widthScale) * bestW);
		layoutH = (int) (Math.min(heightScale, widthScale) * bestH);
		metricW = (float) layoutW / (float) bestW;
		metricH = (float) layoutH / (float) bestH;
		// Splits the leftover space evenly between the two sides. Continuing the 480x800 example,
		// top = (800 - 720) / 2 = 40 and left = (480 - 480) / 2 = 0.
		top = (screenH - layoutH) / 2;
		left = (screenW - layoutW) / 2;
		density = dm.density;
		// TRACE is a boxed Boolean rather than a primitive, so it is not a compile-time constant.
		// The logging call therefore stays in the code and is skipped at run time while TRACE is
		// false.
		if (TRACE)
			Log.d("DisplayMetrics~~~~~~~~~~", bestW + " ## " + bestH + " ## "
					+ layoutW + " ## " + layoutH + " ## " + metricW + " ## "
					+ metricH + " ## " + screenW + " ## " + screenH + " ## " + top + " ## " + left + " ## " + density + " ## " + densityDpi);
	}

}
