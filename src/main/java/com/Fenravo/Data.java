/*
 * Holds the ad state for the whole process in one instance created when the class loads. That
 * state is the member id and the fallback banner (restored from SharedPreferences), the refresh
 * interval, the page-size table, the latest location and the registry of list ads. getData reloads
 * MID and the banner whenever MID is empty, and setDefaultAD writes both back. setPage appends
 * pages sent by the server to the three built-in ones. locate registers listeners whose results
 * the ad requests read as post parameters.
 */
package com.Fenravo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

class Data {
	/** 
	 * M159ID
	 * 
	 * 在這是要放你的 159會員認証MID
	 */
	private static String MID=null;
	
	/** 
	 * 每(多少)秒 更新廣告
	 */
	private static int Time=30;
	
	/** 
	 * 內建廣告
	 */
	private static ByteArrayInputStream banner=null;
	
	/** page集合 */
	private ArrayList<SparseArray<Object>> Pages;
		
	/** 
	 * Data物件初始化時 呼叫刷新page ID 集合
	 */
	private static Data Data= new Data();
	
	/**
	 * LocationManager
	 */
	static LocationManager locationManager;	
	
	
	/** GPS 讀取經緯度*/
	static MyLocation gpsListener= null;
	
	/** AGPS 讀取經緯度*/
	static MyLocation networkListner= null;
	
	/** 收到廣告 更新於此*/
	protected static ArrayList<HashMap<String,Object>> mListAd= null;
	/** 
	 * 緯度
	 */
	protected static Double lat = 0.0;
	
	/** 
	 * 經度
	 */
	protected static Double lng = 0.0;
	
	/** 
	 * 用於標記是否為模擬器
	 * 0=一般 1=模擬
	 */
	protected static int demo= 0;
	
	/** 
	 * 用於標記經緯度供應商
	 * N= not Location
	 * A= AGPS
	 * G= GPS
	 */
	protected static char locatProvider= 'N';

	/** 
	 * 用於判斷是否有全屏廣告展開
	 * 大部分的廣告動作都要 配合 fullScreenAdShow 在判別
	 */
	protected static boolean fullScreenAdShow=false;
	
	/**
	 * 估取內定的編碼
	 * encoding 編碼 utf-8  
	 * mimetype" 文件 text/html
	 */
	static final String encoding = "utf-8";
	static final String mimetype = "text/html";
	

	
	/**
	 * 解碼DATABASE資訊<br>
	 * 單件模式 以確保在BaseAd使用到都是同一個資料
	 * @return
	 */
	protected static Data getData(Activity application){
		// Only a null or empty MID triggers a read of 159_PREF. While the stored MID is still
		// empty, every call reads the preferences again. The same instance is returned either way.
		if (MID==null || MID.equals("")) {
			SharedPreferences settings = application.getSharedPreferences("159_PREF", 0);
			//取出字串資料MID
			String mid=settings.getString("MID", "");
			//取出 BASE64 資料DefaultAD
			String productBase64=settings.getString("DefaultAD", "");
			
			//設定預設廣告
			setBanner(productBase64);
			//設定MID
			setMID(mid);
		}

		return Data;
	}
	
	/**
	 * 設置預設廣告
	 * @param product
	 */
	protected void setDefaultAD(Activity application,String[] product){
		//尚未初始 banner
		if (MID.equals("") || MID==null || banner==null) {

			// product[0] becomes the member id. product[1] goes through Utils.getURLBitmapString,
			// and its string result is stored as DefaultAD. Both are saved, then applied to the
			// static fields.
			Utils u= new Utils();
			//get 
			String productBase64=u.getURLBitmapString(product[1]);
			
			SharedPreferences settings = application.getSharedPreferences("159_PREF", 0);
			SharedPreferences.Editor editor = settings.edit();
			//存入字串資料
			editor.putString("MID",product[0]);
			//存入BASE64 資料
			editor.putString("DefaultAD",productBase64);
			//存入資料,這個動作是必需要作的喲!!
			editor.commit();
						
			setMID(product[0]);
			setBanner(productBase64);
		}
	}
	
	
	/**
	 * 取得MID
	 * @return
	 */
	protected String getMID(){
		return MID;
	}
	
	/**
	 * 設置MID
	 * @param M159ID
	 */
	private static void setMID(String M159ID){
		MID= M159ID;
	}
	
	/**
	 * 取得預設廣告
	 */
	protected ByteArrayInputStream getBanner(){
		return banner;
	}
	
	/**
	 * 設置預設廣告
	 * @param bannerString
	 */
	protected static void setBanner(String bannerString){
		// An empty string leaves any earlier decoded banner in place.
		if(!bannerString.equals("")){
			//Base64 轉回 byte
			byte[] b=Base64.decode(bannerString.getBytes(), Base64.DEFAULT);
			banner= new ByteArrayInputStream(b);
		}

	}
	/**
	 * 取得更新廣告時間
	 * @return
	 */
	protected int getTime(){
		return Time;
	}
	/**
	 * 設置更新廣告時間
	 */
	private static void setTime(int havetime){
			Time= havetime;
	}
	
	/**
	 * 利用名稱 得到指定Page的ID 資料
	 * @param PageName
	 * @return 取出指定的Page 資料
	 */
	protected SparseArray<Object> getPage(String PageName){
		// Scans in list order and compares each page's key 0 as a string, so the first match wins.
		// The built-in banner, list and dialog entries therefore shadow pages of the same name
		// added by setPage. An unknown name returns null.
		int i=0;
		while(i < Pages.size()){
			if (Pages.get(i).get(0).toString().equals(PageName)) {
				return Pages.get(i);
			}
			i++;
		}
		return null;	
	}
	
