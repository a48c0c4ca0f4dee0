/*
 * A JavaScript-enabled WebView with a transparent background and no scroll bars, which the ad
 * containers fill with an ad's page.
 */
package com.Fenravo;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;

/**
 * 顯示廣告的 WebView
 */
class AdView extends WebView {

	AdView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		setBackgroundColor(Color.TRANSPARENT);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}
}
