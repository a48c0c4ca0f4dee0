/*
 * Tests RecordList and DeleteDialog over a recordings folder that holds two .3gp files and a text
 * file. Every MediaPlayer created is captured through a create listener into players, in creation
 * order, so a test can follow each player by its index. row builds a fresh row view from the
 * adapter, and find uses it to locate a file name's position. The main test covers the
 * chosen-sound mark, playback, letting players go on a retap or an error, the values handed to
 * Snap, and deletion through the dialog; the others cover the dialog's non-deleting exits and how
 * the list ends.
 */
package com.fenvotor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordListTest {
	private File folder;
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void recordings() throws Exception {
		Device.mountSdCard();
		// The listener is set for each test, so players only holds the players created during the
		// current test.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		folder = new File(Environment.getExternalStorageDirectory(), "pet_snap/AudioRecorder");
		folder.mkdirs();
		new File(folder, "錄音_001.3gp").createNewFile();
		new File(folder, "錄音_002.3gp").createNewFile();
		// notes.txt is not a recording and has to stay out of the list, which is why the count is
		// 2.
		new File(folder, "notes.txt").createNewFile();
	}

	/**
	 * Passing no convertView builds a new view that reflects the adapter's current state rather
	 * than the row shown on screen.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Returns -1 when no row shows the name.
	 */
	private static int find(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((TextView) row(list, i).findViewById(R.id.textAudioFilename)).getText().toString().equals(name)) return i;
		return -1;
	}

	@Test
	public void listsRecordingsPlaysTheTappedOneAndDeletesThroughTheDialog() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		// Presetting sound_path to 002 in MyPrefsFile is what puts the play mark on that row.
		prefs.edit().putString("sound_path", new File(folder, "錄音_002.3gp").getAbsolutePath()).commit();
		ActivityController<RecordList> controller = Robolectric.buildActivity(RecordList.class).setup();
		RecordList recordings = controller.get();
		ListView list = recordings.findViewById(R.id.audio_list);
		assertEquals(2, list.getAdapter().getCount());
		int first = find(list, "錄音_001.3gp"), second = find(list, "錄音_002.3gp");
		assertEquals(View.VISIBLE, row(list, second).findViewById(R.id.play).getVisibility());
		assertEquals(View.INVISIBLE, row(list, first).findViewById(R.id.play).getVisibility());

		// A tap stores the tapped file's path as the sound and turns random off.
		list.performItemClick(null, first, first);
		assertEquals(new File(folder, "錄音_001.3gp").getAbsolutePath(), prefs.getString("sound_path", ""));
		// the rows on screen move the mark to the tapped one
		Host.waitFor(() -> list.getChildAt(first).findViewById(R.id.play).getVisibility() == View.VISIBLE
				&& list.getChildAt(second).findViewById(R.id.play).getVisibility() != View.VISIBLE);
		assertFalse(prefs.getBoolean("random", true));
		// Playback starts later, so the test waits until exactly one player has been created and
		// has started.
		Host.waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		// a second tap lets the first tap's player go
		list.performItemClick(null, first, first);
		// players.get(1) is the player created by this second tap.
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// a player that fails, as a device's does, is let go without an illegal call
		players.get(1).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		players.get(1).invokeErrorListener(1, 0);
		// After this, Snap's static fields hold the chosen file's name and the flag to show it.
		assertTrue(Snap.showAudioPath);
		assertEquals("錄音_001.3gp", Snap.audioPath);

		row(list, second).findViewById(R.id.delete).performClick();
		Intent delete = shadowOf(recordings).getNextStartedActivity();
		assertEquals(DeleteDialog.class.getName(), delete.getComponent().getClassName());
		// The delete button opens DeleteDialog with both the full path and the bare name.
		assertEquals(new File(folder, "錄音_002.3gp").getAbsolutePath(), delete.getStringExtra(Constant.BUNDLE_RECORD_PATH));
		assertEquals("錄音_002.3gp", delete.getStringExtra(Constant.BUNDLE_RECORD_FILENAME));

		// the dialog deletes it once confirmed, and the list is fresh on return
		controller.pause();
		DeleteDialog dialog = Robolectric.buildActivity(DeleteDialog.class, delete).setup().get();
		assertEquals("錄音_002.3gp", ((TextView) dialog.findViewById(R.id.textAudioFilename)).getText().toString());
		dialog.findViewById(R.id.imgDelete).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.confirmDeleteLayout).getVisibility());
		// The first tap only shows the confirmation, and the file stays on disk until OK is
		// pressed.
		assertTrue(new File(folder, "錄音_002.3gp").exists());
		dialog.findViewById(R.id.imgDeleteOK).performClick();
		assertTrue(dialog.isFinishing());
		assertFalse(new File(folder, "錄音_002.3gp").exists());
		controller.resume();
		// On resume the list reloads from disk, so the deleted file no longer appears.
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void deleteDialogKeepsTheFileOnCancelCloseAndBack() {
		File kept = new File(folder, "錄音_001.3gp");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeleteDialog.class)
				.putExtra(Constant.BUNDLE_RECORD_PATH, kept.getAbsolutePath()).putExtra(Constant.BUNDLE_RECORD_FILENAME, kept.getName());

		// Cancel, close and back each finish the dialog without deleting, which the final exists
		// check confirms.
		DeleteDialog cancel = Robolectric.buildActivity(DeleteDialog.class, intent).setup().get();
		cancel.findViewById(R.id.imgDelete).performClick();
		cancel.findViewById(R.id.imgDeleteCancel).performClick();
		assertTrue(cancel.isFinishing());

		DeleteDialog close = Robolectric.buildActivity(DeleteDialog.class, intent).setup().get();
		close.findViewById(R.id.imgClose).performClick();
		assertTrue(close.isFinishing());

		DeleteDialog back = Robolectric.buildActivity(DeleteDialog.class, intent).setup().get();
		back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(back.isFinishing());
		assertTrue(kept.exists());
	}

	@Test
	public void carouselAndBackEndTheList() throws Exception {
		RecordList recordings = Robolectric.buildActivity(RecordList.class).setup().get();
		Device.turnTo(recordings.findViewById(R.id.coverflow), Constant.CATEGOTY_ANIMAL);
		// The carousel finishes the list from a later message, with the category as its result
		// code.
		Host.waitFor(recordings::isFinishing);
		assertEquals(Constant.CATEGOTY_ANIMAL, shadowOf(recordings).getResultCode());

		RecordList other = Robolectric.buildActivity(RecordList.class).setup().get();
		other.findViewById(R.id.btnBack).performClick();
		assertTrue(other.isFinishing());
		// Back ends the list with -1, the value of Activity.RESULT_OK.
		assertEquals(-1, shadowOf(other).getResultCode());
	}
}
