/*
 * Represents one list-ad slot as a list row. setId stores the app id, page id and animation, and
 * must be called before use. Each getViewForListElement call then inflates a new row, puts a new
 * list-ad container in it and asks that container for an ad.
 */
package com.Fenravo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * List 廣告初始
 * 
 * 放在ListElement的getViewForListElement方法內
 *
 *  	public ListElement[] ad= {
 *  		new AdListElement() {{ setId("APP_ID_PLACEHOLDER_1","TestListAd", null); }},
 *  		new AdListElement() {{ setId("APP_ID_PLACEHOLDER_2","TestListAd2", null); }}
 *  	};
 * 
 */

public class AdListElement implements ListElement {
	String myappid;
	Animation myAnimation;
	String mypid;
	/**
	 * 設置我要放的16碼app 和 page  id
	 * @param my159appID 16碼app id
	 * @param pageId page id
	 * @param animation 廣告動畫
	 */
	public void setId(String my159appID, String pageId,Animation animation){
		myappid= my159appID;
		mypid= pageId;
		myAnimation=animation;
	}
	
	
	/**
	 * 新增廣告到List
	 */
	@Override
	public View getViewForListElement(LayoutInflater layoutInflater, Context context, View outView) {
		RelativeLayout adLinearLayout = null;
		// The layout is looked up by its resource name at run time and inflated with no parent.
		// outView is ignored, so every call builds a new row.
		adLinearLayout = (RelativeLayout) layoutInflater.inflate( 
		context.getResources().getIdentifier("mobile159_listad_item", 
		"layout", 
		context.getPackageName()),  
		null);//<--- parent
		
		Mobile159listContainer  ad= new Mobile159listContainer(context, myappid);
		// The container has to be added before getListAd runs, because getListAd reads its
		// parent's hash code as the row key.
		adLinearLayout.addView(ad);
		ad.getListAd(mypid,myAnimation,ad);
		
		return adLinearLayout;
	}
	
	
	
	/**
	 * 不呼叫onClick
	 * 廣告不能啟動onClick
	 */
	@Override
	public boolean isClickable() {
		return false;
	}

	/**
	 * 設置layout
	 */
	@Override
	public int getLayoutId() {
		return android.R.layout.simple_list_item_1;
	}

}
