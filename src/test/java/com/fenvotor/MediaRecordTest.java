/*
 * Exercises the MediaRecord recording screen under Robolectric, with Device.DeviceRecorder
 * standing in for MediaRecorder and exposing the last recorder made and a hook that makes one of
 * its calls fail. startRecording builds the screen, presses start and accepts the confirmation, so
 * most tests begin mid-recording and then read the recorder's shadow and the buttons. The tests
 * cover choosing the output name and settings, the level meter, a normal stop, a failed start, an
 * empty stop, the three-second limit, teardown while recording, a missing card, and the result
 * codes the list, carousel and back button end the screen with.
 */
package com.fenvotor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.DeviceRecorder.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaRecordTest {

	/**
	 * The recorder shadow's static fields would carry over between tests, so the last recorder is
	 * cleared and the failure hook is set back before each one.
	 */
	@Before
	public void device() {
		Device.mountSdCard();
		Device.DeviceRecorder.last = null;
		Device.DeviceRecorder.failing = "";
	}

	/**
	 * Holds the controller of the screen that startRecording built last, so a test can drive that
	 * screen's lifecycle; every call replaces it.
	 */
	private ActivityController<MediaRecord> screen;

	/**
	 * Checks that the confirmation shows the recording message before accepting it, then idles the
	 * main looper so the work the click posted runs before the caller checks any state.
	 */
	private MediaRecord startRecording() {
		screen = Robolectric.buildActivity(MediaRecord.class).setup();
		MediaRecord recorder = screen.get();
		recorder.findViewById(R.id.btnStart).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(recorder.getString(R.string.str_msg_recording), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return recorder;
	}

	@Test
	public void recordsIntoTheFirstFreeNumberShowsTheLevelAndStops() throws Exception {
		// Because 錄音_001.3gp already exists, the recorder has to pick 002 as the first free
		// number.
		File folder = new File(Environment.getExternalStorageDirectory(), "pet_snap/AudioRecorder");
		folder.mkdirs();
		new File(folder, "錄音_001.3gp").createNewFile();

		MediaRecord recorder = startRecording();
		ShadowMediaRecorder shadow = shadowOf(Device.DeviceRecorder.last);
		assertEquals(new File(folder, "錄音_002.3gp").getPath(), shadow.getOutputPath());
		assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadow.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadow.getAudioEncoder());
		// The 3000 ms limit is the one that threeSecondsStopTheRecording triggers through the info
		// listener.
		assertEquals(3000, shadow.getMaxDuration());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.btnStop).getVisibility());
		assertEquals(View.INVISIBLE, recorder.findViewById(R.id.btnStart).getVisibility());

		ImageView level = recorder.findViewById(R.id.micLevel);
		// Advancing the looper 300 ms lets the posted level task run at least once, so the meter
		// gets a background.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertNotNull(level.getBackground());

		recorder.findViewById(R.id.btnStop).performClick();
		// Stopping releases the recorder and toasts the save prefix followed by the exact output
		// path.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
		assertEquals(recorder.getString(R.string.str_filename_save) + shadow.getOutputPath(), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.btnStart).getVisibility());
	}

	@Test
	public void aBusyMicrophoneAStopBeforeAnySoundAndLeavingWhileRecordingEndCleanly() throws Exception {
		Device.DeviceRecorder.failing = "start";
		MediaRecord busy = startRecording();
		// When start fails, the recorder is still released, and the buttons return to their idle
		// layout.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(Device.DeviceRecorder.last).getState());
		assertEquals(View.VISIBLE, busy.findViewById(R.id.btnStart).getVisibility());
		assertEquals(View.INVISIBLE, busy.findViewById(R.id.btnStop).getVisibility());

		// the recorder has made its file, but stop finds nothing recorded in it
		Device.DeviceRecorder.failing = "stop";
		MediaRecord early = startRecording();
		File output = new File(shadowOf(Device.DeviceRecorder.last).getOutputPath());
		output.createNewFile();
		early.findViewById(R.id.btnStop).performClick();
		// An empty recording is deleted instead of being announced, so no toast appears and the
		// screen returns to its idle layout.
		assertFalse(output.exists());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, early.findViewById(R.id.btnStart).getVisibility());

		Device.DeviceRecorder.failing = "";
		MediaRecord left = startRecording();
		screen.pause().stop().destroy();
		// mHandler and micLevelTask are read by reflection, to show that destroying the screen
		// mid-recording leaves no level task queued.
		Handler handler = ReflectionHelpers.getField(left, "mHandler");
		assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(left, "micLevelTask")));
	}

	@Test
	public void threeSecondsStopTheRecording() {
		MediaRecord recorder = startRecording();
		MediaRecorder device = Device.DeviceRecorder.last;
		// Calls the listener that the screen registered, exactly as the device would on reaching
		// the duration limit.
		shadowOf(device).getInfoListener().onInfo(device, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(device).getState());
		assertEquals(View.VISIBLE, recorder.findViewById(R.id.btnStart).getVisibility());
	}

	@Test
	public void withoutAnSdCardItSaysSo() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		MediaRecord recorder = startRecording();
		// The confirmation still appears, but accepting it with storage removed creates no
		// recorder and opens the no-card dialog instead.
		assertNull(Device.DeviceRecorder.last);
		assertEquals(recorder.getString(R.string.str_no_sdcard), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void listOpensRecordingsCarouselAndBackReturnResults() throws Exception {
		MediaRecord recorder = Robolectric.buildActivity(MediaRecord.class).setup().get();
		ShadowActivity shadow = shadowOf(recorder);
		recorder.findViewById(R.id.btnList).performClick();
		ShadowActivity.IntentForResult list = shadow.getNextStartedActivityForResult();
		assertEquals(RecordList.class.getName(), list.intent.getComponent().getClassName());
		// A result from RecordList is passed straight back: the screen finishes with the same code
		// it received.
		shadow.receiveResult(list.intent, Constant.CATEGOTY_CAT, null);
		assertTrue(recorder.isFinishing());
		assertEquals(Constant.CATEGOTY_CAT, shadow.getResultCode());

		MediaRecord other = Robolectric.buildActivity(MediaRecord.class).setup().get();
		Device.turnTo(other.findViewById(R.id.coverflow), Constant.CATEGOTY_BIRD);
		// The carousel ends the screen from a later message, so the test keeps running the looper
		// until the screen is finishing.
		Host.waitFor(other::isFinishing);
		assertEquals(Constant.CATEGOTY_BIRD, shadowOf(other).getResultCode());

		MediaRecord third = Robolectric.buildActivity(MediaRecord.class).setup().get();
		third.findViewById(R.id.btnBack).performClick();
		assertTrue(third.isFinishing());
		// Back ends the screen with AudioList.REQUEST_CLOSE rather than with a category.
		assertEquals(AudioList.REQUEST_CLOSE, shadowOf(third).getResultCode());
	}
}
