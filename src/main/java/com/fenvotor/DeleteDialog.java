/*
 * Shows a small dialog-style activity for one recording, whose path and display name arrive as
 * intent extras. It first shows the list view with the file name. Tapping the delete icon swaps to
 * the confirmation view, and confirming deletes the file at that path and closes the activity.
 * Cancel, the close icon and the back key all close it without deleting.
 */
package com.fenvotor;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class DeleteDialog extends Activity {
	
	/**
	 * The two panels share the screen, and only one is visible at a time. The delete and cancel
	 * handlers switch between them.
	 */
	RelativeLayout listLayout,
				   deleteLayout;
	ImageView imageDelete,
			  imageDeleteOK,
			  imageDeleteCancel,
			  imageClose;
	TextView txFilename;
	/**
	 * fileUri is handed to new File as a plain filesystem path, while fileName is used only as
	 * display text.
	 */
	String fileUri,
		   fileName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delete_dialog);
		
		// get intent
		fileUri = getIntent().getStringExtra(Constant.BUNDLE_RECORD_PATH);
		// Both values come from the intent that started this activity. Either one is null if the
		// extra was not supplied.
		fileName = getIntent().getStringExtra(Constant.BUNDLE_RECORD_FILENAME);
		
		if (Constant.TRACE)
			System.out.println("fileUri: " +fileUri + "   fileName: "+fileName );
		
		listLayout = (RelativeLayout) findViewById(R.id.listDeleteLayout);
		deleteLayout = (RelativeLayout) findViewById(R.id.confirmDeleteLayout);
		
		txFilename = (TextView) findViewById(R.id.textAudioFilename);
		txFilename.setText(fileName);
		
		// close
		imageClose = (ImageView) findViewById(R.id.imgClose);
		imageClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// delete
		imageDelete = (ImageView) findViewById(R.id.imgDelete);
		imageDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				listLayout.setVisibility(View.INVISIBLE);
				// Deletes nothing yet; it only shows the confirmation panel, so a deletion always
				// takes two taps.
				deleteLayout.setVisibility(View.VISIBLE);
			}
		});

		// delete OK
		imageDeleteOK = (ImageView) findViewById(R.id.imgDeleteOK);
		imageDeleteOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The file is deleted before finish, so the deletion is attempted before the
				// activity closes.
				deleteFile();
				finish();
			}
		});
		
		// delete Cancel
		imageDeleteCancel = (ImageView) findViewById(R.id.imgDeleteCancel);
		imageDeleteCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				listLayout.setVisibility(View.VISIBLE);
				deleteLayout.setVisibility(View.INVISIBLE);
				// Closes without deleting. The panel swap just before it puts the list view back
				// only for as long as the activity is still on screen.
				finish();
			}
		});
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Acting only on ACTION_DOWN and returning true closes the activity once and consumes the
		// back press. All other keys go to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Deletes the file at fileUri using java.io.File. The boolean that delete returns is not
	 * checked, and any exception, including the NullPointerException that new File throws for a
	 * null path, is caught. Either way the caller goes on to finish.
	 */
	private void deleteFile(){
		try {
			File audioFile = new File(fileUri);
			audioFile.delete();
		} catch (Exception e) {
		}

	}
	

}
