/*
 * Checks what launching Main and starting its surface do. Launch sets the statics, lays out the
 * views and shows the SDK's init dialog, which the SDK's answer closes. A surface start picks the
 * resource folder, on the SD card when one is mounted with enough space and in the app's data
 * folder otherwise. It then settles which engine library and code version to use, loads the engine
 * and sends the device details as command 1. Later frames update and draw unless the game is
 * paused.
 */
package com.jaldabex.wsyg.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;

import cn.uc.gamesdk.UCGameSDK;

import common.MainView;
import common.PlatformMessage;

import host.Display;
import host.ShadowMainView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Launch, surface start, frames. */
public class LaunchTest extends GameHarness {
	/**
	 * Creates missing parent folders first, because the resource folders do not exist on a fresh
	 * device.
	 */
	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void launchSetsTheStaticsBuildsTheViewsAndTheSdkAnswerClosesTheInitDialog() {
		launch();
		assertSame(main, MainView.s_context);
		assertTrue(MainView.s_platform != null && MainView.s_handler != null);
		assertSame(MainView.s_gameView.getParent(), MainView.s_textView.getParent());
		assertSame(MainView.s_gameView.getParent(), MainView.s_videoView.getParent());
		assertEquals(View.INVISIBLE, MainView.s_videoView.getVisibility());
		assertEquals(View.INVISIBLE, MainView.s_textView.getVisibility());

		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在初始化", shadowOf(dialog).getMessage().toString());
		assertFalse("the SDK's answer closes it", dialog.isShowing());
		assertEquals(545133, UCGameSDK.defaultSDK().gameParamInfo.gameId);
	}

	@Test
	public void surfaceStartOnTheSdCardLoadsTheEngineAndSendsTheDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		// 1000 free blocks is enough room; MediaTest shows that 100 brings up the low-space dialog
		// instead.
		ShadowStatFs.registerStats(sd, 1000, 1000, 1000);
		ShadowBuild.setModel("MI 2");
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setLine1Number("13800138000");
		shadowOf(phone).setSimSerialNumber("89860012345678901234");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512 MiB available is reported below as "512", so the memory is sent in megabytes (512 *
		// 1024 * 1024 / 1048576).
		memory.availMem = 512L * 1024 * 1024;
		ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activities).setMemoryInfo(memory);
		// An external engine of an older Code-Version than the apk's is moved in, then dropped.
		String resPath = sd.getPath() + "/mofun/wsyg/1001/res/";
		File externalSo = new File(resPath + "1001_libmain.so");
		write(externalSo, "old engine");
		// Code-Version 0 is older than the apk's own version, which is 1, as the data-folder test
		// shows.
		write(new File(resPath + "config.txt"), "Code-Version=0\n");

		launch();
		Display.start(MainView.s_gameView, 1);

		assertEquals(resPath, MainView.s_resPath);
		// The engine is initialised with the apk path, the resource path, and the size and density
		// the display reports.
		assertTrue(ShadowMainView.calls.contains("Nativeinit " + main.getApplicationInfo().sourceDir + " "
				+ resPath + " 470x320 160"));
		// The outdated external library is deleted and not copied into the data folder.
		assertFalse(externalSo.exists());
		assertFalse(new File(main.getApplicationInfo().dataDir + "/res/1001_libmain.so").exists());
		assertTrue(MainView.s_isLoadSo);
		// Command 1 carries the model, line number, SIM serial and free memory as strings, in that
		// order.
		PlatformMessage device = receivedOnce(1);
		assertEquals("MI 2", device.getString());
		assertEquals("13800138000", device.getString());
		assertEquals("89860012345678901234", device.getString());
		assertEquals("512", device.getString());
	}

	@Test
	public void aFailedCopyOfTheExternalEngineKeepsItForTheNextStartAndLoadsTheBuiltInOne() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sd = Environment.getExternalStorageDirectory();
		ShadowStatFs.registerStats(sd, 1000, 1000, 1000);
		File externalSo = new File(sd.getPath() + "/mofun/wsyg/1001/res/1001_libmain.so");
		write(externalSo, "new engine");
		// Code-Version 2 is newer than the apk's, so this library would be moved in.
		write(new File(externalSo.getParent(), "config.txt"), "Code-Version=2\n");
		// the copy can't be written: a folder stands where it goes
		new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/res/1001_libmain.so").mkdirs();

		// The copy fails, so the external library stays for a later start and the engine still
		// loads.
		launchAndStart();
		assertTrue(externalSo.exists());
		assertTrue(MainView.s_isLoadSo);
	}

	@Test
	public void surfaceStartWithoutSdCardUsesTheDataDirAndKeepsTheApkCodeVersion() throws Exception {
		// With no SD card mounted, resources are taken from the data folder.
		File config = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/res/config.txt");
		write(config, "Code-Version=5\n");

		launch();
		Display.start(MainView.s_gameView, 1);

		assertEquals(config.getParent() + "/", MainView.s_resPath);
		Properties written = new Properties();
		try (FileInputStream in = new FileInputStream(config)) {
			written.load(in);
		}
		// The stored version 5 is rewritten to the apk's own version, 1.
		assertEquals("1", written.getProperty("Code-Version"));
		assertEquals(1, received(1).size());
	}

	@Test
	public void framesUpdateAndDrawUnlessPausedAndSetTheMemoryLimitWhenAsked() {
		launchAndStart();
		// The surface start itself produces one size change, one update and one draw.
		assertTrue(ShadowMainView.calls.contains("NativeChange 470x320"));
		assertEquals(1, ShadowMainView.updates.get());
		assertEquals(1, ShadowMainView.draws.get());

		// When the engine asks for a memory limit, the next frame sets it.
		ShadowMainView.limitMemory = true;
		drawFrame();
		assertEquals(2, ShadowMainView.draws.get());
		assertTrue(ShadowMainView.calls.contains("SetMemoryLimit 0"));

		// Once paused, a frame neither draws nor raises the count.
		MainView.setGameState(true);
		drawFrame();
		assertEquals(2, ShadowMainView.draws.get());
	}
}
