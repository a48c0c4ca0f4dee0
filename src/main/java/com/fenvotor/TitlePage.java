/*
 * Title screen that sizes and animates two hand layouts in the bottom corners and launches `Snap`
 * or `PhotoList` from two buttons. Display metrics are handed to `Constant` before any size is
 * computed. The `isClicked` flag allows one launch per visit until `onResume` clears it.
 * `onCreate` sets the shared language flag from the device locale. The help icon opens a dialog
 * showing a bundled HTML page, and closing it asks the ad container for a full-screen ad.
 */
package com.fenvotor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.Fenravo.Mobile159adContainer;

import gaq.wswi.hylm.I;

import java.util.Locale;

public class TitlePage extends Activity {

	private DisplayMetrics metrics;

	Button btnTakePhoto;
	Button btnLabel;
	
	/**
	 * Blocks a second launch from double taps until the screen is resumed again.
	 */
	Boolean isClicked = false;

	RelativeLayout layoutLeft;
	RelativeLayout layoutRight;
	
	/**
	 * Base sizes before scaling by `Constant.metricW` and `Constant.metricH`.
	 */
	int w = 206;
	int h = 213;
	int layoutW;
	int layoutH;

	String AppId = "0020";
	
	Animation animHandLeft;
	Animation animHandRight;

	Mobile159adContainer ad;
	
	/**
	 * Static so other screens can read it. Each `onCreate` overwrites it.
	 */
	public static int s_nLanguage; // 1=TW, 2=EN
	public static final int LANG_TW = 1;
	public static final int LANG_EN = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		I.al(this);
		setContentView(R.layout.title);
		
		// Runs before the size arithmetic below, which reads `Constant`'s scale factors.
		metricsData();

		try {
			// With `metricW` at 1.5 the width becomes (int)(206 × 1.5) = 309 px.
			layoutW = (int) (w * Constant.metricW);
			layoutH = (int) (h * Constant.metricH);
			
			RelativeLayout.LayoutParams layoutParamsLeft = new RelativeLayout.LayoutParams(layoutW, layoutH);
			layoutParamsLeft.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParamsLeft.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			RelativeLayout.LayoutParams layoutParamsRight = new RelativeLayout.LayoutParams(layoutW, layoutH);
			layoutParamsRight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParamsRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
			layoutLeft = (RelativeLayout) findViewById(R.id.layoutHandLeft);
			layoutLeft.setLayoutParams(layoutParamsLeft);
			layoutRight = (RelativeLayout) findViewById(R.id.layoutHandRight);
			layoutRight.setLayoutParams(layoutParamsRight);

			animHandLeft = AnimationUtils.loadAnimation(this, R.anim.hand_left);
			// Fill-after keeps each hand at its final animated position instead of snapping back.
			animHandLeft.setFillAfter(true);
			animHandLeft.setFillEnabled(true);

			animHandRight = AnimationUtils.loadAnimation(this, R.anim.hand_right);
			animHandRight.setFillAfter(true);
			animHandRight.setFillEnabled(true);

			btnTakePhoto = (Button) findViewById(R.id.btnTakePhoto);

			btnTakePhoto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!isClicked) {
						// start snap activity
						Intent intent = new Intent(getBaseContext(), Snap.class);
						startActivity(intent);
						
						isClicked = true;
					}
				}
			});

			btnLabel = (Button) findViewById(R.id.btnLabel);
			btnLabel.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (!isClicked) {
						// start picture list
						Intent intent = new Intent(getBaseContext(), PhotoList.class);
						startActivity(intent);

						isClicked = true;
					}
				}
			});
			
			ImageView help = (ImageView) findViewById(R.id.btnhelp);
			help.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showHelp();
				}
			});
		} catch (OutOfMemoryError e) {
			Toast.makeText(this, "OutOfMemoryException", Toast.LENGTH_SHORT).show();
			System.gc();
			finish();
		}
		
		// 1=TW, 2=EN
		s_nLanguage = LANG_EN;
		String strLanguage = Locale.getDefault().getLanguage();
		// Any Chinese locale, whatever its region, selects `LANG_TW`; every other language gets
		// `LANG_EN`.
		if (strLanguage.equals("zh")) {
			s_nLanguage = LANG_TW;
		}
		
		// for 159ad ///
		ad = new Mobile159adContainer(this, AppId);
	}
	
	
	public void onResume() {
		super.onResume();
		
		// Re-arms both buttons when the user comes back from a launched screen.
		isClicked = false;
		
		layoutLeft.startAnimation(animHandLeft);
		layoutRight.startAnimation(animHandRight);
	}

	/**
	 * 取出螢幕寬度,高度,密度
	 */
	public void metricsData() {
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Constant.calculateMetrics(metrics);
	}
	
	/**
	 * The dialog can be cancelled with back. Only the close icon also triggers `showAd`.
	 */
	void showHelp () {
		final Dialog webViewDialog = new Dialog(this);
		webViewDialog.getWindow().getAttributes().windowAnimations = R.style.SmileWindow;
		webViewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		webViewDialog.setContentView(R.layout.title_help_dialog);
		webViewDialog.setCancelable(true);
		ImageView btClose = (ImageView) webViewDialog.findViewById(R.id.bt_close);
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webViewDialog.dismiss();
				showAd();
			}
		});
		
		WebView webView = (WebView) webViewDialog.findViewById(R.id.wb_webview);
		webView.setScrollbarFadingEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// JavaScript is enabled for the bundled page, and `clearCache(true)` also drops
		// disk-cached files before it loads.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString("AndroidWebView");
		webView.clearCache(true);
		
		webView.loadUrl("file:///android_asset/page.html");

		webViewDialog.show();
	}
	
	private void showAd() {
		ad.getFullScreenAd("100", false, true);
	}
	
}
