/*
 * Test helpers and Robolectric shadows that act as the device. DeviceCamera and DeviceRecorder
 * shadow Camera and MediaRecorder: they keep the latest instance in statics for tests to reach,
 * and they let tests make open, start or stop fail. Media is a ContentProvider that serves image
 * rows and files from a static list of files. The static methods write single-colour JPEGs, mount
 * the SD card, bring up a SurfaceView's callbacks, turn a CoverFlow to a category and dispatch
 * multi-finger touches.
 */
package com.fenvotor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part in the tests: a mounted SD card, sounds the media player knows, the preview
 * surface coming up, a camera that reports its sizes and takes real JPEGs, and touches.
 */
public class Device {

	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * The camera whose preview display was set last; null until setPreviewDisplay runs.
		 */
		public static Camera opened;
		/** The picture callbacks that takePicture was handed, in order. */
		public static List<Camera.PictureCallback> pictures = new ArrayList<>();
		/** Set while another app holds the camera. */
		public static boolean inUse;

		@Implementation
		protected static Camera open() {
			// Opening fails with a RuntimeException, as it does for a camera held elsewhere, and
			// no shadow camera is made.
			if (inUse) throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open();
		}

		@RealObject
		private Camera camera;

		@Implementation
		protected void setPreviewDisplay(SurfaceHolder holder) {
			super.setPreviewDisplay(holder);
			opened = camera;
			// The parameters are set once the display is attached, so code that reads them after
			// setPreviewDisplay sees two picture sizes, two preview sizes and a max zoom of 10.
			Camera.Parameters parameters = camera.getParameters();
			parameters.set("picture-size-values", "640x480,320x240");
			parameters.set("preview-size-values", "640x480,320x240");
			parameters.set("max-zoom", "10");
			camera.setParameters(parameters);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// The shutter callback runs at once. The raw callback is dropped and the jpeg callback
			// is only recorded, so a test delivers the picture later, for example with the bytes
			// from jpeg.
			if (shutter != null) shutter.onShutter();
			pictures.add(jpeg);
		}
	}

	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		/**
		 * The recorder whose audio source was set last.
		 */
		public static MediaRecorder last;
		/** The call, "start" or "stop", that fails as a device's does: a busy microphone, nothing recorded yet. */
		public static String failing = "";

		@RealObject
		private MediaRecorder recorder;

		@Implementation
		protected void setAudioSource(int source) {
			super.setAudioSource(source);
			last = recorder;
		}

		@Implementation
		protected void start() {
			// The exception is thrown before super, so the shadow's recording state does not
			// change.
			if (failing.equals("start")) throw new RuntimeException("start failed.");
			super.start();
		}

		@Implementation
		protected void stop() {
			if (failing.equals("stop")) throw new RuntimeException("stop failed.");
			super.stop();
		}
	}

	/**
	 * The host's MediaStore: image rows (_data, _id) for the files it is given, filtered by a
	 * "_data like ?" prefix, and each image's file for its thumbnail.
	 */
	public static class Media extends ContentProvider {
		public static final List<File> images = new ArrayList<>();
		/** Every cursor it has handed out. */
		public static final List<Cursor> cursors = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The columns are the projection that was asked for; every column except _id holds the
			// file path.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (int i = 0; i < images.size(); i++) {
				String path = images.get(i).getPath();
				// args[0] is a like-pattern, and dropping % turns it into a prefix, so "dir/%"
				// keeps the files whose paths start with "dir/".
				if (args != null && !path.startsWith(args[0].replace("%", ""))) continue;
				Object[] row = new Object[projection.length];
				// _id is the position in images counted from 1, which openFile turns back into an
				// index.
				for (int c = 0; c < projection.length; c++) row[c] = projection[c].equals("_id") ? (Object) (i + 1) : path;
				cursor.addRow(row);
			}
			// Every cursor is kept, open or not, for tests to inspect.
			cursors.add(cursor);
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The last path segment must be a decimal _id from query. A non-number throws
			// NumberFormatException, and an id out of range throws IndexOutOfBoundsException.
			File image = images.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
			return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are accepted and ignored: insert gives null, and delete and update give 0.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Writes a JPEG photo of one colour to the file. */
	public static File photo(File file, int width, int height, int color) throws IOException {
		// Parent folders are created first so that the output stream can open.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// try-with-resources closes the file even when compress throws.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return file;
	}

	public static void mountSdCard() {
		// Mounted storage lets code that checks for the SD card go on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source is known to the shadow player, with a 300 ms duration and no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** Brings up the preview surface of a SurfaceView, as the window does. */
	public static void surfaceUp(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// The callback list is copied, since a callback may add or remove callbacks while it runs.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			// Each callback is told the surface was created and then changed to 320 by 470, one
			// callback after another.
			callback.surfaceChanged(holder, 1, 320, 470);
		}
	}

	/** A landscape JPEG, as a camera takes it. */
	public static byte[] jpeg(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 120, 40));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Turns a category carousel to the category, as a fling that settles there does. */
	public static void turnTo(CoverFlow carousel, int category) {
		// Picks a position near the middle of the Gallery's range that equals category modulo the
		// number of categories. With 6 categories, for example, MAX/2 = 1073741823, and 1073741823
		// % 6 = 3, which gives 1073741820; adding 5 selects the sixth entry.
		carousel.setSelection(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % Constant.CATEGORY.length + category);
	}

	/** A touch of one or more fingers, at x, y for each. */
	public static boolean touch(View view, int action, float... xy) {
		// Coordinates come in x, y pairs, and an odd trailing value is ignored.
		int fingers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids run from 0 upward in argument order.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The action is used as given, so a down or up for an extra finger must already carry its
		// pointer index. Both times are 0, the x and y precision 1, and everything else 0.
		MotionEvent event = MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		// Returns whether the view consumed the event.
		return view.dispatchTouchEvent(event);
	}
}
