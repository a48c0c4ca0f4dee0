/*
 * Drives StickerPage under Robolectric with touches and button clicks, then checks layout, saved
 * files and started intents. Before each test a card is mounted and a 300 by 400 photo of one
 * colour is written to DCIM, and open() starts the page with that photo's path. placeSticker opens
 * the drawer and places its first sticker, and placed fetches the sticker last added.
 * stickers(count) fills pet_snap/sticker for the strip to load, and must run before the page
 * opens.
 */
package com.fenvotor;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerPageTest {
	/**
	 * One solid colour for the whole photo, so a cut sticker's middle pixel can be compared with
	 * it channel by channel.
	 */
	private static final int PHOTO = Color.rgb(30, 160, 60);
	private File sd, photo;

	@Before
	public void photo() throws Exception {
		// The card is mounted before its directory is read and the photo is written under it.
		Device.mountSdCard();
		sd = Environment.getExternalStorageDirectory();
		photo = Device.photo(new File(sd, "DCIM/dog.jpg"), 300, 400, PHOTO);
	}

	private StickerPage open() throws Exception {
		// The photo reaches the page only as a path in the Constant.BUNDLE_IMAGE_PATH extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickerPage.class).putExtra(Constant.BUNDLE_IMAGE_PATH, photo.getPath());
		StickerPage page = Robolectric.buildActivity(StickerPage.class, intent).setup().get();
		Host.waitFor(() -> true);
		return page;
	}

	/** Opens the drawer with a tap on its handle and taps the first sticker. */
	private TouchImageView placeSticker(StickerPage page) throws Exception {
		// A DOWN and an UP at the same point (5, 5) inside the handle count as a tap that opens
		// the drawer.
		View handle = page.findViewById(R.id.stickerHandle);
		Device.touch(handle, MotionEvent.ACTION_DOWN, 5, 5);
		Device.touch(handle, MotionEvent.ACTION_UP, 5, 5);
		GridView grid = page.findViewById(R.id.stickerContent);
		assertEquals(View.VISIBLE, grid.getVisibility());
		// The drawer offers eight stickers; clicking the first one's image places it and closes
		// the drawer.
		assertEquals(8, grid.getAdapter().getCount());
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.ImageView01).performClick();
		assertEquals(View.GONE, grid.getVisibility());
		return placed(page);
	}

	private TouchImageView placed(StickerPage page) throws Exception {
		AbsoluteLayout stickers = page.findViewById(R.id.stickerLayout);
		// The newest sticker is read as the second-to-last child of stickerLayout, so the test
		// relies on one other child staying after every placed sticker.
		TouchImageView sticker = (TouchImageView) stickers.getChildAt(stickers.getChildCount() - 2);
		// A fresh sticker has no width until it is laid out, so its position and bitmap are read
		// only after that.
		Host.waitFor(() -> sticker.getWidth() > 0);
		return sticker;
	}

	/**
	 * Throws ClassCastException if the view shows anything other than a BitmapDrawable.
	 */
	private static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void photoFitsAndAStickerIsPlacedMovedZoomedAndFixed() throws Exception {
		StickerPage page = open();
		// The 300-pixel-wide photo is shown at 150 pixels, half its width.
		assertEquals(150, shown((ImageView) page.findViewById(R.id.imagePicture)).getWidth());

		TouchImageView sticker = placeSticker(page);
		AbsoluteLayout.LayoutParams at = (AbsoluteLayout.LayoutParams) sticker.getLayoutParams();
		// A new sticker starts with its top-left corner 40 pixels left of and 28 pixels above the
		// middle of the screen.
		assertEquals(Constant.screenW / 2 - 40, at.x);
		assertEquals(Constant.screenH / 2 - 28, at.y);
		assertEquals(View.VISIBLE, page.findViewById(R.id.buttonStickerLayout).getVisibility());

		// Dragging from (10, 10) to (30, 25) moves the layout params 20 pixels right at once; the
		// view's left edge follows only after layout, so it is awaited.
		Device.touch(sticker, MotionEvent.ACTION_DOWN, 10, 10);
		Device.touch(sticker, MotionEvent.ACTION_MOVE, 30, 25);
		assertEquals(Constant.screenW / 2 - 40 + 20, ((AbsoluteLayout.LayoutParams) sticker.getLayoutParams()).x);
		Host.waitFor(() -> sticker.getLeft() == Constant.screenW / 2 - 20);
		// the finger, now over the same point of the moved sticker, lifts and leaves it there
		Device.touch(sticker, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(Constant.screenW / 2 - 20, ((AbsoluteLayout.LayoutParams) sticker.getLayoutParams()).x);

		Device.touch(sticker, MotionEvent.ACTION_DOWN, 10, 10);
		// A second finger, index 1, goes down at (60, 10), 50 pixels from the first; the pointer
		// index is shifted into the action as Android encodes it.
		Device.touch(sticker, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 60, 10);
		// The fingers spread to (0, 10) and (100, 10), 100 pixels apart, which doubles the spread,
		// so the 80-pixel-wide sticker bitmap becomes 160.
		Device.touch(sticker, MotionEvent.ACTION_MOVE, 0, 10, 100, 10);
		assertEquals(160, shown(sticker).getWidth());

		// btnOpen shows the OK, Cut and Cancel choices for the sticker last placed.
		page.findViewById(R.id.btnOpen).performClick();
		for (int id : new int[] { R.id.btnOK, R.id.btnCut, R.id.btnCancel })
			assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
		// OK keeps the sticker on the page and hides the choices; Save is enabled, but Share stays
		// off until a save succeeds.
		page.findViewById(R.id.btnOK).performClick();
		assertSame(sticker.getParent(), page.findViewById(R.id.stickerLayout));
		assertEquals(View.INVISIBLE, page.findViewById(R.id.buttonStickerLayout).getVisibility());
		assertTrue(page.findViewById(R.id.btnSave).isEnabled());
		assertFalse(page.findViewById(R.id.btnShare).isEnabled());

		// cancel takes a sticker away again
		TouchImageView second = placeSticker(page);
		page.findViewById(R.id.btnCancel).performClick();
		assertNull(second.getParent());
	}

	/** Saved stickers 1 to count in pet_snap/sticker. */
	private File stickers(int count) throws Exception {
		// Each file is a 20 by 20 magenta PNG named with a three-digit number, so i = 7 gives _007
		// and twenty files end at _020.
		File folder = new File(sd, "pet_snap/sticker");
		folder.mkdirs();
		Bitmap saved = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		saved.eraseColor(Color.MAGENTA);
		for (int i = 1; i <= count; i++) {
			try (FileOutputStream out = new FileOutputStream(new File(folder, String.format("貼紙_%03d.png", i)))) {
				saved.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return folder;
	}

	@Test
	public void cutMakesANewStickerOfThePhotoThroughTheMaskFirstInTheStrip() throws Exception {
		// more saved stickers than the strip shows at once
		File folder = stickers(20);
		StickerPage page = open();
		HorizontalListView strip = page.findViewById(R.id.horizontalListView);
		// The strip loads the saved stickers after the page opens, so its count is awaited.
		Host.waitFor(() -> strip.getAdapter().getCount() == 20);

		// the sticker is turned upright before it is cut
		TouchImageView sticker = placeSticker(page);
		Device.touch(sticker, MotionEvent.ACTION_DOWN, 10, 10);
		Device.touch(sticker, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 40, 60, 40);
		// They move to (35, 15) and (35, 65): still 50 apart but now vertical, a quarter turn with
		// no zoom, after which the sticker is taller than wide.
		Device.touch(sticker, MotionEvent.ACTION_MOVE, 35, 15, 35, 65);
		Device.touch(sticker, MotionEvent.ACTION_UP, 35, 15, 35, 65);
		Host.waitFor(() -> sticker.getHeight() > sticker.getWidth());
		page.findViewById(R.id.btnOpen).performClick();
		// Cut takes the sticker off the page and saves the photo under it with the next number,
		// 021 after the twenty saved files.
		page.findViewById(R.id.btnCut).performClick();
		assertNull(sticker.getParent());

		File cut = new File(folder, "貼紙_021.png");
		assertTrue(cut.exists());
		Bitmap result = BitmapFactory.decodeFile(cut.getPath());
		assertTrue(result.getHeight() > result.getWidth());
		int middle = result.getPixel(result.getWidth() / 2, result.getHeight() / 2);
		// Green and red of the middle pixel must be within 12 of the photo's colour, which shows
		// the cut holds the photo and not the magenta stickers.
		assertEquals(Color.green(PHOTO), Color.green(middle), 12);
		assertEquals(Color.red(PHOTO), Color.red(middle), 12);
		// The new file joins the strip at once, bringing it to 21 entries.
		assertEquals(21, strip.getAdapter().getCount());

		// the strip still shows the new sticker at its left end, and a tap there places it, without Cut
		Host.waitFor(() -> strip.getChildCount() > 0);
		// The point (5, 5) falls in the strip's leftmost entry.
		Device.touch(strip, MotionEvent.ACTION_DOWN, 5, 5);
		Device.touch(strip, MotionEvent.ACTION_UP, 5, 5);
		TouchImageView placed = placed(page);
		// A sticker taken from the strip is placed at its saved width, unscaled.
		assertEquals(result.getWidth(), shown(placed).getWidth());
		page.findViewById(R.id.btnOpen).performClick();
		assertEquals(View.INVISIBLE, page.findViewById(R.id.btnCut).getVisibility());
	}

	@Test
	public void aSavedStickerGoneSinceTheStripLoadedPlacesNothing() throws Exception {
		File folder = stickers(1);
		StickerPage page = open();
		HorizontalListView strip = page.findViewById(R.id.horizontalListView);
		Host.waitFor(() -> strip.getChildCount() > 0);
		// The file is removed after the strip already shows its entry, so the tap meets an entry
		// whose file is gone, and stickerLayout must gain no child.
		new File(folder, "貼紙_001.png").delete();
		AbsoluteLayout placed = page.findViewById(R.id.stickerLayout);
		int before = placed.getChildCount();
		Device.touch(strip, MotionEvent.ACTION_DOWN, 5, 5);
		Device.touch(strip, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(before, placed.getChildCount());
	}

	@Test
	public void saveAsksANameWritesTheScreenAndShareSendsIt() throws Exception {
		StickerPage page = open();
		placeSticker(page);
		page.findViewById(R.id.btnOpen).performClick();
		page.findViewById(R.id.btnOK).performClick();

		page.findViewById(R.id.btnSave).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = ask.findViewById(R.id.editTxtFileName);
		assertEquals("IMG_001", name.getText().toString());
		// The name field starts as IMG_001; once it is emptied, OK writes no file, not even under
		// that default name.
		name.setText("");
		ask.findViewById(R.id.btnOk).performClick();
		assertFalse(new File(sd, "pet_snap/IMG_001.png").exists());

		// a name the folder can't take saves nothing, and the picture stays unsaved
		page.findViewById(R.id.btnSave).performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.editTxtFileName)).setText("dog/ring");
		// The slash in dog/ring asks for a file inside a dog folder under pet_snap, which this
		// test never creates.
		ask.findViewById(R.id.btnOk).performClick();
		assertTrue(page.findViewById(R.id.btnSave).isEnabled());
		assertFalse(page.findViewById(R.id.btnShare).isEnabled());

		page.findViewById(R.id.btnSave).performClick();
		ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.editTxtFileName)).setText("dog and ring");
		ask.findViewById(R.id.btnOk).performClick();
		File saved = new File(sd, "pet_snap/dog and ring.png");
		assertTrue(saved.exists());
		// The saved picture is as wide as the screen, Constant.screenW, rather than the photo's
		// 300 pixels.
		assertEquals(Constant.screenW, BitmapFactory.decodeFile(saved.getPath()).getWidth());
		assertFalse(ask.isShowing());
		assertTrue(page.findViewById(R.id.btnShare).isEnabled());

		page.findViewById(R.id.btnShare).performClick();
		Intent chooser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file://" + saved.getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));

		page.findViewById(R.id.btnPreview).performClick();
		// Preview opens PhotoList and finishes the page, so a second page is opened to check that
		// Home finishes it too.
		assertEquals(PhotoList.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
		StickerPage other = open();
		other.findViewById(R.id.btnHome).performClick();
		assertTrue(other.isFinishing());
	}
}