	/**
	 * 取得Pages 的數量
	 * @return
	 */
	protected int getPageSize(){
		return Pages.size();
	}
	
	/**
	 * 刷新Pages資料
	 * @param data = 資料陣列
	 */
	protected void setPage(String[] data){
		// data[0] is the refresh interval in seconds and data[1] is the page count n. Then come n
		// triples of id, width and height. For n=2 the loop reads indices 2,3,4 and then 5,6,7.
		// These values are stored as strings, while the built-in sizes are ints. Each call
		// appends, so repeating it adds more entries.
		if (data.length==0 || data==null) return;
			setTime(Integer.parseInt(data[0]));
			for (int i=1; i <= Integer.parseInt(data[1]); i++) {
				SparseArray<Object> items = new SparseArray<Object>();
				items.put(0,data[i*3-1]);//0id字串
				items.put(1,data[i*3]);//1寬度數值
				items.put(2,data[i*3+1]);//2長度數值
				Pages.add(items);
			}
		return;
	}
	
	/**
	 * 如果 MID 不存在 或 頁面資料不足的話 為 false
	 * @return 資料是否準備完成
	 */
	protected boolean isDataReady(){
		// True only when a member id is known and setPage has added at least one page beyond the
		// three built-in ones.
		return !getMID().equals("") && getPageSize() > 3;
	}
	
	
	
	/**
	 * Seeds the built-in placements, scaled by Utils.density. With density 2.0 the banner is
	 * 640x100, the list row 640x50 and the dialog 600x500 pixels. density is read when the static
	 * instance is built.
	 */
	private Data(){
		//刷新pageid
		ArrayList<SparseArray<Object>> Pages=new ArrayList<SparseArray<Object>>();
		
		String[] pageid={"banner","list","dialog"};
		int[] pagewidth={(int) (320*Utils.density), (int) (320*Utils.density), (int) (300*Utils.density)};
		int[] pageheight={(int) (50*Utils.density), (int) (25*Utils.density), (int) (250*Utils.density)};
		
		for (int i=0; i<3; i++) {
			SparseArray<Object> items= new SparseArray<Object>();
			items.put(0,pageid[i]);//0id字串
			items.put(1,pagewidth[i]);//1寬度數值
			items.put(2,pageheight[i]);//2長度數值
			Pages.add(items);
		}
		
		this.Pages=Pages;
    }
	
	/**
	 * Drops every page added by setPage and rebuilds the three defaults using the current
	 * Utils.density.
	 */
	protected void reSetPages(){		
		if (this.Pages!=null) {
			//刷新pageid
			ArrayList<SparseArray<Object>> Pages= new ArrayList<SparseArray<Object>>();
			
			String[] pageid={"banner","list","dialog"};
			int[] pagewidth={(int) (320*Utils.density), (int) (320*Utils.density), (int) (300*Utils.density)};
			int[] pageheight={(int) (50*Utils.density), (int) (25*Utils.density), (int) (250*Utils.density)};
			
			for (int i=0; i<3; i++) {
				SparseArray<Object> items= new SparseArray<Object>();
				items.put(0,pageid[i]);//0id字串
				items.put(1,pagewidth[i]);//1寬度數值
				items.put(2,pageheight[i]);//2長度數值
				Pages.add(items);
			}
			
			this.Pages=Pages;
		}
	}

	
	
	
	/**
	 * 搜尋現在location
	 */
	@SuppressWarnings("static-access")
	protected static void locate(LocationManager lm){
		// Each provider is registered only while its listener field is null, so repeated calls add
		// no duplicates. GPS asks for updates every 5 s and network every 3 s, with no minimum
		// distance.
		locationManager=lm;
		
		try {
			/**
			 *  如果原本沒有得到資訊
			 *  開始得到 GPS位置資訊
			 */
				if (gpsListener==null) {
					//開啟 gps 紀錄
					gpsListener= new MyLocation(locationManager);
					//註冊非同步
				    locationManager.requestLocationUpdates("gps", 5000L, 0.0f,gpsListener);
				}
		}catch (IllegalArgumentException ex) {
			if (Utils.deBug) Log.v("Mobile159-Data_locate","GPS IllegalArgumentException");
			// Nulling the listener after the provider is rejected lets a later call try again.
			gpsListener= null;
		}
		
		try {
			/**
			 *  如果原本沒有得到資訊
			 *  開始得到 AGPS位置資訊
			 */
				if (networkListner== null) {
					//開啟 network 紀錄
					networkListner= new MyLocation(locationManager);
					//註冊非同步
				    locationManager.requestLocationUpdates("network", 3000L, 0.0f,networkListner);
				}
		}catch (IllegalArgumentException ex) {
			if (Utils.deBug) Log.v("Mobile159-Data_locate","AGPS IllegalArgumentException");
			networkListner=null;
		}
	}
	
	/**
	 * Unregisters both listeners from the manager last passed to locate and nulls them, so a
	 * following locate registers fresh ones.
	 */
	public void destroy(){
		if (gpsListener != null) {
			locationManager.removeUpdates(gpsListener);
			gpsListener= null; 
			
		}
		if (networkListner != null) {
			locationManager.removeUpdates(networkListner);
			networkListner=null;
		}
	}
}
