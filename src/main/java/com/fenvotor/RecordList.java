/*
 * Shows the `.3gp` recordings found in a fixed folder on external storage as a single-choice list.
 * Picking a row saves its path to preferences and to `Snap`'s static fields, then plays it on the
 * alarm stream; each row's delete icon opens `DeleteDialog`. `refreshList` runs on every resume:
 * it rebuilds the parallel arrays `mFiles`, `mFilename` and `mUrls`, and `dataAdapter` then maps
 * the saved path back to a row index in `selected`. A looping carousel of category images sits
 * above the list. Settling on a category index from 0 to 4 finishes the activity with that index
 * as its result code.
 */
package com.fenvotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Fenravo.Mobile159adContainer;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * The activity is the error and prepared listener for each player it creates in `playRecord`.
 */
public class RecordList extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	private static final String TAG = "RecordList";

	// for 159ad
	Mobile159adContainer ad;
	RelativeLayout advLayout;

	private ListView audio_list;
	private String audio_path;
	private String strAudioPath = "";
	private Button btnBack;

	private final int none = -1;
	/**
	 * Row index into `mUrls` and `mFilename`, or `none` (-1) when no row is chosen. Every row
	 * binding and click handler reads it.
	 */
	private int selected = -1;

	/**
	 * The three arrays are index-aligned, one entry per recording, and `refreshList` replaces them
	 * together.
	 */
	private Uri[] mUrls = null;
	private String[] mFiles = null;
	private String[] mFilename = null;

	private MediaPlayer mMediaPlayer;

	private ImageView[] mImages;

	private File sounds;
	private File[] soundlist = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_list);
		
		audio_list = (ListView) findViewById(R.id.audio_list);
		audio_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
		// If this folder is missing or unreadable, `listFiles` returns null and `refreshList`
		// leaves the list as it was.
		sounds = new File(Environment.getExternalStorageDirectory()
				+ "/pet_snap/AudioRecorder/");
		
		SharedPreferences prefs = getSharedPreferences(Constant.PREFS_NAME, Constant.PREFS_MODE);
		// The empty default means nothing is preselected until a row has been chosen once.
		audio_path = prefs.getString(Constant.PREFS_AUDIO_PATH, "");
		
		// start CoverFlow ///
		CoverFlow coverFlow = (CoverFlow) findViewById(R.id.coverflow);
		coverFlow.setAdapter(new ImageAdapter(this));

		ImageAdapter coverImageAdapter = new ImageAdapter(this);
		// `getView` returns the entries of `mImages` directly, so they must be filled before the
		// carousel asks for views.
		coverImageAdapter.createImages();
		coverFlow.setAdapter(coverImageAdapter);
		coverFlow.setSpacing(-10);
		coverFlow.setMaxRotationAngle(0);
		// Starts near the middle of the virtual range so the user can scroll either way, on an
		// index of the form k·L−1, which is always the last category. With 5 categories:
		// 1073741823 % 5 = 3, then 1073741820 − 1 = 1073741819, and 1073741819 % 5 = 4.
		coverFlow.setSelection(
				Integer.MAX_VALUE/2 - (Integer.MAX_VALUE/2 % Constant.CATEGORY.length)-1, true);
		coverFlow.setCallbackDuringFling(false);
		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView parent, View v, int pos, long id) {
				try {
					int nPre = pos;
					if (pos >= Constant.CATEGORY.length) {
						// Folds the virtual position back to a category. With 5 categories,
						// position 1073741821 becomes 1.
						nPre = (pos % Constant.CATEGORY.length);
					}
					
					// Any exception here is swallowed, so a failed selection leaves the screen
					// open.
					selectCategoty(nPre);
				} catch (Exception e) {
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// for 159ad ///
		try {
			// Banner set-up failures are swallowed so the recording list still works without the
			// ad.
			advLayout = (RelativeLayout) findViewById(R.id.advLayout);
			ad = new Mobile159adContainer(this, Constant.SERVICE_APPID_159Mobile);
			ad.getBamnnreAd("63", Mobile159adContainer.setAnimation(0));
			advLayout.addView(ad);
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Reports `Integer.MAX_VALUE` items and wraps each position modulo the category count, so the
	 * carousel seems endless while reusing the same few `ImageView` instances.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
			// Replaces the outer `mImages` array, so each new adapter needs its own `createImages`
			// call before any view is requested.
			mImages = new ImageView[Constant.CATEGORY.length];
		}

		public int getCount() {
			return Integer.MAX_VALUE;
		}

		public Object getItem(int position) {
			if (position >= Constant.CATEGORY.length) {
				position = (position % Constant.CATEGORY.length);
			}
			return position;
		}

		public long getItemId(int position) {
			if (position >= Constant.CATEGORY.length) {
				position = (position % Constant.CATEGORY.length);
			}
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= Constant.CATEGORY.length) {
				position = (position % Constant.CATEGORY.length);
			}
			// `convertView` is ignored; the same shared view comes back for every position
			// congruent to this category.
			return mImages[position];

		}

		/**
		 * Decodes each category drawable into a transparent, 74 by 70 dp `ImageView`. It returns
		 * true whether or not decoding succeeded.
		 */
		public boolean createImages() {
			try {
				for (int i = 0; i < Constant.CATEGORY.length; i++) {
					// Get the specified image.
					Bitmap originalImage = BitmapFactory.decodeResource(
							getResources(), Constant.CATEGORY[i]);
					// Create an ImageView and supply the original image.
					ImageView imageView = new ImageView(mContext);
					imageView.setImageBitmap(originalImage);
					// Specify a layout for the ImageView.
					imageView.setLayoutParams(new Gallery.LayoutParams(
							(int) (74 * Constant.density),
							(int) (70 * Constant.density)));
					// Declare the scale type for the image within the ImageView.
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					// Set the coverflow background color to transparent.
					imageView.setBackgroundColor(0x00000000);
					mImages[i] = imageView;
				}
				return true;
			} catch (Exception e) {
			}
			return true;
		}
	}
	
	public void onResume() {
		super.onResume();
		// Rescanning on each resume makes files removed through `DeleteDialog` vanish when the
		// user returns.
		refreshList();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Frees the player so playback does not outlive the screen.
		release();
	}
	
	private void dataAdapter(String[] filename) {

		// Preselects the row whose URI string equals the saved "sound_path"; with no match,
		// for instance once that file is deleted, no row is selected.
		selected = none;
		if (!audio_path.equals("")) {
			// select record
			for (int i = 0; i < mUrls.length; i++) {
				if (mUrls[i].toString().equals(audio_path)) {
					selected = i;
					break;
				}
			}
		}
		
		// A fresh adapter is built on each refresh, so `getCount` follows the newly built
		// `mFilename`.
		audio_list.setAdapter(new GridAdapter(getApplicationContext()));
		
		audio_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				selected = position;
				
				// set select record path
				saveRecordPath();
				// Redraws every visible row so the selected background and the play button move to
				// the clicked row.
				audio_list.invalidateViews();

				// play
				playRecord();
			}
		});
	}
	
	/**
	 * Runs only when a row is selected. It stores that row's URI string, turns off the
	 * random-sound flag, and mirrors the path into `audio_path` so the next refresh preselects the
	 * same row.
	 */
	private void saveRecordPath() {
		if (selected != none) {
			// set select record path
			strAudioPath = mUrls[selected].toString();
			
			// save record path in sharepreference
			SharedPreferences prefs = getSharedPreferences(Constant.PREFS_NAME, Constant.PREFS_MODE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(Constant.PREFS_AUDIO_PATH, strAudioPath);
			editor.putBoolean(Constant.PREFS_SOUND_RANDOM, false);
			// `commit` writes synchronously before returning.
			editor.commit();
			
			audio_path = strAudioPath;
			Snap.showAudioPath = true;
			Snap.audioPath = mFilename[selected];
		}
	}

	/**
	 * Each row shows one file name, plus a play icon on the selected row and a delete icon on
	 * every row.
	 */
	public class GridAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		int div = 2;

		public GridAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		public int getCount() {
			return mFilename.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Caches the row's child views in the recycled row's tag, so `findViewById` runs only
			// when a row is first inflated.
			class ViewHolder {
				ImageView imageBg;
				ImageView imagePlay;
				ImageView imageDelete;
				TextView tvFilename;
			}

			final ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_view_record, null);

				holder = new ViewHolder();
				holder.imageBg = (ImageView) convertView.findViewById(R.id.imageViewAudio);
				holder.imagePlay = (ImageView) convertView.findViewById(R.id.play);
				holder.imageDelete = (ImageView) convertView.findViewById(R.id.delete);
				holder.tvFilename = (TextView) convertView.findViewById(R.id.textAudioFilename);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvFilename.setText(mFilename[position]);
			
			// Resetting first matters because a recycled row may still carry the selected
			// background from another position.
			holder.imageBg.setBackgroundResource(R.drawable.list_not_selected);
			
			if (selected == position) {
				holder.imageBg.setBackgroundResource(R.drawable.list_selected);

				holder.imagePlay.setVisibility(ImageView.VISIBLE);
				holder.imagePlay.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						if (selected != none) {
							// play
							playRecord();
						} // if;
					}
				});
			} else {
				// Only the selected row shows a play button.
				holder.imagePlay.setVisibility(ImageView.INVISIBLE);
			}
			
			holder.imageDelete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// delete current
					Bundle bundle = new Bundle();
					
					// `position` is final and captured per binding, so the dialog gets the path
					// and name of this row.
					bundle.putString(Constant.BUNDLE_RECORD_PATH, mUrls[position].toString());
					bundle.putString(Constant.BUNDLE_RECORD_FILENAME, mFilename[position]);
					
					Intent intent = new Intent(
							getBaseContext(), DeleteDialog.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * The null check makes repeated calls harmless. Clearing the field lets `playRecord` build a
	 * new player afterwards.
	 */
	private void release() {
		try {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mMediaPlayer != null) {
			// reset, unlike stop, is allowed in the error state
			mMediaPlayer.reset();
			mMediaPlayer.release();
		}
		// Returning false reports the error as unhandled to `MediaPlayer`.
		return false;
	}
	
	/**
	 * The suffix match is case-sensitive, and rows follow whatever order `listFiles` returns.
	 */
	private void refreshList() {
		soundlist = sounds.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".3gp");
			}
		});

		if (soundlist != null) {
			mFiles = new String[soundlist.length];
			mFilename = new String[soundlist.length];
			
			for (int i = 0; i < soundlist.length; i++) {
				mFiles[i] = soundlist[i].getAbsolutePath();
				mFilename[i] = soundlist[i].getName();
			}

			if (mFiles != null) {
				mUrls = new Uri[mFiles.length];
				for (int i = 0; i < mFiles.length; i++) {
					// `Uri.parse` on a bare absolute path gives a URI whose string equals that
					// path. That string is what gets saved and compared.
					mUrls[i] = Uri.parse(mFiles[i]);
				}
			}

			dataAdapter(mFilename);
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Category 0 returns 0, the same value as RESULT_CANCELED.
			setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * select categoty
	 * @param position
	 */
	private void selectCategoty(int position) {
		if (position == 0) {
			setResult(0);
			finish();
		} else if (position == 1) {
			setResult(1);
			finish();
		} else if (position == 2) {
			setResult(2);
			finish();
		} else if (position == 3) {
			setResult(3);
			finish();
		} else if (position == 4) {
			setResult(4);
			finish();
		}
	}
	
	/**
	 * Callers reach this only with `selected` set, because `mUrls[selected]` is read. It applies
	 * the saved alarm volume, discards any earlier player, then builds and synchronously prepares
	 * a new one. Argument, state and I/O errors are only logged.
	 */
	private void playRecord() {
		try {

			// get max volume
			AudioManager amanager=(AudioManager)getSystemService(Context.AUDIO_SERVICE); 
			int maxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_ALARM); 

			// Set Audio Volume to the saved value, max by default
			SharedPreferences prefs = getSharedPreferences(Constant.PREFS_NAME, Constant.PREFS_MODE);
			// The saved value is truncated to an int, so 5.7 becomes volume 5; without a saved
			// value the stream goes to its maximum.
			float vol_sound = prefs.getFloat(Constant.PREFS_VOLUME_STATUS, maxVolume);
			amanager.setMode(AudioManager.MODE_NORMAL);
			// The 0 flag changes the volume without showing any system volume UI.
			amanager.setStreamVolume(AudioManager.STREAM_ALARM, (int)vol_sound, 0);
			
			// free the previous player before creating a new one
			release();
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setDataSource(this, mUrls[selected]);
			mMediaPlayer.prepare();
			mMediaPlayer.setOnPreparedListener(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
