/*
 * Collects screen, device and network facts into static fields, and builds the query-string
 * requests that Utilities sends to the ad server. getSystemInfo must run first. It stores the
 * application context that getBuildInfo and ishaveInternet use, and the server address that doPost
 * puts in front of every link. The key arrays hold the parameter names, and callers pass the
 * values in the same order. getURLBitmapString turns a downloaded image into Base64 PNG text.
 */
package com.Fenravo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.fenvotor.Utilities;

import java.io.ByteArrayOutputStream;

/**
 * 裝置資訊與伺服器連線
 * 連線工作交給 com.fenvotor.Utilities
 */
class Utils {
	/** Debug 用 */
	static boolean deBug = false;

	/** 螢幕資訊 */
	static float density = 1;
	static int wPixels, hPixels;
	static float xdpi, ydpi;

	/** 裝置資訊 */
	static String sdkName, phoneManufacturer, phoneModel, IMEI_MAC;

	/** 網路種類 與 電信業者 */
	static String internetProvider = "N";
	static String phomeService = "";

	/** 各連結的參數名稱, 與送出的值一一對應 */
	static final String[] getMidKey = { "sdk", "manufacturer", "model", "device", "pixels", "dpi", "appid" };
	static final String[] getUserPageKey = { "mid", "appid", "lng", "lat", "provider", "network", "operator" };
	static final String[] getAdkey = { "mid", "appid", "pid", "type", "lng", "lat", "provider", "network", "demo" };
	static final String[] clickAdkey = { "mid", "adid", "appid", "pid", "lng", "lat", "provider", "network" };

	/** 伺服器位址 由 app 的 mobile159_server 字串設定 */
	private static String server;
	/**
	 * Set from getApplicationContext, so the static reference does not hold on to the activity
	 * that was passed in.
	 */
	private static Context context;

	/**
	 * 取得螢幕資訊 與 伺服器位址
	 */
	static void getSystemInfo(Activity activity) {
		context = activity.getApplicationContext();
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		density = dm.density;
		wPixels = dm.widthPixels;
		hPixels = dm.heightPixels;
		xdpi = dm.xdpi;
		ydpi = dm.ydpi;
		int id = activity.getResources().getIdentifier("mobile159_server", "string", activity.getPackageName());
		// getIdentifier returns 0 when the app defines no such string; server then keeps its
		// earlier value, which is null until something sets it.
		if (id != 0) server = activity.getString(id);
	}

	/**
	 * 取得裝置資訊
	 */
	static void getBuildInfo() {
		sdkName = String.valueOf(Build.VERSION.SDK_INT);
		phoneManufacturer = Build.MANUFACTURER;
		phoneModel = Build.MODEL;
		// Reads context, so getSystemInfo must have run before this.
		IMEI_MAC = Utilities.getAndroidID(context);
	}

	/**
	 * 取得網路種類 與 電信業者
	 */
	static void internet(Activity activity) {
		NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the type is N; otherwise it is the name the system reports, such
		// as WIFI or MOBILE.
		internetProvider = (info == null) ? "N" : info.getTypeName();
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		phomeService = (tm == null || tm.getNetworkOperatorName() == null) ? "" : tm.getNetworkOperatorName();
	}

	static boolean ishaveInternet() {
		// False until getSystemInfo has stored a context.
		return context != null && Utilities.isOnline(context);
	}

	/**
	 * 連線到伺服器的 link, keys 與 values 一一對應
	 * @return 伺服器回應, 失敗為 null
	 */
	static String doPost(String link, String[] keys, String[] values, boolean post) {
		// Example: server S, link getAd, keys {mid, appid} and values {M1, null} give S +
		// "getAd?mid=M1&appid=". A null value becomes empty, and values must be at least as long
		// as keys.
		StringBuilder url = new StringBuilder(server).append(link).append('?');
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) url.append('&');
			url.append(keys[i]).append('=').append(values[i] == null ? "" : values[i]);
		}
		// post selects 1 or 0 as Utilities' second argument. A null answer stays null; any other
		// answer loses its surrounding whitespace.
		String r = Utilities.executeHttpRequest(url.toString(), post ? 1 : 0, 1);
		return (r == null) ? null : r.trim();
	}

	/**
	 * 下載圖片 轉成 BASE64 字串
	 */
	String getURLBitmapString(String url) {
		Bitmap bitmap = Utilities.getImageUrl(url);
		// A failed download gives the empty string, not null.
		if (bitmap == null) return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so Bitmap.compress ignores the quality of 100.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}
}
