/*
 * Contract for one list row: builds its view, tells whether taps count, and names a layout.
 */
package com.Fenravo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * List 廣告 界面
 *
 */

public interface ListElement {

	public View getViewForListElement(LayoutInflater laInflater, Context context, View oview);

	public boolean isClickable();
	
	public int getLayoutId();

}
