/*
 * Runs a portrait camera screen that takes a photo when the shutter button is released, and can
 * play a sound and light the LED while the button is held. The surface callbacks open the camera,
 * match picture, preview and view sizes to the screen, and release the camera. A release triggers
 * autofocus and then a capture, whose JPEG is rotated to portrait and written to external storage.
 * With the multi-shot setting on, the JPEG callback chains two more autofocus-and-capture rounds
 * at minimum exposure, saved off the UI thread by SavePhotoTask, then restores exposure and frees
 * the shutter. Settings live in SharedPreferences; the on/off image views' visibility mirrors them
 * and is what the capture code reads, while pinch gestures drive zoom and volume keys or held +/-
 * buttons step an in-app alarm volume.
 */
package com.fenvotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Random;

/**
 * Serves as its own preview SurfaceHolder.Callback, as the pinch-zoom touch listener on the
 * surface view, and as the MediaPlayer prepared listener.
 */
public class Snap extends Activity implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, OnTouchListener {
    private static final String TAG = "Snap";
    /**
     * Message codes for repeating volume steps while a +/- button is held: one step on press, the
     * next after FIRST_DELAY ms, then one every CONT_DELAY ms until release removes the pending
     * message.
     */
    private static final int MESSAGE_INCREASE_VOLUME = 1;
    private static final int MESSAGE_DECREASE_VOLUME = 2;
    private static final long FIRST_DELAY = 200;
    private static final long CONT_DELAY = 100;
    
	private Camera mCamera;
	private SurfaceView mSurfaceView;
    private SurfaceHolder holder;
    /**
     * Focus callback for the first shot of a press; the quick callback below drives the follow-up
     * shots of a multi-shot press.
     */
    private AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
    private QuickAutoFocusCallback mQuickAutoFocusCallback = new QuickAutoFocusCallback();
    private Button imgPreview, btnTakePhoto, btnSetting, btnSound, volMinus, volPlus, btnBack;
    private RelativeLayout settingLayout;
    private ImageView settingSound,settingSoundOff,settingRandom,settingRandomOff,settingFlash,settingFlashOff,settingNine,settingNineOff,imgSeekBar;
    private Animation animSlideLeft, animSlideRight;
    private DisplayMetrics metrics;
    private SharedPreferences prefs;
    private MediaPlayer mp;
    /**
     * Set on shutter release and cleared when the capture sequence ends or the screen resumes;
     * while it is true, the shutter and settings buttons ignore input.
     */
    private Boolean isClicked = false;
    private Boolean shutter = false;
    /** Whether this screen holds the system stream muted and soloed. */
    private boolean muted = false;
    /**
     * Sound played when random is off; checkSettings loads it from preferences.
     */
    private String audio_path;
    private Handler switchHandler;
    /**
     * Follow-up shots taken since the first shot: takePicture zeroes it and each quick capture
     * raises it. With max_count at 2, a multi-shot press saves three photos.
     */
    private int count = 0;
    private final int max_count = 2;
    /**
     * Static handoff: when another screen sets showAudioPath, the next checkSettings toasts
     * audioPath once and clears the flag.
     */
    public static Boolean showAudioPath = false;
    public static String audioPath = "";
    
    int volRing, volMusic, volAlarm, volCall, volDtmf, volNotif, volSys;
    /**
     * vol_sound is the in-app alarm level as a float, stepped by vol_range and kept within
     * 0..max_sound by calculateSeekBarProgress. checkSettings sets max_sound to the stream maximum
     * minus one and vol_range to that maximum divided by the number of bar images.
     */
    private float vol_sound,max_sound,vol_range = 0;
    /**
     * Ten volume bar images indexed by calculateSeekBarProgress; the OFF set is shown while sound
     * is disabled, so both arrays must have the same length.
     */
    public final Integer[] IMG_SEEKBAR = { R.drawable.progress_01, R.drawable.progress_02, R.drawable.progress_03, R.drawable.progress_04, R.drawable.progress_05, R.drawable.progress_06, R.drawable.progress_07, R.drawable.progress_08, R.drawable.progress_09, R.drawable.progress_10, };
    public final Integer[] IMG_SEEKBAR_OFF = { R.drawable.progress_off_01, R.drawable.progress_off_02, R.drawable.progress_off_03, R.drawable.progress_off_04, R.drawable.progress_off_05, R.drawable.progress_off_06, R.drawable.progress_off_07, R.drawable.progress_off_08, R.drawable.progress_off_09, R.drawable.progress_off_10, };
    
    /**
     * Bitmaps of the first shot, decoded and rotated in jpegCallback and recycled there or in
     * onDestroy; SavePhotoTask keeps its own locals instead.
     */
    private Bitmap bmp;
    private Bitmap bmpRotate;
    /**
     * Decode options shared by jpegCallback and SavePhotoTask.
     */
    private BitmapFactory.Options opts = new BitmapFactory.Options();
    
    private ImageView imgSnapAnim, imgMessage;
    private AnimationDrawable snapAnimation, messageAnimation;
    
    /**
     * Lowest exposure compensation, and the value in effect when parameters were last set;
     * follow-up shots run at min_exposure and photoCallback restores exposure when the burst ends.
     */
    private int min_exposure;
    private int exposure;

