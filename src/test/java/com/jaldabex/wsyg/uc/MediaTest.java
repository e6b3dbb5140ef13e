/*
 * Tests media, dialogs and links as the engine triggers them. Sounds are started and stopped
 * through the shared sound arrays and updateSound. They are played from the SD copy or from the
 * assets, and a video id shows the video view. The tests also cover the photo picker's results
 * reaching the engine as command 10, and the exit dialogs that kill the process only when
 * confirmed. The remaining tests cover the installer and link intents. device gives every media
 * file a shadow player, and sdCardWithSounds adds the SD copy of the sounds when a test needs it.
 */
package com.jaldabex.wsyg.uc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import common.MainView;
import common.PlatformMessage;
import common.Sound;

import host.ShadowMainView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

/** Sound and video, photo, dialogs and links. */
public class MediaTest extends GameHarness {
	private File sd;

	/** The media player knows every file: one second long, ready at once. */
	@Before
	public void device() {
		// Every source is known to the shadow player as 1000 ms long with no preparation delay, so
		// playback starts at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		sd = Environment.getExternalStorageDirectory();
	}

	/** The game's resources are on a mounted SD card with room to spare, sounds 1 to 12 and video 251 among them. */
	private void sdCardWithSounds(int freeBlocks) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(sd, freeBlocks, freeBlocks, freeBlocks);
		// Sound files are named by their id under folder 13 of the SD resource path.
		File sounds = new File(sd, "mofun/wsyg/1001/res/13");
		sounds.mkdirs();
		for (int id = 1; id <= 12; id++) {
			// One byte is enough, because the shadow player never decodes the file.
			write(new File(sounds, id + ".mp3"), new byte[] { 1 });
		}
		write(new File(sounds, "251.mp4"), new byte[] { 1 });
	}

	private static void write(File file, byte[] data) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}

	/** The engine writes a request into the sound arrays it got, then calls updateSound. */
	private static void engineAsks(int id, int state, int loop) {
		// Ids beyond the shadow's arrays, such as 300, skip the write, but updateSound is still
		// called.
		if (id < ShadowMainView.soundState.length) {
			ShadowMainView.soundState[id] = state;
			ShadowMainView.soundLoop[id] = loop;
		}
		Sound.updateSound("" + id);
	}

	private static MediaPlayer player(int id) {
		// The map is keyed by the sound id as an Integer.
		return (MediaPlayer) ((Map<Integer, ?>) Sound.s_playerMap).get(id);
	}

	private static AlertDialog confirm(int button) {
		// The first idle lets the dialog show; the later idle and GL wait run whatever the click
		// posted.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
		waitGl();
		return dialog;
	}

	@Test
	public void soundsPlayFromTheSdCardStopAndMakeRoomPastTenPlayers() throws Exception {
		sdCardWithSounds(1000);
		launchAndStart();
		// Loop -1 makes the player loop; after handling the request, the state and loop slots are
		// reset to 0.
		engineAsks(1, 1, -1);
		assertTrue(player(1).isPlaying());
		assertTrue(player(1).isLooping());
		assertEquals(0, ShadowMainView.soundState[1]);
		assertEquals(0, ShadowMainView.soundLoop[1]);

		// State 2 stops the sound and rewinds it to the start.
		engineAsks(1, 2, 0);
		assertFalse(player(1).isPlaying());
		assertEquals(0, player(1).getCurrentPosition());
		// Eleven more sounds (2 to 12) push past ten players, so the stopped player 1 is released
		// and only ids 2 to 12 remain.
		for (int id = 2; id <= 12; id++) {
			engineAsks(id, 1, 0);
		}
		assertNull("the idle player is released", player(1));
		assertEquals(11, Sound.s_playerMap.size());
		// Id 300 has no file, so no player is added.
		engineAsks(300, 1, 0);
		assertEquals(11, Sound.s_playerMap.size());
	}

	@Test
	public void withoutTheSdCopySoundsComeFromTheAssetsAndPauseResumesOnlyWhatPlayed() {
		launchAndStart();
		engineAsks(1, 1, 0);
		assertTrue(player(1).isPlaying());
		assertFalse(player(1).isLooping());

		// Resume restarts player 1 because it was playing when the pause came.
		controller.pause();
		assertFalse(player(1).isPlaying());
		controller.resume();
		waitGl();
		assertTrue(player(1).isPlaying());
	}

	@Test
	public void videoPlaysOnTheShownVideoViewWhichTakesTheTouches() throws Exception {
		sdCardWithSounds(1000);
		launchAndStart();
		// Id 251 is the video, which plays on the video view and makes it visible.
		engineAsks(251, 1, 0);
		idle();
		assertTrue(player(251).isPlaying());
		assertEquals(View.VISIBLE, MainView.s_videoView.getVisibility());
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		waitGl();
		// While the video shows, touches go to it and never reach the engine.
		assertFalse(ShadowMainView.calls.toString().contains("NativeMouseEvent"));
	}

	/** The device's media store: each image's row gives its file in the DATA column. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * File path given as the DATA column of the single row.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets the same single row, whatever the uri.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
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

	@Test
	public void pickedPhotoFileOrContentIsSentAsCommand10AndACancelSendsNothing() throws Exception {
		launchAndStart();
		// GetPhoto starts a pick for result with the request code that Main.onActivityResult
		// checks.
		engineCalls("common.MainView", "GetPhoto");
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(564323, pick.requestCode);

		File photo = new File(main.getCacheDir(), "photo.jpg");
		write(photo, new byte[] { 5, 6, 7 });
		// A cancel, then a file uri, then a content uri: only the last two give messages.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		MediaStoreProvider.path = photo.getPath();
		// Registering the provider under the "media" authority lets the content uri resolve to the
		// file path.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertEquals(2, received(10).size());
		for (PlatformMessage sent : received(10)) {
			// Command 10 carries the byte count, then the photo's bytes.
			assertEquals(3, sent.getInt());
			assertArrayEquals(new byte[] { 5, 6, 7 }, sent.getBytes(3));
		}
	}

	@Test
	public void dialogsExitTheGameOnlyWhenConfirmed() throws Exception {
		// Only 100 free blocks, so the surface start shows the low-space dialog.
		sdCardWithSounds(100);
		launchAndStart();
		// The negative button keeps the game running; the positive one kills the process.
		AlertDialog lowSpace = confirm(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("SD卡空间不足", shadowOf(lowSpace).getTitle().toString());
		assertFalse("继续 stays", ShadowProcess.wasKilled(Process.myPid()));
		// Checking the space again shows the dialog a second time, so the positive button can be
		// tested.
		engineCalls("common.MainView", "checkSdCardSpace", sd);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertTrue("清理 exits", ShadowProcess.wasKilled(Process.myPid()));

		for (String dialog : new String[] { "restartGame", "NoSdCardAndExitGame" }) {
			// Clearing the killed list between rounds makes each dialog prove its own kill.
			ShadowProcess.clearKilledProcesses();
			engineCalls("common.MainView", dialog);
			confirm(DialogInterface.BUTTON_POSITIVE);
			assertTrue(dialog, ShadowProcess.wasKilled(Process.myPid()));
		}
		assertTrue(main.isFinishing());
	}

	@Test
	public void installerAndLinksStartTheirActivities() throws Exception {
		launchAndStart();
		File apk = new File(main.getCacheDir(), "update.apk");
		write(apk, new byte[] { 1 });
		// The install intent carries the apk's file uri and the package-archive type; the process
		// is killed once the GL queue has run.
		engineCalls("common.MainView", "InstallApk", apk.getPath());
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		waitGl();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		// openUrl opens the link in a view intent.
		engineCalls("common.MainRender", "openUrl", "http://game.example/news");
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://game.example/news", link.getDataString());
	}
}
