/*
 * Records short microphone clips to numbered .3gp files and offers a looping cover-flow of
 * categories whose choice ends the screen with that category's index as the result. Start shows a
 * confirm dialog, and Yes calls startRecording, which starts a MediaRecorder capped at 3000 ms and
 * polls its amplitude every 300 ms to pick a mic-level image. The Stop button or the max-duration
 * event calls stopRecording, which stops the polling and frees the recorder. recorder is non-null
 * only between a successful start and the next stop or release. Results from RecordList are
 * forwarded the same way.
 */
package com.fenvotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Fenravo.Mobile159adContainer;

import java.io.File;
import java.io.IOException;

public class MediaRecord extends Activity  {
	
	private static final String 	TAG 		= "MediaRecord";  
	/**
	 * Milliseconds between mic-level updates.
	 */
	private static final int 		POLL_INTERVAL = 300 ;
	
	private ImageView imgMicLevel;
	 
	private DisplayMetrics 	metrics;
	private MediaRecorder 	recorder = null;
	private Button 			btnBack , btnList;
	/**
	 * Request code for RecordList; onActivityResult does not check it.
	 */
	public  static int      REQUEST_RECORD_LIST = 0;
	Mobile159adContainer ad;
	
	AlertDialog alertDialog;
	private String audio_path;
	
	RelativeLayout advLayout;
	private ImageView[] mImages;
	
	public static final int IDLE_STATE = 0;
	public static final int RECORDING_STATE = 1;
	public static final int PLAYING_STATE = 2;
	/**
	 * Five level images indexed by the clamped amplitude level from updateDisplay.
	 */
	public final Integer[] MIC_LEVEL = {
			R.drawable.mic_level1, 
			R.drawable.mic_level2, 
			R.drawable.mic_level3,
			R.drawable.mic_level4,
			R.drawable.mic_level5,
			};
	
	/**
	 * Prefix of each recording's file name; getFilePath appends a three-digit or longer counter
	 * and ".3gp".
	 */
	private static final String AUDIO_RECORDER_FILENAME = "錄音_";
	
	int mState 					= IDLE_STATE ;
	/**
	 * Set by startRecording and read by stopRecording to delete an empty file or report where the
	 * clip was saved.
	 */
	private String filePath 	= "";  
	
	private Handler mHandler = new Handler();
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 
		setContentView(R.layout.record);
		metricsData();
		setButtonHandlers();
		// Idle layout: Start shown, Stop hidden.
		enableButtons(false);
		 
		btnBack = (Button) findViewById(R.id.btnBack);  
		btnBack.setOnClickListener(new View.OnClickListener() {  
        	public void onClick(View arg0) {  
        		setResult(AudioList.REQUEST_CLOSE);
			    finish();
        	}  
        });
		
