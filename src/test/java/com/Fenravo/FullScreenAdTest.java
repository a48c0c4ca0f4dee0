/*
 * A Robolectric test of a full-screen ad opened from a banner's container. It checks the getAd
 * request's type, demo flag and location fields. It checks that the dialog loads the ad page and
 * sets Data.fullScreenAdShow, and that a timed ad closes itself when the main looper advances. It
 * also checks that an untimed ad closes from its X button, and that the banner's requests carry on
 * afterwards.
 */
package com.Fenravo;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServer;

import com.fenvotor.Host;
import com.fenvotor.R;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenAdTest {
	private AdServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * getAd requests for one page id, in the order the server recorded them.
	 */
	private List<Map<String, String>> askedFor(String pid) {
		return server.requests().stream().filter(r -> r.get("link").equals("getAd") && r.get("pid").equals(pid))
				.collect(Collectors.toList());
	}

	private FullScreenAd shown() throws InterruptedException {
		// Waits until the latest dialog is a FullScreenAd that is showing.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof FullScreenAd && ShadowDialog.getLatestDialog().isShowing());
		return (FullScreenAd) ShadowDialog.getLatestDialog();
	}

	@Test
	public void fullScreenAdShowsAndClosesByTimeOrButtonThenTheBannerResumes() throws Exception {
		server = new AdServer(8159, 2, "59", "100");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Mobile159adContainer ad = new Mobile159adContainer(activity, "0020");
		ad.getBamnnreAd("59", Mobile159adContainer.setAnimation(0));
		activity.setContentView(ad);
		// The banner's first request is in before the location and demo changes, so those can only
		// reach later requests.
		Host.waitFor(() -> askedFor("59").size() == 1);

		// a GPS fix and the demo flag go out with the next request
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(25.5);
		fix.setLongitude(121.5);
		// The simulated GPS fix is expected to reach Data.lat through the library's location
		// listener, recorded with provider G.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Host.waitFor(() -> Data.lat == 25.5);
		// steDemo returns true here, and the next request then carries demo 1.
		assertTrue(Mobile159adContainer.steDemo(true));

		ad.getFullScreenAd("100", true, true);
		FullScreenAd timed = shown();
		Map<String, String> asked = askedFor("100").get(0);
		assertEquals("2", asked.get("type"));
		assertEquals("1", asked.get("demo"));
		assertEquals("25.5", asked.get("lat"));
		assertEquals("G", asked.get("provider"));
		// exitbtn having a parent shows that the X button is part of the dialog's layout.
		assertNotNull(timed.exitbtn.getParent());
		WebView page = (WebView) ((ViewGroup) timed.findViewById(R.id.adLayout)).getChildAt(0);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("page 100"));
		assertTrue(Data.fullScreenAdShow);

		// it closes itself after the server's two seconds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(timed.isShowing());
		assertFalse(Data.fullScreenAdShow);

		// without the timer, its X button closes it
		ad.getFullScreenAd("100", false, false);
		FullScreenAd manual = shown();
		// Each call builds a new dialog rather than showing the old one again.
		assertNotSame(timed, manual);
		// Only an ACTION_UP is dispatched, with no ACTION_DOWN before it.
		manual.exitbtn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertFalse(manual.isShowing());

		// and the banner goes on
		int before = askedFor("59").size();
		Host.waitFor(() -> askedFor("59").size() > before);
	}
}
