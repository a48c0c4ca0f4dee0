/*
 * Tests the Snap camera screen with Device.DeviceCamera standing in for Camera; it keeps the
 * opened camera, collects picture callbacks in pictures and can act as if the camera were busy.
 * open builds the screen and hands it its surface, and shoot presses and releases the shutter and
 * then confirms focus, after which the screen asks for a picture. Results are read from
 * MyPrefsFile, from the captured MediaPlayers and from IMG_ files in pet_snap. The tests cover
 * sound, torch, upright saving, the nine-shot burst, a missing card, pinch zoom, a busy camera,
 * volume, persisted settings and navigation.
 */
package com.fenvotor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapTest {
	private SharedPreferences prefs;
	/**
	 * Every MediaPlayer created during the test, in creation order.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void device() {
		Device.mountSdCard();
		// The camera shadow's static state is reset so that pictures and the busy flag start fresh
		// in every test.
		Device.DeviceCamera.pictures.clear();
		Device.DeviceCamera.inUse = false;
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	}

	private Snap open() {
		Snap snap = Robolectric.buildActivity(Snap.class).setup().get();
		// The preview is checked as running after this call, so tests that need the camera go
		// through open.
		Device.surfaceUp(snap.findViewById(R.id.surfaceView));
		return snap;
	}

	private File[] photos() {
		// Only names that match the saved-photo pattern are counted, and a missing folder gives
		// null, which becomes an empty array.
		File[] photos = new File(Environment.getExternalStorageDirectory(), "pet_snap").listFiles((dir, name) -> name.matches("IMG_\\d{8}_\\d{9}\\.jpg"));
		return photos == null ? new File[0] : photos;
	}

	/** Presses and releases the shutter; the camera focuses and takes the first picture. */
	private void shoot(Snap snap) {
		View shutter = snap.findViewById(R.id.btnTakePhoto);
		Device.touch(shutter, MotionEvent.ACTION_DOWN, 10, 10);
		Device.touch(shutter, MotionEvent.ACTION_UP, 10, 10);
		// Confirming focus is what leads the screen to request the picture, whose callback then
		// lands in pictures.
		shadowOf(Device.DeviceCamera.opened).invokeAutoFocusCallback(true, Device.DeviceCamera.opened);
	}

	@Test
	public void shutterPlaysTheSoundLightsTheTorchAndSavesAnUprightPhoto() {
		// Sound on, a fixed cat sound at index 2, torch on and a stored volume of 3.
		prefs.edit().putBoolean("sound", true).putBoolean("random", false).putBoolean("flash", true)
				.putString("sound_path", Constant.AUDIO_PATH_CAT[2]).putFloat("volume", 3).commit();
		Snap snap = open();
		Camera camera = Device.DeviceCamera.opened;
		assertTrue(shadowOf(camera).isPreviewing());
		// nothing covers the preview before the first save's flash
		assertNull(snap.findViewById(R.id.imgSnapAnim).getBackground());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());

		View shutter = snap.findViewById(R.id.btnTakePhoto);
		Device.touch(shutter, MotionEvent.ACTION_DOWN, 10, 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse(Constant.AUDIO_PATH_CAT[2]), players.get(0).getSourceUri());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		AudioManager audio = (AudioManager) snap.getSystemService(Context.AUDIO_SERVICE);
		// Pressing alone plays the sound and sets the alarm stream to the stored volume of 3.
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

		Device.touch(shutter, MotionEvent.ACTION_UP, 10, 10);
		// Releasing the shutter turns the torch off before the focus and capture begin.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		Device.DeviceCamera.pictures.get(0).onPictureTaken(Device.jpeg(64, 48), camera);

		File[] photos = photos();
		assertEquals(1, photos.length);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(photos[0].getPath(), bounds);
		// A 64×48 JPEG is saved as 48×64, which shows the photo was rotated upright.
		assertEquals(48, bounds.outWidth);
		assertEquals(64, bounds.outHeight);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(photos[0].getPath()));
		assertEquals(Uri.fromFile(photos[0]), shadowOf(snap).getBroadcastIntents().get(0).getData());

		// the next press lets the last press's player go
		Device.touch(shutter, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void randomCanPlayEveryBuiltInSoundAndWithoutAChosenSoundTheShutterEffectPlays() {
		prefs.edit().putBoolean("sound", true).putBoolean("random", true).commit();
		Snap snap = open();
		// a draw at the top of the range the camera asks for plays the last sound
		snap.random = new Random() {
			@Override
			public int nextInt(int bound) {
				return bound - 1;
			}
		};
		Device.touch(snap.findViewById(R.id.btnTakePhoto), MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(Uri.parse(Constant.ALL_AUDIO_PATH[Constant.ALL_AUDIO_PATH.length - 1]), players.get(0).getSourceUri());

		prefs.edit().putBoolean("random", false).commit();
		Device.touch(open().findViewById(R.id.btnTakePhoto), MotionEvent.ACTION_DOWN, 10, 10);
		// With random off and no sound_path stored, the shutter falls back to the raw
		// effect_camera resource.
		assertEquals(Uri.parse("android.resource://com.fenvotor/" + R.raw.effect_camera), players.get(1).getSourceUri());
	}

	@Test
	public void nineTakesTwoQuickShotsAfterTheFirst() throws Exception {
		Snap snap = open();
		// The settings panel is opened, nine is switched on, and the panel is closed, because an
		// open panel keeps the shutter disabled.
		snap.findViewById(R.id.btnSetting).performClick();
		snap.findViewById(R.id.settingNineOff).performClick();
		snap.findViewById(R.id.btnSetting).performClick();
		Camera camera = Device.DeviceCamera.opened;
		shoot(snap);
		// The shutter stays disabled for the whole burst.
		assertFalse(snap.findViewById(R.id.btnTakePhoto).isEnabled());
		for (int shot = 0; shot < 3; shot++) {
			// the shots of a burst come within a second
			Thread.sleep(10);
			Device.DeviceCamera.pictures.get(shot).onPictureTaken(Device.jpeg(64, 48), camera);
			// Confirming focus after the first and second pictures triggers the next one; the
			// third ends the burst.
			if (shot < 2) shadowOf(camera).invokeAutoFocusCallback(true, camera);
		}
		Host.waitFor(() -> photos().length == 3);
		assertEquals(3, Device.DeviceCamera.pictures.size());
		// Exactly three pictures are requested, and the shutter is enabled again afterwards.
		assertTrue(snap.findViewById(R.id.btnTakePhoto).isEnabled());
	}

	@Test
	public void withoutAnSdCardNothingIsSavedAndItSaysSo() {
		Snap snap = open();
		// The card is removed after the screen opens, so the check happens at save time.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shoot(snap);
		Device.DeviceCamera.pictures.get(0).onPictureTaken(Device.jpeg(64, 48), Device.DeviceCamera.opened);
		assertEquals(snap.getString(R.string.str_no_sdcard), ShadowToast.getTextOfLatestToast());
		assertEquals(0, photos().length);
	}

	@Test
	public void pinchZooms() {
		Snap snap = open();
		View surface = snap.findViewById(R.id.surfaceView);
		Device.touch(surface, MotionEvent.ACTION_DOWN, 100, 100);
		Device.touch(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		Device.touch(surface, MotionEvent.ACTION_MOVE, 50, 100, 350, 100);
		// Spreading two fingers from 100 px to 300 px apart sets zoom 3.
		assertEquals(3, Device.DeviceCamera.opened.getParameters().getZoom());
		// fingers held at the same spread keep the zoom
		Device.touch(surface, MotionEvent.ACTION_MOVE, 50, 100, 350, 100);
		assertEquals(3, Device.DeviceCamera.opened.getParameters().getZoom());
		Device.touch(surface, MotionEvent.ACTION_MOVE, 0, 100, 2000, 100);
		// An extreme 2000 px spread is clamped to the camera's maximum zoom.
		assertEquals(Device.DeviceCamera.opened.getParameters().getMaxZoom(), Device.DeviceCamera.opened.getParameters().getZoom());
	}

	@Test
	public void aCameraInUseLeavesTheScreenOpenAndItsControlsHarmless() {
		// With the camera busy, the shutter and pinch must neither crash the screen nor close it.
		Device.DeviceCamera.inUse = true;
		Snap snap = open();
		View shutter = snap.findViewById(R.id.btnTakePhoto);
		Device.touch(shutter, MotionEvent.ACTION_DOWN, 10, 10);
		Device.touch(shutter, MotionEvent.ACTION_UP, 10, 10);
		View surface = snap.findViewById(R.id.surfaceView);
		Device.touch(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		Device.touch(surface, MotionEvent.ACTION_MOVE, 50, 100, 350, 100);
		assertFalse(snap.isFinishing());
	}

	@Test
	public void volumeKeysAndButtonsMoveTheStoredVolumeWithinItsRange() {
		Snap snap = open();
		AudioManager audio = (AudioManager) snap.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		ImageView bar = snap.findViewById(R.id.imgSeekBar);

		assertTrue(snap.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		// the stored volume starts at the top of the range, one below the stream's maximum
		assertEquals(max - 1 - max / 10f, prefs.getFloat("volume", -1), 0.001f);
		for (int i = 0; i < 20; i++) snap.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// Twenty more presses reach the bottom, where the value is clamped at 0.
		assertEquals(0, prefs.getFloat("volume", -1), 0.001f);
		// The bar's image at zero, kept to check later that the bar redraws.
		Object empty = bar.getBackground().getConstantState();
		// one step up is stored as it is, a fraction of a whole step of the stream
		snap.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(max / 10f, prefs.getFloat("volume", -1), 0.001f);

		View plus = snap.findViewById(R.id.volPlus);
		Device.touch(plus, MotionEvent.ACTION_DOWN, 10, 10);
		// Holding plus for two seconds keeps stepping up until the value is clamped at max − 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Device.touch(plus, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(max - 1, prefs.getFloat("volume", -1), 0.001f);
		assertNotSame(empty, bar.getBackground().getConstantState());
	}

	@Test
	public void settingsPanelTogglesAreKeptAndShownAgain() {
		ActivityController<Snap> controller = Robolectric.buildActivity(Snap.class).setup();
		Snap snap = controller.get();
		View panel = snap.findViewById(R.id.settingLayout);
		snap.findViewById(R.id.btnSetting).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// While the panel is open, the shutter is disabled.
		assertFalse(snap.findViewById(R.id.btnTakePhoto).isEnabled());

		// Each tap hits the view for the current state and flips that setting: the Off views turn
		// sound, flash and nine on, and settingRandom turns random off.
		snap.findViewById(R.id.settingSoundOff).performClick();
		snap.findViewById(R.id.settingRandom).performClick();
		snap.findViewById(R.id.settingFlashOff).performClick();
		snap.findViewById(R.id.settingNineOff).performClick();
		assertTrue(prefs.getBoolean("sound", false));
		assertFalse(prefs.getBoolean("random", true));
		assertTrue(prefs.getBoolean("flash", false));
		assertTrue(prefs.getBoolean("nine", false));
		snap.findViewById(R.id.btnSetting).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(snap.findViewById(R.id.btnTakePhoto).isEnabled());
		controller.pause().stop().destroy();

		// A rebuilt screen shows the stored states, so the panel reflects what was saved rather
		// than the defaults.
		Snap again = Robolectric.buildActivity(Snap.class).setup().get();
		assertEquals(View.VISIBLE, again.findViewById(R.id.settingSound).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.settingRandomOff).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.settingFlash).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.settingNine).getVisibility());
	}

	@Test
	public void previewOpensTheAlbumSoundOpensTheListBackCloses() {
		Snap snap = open();
		snap.findViewById(R.id.btnSoundSetting).performClick();
		// The sound button opens AudioList without ending the camera.
		assertEquals(AudioList.class.getName(), shadowOf(snap).getNextStartedActivity().getComponent().getClassName());
		snap.findViewById(R.id.imgPreview).performClick();
		Intent album = shadowOf(snap).getNextStartedActivity();
		assertEquals(PhotoList.class.getName(), album.getComponent().getClassName());
		// The preview opens PhotoList marked as coming from the camera and ends Snap, which is
		// what lets the album's back button return here.
		assertTrue(album.getBooleanExtra(Constant.BUNDLE_PAGE, false));
		assertTrue(snap.isFinishing());

		Snap other = open();
		other.findViewById(R.id.btnBack).performClick();
		assertTrue(other.isFinishing());
	}
}
