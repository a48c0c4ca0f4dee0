package com.fenvotor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import adserver.AdServer;

import com.Fenravo.AdLibrary;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TitlePageTest {
	private AdServer server;

	@Before
	public void startServer() throws Exception {
		server = new AdServer(8159, 30, "100");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private boolean askedForAd(String pid) {
		// AdServer puts link into every request it records, so get("link") is never null; pid is
		// compared from the argument's side because a request may lack it.
		for (Map<String, String> request : server.requests())
			if (request.get("link").equals("getAd") && pid.equals(request.get("pid"))) return true;
		return false;
	}

	@Test
	public void titleScreenOpensCameraAlbumAndHelp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(TitlePage.class.getName(), launch.getComponent().getClassName());
		ActivityController<TitlePage> controller = Robolectric.buildActivity(TitlePage.class, launch).setup();
		TitlePage title = controller.get();
		ShadowActivity shadow = shadowOf(title);

		RelativeLayout left = title.findViewById(R.id.layoutHandLeft);
		// The sizes 206 and 213 are scaled by the screen metrics and cut to whole pixels by the
		// int cast.
		assertEquals((int) (206 * Constant.metricW), left.getLayoutParams().width);
		assertEquals((int) (213 * Constant.metricH), left.getLayoutParams().height);
		assertNotNull(left.getAnimation());
		assertNotNull(title.findViewById(R.id.layoutHandRight).getAnimation());

		// take photo opens the camera; a second tap before returning does nothing
		title.findViewById(R.id.btnTakePhoto).performClick();
		assertEquals(Snap.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		title.findViewById(R.id.btnLabel).performClick();
		assertNull(shadow.getNextStartedActivity());

		// Pausing and resuming stands in for coming back from the camera, after which the album
		// button opens PhotoList.
		controller.pause().resume();
		title.findViewById(R.id.btnLabel).performClick();
		assertEquals(PhotoList.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// help shows the bundled page
		title.findViewById(R.id.btnhelp).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		WebView page = help.findViewById(R.id.wb_webview);
		assertEquals("file:///android_asset/page.html", shadowOf(page).getLastLoadedUrl());
		// the page is laid out wider than half the screen, whatever its content
		Host.waitFor(() -> page.getMeasuredWidth() > title.getWindow().getDecorView().getWidth() / 2);

		// once the ad library has registered, closing help asks for the full-screen ad
		Host.waitFor(AdLibrary::registered);
		help.findViewById(R.id.bt_close).performClick();
		assertFalse(help.isShowing());
		Host.waitFor(() -> askedForAd("100"));
		// Any showing dialog other than help is taken as the full-screen ad.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != help && ShadowDialog.getLatestDialog().isShowing());
	}
}