		btnList = (Button) findViewById(R.id.btnList);  
		btnList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), RecordList.class);
				startActivityForResult(intent, REQUEST_RECORD_LIST);
			}
		});
  		
		 
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setCancelable(true);

		alt_bld.setMessage( getString(R.string.str_msg_recording)) .setCancelable( false )
				.setPositiveButton( getString( R.string.str_dialog_yes ), new DialogInterface. OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										printLog("MediaRecordStart Recording");
										// Buttons switch to the recording layout before
										// startRecording runs; if the start fails, it switches
										// them back.
										enableButtons(true);
										startRecording();
										dialog.cancel();
									}
								}).setNegativeButton( getString(R.string.str_dialog_no ), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
									}
								});
		 
		
		alertDialog = alt_bld.create();
		// This call on the built dialog decides, so the dialog can be dismissed with Back even
		// though the builder's last setting was false.
		alertDialog.setCancelable(true);
		
		audio_path = this.getSharedPreferences(Constant.PREFS_NAME, Constant.PREFS_MODE).getString(Constant.PREFS_AUDIO_PATH, "");
        
		CoverFlow coverFlow;
		ImageAdapter coverImageAdapter;
		coverFlow = (CoverFlow) findViewById(R.id.coverflow);
		coverFlow.setAdapter(new ImageAdapter(this));
        coverImageAdapter =  new ImageAdapter(this);
        // getView returns entries of mImages, so the images must exist before the adapter is set
        // below. Each ImageAdapter constructor replaces the shared mImages array.
        coverImageAdapter.createImages();
        coverFlow.setAdapter(coverImageAdapter);
        coverFlow.setSpacing(-10);
        coverFlow.setMaxRotationAngle(0);        
        // Starts near the middle of the endless range so the user can scroll both ways. With 5
        // categories: MAX_VALUE/2 = 1073741823, minus its remainder 3 gives 1073741820, minus 1
        // gives 1073741819, which maps to category 4.
        coverFlow.setSelection((Integer.MAX_VALUE/2) - ((Integer.MAX_VALUE/2)%Constant.CATEGORY.length)-1, true);
        coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {         
            public void onItemClick( AdapterView parent, View v,int position, long id) { 
            	// Maps the endless position back to a category index; below the category count the
            	// position is used as is.
            	final int selectedPostion = ( position >= Constant.CATEGORY.length ) ? position% Constant.CATEGORY.length : position ;
            	 selectCategoty(selectedPostion);      
            }

        });
        // With this off, selection callbacks wait until a fling stops instead of firing for each
        // item passed.
        coverFlow.setCallbackDuringFling(false);
        coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {                                
            public void onItemSelected( AdapterView parent, View v, int position, long id) {
            	try {
            	final int selectedPostion = ( position >= Constant.CATEGORY.length ) ? position% Constant.CATEGORY.length : position ;
           	 	selectCategoty(selectedPostion);      
            	}catch (Exception e) { }
                
            }
 
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        
        try {
			advLayout = (RelativeLayout) findViewById(R.id.advLayout);
			
			// The banner is optional: any exception leaves advLayout empty and the screen still
			// works.
			ad = new Mobile159adContainer(this , Constant.SERVICE_APPID_159Mobile);
	        ad.getBamnnreAd("62", Mobile159adContainer.setAnimation(0));
	        advLayout.addView(ad);
		} catch (Exception e) {}
        
		imgMicLevel = (ImageView) findViewById(R.id.micLevel);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops polling before the recorder is freed.
		mHandler.removeCallbacks(micLevelTask);
		release();
	}
	
	private void release() {
		try {
			if (recorder != null) {
		        recorder.release();
		        // Nulling marks the recorder as gone, so later checks treat the screen as idle.
		        recorder = null;
		    }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setButtonHandlers() {
		((Button) findViewById(R.id.btnStart)).setOnClickListener(btnClick);
		((Button) findViewById(R.id.btnStop)).setOnClickListener(btnClick);
	} 
	
	private void enableButton(int id, boolean isEnable) {
		((Button) findViewById(id)).setEnabled( isEnable );
		// A disabled button is also hidden, so only one of Start and Stop shows at a time.
		if(isEnable){
			((Button) findViewById(id)).setVisibility(View.VISIBLE);  
		}else{
			((Button) findViewById(id)).setVisibility(View.INVISIBLE);  
		}
		
	}
	
	private void enableButtons(boolean isRecording) {
		enableButton(R.id.btnStart, !isRecording);
		enableButton(R.id.btnStop, isRecording);
	} 
    
    private String getFilePath() {
    	 
        String filepath = Environment.getExternalStorageDirectory().getPath(); 
        File file = new File(filepath, "/pet_snap/AudioRecorder/");
        
        if (!file.exists()) {
            file.mkdirs();
        }
        // Takes the first unused number starting at 001: if 001 to 012 exist, the clip is 013.
        // Numbers 1 to 9 get two leading zeros, 10 to 99 get one, and 100 and up get none.
        int countFile = 1;
        String name ="00"+countFile;
        File filename = new File(file.getAbsolutePath() + "/" + AUDIO_RECORDER_FILENAME + name + ".3gp");
         
        // 既存のファイルと重ならない番号を探す
        while (filename.exists()) {
            countFile++;
            if(countFile >= 100){
            	name = countFile +"";
            }
            if(countFile < 100){
	            name =  "0"+countFile;
	       	}
            if(countFile < 10){
	            name =  "00"+countFile;
	       	}
            filename = new File(file.getAbsolutePath() + "/" + AUDIO_RECORDER_FILENAME + name + ".3gp");
            
        }
        return (file.getAbsolutePath() + "/" + AUDIO_RECORDER_FILENAME + name + ".3gp");
    }
	
	private void startRecording() {  		
		if(Utilities.isSdPresent()){		
			recorder = new MediaRecorder();
			// MediaRecorder needs the source set before the output format, and the format before
			// the encoder and output file.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			// At 3000 ms the recorder raises MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, which
			// infoListener handles by stopping.
			recorder.setMaxDuration(3000);
		
			filePath = getFilePath();			
			
			recorder.setOutputFile(filePath);
			
			recorder.setOnErrorListener(errorListener);
			recorder.setOnInfoListener(infoListener);
		
			try {
				recorder.prepare();
				recorder.start();
				// Polling starts only once start succeeds, so a failed start leaves no task
				// running.
				mHandler.postDelayed(micLevelTask, POLL_INTERVAL);
			} catch (RuntimeException e) {
				// start throws a RuntimeException when the microphone is busy
				e.printStackTrace();
				// On failure the recorder is freed and the buttons go back to idle, and the return
				// skips the state change.
				release();
				enableButtons(false);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				release();
				enableButtons(false);
				return;
			}
				
			setState(RECORDING_STATE);
		}else{
			Utilities.popUpDialog(this, "", getString(R.string.str_no_sdcard));
		}
	}
 
	private void stopRecording() {
		if(recorder != null) { 
			boolean saved = true;
			try {
				recorder.stop(); 
			} catch (RuntimeException e) {
				// stop throws when nothing was recorded yet, and the file holds nothing to keep
				saved = false;
				new File(filePath).delete();
			}
			// The recorder is reset and released whether or not stop succeeded, so a new one is
			// built for the next clip.
			recorder.reset();
			recorder.release();
			
			recorder = null;
			
			mHandler.removeCallbacks(micLevelTask);
			imgMicLevel.setBackgroundResource(android.R.color.transparent);
			if (saved) Toast.makeText(this, getString(R.string.str_filename_save) + filePath, Toast.LENGTH_SHORT).show();
			 
		}
		// Runs even with no recorder, so a Stop tap while idle still leaves the state IDLE.
		setState(IDLE_STATE);
	}
	
	private Runnable micLevelTask = new Runnable() {
		public void run() {
			updateDisplay();
			// The task posts itself again and keeps running until stopRecording or onDestroy
			// removes it.
			mHandler.postDelayed(micLevelTask, POLL_INTERVAL);
		}
	};
	
	
	private MediaRecorder.OnErrorListener errorListener 	= new MediaRecorder.OnErrorListener() {
		public void onError(MediaRecorder mr, int what, int extra) {
			printLog("MediaRecord Error: " + what + ", " + extra);
		}
	};
	private MediaRecorder.OnInfoListener infoListener 		 = new MediaRecorder.OnInfoListener() {
		public void onInfo(MediaRecorder mr, int what, int extra) {
			printLog("MediaRecord Warning: " + what + ", " + extra);
			if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
				// Restores the idle buttons before the recorder is stopped.
				enableButtons(false);
				stopRecording();
			}
		}
	};
	
	public int getMaxAmplitude() {
        // Returns 0 unless recording, so recorder is not read while it is null.
        if (mState != RECORDING_STATE) return 0;
        return recorder.getMaxAmplitude();
    }
	
	private void setState(int state) { 
        if (state != mState) { 
            mState = state; 
        }
    } 
	
	private View.OnClickListener btnClick = new View.OnClickListener() {
    	public void onClick(View v) {
    		switch (v.getId()) {
    			case R.id.btnStart: { 
    				// Recording begins only when the dialog's Yes is pressed.
    				alertDialog.show();
    				break;
    			}
    			case R.id.btnStop: { 
    				Log.d(TAG, "Stop Recording"); 

					enableButtons(false);
					stopRecording();
					break;
    			}   			
    		}
    	}
    }; 
    
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	 // Result codes 0 to 4 are passed on and the screen closes; other codes are ignored. A
    	 // canceled RecordList returns RESULT_CANCELED, which is 0, and takes the first branch.
    	 switch(resultCode){
			case 0:
				setResult(0);
				finish();		 
				break;
			case 1:
				setResult(1);
				finish();
				break;	
			case 2:
				setResult(2);
				finish(); 
				break;
			case 3:
				setResult(3);
				finish(); 
				break;		
			case 4:
				setResult(4);
				finish(); 
				break;
		}
    }
    public void metricsData(){
		this.metrics = new DisplayMetrics();
		// Runs first in onCreate, before the cover-flow images are built.
		this.getWindowManager().getDefaultDisplay().getMetrics(this.metrics);
		Constant.calculateMetrics(metrics);
    }
    
          
    int lvl = 0;
    double EMA_FILTER = 0.6;
    double mEMA = 0.0;
    private void updateDisplay() {
        
    	if(recorder != null){
    		// The amplitude is divided by 2700 and truncated, then clamped to 0..4: 8100 gives 3
    		// (mic_level4), and 20000 gives 7, clamped to 4.
    		lvl = (int) getAmplitude();
    		if(lvl < 0) lvl = 0;
    		if(lvl > MIC_LEVEL.length-1) lvl = MIC_LEVEL.length-1;
    		imgMicLevel.setBackgroundResource(MIC_LEVEL[lvl]);
    	}
    }
    
    public double getAmplitude() { 
		// MediaRecorder.getMaxAmplitude reports the peak since its last call, so each poll
		// measures roughly the last 300 ms.
		return (recorder != null) ? (recorder.getMaxAmplitude()/2700.0) : 0;
  }
    private void selectCategoty(int position){
    	
    	// Positions 0 to 4 each end the screen with the same number as the result code; any other
    	// position does nothing.
    	if(position ==0){
     	   setResult(0);
  		   finish();		 
  		}else if(position ==1){
     	   setResult(1);
  		   finish();
  		}else if(position ==2){
     	   setResult(2);
  		   finish(); 
  		}else if(position ==3){
     	   setResult(3);
  		   finish();
  		}else if(position ==4){
     	   setResult(4);
  		   finish(); 
  		}
    }
    public class ImageAdapter extends BaseAdapter {
     
        int mGalleryItemBackground;
        private Context mContext;
        
      
 
        public ImageAdapter(Context c) {
            mContext = c;
            mImages = new ImageView[Constant.CATEGORY.length];
        }
         
        public int getCount() {
            // The count is made huge so the cover-flow seems endless; every position maps back to
            // one of the CATEGORY images.
            return Integer.MAX_VALUE;
        }
 
        public Object getItem(int position) {
        	final int selectedPostion = ( position >= Constant.CATEGORY.length ) ? position% Constant.CATEGORY.length : position ;
            return selectedPostion;
        }
 
        public long getItemId(int position) {
        	final int selectedPostion = ( position >= Constant.CATEGORY.length ) ? position% Constant.CATEGORY.length : position ;
            return selectedPostion;
        }
 
        public View getView(int position, View convertView, ViewGroup parent) {
        	final int selectedPostion = ( position >= Constant.CATEGORY.length ) ? position% Constant.CATEGORY.length : position ;
            // Returns the same prebuilt ImageView for a category every time and ignores
            // convertView, so each category has a single view.
            return mImages[selectedPostion];
        }
        
 
        public boolean createImages() {
            try { 
            	for(int i=0;i<Constant.CATEGORY.length;i++){		
          			
            		Bitmap originalImage = BitmapFactory.decodeResource(getResources(), Constant.CATEGORY[i]); 
          			ImageView imageView = new ImageView(mContext);
          			imageView.setImageBitmap(originalImage);
          			// Each image is 74 by 70 scaled by Constant.density and centered without
          			// cropping.
          			imageView.setLayoutParams(new Gallery.LayoutParams((int)(74.0f*Constant.density),(int)(70.0f*Constant.density)));
          			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
          			imageView.setBackgroundColor(0x00000000);
          			mImages[i] = imageView; 
          		}
            	return true;
                 
            } catch (Exception e) {
                // Returns true on failure as well; images not yet built stay null in mImages.
                return true;
            }
        }
    }
    private void printLog(String msg){
    	 // Debug logs are written only when Constant.TRACE is set.
    	 if(Constant.TRACE) Log.d(TAG, msg);
    }
    
}
