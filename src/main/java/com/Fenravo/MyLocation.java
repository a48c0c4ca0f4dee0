/*
 * Receives location updates and writes each new fix into Data's static fields, which later ad
 * requests send to the server.
 */
package com.Fenravo;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * 經緯度接收
 * 收到的位置寫入 Data.lat, Data.lng, 供應商 G= GPS A= AGPS
 */
class MyLocation implements LocationListener {

	MyLocation(LocationManager locationManager) {
	}

	@Override
	public void onLocationChanged(Location location) {
		Data.lat = location.getLatitude();
		Data.lng = location.getLongitude();
		// Only the GPS provider counts as G; a fix from any other provider is recorded as A.
		Data.locatProvider = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 'G' : 'A';
	}
}
