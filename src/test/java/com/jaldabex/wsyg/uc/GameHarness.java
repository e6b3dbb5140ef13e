package com.jaldabex.wsyg.uc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.uc.gamesdk.UCGameSDK;

import common.AudioCenter;
import common.MainView;
import common.PlatformMessage;
import common.Sound;

import host.Display;
import host.ShadowMainView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Starts the game as the device does; the test stands for the engine and calls its entry points. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public abstract class GameHarness {
	protected ActivityController<Main> controller;
	protected Main main;

	/**
	 * The tests share the MainView, Sound and SDK statics in one JVM. Clearing them lets each
	 * launch start as a fresh process would.
	 */
	@Before
	public void resetStatics() {
		ShadowMainView.reset();
		MainView.s_context = null;
		MainView.s_isLoadSo = false;
		MainView.s_isGamePause = false;
		Sound.s_playerMap.clear();
		Sound.s_isSdResExist = false;
		// Set by reflection, which works whatever the field's access.
		ReflectionHelpers.setStaticField(AudioCenter.class, "audioCenter", null);
		ReflectionHelpers.setStaticField(UCGameSDK.class, "s_sdk", null);
	}

	/** Ends backGameUpdate's loop, should a test leave the game paused. */
	@After
	public void unpause() {
		MainView.s_isGamePause = false;
	}

	protected Main launch() {
		// setup() runs create, start and resume, so the resumed state is in place on return.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		return main;
	}

	/** Launches the game and starts its surface, which loads the engine. */
	protected Main launchAndStart() {
		launch();
		// Starting the surface loads the engine. idle then runs what that posted to the main
		// thread.
		Display.start(MainView.s_gameView, 1);
		idle();
		return main;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for what was queued on the GL thread, where messages reach the engine. */
	protected static void waitGl() {
		Display.waitGlThread(MainView.s_gameView);
	}

	/** The display shows one frame of the game view. */
	protected static void drawFrame() {
		Display.onGlThread(MainView.s_gameView, () -> Display.renderer(MainView.s_gameView).onDrawFrame(Display.GL));
	}

	/** Waits up to five seconds for what another thread does. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms and gives up after 5000 ms without failing. The caller's assert then
		// reports the timeout.
		for (int waited = 0; !done.getAsBoolean() && waited < 5000; waited += 20) {
			Thread.sleep(20);
		}
	}

	/** Calls a static entry point as the engine does through JNI, whatever its access. */
	protected static Object engineCalls(String className, String name, Object... args) throws Exception {
		// Takes the first declared method with that name and argument count. Same-arity overloads
		// are not told apart, and inherited methods are not searched.
		for (Method method : Class.forName(className).getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				// A null receiver, so only static methods can be called this way.
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The engine sends a message: PlatformManager.rcvData with its bytes. */
	protected static void engineSends(PlatformMessage message) throws Exception {
		byte[] data = message.getData();
		engineCalls("common.PlatformManager", "rcvData", data, data.length);
	}

	protected static PlatformMessage command(int cmdId) {
		PlatformMessage message = new PlatformMessage();
		message.setCmdId(cmdId);
		return message;
	}

	/** The messages the engine got with this command id, each ready to read after the id. */
	protected static List<PlatformMessage> received(int cmdId) {
		// Waits first, so messages still queued on the GL thread are counted.
		waitGl();
		List<PlatformMessage> found = new ArrayList<PlatformMessage>();
		// Locked because the GL thread may append while this reads.
		synchronized (ShadowMainView.messages) {
			for (byte[] data : ShadowMainView.messages) {
				PlatformMessage message = new PlatformMessage();
				message.setData(data, data.length);
				message.rcv();
				if (message.getCmdId() == cmdId) {
					found.add(message);
				}
			}
		}
		return found;
	}

	protected static PlatformMessage receivedOnce(int cmdId) {
		List<PlatformMessage> found = received(cmdId);
		assertEquals("messages with command " + cmdId, 1, found.size());
		return found.get(0);
	}
}