    /**
     * Binds views and listeners; the camera is opened later, in surfaceCreated, once the preview
     * surface exists.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snap);
        // Fills Constant's screen sizes, which setParameters reads when the surface changes.
        metricsData();
        prefs = getSharedPreferences(Constant.PREFS_NAME, Constant.PREFS_MODE);
        
        // Bitmap optimization
        opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
        opts.inInputShareable = true;
        opts.inPurgeable = true;

        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        // Older platform versions need a push-buffer surface to show a camera preview.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Touches on the preview go to this activity's onTouch for pinch zoom.
        mSurfaceView.setOnTouchListener(this);
        
        settingLayout = (RelativeLayout)findViewById(R.id.settingLayout);
        
        animSlideLeft = AnimationUtils.loadAnimation(this,R.anim.slide_left);
		animSlideRight = AnimationUtils.loadAnimation(this,R.anim.slide_right);
		
	    imgPreview = (Button) findViewById(R.id.imgPreview);
	    // Opens the photo list and finishes this screen, so onDestroy releases the camera.
	    imgPreview.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	Intent intent = new Intent(getBaseContext(),PhotoList.class); 
            	intent.putExtra(Constant.BUNDLE_PAGE,true);
            	startActivity(intent);
            	finish();
            }
        });

	    btnSetting = (Button) findViewById(R.id.btnSetting); 
	    btnSetting.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	
            	// Ignored while a capture sequence runs.
            	if(!isClicked){
            		
            		// Closing the panel re-enables the other buttons and replays the release
            		// message; opening it disables them and hides the message. enableButtons skips
            		// this button, so it can still close the panel.
            		if(settingLayout.getVisibility() == View.VISIBLE){
                		settingLayout.setVisibility(View.GONE);
                		btnSetting.setBackgroundResource(R.drawable.button_setting);
        		    	enableButtons(true);
        		    	settingLayout.startAnimation(animSlideRight);
        		    	imgMessage.setVisibility(View.VISIBLE);
        		    	imgMessage.setBackgroundResource(R.anim.release_animation);
        		    	messageAnimation = (AnimationDrawable) imgMessage.getBackground();
        		    	messageAnimation.stop();
        		    	messageAnimation.start();
                	}
                	else{
                		settingLayout.setVisibility(View.VISIBLE);
                		btnSetting.setBackgroundResource(R.drawable.setting_close);
        		    	enableButtons(false);
        		    	settingLayout.startAnimation(animSlideLeft);
        		    	imgMessage.setVisibility(View.INVISIBLE);
                	}
            	}
            }
        });
	    
	    btnTakePhoto = (Button) findViewById(R.id.btnTakePhoto);
	    btnTakePhoto.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				
				// Presses during a capture sequence are ignored.
				if(!isClicked){
					
					// On press, playSoundNFlash plays the sound and, if flash is on, lights the
					// LED; it can sleep 500 ms on this thread first.
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						playSoundNFlash();
						imgMessage.setBackgroundResource(R.anim.press_animation);
				    	messageAnimation = (AnimationDrawable) imgMessage.getBackground();
				    	messageAnimation.stop();
				    	messageAnimation.start();
					}
										
					// On release the LED goes off before focusing, and AutoFocusCallback then
					// takes the first shot.
					if(event.getAction() == MotionEvent.ACTION_UP){
		            	Boolean flash = prefs.getBoolean(Constant.PREFS_FLASH_STATUS,false);
	            		if(flash) LEDOff();
		            	if(mCamera != null) mCamera.autoFocus(mAutoFocusCallback); 	//Camera photos
		            	
		            	isClicked = true;
		            	// A visible settingNineOff means multi-shot is off, so the shutter stays
		            	// enabled; otherwise it stays disabled until photoCallback ends the burst.
		            	if(settingNineOff.getVisibility() == View.VISIBLE){
		            		imgMessage.setBackgroundResource(R.anim.release_animation);
		            	    messageAnimation = (AnimationDrawable) imgMessage.getBackground();
		            	    messageAnimation.stop();
		            	    messageAnimation.start();
		            	}
		            	else{
		            		imgMessage.setBackgroundResource(android.R.color.transparent);
		            		btnTakePhoto.setEnabled(false);
		            	}
					}
				}
				
				// Returning false lets the button also handle its own pressed state.
				return false;
			}
		});

	    imgSeekBar = (ImageView) findViewById(R.id.imgSeekBar);

	    btnSound = (Button) findViewById(R.id.btnSoundSetting); 
	    btnSound.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	Intent intent = new Intent(getBaseContext(),AudioList.class); 
            	startActivity(intent);
            }
        });
	    
	    btnBack = (Button) findViewById(R.id.btnBack);
	    btnBack.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	finish();
            }
        });

	    settingSound = (ImageView) findViewById(R.id.settingSound);
		settingSoundOff = (ImageView) findViewById(R.id.settingSoundOff);

	    settingRandom = (ImageView) findViewById(R.id.settingRandom);
		settingRandomOff = (ImageView) findViewById(R.id.settingRandomOff);
	    
	    // Sound toggles also redraw the volume bar, which switches to the OFF image set when sound
	    // is disabled.
	    settingSound.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	SharedPreferences.Editor editor = prefs.edit();
            	editor.putBoolean(Constant.PREFS_SOUND_STATUS, false);
            	editor.commit();
            	settingSound.setVisibility(View.INVISIBLE);
            	settingSoundOff.setVisibility(View.VISIBLE);
            	calculateSeekBarProgress();
            }
        });
	    
	    settingSoundOff.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	SharedPreferences.Editor editor = prefs.edit();
            	editor.putBoolean(Constant.PREFS_SOUND_STATUS, true);
            	editor.commit();
            	settingSound.setVisibility(View.VISIBLE);
            	settingSoundOff.setVisibility(View.INVISIBLE);
            	calculateSeekBarProgress();
            }
        });

	    // At press time the random choice is read from settingRandomOff's visibility, not from the
	    // preference.
	    settingRandom.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	SharedPreferences.Editor editor = prefs.edit();
            	editor.putBoolean(Constant.PREFS_SOUND_RANDOM, false);
            	editor.commit();
            	settingRandom.setVisibility(View.INVISIBLE);
            	settingRandomOff.setVisibility(View.VISIBLE);
            }
        });
	    
	    settingRandomOff.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	SharedPreferences.Editor editor = prefs.edit();
            	editor.putBoolean(Constant.PREFS_SOUND_RANDOM, true);
            	editor.commit();
            	settingRandom.setVisibility(View.VISIBLE);
            	settingRandomOff.setVisibility(View.INVISIBLE);
            }
        });
	    
	    settingFlash = (ImageView) findViewById(R.id.settingFlash);
		settingFlashOff = (ImageView) findViewById(R.id.settingFlashOff);

	    settingNine = (ImageView) findViewById(R.id.settingNine);
		settingNineOff = (ImageView) findViewById(R.id.settingNineOff);
	    
	    // The flash preference stored here is read on each press by playSoundNFlash and by the
	    // release handler.
	    settingFlash.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	SharedPreferences.Editor editor = prefs.edit();
            	setFlashParameters(Camera.Parameters.FLASH_MODE_OFF);
            	editor.putBoolean(Constant.PREFS_FLASH_STATUS, false);
            	editor.commit();
            	settingFlash.setVisibility(View.INVISIBLE);
            	settingFlashOff.setVisibility(View.VISIBLE);
            }
        });
	    
	    settingFlashOff.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	SharedPreferences.Editor editor = prefs.edit();
            	setFlashParameters(Camera.Parameters.FLASH_MODE_ON);
            	editor.putBoolean(Constant.PREFS_FLASH_STATUS, true);
            	editor.commit();
            	settingFlash.setVisibility(View.VISIBLE);
            	settingFlashOff.setVisibility(View.INVISIBLE);
            }
        });

	    // The burst logic in jpegCallback and photoCallback checks settingNineOff's visibility,
	    // which this swap changes.
	    settingNine.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	SharedPreferences.Editor editor = prefs.edit();
            	editor.putBoolean(Constant.PREFS_NINE_STATUS, false);
            	editor.commit();
            	settingNine.setVisibility(View.INVISIBLE);
            	settingNineOff.setVisibility(View.VISIBLE);
            }
        });
	    
	    settingNineOff.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	SharedPreferences.Editor editor = prefs.edit();
            	editor.putBoolean(Constant.PREFS_NINE_STATUS, true);
            	editor.commit();
            	settingNine.setVisibility(View.VISIBLE);
            	settingNineOff.setVisibility(View.INVISIBLE);
            }
        });
	    
	    volMinus = (Button) findViewById(R.id.volMinus);
	    volMinus.setOnTouchListener(new View.OnTouchListener()  {
	        public boolean onTouch(View view, MotionEvent event) {
	            if (view instanceof Button) {
	                // One step right away, and repetition starts only if the finger stays down
	                // past FIRST_DELAY.
	                if(event.getAction() == MotionEvent.ACTION_DOWN) {
	                    //decrease volume
	                	volumeDown();
	                    switchHandler.sendEmptyMessageDelayed(MESSAGE_DECREASE_VOLUME,FIRST_DELAY);
	                    return true;
	                }
	                else if (MotionEvent.ACTION_UP == event.getAction()) {
	                    // Removing the pending message breaks the handler's self-posting chain.
	                    switchHandler.removeMessages(MESSAGE_DECREASE_VOLUME);
	                    return true;
	                }
	            }
	            return false;
	        }
	    });
	    
	    
	    volPlus = (Button) findViewById(R.id.volPlus);
	    volPlus.setOnTouchListener(new View.OnTouchListener()  {
	        public boolean onTouch(View view, MotionEvent event) {
	            if (view instanceof Button) {
	                if(event.getAction() == MotionEvent.ACTION_DOWN) {
	                    //increase volume
	                	volumeUp();
	                    switchHandler.sendEmptyMessageDelayed(MESSAGE_INCREASE_VOLUME,FIRST_DELAY);
	                    return true;
	                }
	                else if (MotionEvent.ACTION_UP == event.getAction()) {
	                    switchHandler.removeMessages(MESSAGE_INCREASE_VOLUME);
	                    return true;
	                }
	            }
	            return false;
	        }
	    });
	    
        // These fields are assigned only here, but the listeners above read them only when events
        // arrive, after onCreate returns.
        imgMessage = (ImageView) findViewById(R.id.imgMessage);
        imgSnapAnim = (ImageView) findViewById(R.id.imgSnapAnim);
        
        // The layout must give imgSnapAnim an AnimationDrawable background, or this cast throws.
        snapAnimation = (AnimationDrawable) imgSnapAnim.getBackground();
        
        // Each handled message performs one step and posts the next, so a held button keeps
        // stepping every CONT_DELAY ms.
        switchHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                if(MESSAGE_INCREASE_VOLUME == msg.what) {
                	volumeUp();
                    sendEmptyMessageDelayed(MESSAGE_INCREASE_VOLUME, CONT_DELAY);
                } 
                else if(MESSAGE_DECREASE_VOLUME == msg.what) {
                	volumeDown();
                    sendEmptyMessageDelayed(MESSAGE_DECREASE_VOLUME, CONT_DELAY);
                }
            }
        };
    }

    /**
     * Frees the shutter and reloads preferences, so a sound chosen in AudioList shows up on
     * return.
     */
    public void onResume() {
        super.onResume();
        isClicked = false;
	    metricsData();
        checkSettings();
    }

