/*
 * Tests the PhotoList album screen against Device.Media, a fake media provider that the @Before
 * fills with one photo under DCIM/cats, four under pet_snap and one under Pictures/cats. open
 * starts the screen, optionally marked as coming from the camera through BUNDLE_PAGE, and waits
 * until the list becomes visible, because the album loads off the main thread. The tests check
 * grouping and order, thumbnails, folder collapse and expand, opening the editor, dismissal of the
 * loading dialog, and where back leads.
 */
package com.fenvotor;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoListTest {
	private File sd;

	@Before
	public void mediaStore() throws Exception {
		Device.mountSdCard();
		sd = Environment.getExternalStorageDirectory();
		// Both fixture lists are static, so they are cleared to keep the photos and the cursor
		// check of one test out of the next.
		Device.Media.images.clear();
		Device.Media.cursors.clear();
		Device.Media.images.add(Device.photo(new File(sd, "DCIM/cats/a.jpg"), 40, 30, Color.RED));
		for (int i = 1; i <= 4; i++) Device.Media.images.add(Device.photo(new File(sd, "pet_snap/IMG_" + i + ".jpg"), 40, 30, Color.BLUE));
		// another folder of the same name
		Device.Media.images.add(Device.photo(new File(sd, "Pictures/cats/b.jpg"), 40, 30, Color.GREEN));
		// The provider is registered under the media authority, so the queries the screen makes
		// reach the fixture rows.
		Robolectric.setupContentProvider(Device.Media.class, "media");
	}

	private PhotoList open(boolean fromCamera) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoList.class).putExtra(Constant.BUNDLE_PAGE, fromCamera);
		PhotoList album = Robolectric.buildActivity(PhotoList.class, intent).setup().get();
		ExpandableListView list = album.findViewById(R.id.listView);
		Host.waitFor(() -> list.getVisibility() == View.VISIBLE);
		return album;
	}

	@Test
	public void foldersWithPetSnapFirstAndThreeThumbnailsARowThatOpenTheEditor() throws Exception {
		PhotoList album = open(false);
		ExpandableListView list = album.findViewById(R.id.listView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// The two folders named cats merge into one group, which leaves two groups, and pet_snap
		// comes first although a cats photo was added first.
		assertEquals(2, adapter.getGroupCount());
		assertEquals("pet_snap", adapter.getGroup(0));
		assertEquals("cats", adapter.getGroup(1));
		assertTrue(list.isGroupExpanded(0));
		// Four photos at three a row make two rows, one holding 3 photos and the other 1.
		assertEquals(2, adapter.getChildrenCount(0));
		assertEquals(new File(sd, "Pictures/cats/b.jpg").getPath(), adapter.getChild(1, 0));
		// Every cursor the load opened must be closed by the time the list shows.
		for (Cursor cursor : Device.Media.cursors) assertTrue(cursor.isClosed());

		View row = adapter.getChildView(0, 0, false, null, list);
		ImageView[] thumbnails = { row.findViewById(R.id.ImageView01), row.findViewById(R.id.ImageView02), row.findViewById(R.id.ImageView03) };
		// A condition that already holds still idles the looper once, which lets the thumbnail
		// loads post their drawables.
		Host.waitFor(() -> true);
		for (ImageView thumbnail : thumbnails) assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
		View last = adapter.getChildView(0, 1, true, null, list);
		// The second row holds a single photo, so its second slot is hidden.
		assertEquals(View.INVISIBLE, last.findViewById(R.id.ImageBackGround02).getVisibility());

		// a folder tap closes it, and another opens it again
		list.performItemClick(adapter.getGroupView(0, true, null, list), 0, 0);
		assertFalse(list.isGroupExpanded(0));
		// Collapsing a folder also removes its index from the static selected set.
		assertFalse(PhotoList.selected.contains(0));
		list.performItemClick(adapter.getGroupView(0, false, null, list), 0, 0);
		assertTrue(list.isGroupExpanded(0));

		row.findViewById(R.id.ImageBackGround01).performClick();
		Intent editor = shadowOf(album).getNextStartedActivity();
		assertEquals(StickerPage.class.getName(), editor.getComponent().getClassName());
		// The first thumbnail of pet_snap is IMG_4, and tapping it opens StickerPage with that
		// path and ends the album.
		assertEquals(new File(sd, "pet_snap/IMG_4.jpg").getPath(), editor.getStringExtra(Constant.BUNDLE_IMAGE_PATH));
		assertTrue(album.isFinishing());
	}

	@Test
	public void closedWhileItLoadsTheAlbumTakesItsLoadingDialogAlong() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoList.class);
		ActivityController<PhotoList> closed = Robolectric.buildActivity(PhotoList.class, intent).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		closed.pause().stop().destroy();
		// Destroying the screen mid-load must dismiss the loading dialog along with it.
		assertFalse(loading.isShowing());
	}

	@Test
	public void backReturnsToTheCameraOnlyWhenOpenedFromIt() throws Exception {
		PhotoList fromCamera = open(true);
		fromCamera.findViewById(R.id.btnBack).performClick();
		assertEquals(Snap.class.getName(), shadowOf(fromCamera).getNextStartedActivity().getComponent().getClassName());
		assertTrue(fromCamera.isFinishing());

		PhotoList byKey = open(true);
		byKey.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Snap.class.getName(), shadowOf(byKey).getNextStartedActivity().getComponent().getClassName());

		PhotoList fromTitle = open(false);
		fromTitle.findViewById(R.id.btnBack).performClick();
		// Opened without the camera flag, back only finishes the screen and starts nothing.
		assertNull(shadowOf(fromTitle).getNextStartedActivity());
		assertTrue(fromTitle.isFinishing());
	}
}
