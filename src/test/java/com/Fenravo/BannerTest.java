/*
 * Robolectric tests that drive Mobile159adContainer against a local AdServer on port 8159. They
 * cover registration on first run, showing and rotating a banner, reporting clicks, recovering
 * once the server returns, stopping on an unknown page, and the offline default banner. Each test
 * starts its own server, and the @After method stops whichever one is current. asked and askedFor
 * filter the server's recorded requests by link and by page id, and the tests wait on conditions
 * with Host.waitFor.
 */
package com.Fenravo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ImageView;

import adserver.AdServer;

import com.fenvotor.Host;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the library keeps its registration in statics: the fresh install goes first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BannerTest {
	private AdServer server;

	@After
	public void stopServer() {
		// A test that restarts the server leaves the newest instance in this field, and that is
		// the one stopped here.
		server.stop();
	}

	private List<Map<String, String>> asked(String link) {
		// Each recorded request is a map of its link name and query parameters, using the keys
		// that Utils sends.
		return server.requests().stream().filter(r -> r.get("link").equals(link)).collect(Collectors.toList());
	}

	private long askedFor(String pid) {
		// Counts the getAd requests whose pid parameter is this page id.
		return asked("getAd").stream().filter(r -> r.get("pid").equals(pid)).count();
	}

	/** Puts a banner for the page on the activity's screen, as the app's screens do. */
	private static Mobile159adContainer banner(Activity activity, String page) {
		Mobile159adContainer ad = new Mobile159adContainer(activity, "0020");
		ad.getBamnnreAd(page, Mobile159adContainer.setAnimation(0));
		// The container goes on screen only after the banner has been requested.
		activity.setContentView(ad);
		return ad;
	}

	@Test
	public void bannerRegistersShowsRotatesAndReportsClicks() throws Exception {
		server = new AdServer(8159, 1, "59");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Mobile159adContainer ad = banner(activity, "59");

		// a fresh install registers and keeps its MID and default banner
		Host.waitFor(() -> ad.getChildCount() > 0 && ad.getChildAt(0) instanceof AdView);
		// MID and DefaultAD are read straight from the 159_PREF preferences that registration is
		// expected to fill.
		SharedPreferences prefs = activity.getSharedPreferences("159_PREF", 0);
		assertEquals("M1", prefs.getString("MID", ""));
		assertFalse(prefs.getString("DefaultAD", "").isEmpty());
		// Exactly one getAllAppPage request shows that registration fetched the app's pages once.
		assertEquals(1, asked("getAllAppPage").size());

		// the ad is shown in the WebView, and its animation starts once the page has loaded
		WebView view = (WebView) ad.getChildAt(0);
		assertTrue(shadowOf(view).getLastLoadData().data.contains("page 59"));
		// Robolectric loads no page, so 100 percent progress is reported by hand through the
		// WebView's chrome client.
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		assertNotNull(ad.getAnimation());

		// the next ad comes after the page's time
		Host.waitFor(() -> asked("getAd").size() >= 2);
		// Banner requests carry type 1; the full-screen test expects 2 and the list test expects
		// 3.
		assertEquals("1", asked("getAd").get(0).get("type"));

		// a tap on a web: link opens the address, whatever words it holds further on
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "web:http://127.0.0.1:8159/landing/59?from=map:1");
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// Everything after the web: prefix becomes the data URI, including the later colon.
		assertEquals("http://127.0.0.1:8159/landing/59?from=map:1", opened.getDataString());
		// and the click is reported while the UI thread is free
		for (int i = 0; i < 100 && asked("clickAd").isEmpty(); i++) Thread.sleep(50);
		assertEquals("59", asked("clickAd").get(0).get("pid"));
	}

	@Test
	public void rotationGoesOnWhenTheServerComesBack() throws Exception {
		server = new AdServer(8159, 1, "57");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		banner(activity, "57");
		// Waits for the first request for page 57 before taking the server away.
		Host.waitFor(() -> askedFor("57") == 1);
		// the next ad is asked for while the server is away, and gets no answer
		server.stop();
		Thread.sleep(5000);
		// A new AdServer object is built on the same port, so any request for 57 it records shows
		// that rotation went on.
		server = new AdServer(8159, 1, "57");
		Host.waitFor(() -> askedFor("57") > 0);
	}

	@Test
	public void unknownPageStopsTheBanner() throws Exception {
		// The server is given page 58 while the banner asks for 60.
		server = new AdServer(8159, 1, "58");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Mobile159adContainer ad = banner(activity, "60");
		Host.waitFor(() -> askedFor("60") == 1);
		Thread.sleep(2500);
		Host.waitFor(() -> true);
		// After the wait, exactly one request for 60 and no child view show that the banner
		// stopped instead of rotating.
		assertEquals(1, askedFor("60"));
		assertEquals(0, ad.getChildCount());
	}

	@Test
	public void offlineShowsTheStoredDefaultBanner() throws Exception {
		server = new AdServer(8159, 1, "59");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The stored banner is made by downloading banner.png and encoding it through the same
		// Base64 path the library uses.
		String banner = new Utils().getURLBitmapString("http://127.0.0.1:8159/banner.png");
		// commit writes synchronously, so the MID and banner are stored before the container is
		// created.
		activity.getSharedPreferences("159_PREF", 0).edit().putString("MID", "M7").putString("DefaultAD", banner).commit();
		// Clearing the active network makes the device look offline to the library.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		Mobile159adContainer ad = banner(activity, "59");
		Host.waitFor(() -> ad.getChildCount() > 0);
		ImageView shown = (ImageView) ad.getChildAt(0);
		// An ImageView whose drawable is 320 wide shows that the decoded default banner is
		// displayed, not a web view.
		assertEquals(320, shown.getDrawable().getIntrinsicWidth());
	}
}