    /**
     * Releases the camera, restores the audio state set by settingMuteAudioManager(true), and
     * frees the player and bitmaps. Exceptions are swallowed so the view teardown below still
     * runs.
     */
    public void onDestroy() {
        super.onDestroy();

        try{
        	// surfaceDestroyed may already have released the camera and nulled the field.
        	if(mCamera != null){
        		 stopCamera();
                 mCamera.release();
                 mCamera = null;
        	}
        	settingMuteAudioManager(false);
           
        	if(mp != null) mp.release();
        	
        	if(bmp != null)
            	if(!bmp.isRecycled()){
            		bmp.recycle();
            	}
        	
        	if(bmpRotate != null)
	           	if(!bmpRotate.isRecycled()){
	           		bmpRotate.recycle();
	           	}
        }
        catch(Exception e){
        }
        
        unbindDrawables(findViewById(R.id.mainLayout));
        
        System.gc();
    }

	/**
	 * Opens the default camera onto this surface in portrait and starts the intro message; the
	 * preview itself starts in surfaceChanged.
	 */
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
	    try {
	        mCamera = Camera.open();
	        mCamera.setPreviewDisplay(holder);
	        mCamera.setDisplayOrientation(90);
	        
	        imgMessage.setBackgroundResource(R.anim.begin_snap_animation);
	        messageAnimation = (AnimationDrawable) imgMessage.getBackground();
	        messageAnimation.stop();
	        messageAnimation.start();
	    } catch (Exception exception) {
	    	// open throws when another app holds the camera, and gives null without a back camera.
	    	if(mCamera != null) mCamera.release();
	        mCamera = null;
	    }
	}

	/**
	 * Runs after surfaceCreated and on every size change, so parameters and preview are set each
	 * time.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		initCamera();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The surface is going away, so stop the preview and release the camera.
		try{
        	if(mCamera != null){
        		stopCamera();
                mCamera.release();
                mCamera = null;
        	}
        }
        catch(Exception e){
        }
	}
	
	/**
	 * Follow-up shot: captures with no shutter callback into photoCallback and counts the shot
	 * right after the request, so photoCallback already sees the raised count.
	 */
	public final class QuickAutoFocusCallback implements Camera.AutoFocusCallback {
        public void onAutoFocus(boolean success, Camera camera) {
        	settingMuteAudioManager(true);
        	mCamera.takePicture(null,null, photoCallback);
        	count++;
        }
    }
	
	/**
	 * Takes the first shot whether or not focus succeeded.
	 */
	public class AutoFocusCallback implements Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			takePicture();
		}
	}
	
	/**
	 * Starts a press's first capture, with the shutter callback and jpegCallback.
	 */
	private void takePicture(){
		if(mCamera != null)
		{
			settingMuteAudioManager(true);
			mCamera.takePicture(shutterCallback, null, jpegCallback);
			// Resets the follow-up count for the chain jpegCallback may start.
			count = 0;
		}
    }
	
	/**
	 * Applies the mute again at the shutter moment; the muted flag keeps solo and mute requests
	 * from stacking.
	 */
	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
      public void onShutter() {
    	  settingMuteAudioManager(true);
      }
	};
  
    /**
     * Handles follow-up shots: the bytes go to SavePhotoTask, so decoding and writing run off the
     * UI thread while the preview restarts.
     */
    private Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {

            new SavePhotoTask().execute(data);
            // The preview stops after a capture and must be restarted before the next autofocus.
            camera.startPreview();
            
            imgSnapAnim.setBackgroundResource(R.anim.save_animation);
	    	snapAnimation = (AnimationDrawable) imgSnapAnim.getBackground();
	    	snapAnimation.stop();
	    	snapAnimation.start();
	    	
            // Trace with multi-shot on: after the first quick shot count is 1, so another follows;
            // after the second it is 2 and the else branch ends the burst.
            if(settingNineOff.getVisibility() == View.INVISIBLE && count<max_count)
	    	{
            	mCamera.autoFocus(mQuickAutoFocusCallback);
	    	}
	    	else{
	    		// Ends the burst: restores the exposure read in setParameters, frees the shutter
	    		// and re-enables the button.
	    		setExposureCompensationParameters(exposure);
	    		isClicked = false;
		    	imgMessage.setBackgroundResource(R.anim.release_animation);
		    	messageAnimation = (AnimationDrawable) imgMessage.getBackground();
		    	messageAnimation.stop();
		    	messageAnimation.start();
		    	btnTakePhoto.setEnabled(true);
		    	btnTakePhoto.setPressed(false);
	    	}
    	}
    };
    
    /**
     * Handles the first shot on the UI thread: decode, rotate, save and report by toast, then
     * restart the preview and possibly start the follow-ups.
     */
    private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            try {
	           	bmp = BitmapFactory.decodeByteArray(data, 0, data.length,opts);
		
		        bmpRotate = null;
		           
		        if(bmp != null){
			        // A landscape frame is rotated 90 degrees, e.g. 2048x1536 becomes 1536x2048,
			        // to match the portrait display.
			        if(bmp.getWidth() > bmp.getHeight() ) {
			
			        	Matrix mat = new Matrix();
			        	mat.postRotate(90);
			        	bmpRotate = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
			        	bmp = bmpRotate;
			        }
		        }
		        
		        if(bmp != null){
				    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				    {
					    try{
					    	// Photos go to one folder under external storage; mkdir creates only
					    	// that last level.
					    	File f = new File(Environment.getExternalStorageDirectory() + "/pet_snap");
							if(!f.exists()) f.mkdir();
					    	
					    	File n = new File(f, "IMG_"+getCurrentDateTime()+".jpg");
					    	FileOutputStream bos = new FileOutputStream(n.getAbsolutePath());
				    	
					    	try {
					    		bmp.compress(CompressFormat.JPEG, 100, bos);
					    		bos.flush();
					    	} finally {
					    		bos.close();
					    	}
	
					    	//n->file path
					    	scanFile(n);
					    	
					    	callToast(getString(R.string.str_filename_save)+""+n.getPath());
					    }
					    catch(Exception exception){
					    	callToast(getString(R.string.str_save_failed));
					    }
				    }
				    else{
				    	callToast(getString(R.string.str_no_sdcard));
					}
		        }
		        // The bitmaps are freed once written, since they are not needed for the
		        // follow-ups.
		        if(bmp != null) bmp.recycle();
		        if(bmpRotate != null) bmpRotate.recycle();
		        
		        // The preview must run again before the quick autofocus below.
		        camera.startPreview();
		        
		        // With multi-shot on, the follow-ups run at the lowest exposure compensation;
		        // count is 0 here, set by takePicture. Otherwise the sequence ends.
		        if(settingNineOff.getVisibility() == View.INVISIBLE && count<max_count)
		        {
		        	setExposureCompensationParameters(min_exposure);
		        	mCamera.autoFocus(mQuickAutoFocusCallback);
		        }
		        else{
		        	isClicked = false;
		        }
	    	}
	    	catch(OutOfMemoryError e){
	    		e.printStackTrace();
		       	if(bmp != null) bmp.recycle();
		       	camera.startPreview();
		       	// the sequence ends here, so the shutter is free again
		       	isClicked = false;
		       	btnTakePhoto.setEnabled(true);
	    	}
	    	// The save animation plays on every path, including after an out-of-memory failure.
	    	imgSnapAnim.setBackgroundResource(R.anim.save_animation);
	    	snapAnimation = (AnimationDrawable) imgSnapAnim.getBackground();
	    	snapAnimation.stop();
	    	snapAnimation.start();
    	}
    };
    
    /**
     * Called on shutter press: plays the chosen or a random sound on the alarm stream if sound is
     * on, then lights the LED if flash is on.
     */
    private void playSoundNFlash(){
    	// An invisible settingSoundOff means sound is on.
    	if(settingSoundOff.getVisibility() == View.INVISIBLE)
    	{
	    	AudioManager amanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    	amanager.setMode(AudioManager.MODE_NORMAL);
	    	// The float level is truncated, e.g. 3.5 plays at alarm volume 3.
	    	amanager.setStreamVolume(AudioManager.STREAM_ALARM,(int)vol_sound, 0);
	
	    	try {
	    		// free the previous press's player before creating a new one
	    		if(mp != null) mp.release();
	    		mp = new MediaPlayer();
	    		mp.setAudioStreamType(AudioManager.STREAM_ALARM);
	    		
	    		//隨機播放音效
	    		if(settingRandomOff.getVisibility() == View.INVISIBLE){
	    			// Picks any entry of Constant.ALL_AUDIO_PATH with equal chance.
	    			int random = getRandom();
	    			mp.setDataSource(this, Uri.parse(Constant.ALL_AUDIO_PATH[random]));
	    		}
	    		else{
	    			mp.setDataSource(this, Uri.parse(audio_path));
	    		}
	    		
				// prepare blocks; any failure such as a bad path is swallowed and no sound plays.
				// Playback itself starts in onPrepared.
				mp.prepare();
				mp.setOnPreparedListener(this);
			}
	    	catch (Exception e) {
	    	}
    	}
    	
    	Boolean flash = prefs.getBoolean(Constant.PREFS_FLASH_STATUS,false);
	    if(flash){

		    try {
				// The LED lights half a second after the press, and this sleep blocks the UI
				// thread for that time.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	LEDOn(); //開啟閃光燈
	    }
	    
    }
    
    /**
     * Applies parameters and starts the preview; errors, including a null size from the size
     * search, are only logged and leave the preview off.
     */
    private void initCamera(){
    	if(mCamera != null)
    	{
    		try {
    			setParameters();
    			mCamera.setDisplayOrientation(90);
    			mCamera.startPreview();
    		} 
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
	//設定PhotoTaker參數
	private void setParameters()
	{
		if(mCamera != null)	
		{
			// Picks the picture size from the screen shape, then a preview size matching the
			// picture, then sizes the surface view, and reads exposure limits for bursts.
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPictureFormat(ImageFormat.JPEG);
		        
			// The display is rotated 90 degrees, so screen height is passed as the target width
			// and the camera's landscape sizes are compared with the portrait screen.
			int layoutW = Constant.screenW;
			int layoutH = Constant.screenH;
			
			List<Size> pictureList = parameters.getSupportedPictureSizes();
			
			// Example: a 480x800 screen targets 800x480, ratio 5/3; from 2048x1536, 1280x768 and
			// 800x480 only the two 5/3 sizes qualify, and 800x480 wins with height difference 0.
			Camera.Size sizePicture = getOptimalCameraPreviewSize(pictureList, layoutH, layoutW, false);
	        
			parameters.setPictureSize(sizePicture.width, sizePicture.height);
	        
	        List<Size> previewList = parameters.getSupportedPreviewSizes();
			
			// The preview takes the picture's ratio and a height near it, so preview and saved
			// photo frame the same scene.
			Camera.Size sizePreview = getOptimalCameraPreviewSize(previewList, sizePicture.width, sizePicture.height, false);
	        
			parameters.setPreviewSize(sizePreview.width, sizePreview.height);
 
			// Preview width and height are swapped to match the rotated display.
			setSurfaceViewLayout(sizePreview.height, sizePreview.width, layoutW, layoutH);
			
			int maxZoom = parameters.getMaxZoom();
			// Zoom is set to its current value.
			parameters.setZoom(parameters.getZoom());
			
			min_exposure = parameters.getMinExposureCompensation();
			exposure = parameters.getExposureCompensation();
			printLog(min_exposure+" ## "+exposure);
			
			printLog(mSurfaceView.getWidth()+" ## "+mSurfaceView.getHeight()+" ## "+parameters.getPictureSize().height+" ## "+parameters.getPictureSize().width+" ## "+parameters.getPreviewSize().height +" ## "+parameters.getPreviewSize().width+" ## "+maxZoom+" ## "+parameters.getZoom());
						
	        // All changes are applied in this one call.
	        mCamera.setParameters(parameters);
		}
	}
	
	/**
	 * Fits a w:h rectangle inside maxW x maxH and centers it. Example: w=480, h=640 in 480x800
	 * gives width 600 at full height, which is over 480, so height becomes 480/600*800 = 640 and
	 * the view is 480x640.
	 */
	private void setSurfaceViewLayout(int w, int h, int maxW, int maxH) {
        RelativeLayout.LayoutParams layoutParam = null;
     
        double d = (double) w / h;
        int finalW = (int) (maxH * d);
        int finalH = maxH;
        if (finalW > maxW) {
        	finalH = (int) (1.0 * maxW / finalW * finalH);
        	finalW = maxW;
        }
         
        layoutParam = new RelativeLayout.LayoutParams(finalW, finalH);
        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
         
        mSurfaceView.setLayoutParams(layoutParam);
    }
	
	//Set Zoom Parameter
	private void setZoomParameters(int zoomValue){
		// Read-modify-write of the camera parameters; any error leaves the zoom unchanged.
		try {
			if(mCamera != null){
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setZoom(zoomValue);
				mCamera.setParameters(parameters);
			}
		} catch (Exception e) {
			
		}
	}
	
	//Set Flash Parameter
		private void setFlashParameters(String currentFlashMode){
		
	}
	//Set Exposure Parameter
	private void setExposureCompensationParameters(int value){
		// Same read-modify-write pattern; failures are ignored.
		try {
			if(mCamera != null){
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setExposureCompensation(value);
				mCamera.setParameters(parameters);
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Errors are only logged, so callers still release the camera afterwards.
	 */
	private void stopCamera()
	{
		if(mCamera != null){
			try{
				mCamera.stopPreview();
			}
			catch(Exception e){
				e.printStackTrace();
			}

		}
	}

	/**
	 * Picks a size whose width/height ratio is within tolerance of w/h, preferring the height
	 * closest to h; with bBiggerThanSrc, sizes smaller than w or h are skipped. Ties keep the
	 * earlier size, and a null list gives null.
	 */
	public Camera.Size getOptimalCameraSize(List<Camera.Size> sizes, int w, int h, double tolerance, boolean bBiggerThanSrc) {  
	      final double ASPECT_TOLERANCE = tolerance;  
	      double targetRatio = (double) w / h;  
	      if (sizes == null)  
	         return null;  

	      Camera.Size optimalSize = null;  
	      double minDiff = Double.MAX_VALUE;  

	      int targetHeight = h;  
	      int targetWidth = w;  

	      for (Camera.Size size : sizes) {  
	         double ratio = (double) size.width / size.height;  
	         if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;  
	         if (bBiggerThanSrc) {  
	            if (size.height < targetHeight || size.width < targetWidth) continue;  
	         }  
	         if (Math.abs(size.height - targetHeight) < minDiff) {  
	            optimalSize = size;  
	            minDiff = Math.abs(size.height - targetHeight);  
	         }  
	      }  

	      // Fallback when nothing matched the ratio: ignores ratio and takes a size whose height
	      // difference is no worse and width difference strictly better than the current pick, so
	      // the result depends on list order.
	      if (optimalSize == null) {  
	         minDiff = Double.MAX_VALUE;  
	         double minDiff2 = Double.MAX_VALUE;  
	         for (Camera.Size size : sizes) {  
	            if (bBiggerThanSrc) {  
	               if (size.height < targetHeight || size.width < targetWidth) continue;  
	            }  
	            if (Math.abs(size.height - targetHeight) <= minDiff   
	                        && Math.abs(size.width - targetWidth) < minDiff2) 
	            {  
	               optimalSize = size;  
	               minDiff = Math.abs(size.height - targetHeight);  
	               minDiff2 = Math.abs(size.width - targetWidth);  
	            }  
	         }  
	      }  
	      return optimalSize;  
	}
    /**
     * Tries an exact ratio first; a tolerance of 100 then accepts practically any ratio, so null
     * comes back only for a null or empty list or when bBiggerThanSrc filters out every size.
     */
    private Camera.Size getOptimalCameraPreviewSize(List<Camera.Size> sizes, int w, int h, boolean b){
    	Camera.Size size = getOptimalCameraSize(sizes, w, h, 0, b);
    	if(size == null) size = getOptimalCameraSize(sizes, w, h, 100, b);
    	
    	return size;
	}
    
    

    /**
     * Returns the largest-area supported preview size fitting within width x height; ties keep the
     * first, and it returns null if none fits.
     */
    private Camera.Size getBestPreviewSize(int width, int height,Camera.Parameters parameters) {
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (result == null) {
                    result = size;
                }
                else {
                	int resultArea = result.width * result.height;
                	int newArea = size.width * size.height;

                    if (newArea > resultArea) result = size;
                }
            }
        }
        return (result);
    }

    // Returns the supported picture size with the smallest area.
    private Camera.Size getSmallestPictureSize(Camera.Parameters parameters) {
    	Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (result == null) {
                result = size;
            }
            else {
                int resultArea = result.width * result.height;
                int newArea = size.width * size.height;

                // Strict less-than keeps the first of several equal-area sizes.
                if (newArea < resultArea) 
                	result = size;
            }
        }
        
        return (result);
    }
    
    /**
     * Volume keys step the in-app alarm level instead of the system volume and are consumed; back
     * finishes the screen, then it and other keys get default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;
             
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
             finish();
        }
            
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
        	volumeDown();
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            volumeUp();
        }
        else ret = super.onKeyDown(keyCode, event);
        
        return ret;
    }
    
    /**
     * Constant.calculateMetrics stores the screen sizes that setParameters reads.
     */
    public void metricsData() {
        metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        Constant.calculateMetrics(metrics);
    }
    
    private String getCurrentDateTime(){
	    // A fixed locale keeps the file-name digits independent of the user's locale.
	    // Milliseconds keep the names of a burst's shots apart.
	    SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyyMMdd_HHmmssSSS",java.util.Locale.TAIWAN);
		return sdfDateTime.format(new java.util.Date(System.currentTimeMillis()));
	}
    
    /**
     * true solos and mutes the system stream and silences the ringer. false undoes both and sets
     * the ringer to normal, whatever its mode was before. Solo and mute requests add up, so they
     * are made only when the state changes.
     */
    private void settingMuteAudioManager(boolean b){
        AudioManager amanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int streamType = AudioManager.STREAM_SYSTEM;
        
        if(b){
        	if(muted != b) amanager.setStreamSolo(streamType, b);
        	// The ringer mode is set on every call, even when the mute state is unchanged.
        	amanager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
        else{
        	if(muted != b) amanager.setStreamSolo(streamType, b);
        	amanager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
        
        // Mute follows the same once-per-change rule as solo; muted then records the new state.
        if(muted != b) amanager.setStreamMute(streamType, b);
        muted = b;
        
        // Only logs whether a file exists at this path; if it does not and muting is on, an empty
        // file of that name is created in the app's private files directory and the result is
        // logged.
        File prop = new File("/data/local.prop");
        if ( prop.exists() ){
        	printLog("Exist~~~~~~~~~~~");
        }
        else{
        	printLog("Not exist~~~~~~~~~~~");
        	if(b){
        	    try {
            		File n = new File(getFilesDir().toString(), "local.prop");
				    boolean status = n.createNewFile();
				    printLog("Created-->"+status);
        	    } catch (IOException e) {
				e.printStackTrace();
        	    }
        	}
        }
    }

	/**
	 * Starts the player once it is prepared.
	 */
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
	
	/**
	 * Loads preferences into the views' visibility and the volume fields. Defaults: sound off,
	 * random on, flash off, multi-shot off, volume at the alarm stream's maximum.
	 */
	private void checkSettings(){
		AudioManager amanager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = amanager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		
    	Boolean sound = prefs.getBoolean(Constant.PREFS_SOUND_STATUS,false);
    	Boolean random = prefs.getBoolean(Constant.PREFS_SOUND_RANDOM,true);
    	Boolean flash = prefs.getBoolean(Constant.PREFS_FLASH_STATUS,false);
    	Boolean nine = prefs.getBoolean(Constant.PREFS_NINE_STATUS,false);
    	audio_path = prefs.getString(Constant.PREFS_AUDIO_PATH,Constant.AUDIO_PATH_DEFAULT);
    	vol_sound = prefs.getFloat(Constant.PREFS_VOLUME_STATUS,maxVolume);
    	
    	if(sound){
    		settingSound.setVisibility(View.VISIBLE);
        	settingSoundOff.setVisibility(View.INVISIBLE);
        }
        else{
        	settingSound.setVisibility(View.INVISIBLE);
        	settingSoundOff.setVisibility(View.VISIBLE);
        }
    	
    	if(random){
    		settingRandom.setVisibility(View.VISIBLE);
        	settingRandomOff.setVisibility(View.INVISIBLE);
        }
        else{
        	settingRandom.setVisibility(View.INVISIBLE);
        	settingRandomOff.setVisibility(View.VISIBLE);
        }

    	if(flash){
    		settingFlash.setVisibility(View.VISIBLE);
        	settingFlashOff.setVisibility(View.INVISIBLE);
        }
        else{
        	settingFlash.setVisibility(View.INVISIBLE);
        	settingFlashOff.setVisibility(View.VISIBLE);
        }
    	
    	if(nine){
    		settingNine.setVisibility(View.VISIBLE);
        	settingNineOff.setVisibility(View.INVISIBLE);
        }
        else{
        	settingNine.setVisibility(View.INVISIBLE);
        	settingNineOff.setVisibility(View.VISIBLE);
        }
    	
    	// Example: a stream maximum of 7 gives max_sound 6 and vol_range 0.7 per bar image.
    	max_sound = maxVolume-1;
    	vol_range = (float)maxVolume/(float)IMG_SEEKBAR.length;
    	calculateSeekBarProgress();
    	
    	if(showAudioPath){
    		callToast(getString(R.string.str_audio_chosen)+" "+audioPath);
    		showAudioPath = false;
    	}
	}
	
	/**
	 * Asks the media scanner to index the new file so gallery apps can list it.
	 */
	private void scanFile(File file){
	    printLog("scanFile~~~~~~~~~~~~ "+file.getAbsolutePath());
	    Uri contentUri = Uri.fromFile(file);
	    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	    mediaScanIntent.setData(contentUri);
	    this.sendBroadcast(mediaScanIntent);
	}
    
    
    /**
     * Pinch state: mode becomes ZOOM when a second finger lands; oldDist and startZoom capture
     * that moment, and valueZoom holds the last zoom set, starting at 1.
     */
    static final int NONE = 0;
    static final int ZOOM = 1;
    int mode = NONE;
    float oldDist = 1f;
    int valueZoom = 1;
    int startZoom = 1;
    
	/**
	 * Returning true for every event keeps the gesture's later events coming to this listener.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK){   
		
        case MotionEvent.ACTION_DOWN: 
             break; 

        case MotionEvent.ACTION_POINTER_DOWN:   
             // Spacing and zoom are captured here, so later scales are measured from this moment
             // and not from the previous move.
             oldDist = spacing(event);   
             startZoom = valueZoom;
             mode = ZOOM;   
             break;     

        case MotionEvent.ACTION_UP:    
        case MotionEvent.ACTION_POINTER_UP:
       		mode = NONE;   
       		break;

        case MotionEvent.ACTION_MOVE:
                   if (mode ==  ZOOM && mCamera != null) {   
	                    if (event.getPointerCount() ==2) {   
	                        float newDist =  spacing(event);   
		               
	                        // Moves with fingers within 10 px of each other are skipped, since
	                        // dividing by such spacing gives erratic scales.
	                        if (newDist >  10f) {   
	                        	
		                        float scale = (newDist / oldDist);    
		               
								Camera.Parameters parameters = mCamera.getParameters();
								                	 
								int getZoom = startZoom;
								int maxZoom = parameters.getMaxZoom();
								
								// A start of 0 counts as 1, so after zooming fully out, tripling
								// the spacing still gives 1 x 3 = 3.
								if(getZoom == 0) getZoom = 1;
								// Scale is measured from the finger spacing and the zoom at
								// second-finger-down. For example, a zoom of 4 then with the fingers
								// spread from 100 to 150 px gives 6, however many moves it takes.
								// The result is truncated and clamped to 0..maxZoom.
								int zoom = (int)(getZoom*scale);
								
								if(zoom>maxZoom) zoom = maxZoom;
								if(zoom < 0) zoom = 0; 

								setZoomParameters(zoom);

		                        valueZoom = zoom;    
		                     } 
		                }      
                 }

                 break;     
         }  
		
		return true;
	}
	
	/** Determine the space between the first two fingers */  
	 private float spacing(MotionEvent event) {   
	     float x = event.getX(0)  -event.getX(1);   
	     float y = event.getY(0)  -event.getY(1);   
	     return FloatMath.sqrt(x * x + y * y);   
	 }  
	 
	 /**
	  * Leaves out the settings button, so the open panel can still be closed.
	  */
	 private void enableButtons(Boolean b){
		imgPreview.setEnabled(b);
		btnTakePhoto.setEnabled(b);
		btnSound.setEnabled(b);
		btnBack.setEnabled(b);
		volMinus.setEnabled(b);
        volPlus.setEnabled(b);
	}
	 
	/**
	 * Steps down one bar; calculateSeekBarProgress clamps before the value is saved, so the stored
	 * level stays within 0..max_sound.
	 */
	private void volumeDown(){
		vol_sound -= vol_range;
        calculateSeekBarProgress();
        
        SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(Constant.PREFS_VOLUME_STATUS,vol_sound);
		editor.commit();
	}
	
	/**
	 * Steps up one bar and saves the clamped level, as volumeDown does.
	 */
	private void volumeUp(){
		vol_sound += vol_range;
        calculateSeekBarProgress();

        SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(Constant.PREFS_VOLUME_STATUS,vol_sound);
		editor.commit();
	}
	
   /**
    * Clamps vol_sound and picks the bar image. Example with vol_range 0.7 and max 6: 3.0 fails 3.0
    * < 2.8 at i=3 and passes 3.0 < 3.5 at i=4, giving image 4. A level of 6 or more gives the last
    * image, 0 or less the first.
    */
   private void calculateSeekBarProgress(){
  	   Boolean sound = prefs.getBoolean(Constant.PREFS_SOUND_STATUS,false);
  	   int pos = 0;
  		   
	   if (vol_sound >= max_sound){
		   vol_sound = max_sound;
		   pos = IMG_SEEKBAR.length-1;
	   }else if (vol_sound <= 0){
		   vol_sound = 0;
		   pos = 0;
	   }else{
	  		for(int i=0;i<IMG_SEEKBAR.length;i++){
	  			if(vol_sound < ((i+1)*vol_range)){
	  				 pos = i;
	  				 break;
	  			}
	  		}
	   }   
  	  
  	  if(sound){
  	  	imgSeekBar.setBackgroundResource(IMG_SEEKBAR[pos]);
  	  }
  	  else{
  	  	imgSeekBar.setBackgroundResource(IMG_SEEKBAR_OFF[pos]);
  	  }
    }
	
   Random random = new Random();   
   /**
    * Computed once, when the activity instance is created, from the list's length.
    */
   int maxValue = Constant.ALL_AUDIO_PATH.length - 1; 
   int minValue = 0; 

   /**
    * nextInt(n) returns 0..n-1, so five paths give indexes 0 to 4.
    */
   private int getRandom() {   
       return random.nextInt(maxValue - minValue + 1) + minValue;
   }  
   
   /**
    * Turns the LED off through the camera's flash mode; nothing happens without an open camera.
    */
   private void LEDOff(){
		if(mCamera != null){
			Camera.Parameters params = mCamera.getParameters();     
	        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
	        mCamera.setParameters(params);
		}
   }
   
   /**
    * On one device model matched by Build.MODEL, the LED uses flash mode ON plus an autofocus run;
    * on all others torch mode keeps it lit. Both restart the preview.
    */
   private void LEDOn(){
		if(mCamera != null){
	        if(Build.MODEL.contains("GT-P1000")){
	            Camera.Parameters params = mCamera.getParameters();     
	            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
	            mCamera.setParameters(params);
			    mCamera.startPreview();
			    mCamera.autoFocus(new Camera.AutoFocusCallback() {
					public void onAutoFocus(boolean success, Camera camera) {
					}
	            });
	        }
	        else{
		        Camera.Parameters params = mCamera.getParameters();     
		        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		        mCamera.setParameters(params);
		        mCamera.startPreview();
	        }
		}
	}
   
   private void printLog(String msg) {
		// Logs only when Constant.TRACE is on.
		if (Constant.TRACE) Log.d(TAG, msg);
   }
   
   private void callToast(String msg){
		Toast toast = Toast.makeText(this,msg,Toast.LENGTH_SHORT);
		// A vertical margin of 0.15 lifts the toast above its default place.
		toast.setMargin(0, 0.15f);
		toast.show();
   }
		
   /**
    * Detaches background drawable callbacks and empties view groups recursively so views and
    * drawables can be collected after the screen closes; AdapterView does not support
    * removeAllViews, so it is skipped.
    */
   private void unbindDrawables(View view){
		try{
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}
			if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
					}
				((ViewGroup) view).removeAllViews();
			}
		}
		catch(Exception e){}
   }
   
   /**
    * This saves follow-up frames off the UI thread. No toast is shown on success, only on failure.
    */
   class SavePhotoTask extends AsyncTask<byte[], String, String> {
	    @Override
	    protected String doInBackground(byte[]... jpeg) {
	    	
	    	// Checks storage first, so nothing is decoded when the card is missing.
	    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
	    		boolean failed = false;
	    		try{
		    	    // Its own bitmaps: jpegCallback and onDestroy use the fields on the UI thread.
		    	    Bitmap bmp = BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length,opts);
		    	    
		    	    // If decoding returned null, the width check below throws and the catch
		    	    // reports a failure.
		    	    Bitmap bmpRotate = null;
		           
		    	    //直式
			        if(bmp.getWidth() > bmp.getHeight() ) {
			        	Matrix mat = new Matrix();
			        	mat.postRotate(90);
			        	bmpRotate = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
			        	bmp = bmpRotate;
			        	printLog("bmpRotate~~~~~~~~~~");
			        }

			        File f = new File(Environment.getExternalStorageDirectory() + "/pet_snap");

			        if(!f.exists()) f.mkdir();
		    
			        if(bmp != null){
		    	    	File n = new File(f, "IMG_"+getCurrentDateTime()+".jpg");
		    	   	
		    	   		FileOutputStream bos = new FileOutputStream(n.getPath());
		    	   		try {
		    	   			bmp.compress(CompressFormat.JPEG, 100, bos);
		    	   			bos.flush();
		    	   		} finally {
		    	   			bos.close();
		    	   		}
		    	       
				    	// These bitmaps belong to this task alone, so they are freed here after
				    	// writing.
				    	if(bmp!=null) bmp.recycle();
			    	   
			    	    if(bmpRotate!=null) bmpRotate.recycle();

				    	scanFile(n);
			        }
	    		}
	    		
	    		catch(Exception e){
	    			failed = true;
			    }
	    		catch(OutOfMemoryError oome){
	    			failed = true;
			    }
	    		// One toast covers both exceptions and out-of-memory errors, posted to the UI
	    		// thread.
	    		if(failed){
	    			runOnUiThread(new Runnable() {
	    				public void run() {
	    					callToast(getString(R.string.str_save_failed));
	    				}
	    			});
	    		}
	    	}
	    	else{
	    		// Toasts must be shown from the UI thread
	    		runOnUiThread(new Runnable() {
	    			public void run() {
	    				callToast(getString(R.string.str_no_sdcard));
	    			}
	    		});
	    	}
	    	
			// The result is unused, since the task defines no onPostExecute.
			return(null);
	    }
	}
   
	
	
}
