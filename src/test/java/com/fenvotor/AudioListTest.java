/*
 * Robolectric tests of the AudioList screen. They cover its category carousel, the sound list and
 * its play mark, and a tap that saves and plays a sound. They also cover the Snap screen's toast
 * that announces the choice, and the sixth carousel entry that starts MediaRecord for a result.
 * @Before mounts the SD card through Device, records every ShadowMediaPlayer that is created, and
 * opens the MyPrefsFile preferences the screens share.
 */
package com.fenvotor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioListTest {
	private SharedPreferences prefs;
	/**
	 * Shadows are collected in creation order, so index 0 is the first player made during the
	 * test.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void device() {
		Device.mountSdCard();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	}

	private static String name(ListView list, int row) {
		// Builds a fresh row view from the adapter, so this sees the adapter's state rather than
		// the rows on screen.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.textAudioFilename)).getText().toString();
	}

	private static boolean marked(ListView list, int row) {
		// A row is marked when its play view is visible.
		return list.getAdapter().getView(row, null, list).findViewById(R.id.play).getVisibility() == View.VISIBLE;
	}

	@Test
	public void carouselPicksTheCategoryAndATapSavesPlaysAndIsAnnounced() throws Exception {
		// Bird sound 3 is saved and random is on. The assertions that follow show the screen still
		// opens on the 10 dog sounds, with row 3 unmarked.
		prefs.edit().putString("sound_path", Constant.AUDIO_PATH_BIRD[3]).putBoolean("random", true).commit();
		AudioList sounds = Robolectric.buildActivity(AudioList.class).setup().get();
		ListView list = sounds.findViewById(R.id.audio_list);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals(sounds.getString(R.string.audio_dog_01), name(list, 0));
		assertFalse(marked(list, 3));

		Device.turnTo(sounds.findViewById(R.id.coverflow), Constant.CATEGOTY_BIRD);
		Host.waitFor(() -> name(list, 0).equals(sounds.getString(R.string.audio_bird_01)));
		// Once the carousel shows birds, the saved bird path marks row 3.
		assertTrue(marked(list, 3));

		// A null view with position 5 and id 5 runs the list's item click listener.
		list.performItemClick(null, 5, 5);
		assertEquals(Constant.AUDIO_PATH_BIRD[5], prefs.getString("sound_path", ""));
		assertFalse(prefs.getBoolean("random", true));
		assertTrue(marked(list, 5));
		// the rows on screen move the mark to the tapped one
		Host.waitFor(() -> list.getChildAt(5 - list.getFirstVisiblePosition()).findViewById(R.id.play).getVisibility() == View.VISIBLE
				&& list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.play).getVisibility() != View.VISIBLE);
		Host.waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// The player's source is the tapped sound's path parsed as a Uri.
		assertEquals(Uri.parse(Constant.AUDIO_PATH_BIRD[5]), players.get(0).getSourceUri());
		// a player that fails, as a device's does, is let go without an illegal call
		players.get(0).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		// 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN; the extra code is 0.
		players.get(0).invokeErrorListener(1, 0);

		// the camera screen then announces the chosen sound, once
		Robolectric.buildActivity(Snap.class).setup();
		assertEquals(sounds.getString(R.string.str_audio_chosen) + " " + sounds.getString(R.string.audio_bird_06), ShadowToast.getTextOfLatestToast());
		// showAudioPath is false after the toast, so a later Snap does not announce again.
		assertFalse(Snap.showAudioPath);
	}

	@Test
	public void sixthCategoryOpensTheRecorderWhoseResultPicksACategoryOrCloses() throws Exception {
		ActivityController<AudioList> controller = Robolectric.buildActivity(AudioList.class).setup();
		AudioList sounds = controller.get();
		ShadowActivity shadow = shadowOf(sounds);
		// Index 5 is the sixth category.
		Device.turnTo(sounds.findViewById(R.id.coverflow), 5);
		Host.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult recorder = shadow.getNextStartedActivityForResult();
		assertEquals(MediaRecord.class.getName(), recorder.intent.getComponent().getClassName());

		// A category as the result code makes the list show that category, and the screen stays
		// open.
		shadow.receiveResult(recorder.intent, Constant.CATEGOTY_SONORANT, null);
		ListView list = sounds.findViewById(R.id.audio_list);
		assertEquals(sounds.getString(R.string.audio_sonorant_01), name(list, 0));
		assertFalse(sounds.isFinishing());

		// REQUEST_CLOSE as the result code finishes AudioList.
		shadow.receiveResult(recorder.intent, AudioList.REQUEST_CLOSE, null);
		assertTrue(sounds.isFinishing());
	}
}
