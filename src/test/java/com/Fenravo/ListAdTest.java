/*
 * A Robolectric test of a list ad. After a banner container has registered the library, a ListView
 * whose row 0 is an AdListElement gets a Mobile159listContainer. That container must request ads
 * of type 3 for pid TestListAd and show an AdView. Scrolling to row 40 must clear the row's vid
 * entry in Data.mListAd and stop further getAd requests for that pid.
 */
package com.Fenravo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import adserver.AdServer;

import com.fenvotor.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListAdTest {
	private AdServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	private long asked() {
		// Counts getAd requests for the list's page id.
		return server.requests().stream().filter(r -> r.get("link").equals("getAd") && r.get("pid").equals("TestListAd")).count();
	}

	@Test
	public void listAdShowsInItsRowAndStopsWhenTheRowScrollsAway() throws Exception {
		server = new AdServer(8159, 1, "TestListAd");
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the app's banner has registered before the list shows
		new Mobile159adContainer(activity, "0020");
		Host.waitFor(AdLibrary::registered);

		// An anonymous subclass whose initializer calls setId with the banner's 0020 code, the
		// page id and null.
		final ListElement[] rows = { new AdListElement() {{ setId("0020", "TestListAd", null); }} };
		final View[] adRow = new View[1];
		ListView list = new ListView(activity);
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return 50; }
			public Object getItem(int position) { return position; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) {
				// Row 0 keeps the view it returned in adRow, so the test can reach the ad
				// container inside it.
				if (position == 0) return adRow[0] = rows[0].getViewForListElement(LayoutInflater.from(activity), activity, convertView);
				TextView text = new TextView(activity);
				text.setText("row " + position);
				// Rows of a fixed 100 pixels make sure that selecting position 40 pushes row 0 off
				// screen.
				text.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
				return text;
			}
		});
		// listAdController is given the list before the list is on screen.
		Mobile159listContainer.listAdController(list);
		activity.setContentView(list);

		Host.waitFor(() -> asked() > 0);
		// The ad container is the first child of the row's view.
		final Mobile159listContainer ad = (Mobile159listContainer) ((ViewGroup) adRow[0]).getChildAt(0);
		Host.waitFor(() -> ad.getChildCount() > 0 && ad.getChildAt(0) instanceof AdView);
		// set up as the class comment shows, without an animation, it shows once its page has loaded
		WebView page = (WebView) ad.getChildAt(0);
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		// The banner container never asked for an ad, so the first getAd comes from the list and
		// has type 3.
		assertEquals("3", server.requests().stream().filter(r -> "getAd".equals(r.get("link"))).findFirst().get().get("type"));

		// scrolled away, the row's ad stops
		list.setSelection(40);
		// An empty vid marks the row's ad as stopped.
		Host.waitFor(() -> "".equals(Data.mListAd.get(0).get("vid")));
		Thread.sleep(1500);
		// The count is taken 1.5 s after the stop, so a request already under way can finish, and
		// it must not grow in the next 2.5 s.
		long stopped = asked();
		Thread.sleep(2500);
		assertEquals(stopped, asked());
	}
}
