/*
 * Lets tests check whether the ad library's static data object exists and reports itself ready.
 */
package com.Fenravo;

/**
 * What the app's tests may ask of the ad library's state.
 */
public class AdLibrary {

	/** True once the library has its MID and the app's pages. */
	public static boolean registered() {
		return Mobile159adContainer.data != null && Mobile159adContainer.data.isDataReady();
	}
}
