/*
 * Adapts the ad container to list rows. getListAd records each placement in the shared
 * Data.mListAd registry under its page name, along with the hex hash of the row holding it, then
 * requests a list ad from the parent class. listAdController installs a recycler listener: when a
 * row goes to the scrap heap, the matching entry is cleared and its ad stopped. Banner and
 * full-screen requests do nothing here, and the automatic start and stop hooks are redirected to
 * the list controls.
 */
package com.Fenravo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.HashMap;

/***
 * LISTVIEW廣告
 * 
 * 使用方法
 * 
 * Mobile159listContainer.listAdController([show adapter]);
 *  請在 ListView 的getView方法內(下面)添加上述程式
 *  
 *  [show adapter].setAdapter([listElement]);
 * 
 * 這是為了方便列表廣告新增所新增 的一個類別
 * listAdController 主要是增加回收機制
 * 脫離時關閉廣告
 * 
 */

@SuppressLint("ViewConstructor")
public class Mobile159listContainer extends Mobile159adContainer {

	public Mobile159listContainer(Context context,String mobile159AppId) {
		super(context,mobile159AppId);
	}
	
	
	/** 
	 * ListAd 載入廣告
	 * @param pagename
	 * @param getani
	 * @param myView
	 */
	public void getListAd(String pagename,Animation getani,View myView){
		/**
		 * vid =layout hotgen
		 * pid =批次id
		 * ad =廣告本身
		 */
		boolean findit=false;
		// myView must already have a parent, whose hash code is the key onMovedToScrapHeap matches
		// later. In AdListElement that parent is the inflated row.
		String id= Integer.toHexString(myView.getParent().hashCode());
		if (Data.mListAd !=null) {
			int i=0;
			while(i < Data.mListAd.size()){
				/**
				 * 找到的話 更新它的 vid
				 */
				if(Data.mListAd.get(i).get("pid").equals(pagename)){
					HashMap<String,Object> dataMap= Data.mListAd.get(i);
					dataMap.put("vid", id);
					dataMap.put("ad", this);
					/** 找到了 把他的相對 hotgen 換掉*/
					findit=true;
					break;
				}
				i++;
			}
		}
		else{
			Data.mListAd= new ArrayList<HashMap<String, Object>>();
		}
		
		if (!findit) {
			if (Utils.deBug) Log.v("inMobile159", "add new id = "+pagename);
			HashMap<String,Object> map= new HashMap<String,Object>();
			//這一個廣告 list_id
			map.put("pid", pagename);
			//這一個廣告 hotgen
			map.put("vid", id);
			//這一個廣告 物件
			map.put("ad", this);
			//加入廣告陣列
			Data.mListAd.add(map);
		}
		else{
			if (Utils.deBug) Log.v("inMobile159", "is ord id = "+pagename);
		}
		super.getListAd(pagename, getani, "3");
	}
	
	@Override
	public void getBamnnreAd(String pagename, Animation getani) {
		// Banner 廣告 不適用在Mobile159listContainer
	}


	@Override
	public void getFullScreenAd(String pagename, boolean showCloseButton, boolean autoClose) {
		// 全螢幕廣告 不適用在Mobile159listContainer
	}
	
	/***
	 * 關閉ad動畫顯示
	 */
	@Override
	public void stopListAd() {
		// Stopping a list ad is delegated to the parent's banner stop method.
		super.stopBannerAd();
	}
	
	/**
	 * 開啟ad動畫顯示
	 */
	@Override
	public void startListAd() {
		super.startListAd();
	}
	
	/**
	 * 自動開始 改用 getAd startListAd 控制
	 */
	@Override
	protected void startAd() {
		super.startListAd();
	}
	
	/**
	 * 自動關閉 改用 getAd stopListAd 控制
	 */
	@Override
	protected void stopAd() {
		super.stopListAd();
	}
	
	/**
	 * 卷軸廣告控制介面
	 * @param showview 顯示廣告的 [showview]
	 * 
	 * 目前僅提供 List view 使用
	 * 
	 * onMovedToScrapHeap 此回調方法說明視窗捲動
	 * 如果廣告的 view 被回收 關閉此廣告
	 */
	public final static void listAdController(AbsListView showview){
		showview.setRecyclerListener(new AbsListView.RecyclerListener() {
 
			@Override
			public void onMovedToScrapHeap(View view) {
				/**
				 * vid 是layout 的hotgen
				 */
				String id= Integer.toHexString(view.hashCode());
					if (Data.mListAd!=null) {
						int i=0;
						while(i < Data.mListAd.size()){
							// Only the first match is handled. Clearing vid keeps the entry from
							// matching again until getListAd assigns a new row.
							if(Data.mListAd.get(i).get("vid").equals(id)){
								//清除hotgen
								Data.mListAd.get(i).put("vid", "");
								//關閉廣告
								((Mobile159listContainer)Data.mListAd.get(i).get("ad")).stopListAd();
								break;
							}
							i++;
						}
						
					}
				}
 
			});
	}
}
