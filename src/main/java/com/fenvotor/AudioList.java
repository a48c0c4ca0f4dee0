/*
 * Lets the user pick an audio clip, with a horizontal cover flow of categories above a list of
 * clip names. The cover flow reports an endless count and maps each position back to a category by
 * modulo. selectCategoty either rebuilds the list through a category method and dataAdapter, or
 * opens MediaRecord for any index past the fifth. Tapping a row stores its path in shared
 * preferences and plays it through one MediaPlayer on the alarm stream, released on each new play
 * and on destroy. The fields category, selected, mFilename and audio_path are shared between the
 * activity and its list adapter, and category must be set before dataAdapter runs.
 */
package com.fenvotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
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

import java.io.IOException;

public class AudioList extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	
	private static final String TAG = "AudioList";
	
	private boolean bIsPaused = false;
    private boolean bIsReleased = false;
	
	private String strAudioPath = "";
	  
	private String audio_path;
	private int category = 0; // dog, cat, bird, animal, sonorant
	
	private final int none = -1;
    /**
     * Row index into the current category's path and name arrays, or -1 when no row is chosen; the
     * list highlight, the play button and saveAudioPath all read it.
     */
    private int selected = -1;
    
    private ListView audio_list;
    private Button btnBack;
    
    /**
     * String resource ids of the clip names for the current category, set by dataAdapter before
     * the list adapter that reads it is attached.
     */
    private int[] mFilename = null;
    
    private MediaPlayer 	   mMediaPlayer;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.audio_list);
		
		audio_list = (ListView) findViewById(R.id.audio_list);
		
		audio_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View arg0) {
	        	finish();
	        }
	    });
		
		coverFlow = (CoverFlow) findViewById(R.id.coverflow);
        coverFlow.setAdapter(new ImageAdapter(this));            

        // Each ImageAdapter constructor replaces the shared mImages array, so createImages must
        // run on the adapter built last; here that is the one actually installed.
        ImageAdapter coverImageAdapter =  new ImageAdapter(this);
        coverImageAdapter.createImages();
        coverFlow.setAdapter(coverImageAdapter);
        coverFlow.setSpacing(-10);
        coverFlow.setMaxRotationAngle(0);
        // Starts near the middle of the endless strip at a multiple of the category count, so the
        // first item maps to index 0. If CATEGORY had 6 entries, 1073741823 minus 1073741823 % 6
        // (3) gives 1073741820, and 1073741820 % 6 = 0, the dog category.
        coverFlow.setSelection(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % Constant.CATEGORY.length, true);

        coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	public void onItemClick(AdapterView parent, View v, int position, long id) {
            	int i = 0;
            	// Folds the virtual position back to a category index; with 6 categories, position
            	// 1073741822 gives 2, the bird category.
            	if (position >= Constant.CATEGORY.length) {
            		i = position % Constant.CATEGORY.length;
            	}
            	else
            	{
            		i = position;
            	}
            	selectCategoty(i);
            }

		});
        
        coverFlow.setCallbackDuringFling(false);
        // Selecting an item by scrolling switches the category just as a click does, so both
        // listeners feed selectCategoty.
        coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View v, int position, long id) {
				int i = 0;
            	if (position >= Constant.CATEGORY.length) {
            		i = position % Constant.CATEGORY.length;
            	}
            	else
            	{
            		i = position;
            	}
            	selectCategoty(i);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        	
        });
        
        // Restore preferences
		SharedPreferences settings = getSharedPreferences(Constant.PREFS_NAME, Constant.PREFS_MODE);
		
		// The saved clip path is empty when nothing has been saved yet, and then dataAdapter
		// highlights no row.
		audio_path = settings.getString(Constant.PREFS_AUDIO_PATH, "");
		
		categoryDog();
		
		// Any exception while building the ad container is swallowed, so the screen still works,
		// just without the banner.
		try {
		 advLayout = (RelativeLayout) findViewById(R.id.advLayout);
		 ad = new Mobile159adContainer(this,Constant.SERVICE_APPID_159Mobile); 
	   	 ad.getBamnnreAd("59",Mobile159adContainer.setAnimation(0));
	     advLayout.addView(ad);
		}catch (Exception e) {
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player so no clip is held after the activity ends.
        release();
    }
	
	Mobile159adContainer ad ;
	RelativeLayout advLayout;
	
	/**
	 * Rebuilds the list for the category already stored in the category field. It preselects the
	 * row whose path equals the saved audio_path. For example, if the category is cat and the
	 * saved path equals AUDIO_PATH_CAT[3], row 3 is highlighted; a path from another category
	 * leaves selected at -1.
	 */
	private void dataAdapter(int[] filename) {
		selected = -1;
		mFilename = filename;
		
		printLog("audio_path ~~~~~~~"+audio_path);
		if (!audio_path.equals(""))
		{
			if (category == Constant.CATEGOTY_DOG) {
				for (int i=0; i<Constant.AUDIO_PATH_DOG.length; i++) {
					if (Constant.AUDIO_PATH_DOG[i].equals(audio_path)) {
						selected = i;
						break;
					}
				}
			}
			else if (category == Constant.CATEGOTY_CAT) {
				for (int i=0; i<Constant.AUDIO_PATH_CAT.length; i++) {
					if (Constant.AUDIO_PATH_CAT[i].equals(audio_path)) {
						selected = i;
						break;
					}
				}
			}
			else if (category == Constant.CATEGOTY_BIRD) {
				for (int i=0; i<Constant.AUDIO_PATH_BIRD.length; i++) {
					if (Constant.AUDIO_PATH_BIRD[i].equals(audio_path)) {
						selected = i;
						break;
					}
				}
			}
			else if (category == Constant.CATEGOTY_ANIMAL) {
				for (int i=0; i<Constant.AUDIO_PATH_ANIMAL.length; i++) {
					if (Constant.AUDIO_PATH_ANIMAL[i].equals(audio_path)) {
						selected = i;
						break;
					}
				}
			}
			else if (category == Constant.CATEGOTY_SONORANT) {
				for (int i=0; i<Constant.AUDIO_PATH_SONORANT.length; i++) {
					if (Constant.AUDIO_PATH_SONORANT[i].equals(audio_path)) {
						selected = i;
						break;
					}
				}
			} 
		}
		
		// A new adapter is built on every category switch, so the list always reads the current
		// mFilename.
		audio_list.setAdapter(new GridAdapter(getApplicationContext()));
		
		// set listeners
		audio_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            // The clip is saved before the views are redrawn, so the highlight and the stored
	            // path agree; invalidateViews makes getView move the selected background to the
	            // tapped row.
	            selected = position;
	            saveAudioPath();
	            audio_list.invalidateViews();
	            playAudio();
            }
        });
	}
	
	/**
	 * Does nothing when selected is -1. Otherwise it writes the chosen path, turns off the
	 * random-sound flag, and commits synchronously. It also updates audio_path, so a later
	 * dataAdapter call re-highlights this row, and hands the clip's display name to Snap's static
	 * fields.
	 */
	private void saveAudioPath() {
		if (selected != -1) {
			String AudioPathName = ""; 
			if (category == Constant.CATEGOTY_DOG) {
				strAudioPath = Constant.AUDIO_PATH_DOG[selected];
				AudioPathName = getString(Constant.AUDIO_FILENAME_DOG[selected]); 
	        }
			else if (category == Constant.CATEGOTY_CAT) {
				strAudioPath = Constant.AUDIO_PATH_CAT[selected];
				AudioPathName = getString(Constant.AUDIO_FILENAME_CAT[selected]); 
	        }
			else if (category == Constant.CATEGOTY_BIRD) {
				strAudioPath = Constant.AUDIO_PATH_BIRD[selected];
				AudioPathName = getString(Constant.AUDIO_FILENAME_BIRD[selected]); 
	        }
			else if (category == Constant.CATEGOTY_ANIMAL) {
				strAudioPath = Constant.AUDIO_PATH_ANIMAL[selected];
				AudioPathName = getString(Constant.AUDIO_FILENAME_ANIMAL[selected]); 
	        } 
			else if (category == Constant.CATEGOTY_SONORANT) {
				strAudioPath = Constant.AUDIO_PATH_SONORANT[selected];
				AudioPathName = getString(Constant.AUDIO_FILENAME_SONORANT[selected]); 
	        } 
	        
			// We need an Editor object to make preference changes.
	        // All objects are from android.context.Context
	        SharedPreferences prefs = getSharedPreferences(Constant.PREFS_NAME, Constant.PREFS_MODE);
	        SharedPreferences.Editor editor = prefs.edit(); 
	        editor.putString(Constant.PREFS_AUDIO_PATH, strAudioPath);
	        editor.putBoolean(Constant.PREFS_SOUND_RANDOM, false);
			editor.commit();
			
			
			audio_path = strAudioPath;
			Snap.showAudioPath = true;
			Snap.audioPath = AudioPathName;
		}
	}
	
	private void release() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                // Nulled so a second release or the next playAudio does not touch a player that
                // has already been freed.
                mMediaPlayer = null;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
	
	@Override
	public void onCompletion(MediaPlayer mp) {	
		
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts whichever player reports it is prepared.
		mp.start();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int arg) {
		if (mMediaPlayer != null) {		
			// reset, unlike stop, is allowed in the error state
			mMediaPlayer.reset();
			mMediaPlayer.release();
		}
		
		// MediaPlayer treats false as unhandled and then calls onCompletion, which does nothing
		// here.
		return false;
	}
	
	// grid adapter
	public class GridAdapter extends BaseAdapter {

		LayoutInflater mInflater;
		int div = 2;

	    public GridAdapter(Context c) {
	    	super();
	    	mInflater = LayoutInflater.from(c);
	    }

	    public int getCount() {
	    	// One row per clip name in the current category.
	    	return mFilename.length;
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_view_audio, null);
				
				holder = new ViewHolder();
				holder.imageBg		= (ImageView) convertView.findViewById(R.id.imageViewAudio);
				holder.imagePlay	= (ImageView)  convertView.findViewById(R.id.play);
				holder.tvFilename	= (TextView)  convertView.findViewById(R.id.textAudioFilename);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tvFilename.setText(getString(mFilename[position]));
			// Rows are recycled, so the unselected look is set first on every bind; otherwise a
			// reused row could keep an old highlight.
			holder.imageBg.setBackgroundResource(R.drawable.list_not_selected);
			
			if (selected == position) {
				holder.imageBg.setBackgroundResource(R.drawable.list_selected);
				holder.imagePlay.setVisibility(View.VISIBLE);
				// Only the selected row gets a visible play button, and pressing it replays that
				// row's clip.
				holder.imagePlay.setOnClickListener(new View.OnClickListener() {		   
	                @Override
	                public void onClick(View arg0) {
	                	if ( selected != -1 ) {
		            		playAudio();
	                	}
	                }
	            });
			} 
			else {
				// Hidden, not removed, so recycled rows keep the same layout.
				holder.imagePlay.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}

	    class ViewHolder{
			ImageView	imageBg;
			ImageView	imagePlay;
			TextView  	tvFilename;
		}

	}
	
	/**
	 * Result code that closes this screen; REQUEST_RECORD is the request code used to start
	 * MediaRecord.
	 */
	public static final int REQUEST_CLOSE = -99;
	public static int REQUEST_RECORD = 0;
		
	private void categoryDog() {
		try {
			// Each category method resets the selection and sets category before dataAdapter,
			// because dataAdapter reads category to look up the saved path; any exception during
			// the rebuild is swallowed.
			selected = -1;
			category = Constant.CATEGOTY_DOG;
			dataAdapter(Constant.AUDIO_FILENAME_DOG);
		} catch (Exception e) {
		}
	}
	
	private void categoryCat() {
		try {
			selected = -1;
			category = Constant.CATEGOTY_CAT;
			dataAdapter(Constant.AUDIO_FILENAME_CAT);
		} catch (Exception e) {
		}
	}
	
	private void categoryBird() {
		try {
			selected = -1;
			category = Constant.CATEGOTY_BIRD;
			dataAdapter(Constant.AUDIO_FILENAME_BIRD);
		} catch (Exception e) {
		}
	}
	
	private void categoryAnimal() {
		try {
			selected = -1;
			category = Constant.CATEGOTY_ANIMAL;
			dataAdapter(Constant.AUDIO_FILENAME_ANIMAL);
		} catch (Exception e) {
		}
	}
	
	private void categorySonorant() {
		try {
			selected = -1;
			category = Constant.CATEGOTY_SONORANT;
			dataAdapter(Constant.AUDIO_FILENAME_SONORANT);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      // Switches on the result code rather than the request code. A result of 0, which also
	      // equals Activity.RESULT_CANCELED, returns to the dog category.
	      switch (resultCode) {
	      case REQUEST_CLOSE:
	    	  finish();
	          break;
	      case 0:
	    	  // Each case moves the cover flow to base plus k, and since the base is a multiple of
	    	  // the category count, that position maps back to category k by modulo.
	    	  coverFlow.setSelection(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % Constant.CATEGORY.length, true);
	    	  categoryDog();
	          break;
	      case 1:
	    	  coverFlow.setSelection(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % Constant.CATEGORY.length + 1, true);
	    	  categoryCat();
	          break;
	      case 2:
	    	  coverFlow.setSelection(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % Constant.CATEGORY.length + 2, true);
	    	  categoryBird();
	          break;
	      case 3:
	    	  coverFlow.setSelection(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % Constant.CATEGORY.length + 3, true);
	    	  categoryAnimal();
	          break;
	      case 4:
	    	  coverFlow.setSelection(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % Constant.CATEGORY.length + 4, true);
	    	  categorySonorant();
	          break;
	     } 
	 }	 
	
	/**
	 * Indexes 0 to 4 rebuild the list for that category; any other index opens MediaRecord, and
	 * REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
	 */
	private void selectCategoty(int position) {
		if (position == 0) {
      	  	categoryDog();
      	}
		else if (position == 1) {
      	  	categoryCat();
      	}
		else if (position == 2) {
      	  	categoryBird();
      	}
		else if (position == 3) {
      	  	categoryAnimal();
      	}
		else if (position == 4) {
      	  	categorySonorant();
      	}
		else 
		{
      	  	Intent intent = new Intent(getBaseContext(), MediaRecord.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, REQUEST_RECORD);
      	}
	}
	
	/**
	 * Needs selected to be a valid row; the list click sets it, and the play button checks it
	 * against -1.
	 */
	private void playAudio()
    { 
        try {
        	
        	AudioManager amanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
    		// The alarm stream's maximum volume is the default when no volume has been saved.
    		int maxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    		
    		// Restore preferences
    		SharedPreferences prefs = getSharedPreferences(Constant.PREFS_NAME, Constant.PREFS_MODE);    		
    		float vol_sound 	= prefs.getFloat( Constant.PREFS_VOLUME_STATUS, maxVolume);

    		
    		amanager.setMode(AudioManager.MODE_NORMAL);
    		// The stored float is truncated, so a saved 5.7 sets volume 5.
    		amanager.setStreamVolume(AudioManager.STREAM_ALARM, (int) vol_sound, 0);
    		
    		if (category == Constant.CATEGOTY_DOG) {
    			strAudioPath = Constant.AUDIO_PATH_DOG[selected];
	        }
    		else if (category == Constant.CATEGOTY_CAT) {
    			strAudioPath = Constant.AUDIO_PATH_CAT[selected];
	        }
    		else if (category == Constant.CATEGOTY_BIRD) {
    			strAudioPath = Constant.AUDIO_PATH_BIRD[selected];
	        }
    		else if (category == Constant.CATEGOTY_ANIMAL) {
    			strAudioPath = Constant.AUDIO_PATH_ANIMAL[selected];
	        } 
    		else if (category == Constant.CATEGOTY_SONORANT) {
    			strAudioPath = Constant.AUDIO_PATH_SONORANT[selected];
	        } 
    		
    		// free the previous player before creating a new one
    		release();
    		mMediaPlayer = new MediaPlayer();
    		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
    		mMediaPlayer.setOnErrorListener(this);
    		
            mMediaPlayer.setDataSource(this, Uri.parse(strAudioPath));
            // prepare() blocks until the data source is ready to play.
            mMediaPlayer.prepare();
            
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
               
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	// coverflow
	private CoverFlow coverFlow;
	/**
	 * One prebuilt view per category, shared by every virtual position that maps to it; entries
	 * stay null if createImages throws before reaching them.
	 */
	private ImageView[] mImages;
	public class ImageAdapter extends BaseAdapter {
	
		int mGalleryItemBackground;
		private Context mContext;
	
		public ImageAdapter(Context c) {
			mContext = c;
			mImages  = new ImageView[Constant.CATEGORY.length];
		}
	
		public int getCount() {
			// An endless count makes the strip seem to wrap, while every method maps positions
			// back with modulo.
			return Integer.MAX_VALUE;
		}
	
		public Object getItem(int position) {
			int i = 0;
        	if (position >= Constant.CATEGORY.length) {
        		i = position % Constant.CATEGORY.length;
        	}
        	else
        	{
        		i = position;
        	}
	        return i;
	    }
	
		public long getItemId(int position) {
			int i = 0;
        	if (position >= Constant.CATEGORY.length) {
        		i = position % Constant.CATEGORY.length;
        	}
        	else
        	{
        		i = position;
        	}
	        return i;
	    }
	
		public View getView(int position, View convertView, ViewGroup parent) {
			int i = 0;
        	if (position >= Constant.CATEGORY.length) {
        		i = position % Constant.CATEGORY.length;
        	}
        	else
        	{
        		i = position;
        	}
			// Returns the prebuilt view and ignores convertView, so the same ImageView is reused
			// at every matching position.
			return mImages[i];
		}
	
		public boolean createImages() {	
			try {	
				for( int i = 0; i < Constant.CATEGORY.length; i++) { 
		    		Bitmap originalImage = BitmapFactory.decodeResource(getResources(), Constant.CATEGORY[i]); 
		    		ImageView imageView = new ImageView(mContext);
		    		imageView.setImageBitmap(originalImage);
		    		// Sizes each cell at 74 by 70 scaled by Constant.density, so a density of 2.0
		    		// gives 148 by 140 pixels.
		    		imageView.setLayoutParams(new Gallery.LayoutParams((int) (74 * Constant.density), (int) (70 * Constant.density)));
		    			
			    	imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			    	imageView.setBackgroundColor(Color.TRANSPARENT);
			    	mImages[i] = imageView;
				} 
						
		    } catch(Exception e){
			} 
			
			// Returns true even when decoding threw part way through the loop.
			return true;
	    }
    }
	
	private void printLog(String msg) {
		// Logging is controlled only by Constant.TRACE.
		if (Constant.TRACE) Log.d(TAG, msg);
	}
	
	
}
