/*
 * Shows image folders as groups of an expandable list and each folder's photos three to a row,
 * tapping a photo to open the sticker screen. addItem queries MediaStore for images directly
 * inside a folder and fills two parallel per-group lists, one of file paths and one of image ids.
 * getChildrenCount turns a group's image count into a row count, and getChildView binds row n to
 * images 3n, 3n+1 and 3n+2, loading thumbnails later through a Handler. The lists are shared by
 * reference with the caller.
 */
package com.fenvotor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context 				context;
	/**
	 * groups, children and child_thumb_id line up by group index, and within a group each path in
	 * children matches the id at the same index in child_thumb_id.
	 */
	private ArrayList<String> 		groups;
	private ArrayList<ArrayList<String>> children;
	private ArrayList<ArrayList<Integer>> child_thumb_id; 

	/**
	 * Images per row; getChildView has only three image slots, so a larger value would leave
	 * images without a slot.
	 */
	int div = 3 ;
	
	private int columnIndexPath; 
	private int columnIndexID;
	
	private Handler mHandlers = new Handler();
	
	public ExpandableListAdapter(Context context, ArrayList<String> groups, ArrayList<ArrayList<String>> children,
				ArrayList<ArrayList<Integer>> child_id) {
		this.context  = context;
		this.groups   = groups;
		this.children = children;
		this.child_thumb_id = child_id;
	}

	@Override
	public boolean areAllItemsEnabled() { return true; }
	
	public void addItem(String item, String path){
		
		if(!groups.contains(item)){
			groups.add(item);
		}
		// A new group is appended at the end, so its index equals children.size() and exactly one
		// pair of empty lists is added for it; an existing group reuses its lists.
		int index = groups.indexOf(item);
		if(children.size() < index + 1){
			children.add(new ArrayList<String>());
			child_thumb_id.add(new ArrayList<Integer>());
		}
		
		// LIKE with a trailing % matches every path starting with the folder, subfolders included,
		// so the loop below keeps only files whose parent is exactly path.
		String search = path + "%";
		String[] projection = // 指定を取得するカラム
        { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				MediaStore.Images.Media.DATA + " like ? ", new String[] { search }, null); 
		columnIndexPath = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
		columnIndexID = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID); 
		
		for (int i = 0; i < cursor.getCount(); i++) {  
			
			cursor.moveToPosition(i); // 指定したインデックスに移動する 
			
			String path_img = cursor.getString(columnIndexPath);
			
			// Strips the file name to get its folder: "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM"
			// and is kept for path "/sdcard/DCIM", while "/sdcard/DCIM/x/b.jpg" gives
			// "/sdcard/DCIM/x" and is skipped.
			path_img = path_img.substring(0, path_img.lastIndexOf("/"));
			
			if(path_img.equals(path)){
				// Both lists insert at index 0 together, so rows show images in reverse cursor
				// order and each path stays paired with its id.
				children.get(index).add(0, cursor.getString(columnIndexPath));
				
				// 画像IDからサムネイル用のIDを取得する
				int imageID = cursor.getInt(columnIndexID);

				Uri uri = Uri.withAppendedPath( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(imageID) );
 
				String url = uri.toString();
				// Reads the id back from the last URI segment: id 42 gives ".../42", which parses
				// to 42.
				int originalImageId = Integer.parseInt(url.substring(url.lastIndexOf("/") + 1, url.length()));

				child_thumb_id.get(index).add(0, originalImageId);
				
			}

		}  
		cursor.close();
	}
	
	public Object getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

 
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		
		try {
			ViewHolder holder = null;
			if (convertView == null) {
		        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = inflater.inflate(R.layout.list_view_photo, null);
		        

				holder = new ViewHolder();
				
				holder.listLayout		= (LinearLayout)convertView.findViewById( R.id.listLayout );
				holder.imageView01     = (ImageView)convertView.findViewById( R.id.ImageView01 );
				holder.imageView02     = (ImageView)convertView.findViewById( R.id.ImageView02 );
				holder.imageView03     = (ImageView)convertView.findViewById( R.id.ImageView03 );
				
				holder.imageBg01	= (ImageView)convertView.findViewById( R.id.ImageBackGround01 );
				holder.imageBg02	= (ImageView)convertView.findViewById( R.id.ImageBackGround02 );
				holder.imageBg03	= (ImageView)convertView.findViewById( R.id.ImageBackGround03 );
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// 1行に3枚表示する
			final int a = childPosition*div;
			// Row 2 with div 3 covers images 6, 7 and 8.
			final int b = div*childPosition+1;
			final int c = div*childPosition+2;
			
			// The row background depends on where the row sits: the only row, the top row, the
			// bottom row or a middle row.
			if(getChildrenCount(groupPosition)== 1){
				holder.listLayout.setBackgroundResource(R.drawable.list_one_bg);
			}else if(childPosition == 0){
				holder.listLayout.setBackgroundResource(R.drawable.list_top_bg);
			}else if(childPosition == getChildrenCount(groupPosition)-1){
				holder.listLayout.setBackgroundResource(R.drawable.list_bottom_bg);
			}else{
				holder.listLayout.setBackgroundResource(R.drawable.list_center_bg);
			}
			
			
			// Slots past the end of the list are blanked and hidden: with 7 images, row 2 shows
			// image 6 only. The blanking is needed because the holder may be recycled from a full
			// row.
			if(a < children.get(groupPosition).size()){
	
				handleImageLoadedThumbnail(holder.imageView01, child_thumb_id.get(groupPosition).get(a));
				holder.imageBg01.setVisibility(View.VISIBLE);
				// The listener is replaced on each bind, so a recycled view opens the image it now
				// shows.
				holder.imageBg01.setOnClickListener(new View.OnClickListener() {  
		        	public void onClick(View arg0) {  
		        		openStickerPage(children.get(groupPosition).get(a));
		        	}  
		        });
			}else {
				holder.imageView01.setImageBitmap(null);
				holder.imageBg01.setVisibility(View.INVISIBLE);
			}
			
			if(b < children.get(groupPosition).size()){
				
				handleImageLoadedThumbnail(holder.imageView02, child_thumb_id.get(groupPosition).get(b));
				holder.imageBg02.setVisibility(View.VISIBLE);
				holder.imageBg02.setOnClickListener(new View.OnClickListener() {  
		        	public void onClick(View arg0) {  
		        		openStickerPage(children.get(groupPosition).get(b));
		        	}  
		        });
			}else {
				holder.imageView02.setImageBitmap(null);
				holder.imageBg02.setVisibility(View.INVISIBLE);
			}
		        
			if(c < children.get(groupPosition).size()){
			
				handleImageLoadedThumbnail(holder.imageView03, child_thumb_id.get(groupPosition).get(c));
				holder.imageBg03.setVisibility(View.VISIBLE);
				holder.imageBg03.setOnClickListener(new View.OnClickListener() {  
		        	public void onClick(View arg0) {  
		        		openStickerPage(children.get(groupPosition).get(c));
		        	}  
		        });
			}else {
				holder.imageView03.setImageBitmap(null);
				holder.imageBg03.setVisibility(View.INVISIBLE);
			}
		
		} catch (OutOfMemoryError e) {
            Toast.makeText(context, "OutOfMemoryException", Toast.LENGTH_SHORT).show();
            System.gc();
        }
		
		return convertView;
	}

	public int getChildrenCount(int groupPosition) {
		// Rounds up so a partial last row is counted: 7 images give ceil(7/3) = 3 rows, and 0
		// images give 0.
		return (int) Math.ceil((float) children.get(groupPosition).size()/div);
	}

	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	public int getGroupCount() {
		return groups.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String group = (String) getGroup(groupPosition);
		
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.group_layout, null);
	    }
		TextView tv = (TextView) convertView.findViewById(R.id.tvGroup);  
		tv.setText(group);
		
		ImageView imgBg = (ImageView) convertView.findViewById(R.id.imgBg);
		
		// Resets to the closed background first because a recycled view may still show the open
		// one.
		imgBg.setBackgroundResource(R.drawable.folder_bg_close);
		if(PhotoList.selected.contains(groupPosition)){
			imgBg.setBackgroundResource(R.drawable.folder_bg_open);		        	
		}
		
		return convertView;
	}

	public boolean hasStableIds() { return true; }

	class ViewHolder {
		LinearLayout listLayout;
		ImageView imageView01;
		ImageView imageView02;
		ImageView imageView03;
		
		ImageView imageBg01;
		ImageView imageBg02;
		ImageView imageBg03;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		// Children are not selectable; taps reach photos only through the listeners on the
		// background image views.
		return false;
	}
	
	private Bitmap getThumbnail(long imageId) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // ALPHA_8 and inPurgeable are passed as decode hints for MICRO_KIND thumbnails; on
            // OutOfMemoryError the result is null, so the slot is cleared.
            opts.inPreferredConfig=Bitmap.Config.ALPHA_8;
			opts.inPurgeable=true;
            
            return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MICRO_KIND, opts);
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, "OutOfMemoryException", Toast.LENGTH_SHORT).show();
            System.gc();
            return null;
        }
    }
	
	/**
	 * Decoding is posted to mHandlers, so it runs after getChildView returns, on the thread that
	 * created this adapter. Posts run in order, so for a recycled view the latest bind wins.
	 */
	public void handleImageLoadedThumbnail(final ImageView view, final long imageId){
		mHandlers.post(new Runnable() {
			public void run() {
				view.setId(1);
				view.setImageBitmap(getThumbnail(imageId));
			}
		});
	}
	
	private void openStickerPage(String path){
		Bundle bundle = new Bundle();
		
		bundle.putString(Constant.BUNDLE_IMAGE_PATH, path);
	
		// The tapped image's path travels to StickerPage in the extras under
		// Constant.BUNDLE_IMAGE_PATH.
		Intent it = new Intent(context, StickerPage.class);
		
		it.putExtras(bundle);
	    
		context.startActivity(it);
		((Activity) context).finish();
	}
	
}
