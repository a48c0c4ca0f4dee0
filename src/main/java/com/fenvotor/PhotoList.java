/*
 * Lists the device's image folders in an expandable list, one group per folder name. onCreate
 * queries MediaStore on the UI thread to fill the parallel item and path lists, then starts this
 * activity as a worker thread that feeds each folder to the initially empty adapter. The worker
 * posts messages to the handler, which shows the list, expands group 0 and dismisses the loading
 * dialog. Back, by button or key, closes the screen and reopens Snap only when the starting intent
 * asked for it.
 */
package com.fenvotor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Fenravo.Mobile159adContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoList extends Activity implements Runnable{
	private ExpandableListView listView;
	private ExpandableListAdapter adapter;
	private List<String> item = null;
	private List<String> path = null;
	private DisplayMetrics metrics;
	private Boolean SNAP_PAGE=false;
	Button btnBack;
	Mobile159adContainer ad;
	RelativeLayout advLayout;
	/**
	 * Positions of groups the user has expanded, toggled by group clicks. It is static, so it
	 * outlives an instance and is recreated in every onCreate.
	 */
	public static List<Integer> selected = null;
	final int HANDLE_PROG_DIALOG = 0;
	final int HANDLE_NOTIFY = 1;
	ProgressDialog progressDialog;
	/**
	 * Built while the activity is constructed on the main thread, so messages sent from run() are
	 * handled on the UI thread, where views may be touched.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case HANDLE_PROG_DIALOG:
					try{
						if(progressDialog != null){
							if(progressDialog.isShowing()){
								progressDialog.dismiss();
							}
						}
					}catch(java.lang.IllegalStateException ise){
						Toast.makeText(PhotoList.this, "IllegalStateException", Toast.LENGTH_SHORT).show();
					}
					break;
				case HANDLE_NOTIFY:
					try{
						listView.setVisibility(View.VISIBLE);
						listView.expandGroup(0);
						// Records group 0 as expanded to match expandGroup(0), so the first click
						// on it removes 0 rather than adding it twice.
						selected.add(0);
						adapter.notifyDataSetChanged();
					}catch(java.lang.IllegalStateException ise){
						Toast.makeText(PhotoList.this, "IllegalStateException", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);        
        setContentView(R.layout.photo_list);
        SNAP_PAGE=getIntent().getBooleanExtra(Constant.BUNDLE_PAGE, false);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v) {
        		if (SNAP_PAGE){
        			Intent intent = new Intent(getBaseContext(), Snap.class);    		
        			startActivity(intent);
        		}
                finish();
        	 }

        });
        // Passes this display's metrics to Constant before any view is filled.
        metricsData();
        
        // Any failure while building the ad banner is swallowed, so the list still loads without
        // it.
        try{
        	advLayout = (RelativeLayout)findViewById(R.id.advLayout); 
        	ad=new Mobile159adContainer(this,Constant.SERVICE_APPID_159Mobile);
    		ad.getBamnnreAd("58", Mobile159adContainer.setAnimation(0));
    		advLayout.addView(ad);
    	}
    	catch(Exception e){}	
       
        selected = new ArrayList<Integer>();
        
        listView = (ExpandableListView)findViewById(R.id.listView);
        listView.setVisibility(View.GONE);
        
        try{
	        listView.setOnChildClickListener(null);
	        listView.setOnGroupClickListener( new ExpandableListView.OnGroupClickListener(){
	        	 public boolean onGroupClick( ExpandableListView  parent,  View  v,  int  groupPosition,  long  id){
	        		 
	        		 if (selected.contains(groupPosition)){
	        			 // Removal is by index because remove(groupPosition) would also pick the
	        			 // int overload. With [3, 0] and a click on group 0, indexOf gives 1 and
	        			 // remove(1) leaves [3].
	        			 int pos = selected.indexOf(groupPosition);
	        			 selected.remove(pos);
	        		 } else {
	        			 selected.add(groupPosition);
	        		 }
	                 // Returning false lets the list do its own expand or collapse after the
	                 // toggle.
	                 return false;
	        	 }
	        	});
        }catch(Exception e){}
        
        // Starts empty; run() adds each folder, and HANDLE_NOTIFY refreshes the view once all are
        // in.
        adapter = new ExpandableListAdapter(
                this,
                new ArrayList<String>(),
                new ArrayList<ArrayList<String>>(),
                new ArrayList<ArrayList<Integer>>());
        
        try{
        	listView.setAdapter(adapter);
        }catch(Exception e){}
        
        item = new ArrayList<String>();
        path = new ArrayList<String>();
        
        // Collect distinct image folders; the app's own folder is listed first
        String allAlbumCover = "pet_snap";
        String[] proj = { MediaStore.Images.Media.DATA };
        // Not a managed cursor: it is closed below, and a managed one would be requeried on restart.
		Cursor cursor = getContentResolver().query( MediaStore.Images.Media.EXTERNAL_CONTENT_URI,proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        for (int i = 0; i < cursor.getCount(); i++){
        	cursor.moveToPosition(i);
        	String filePath = cursor.getString(column_index);
        	File f = new File(filePath);
        	File folder= f.getParentFile();
        	String name = folder.getName();
        	// Folders are deduplicated by path. "/a/cats" and "/b/cats" give two entries, whose
        	// images the adapter lists under the one name.
        	if (path.contains(folder.getPath())){
        	} else if (name.equals(allAlbumCover)) {
        		// Each "pet_snap" folder goes to index 0, so with two of them the one met last is
        		// first.
        		item.add(0,name);
        		path.add(0,folder.getPath());
            } else{
            	item.add(name);
            	path.add(folder.getPath());
            }
        }
        cursor.close();
        // Started only after item and path are complete, since run() reads both.
        Thread t = new Thread(this);
        t.start();
        // Assigning the dialog after start() is still in time: the handler's dismiss runs on the
        // UI thread only after onCreate returns.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_message));
        progressDialog.setCancelable(true);
        progressDialog.show();

    }
    
    @Override
	public void onDestroy() { 
		super.onDestroy();
		// closed while loading, the loading dialog goes with the screen
		if (progressDialog.isShowing()) progressDialog.dismiss();
		// Releases background callbacks and child views so the closed screen's drawables keep no
		// references to it.
		unbindDrawables(findViewById(R.id.mainLayout));
		System.gc();
	}  
    
    public void run(){
        // Size read once; the lists are not changed after onCreate, so the loop bound stays valid.
        int ITEMS = item.size();
        if (ITEMS == 0) handler.sendEmptyMessage(HANDLE_PROG_DIALOG);
        for(int i = 0; i != ITEMS ; i++ ){
        	adapter.addItem(item.get(i),path.get(i));
        	// Both messages are posted only after the last folder is added, and the list is shown
        	// before the dialog is dismissed. With no folders only the dialog is dismissed.
        	if (i == ITEMS -1){
        		handler.sendEmptyMessage(HANDLE_NOTIFY);
        		handler.sendEmptyMessage(HANDLE_PROG_DIALOG);
        	}
        	try {
				// Pauses 100 ms per folder, so 20 folders take about 2 s before the list appears.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
    }
	
	public void metricsData(){
    	metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Constant.calculateMetrics(metrics);
    }
	
	/**
	 * Finishes on back and still passes the key to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(Constant.TRACE)
				Log.d("onKeyDown", "~~~~~~~~~~~~KEYCODE_BACK");
			if (SNAP_PAGE){
				Intent intent = new Intent(getBaseContext(), Snap.class);    		
    			startActivity(intent);
			}
           finish();
        }
    	return super.onKeyDown(keyCode, evt);
	}
	
	private void unbindDrawables(View view)
	{
		try{
	        if (view.getBackground() != null)
	        {
	                view.getBackground().setCallback(null);
	        }
	        // AdapterView is skipped because it does not support removeAllViews and would throw.
	        if (view instanceof ViewGroup && !(view instanceof AdapterView))
	        {
	                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
	                {
	                        // Children are cleared depth first, before their parent drops them.
	                        unbindDrawables(((ViewGroup) view).getChildAt(i));
	                }
	                ((ViewGroup) view).removeAllViews();
	        }
		}catch(Exception e){}
	}
}
