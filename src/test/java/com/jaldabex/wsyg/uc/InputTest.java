/*
 * Drives Main with touches, key events, text edits and lifecycle pauses, then checks what the
 * shadowed MainView recorded as engine calls. touch waits on the GL thread after each event,
 * because touch events reach the engine through that thread's queue. The tests show that touches
 * are dropped until the surface has started. A keyboard request from the engine, read at touch
 * time, shows the input box with the engine's text. Key events and pause calls, by contrast, are
 * recorded without a started surface, or are only noted as a flag.
 */
package com.jaldabex.wsyg.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import common.MainView;

import host.Display;
import host.ShadowMainView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Touch, text entry, keys, game state. */
public class InputTest extends GameHarness {
	/**
	 * Source used for the multi-pointer events that the full MotionEvent.obtain overload builds.
	 */
	private static final int SCREEN = InputDevice.SOURCE_TOUCHSCREEN;

	private void touch(int action, float x, float y) {
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		// Without this wait, events still queued on the GL thread would be missing from the
		// recorded calls.
		waitGl();
	}

	private static List<String> mouseEvents() {
		List<String> found = new ArrayList<String>();
		// The GL thread may still be adding calls to the list, so the list is read under its lock.
		synchronized (ShadowMainView.calls) {
			for (String call : ShadowMainView.calls) {
				if (call.startsWith("NativeMouseEvent")) {
					found.add(call);
				}
			}
		}
		return found;
	}

	private static boolean softKeyboardShown(Context context) {
		return shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	@Test
	public void touchReachesTheEngineOnceLoadedAndAKeyboardRequestShowsTheInputBox() {
		launch();
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		touch(MotionEvent.ACTION_UP, 10, 20);
		assertTrue("swallowed before the engine loads", mouseEvents().isEmpty());

		Display.start(MainView.s_gameView, 1);
		// The test sets the engine's keyboard request and the text it wants shown before the
		// touches, so the view picks them up when it handles the touch.
		ShadowMainView.requestKeyBoard = true;
		ShadowMainView.contentText = "abc";
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		touch(MotionEvent.ACTION_UP, 30, 40);
		idle();
		// The recorded fields are action, x, y and pointer count; the up event carries the
		// position it was released at, 30 and 40.
		assertEquals(List.of("NativeMouseEvent 0 10 20 1", "NativeMouseEvent 1 30 40 1"), mouseEvents());
		// The request is used up by the touch that showed the box.
		assertFalse(ShadowMainView.requestKeyBoard);
		assertEquals(View.VISIBLE, MainView.s_textView.getVisibility());
		assertEquals("abc", MainView.s_textView.getText().toString());
		assertTrue(softKeyboardShown(main));

		// A tap elsewhere hides the box and the soft keyboard again.
		touch(MotionEvent.ACTION_DOWN, 30, 200);
		touch(MotionEvent.ACTION_UP, 30, 200);
		idle();
		assertEquals(View.INVISIBLE, MainView.s_textView.getVisibility());
		assertFalse(softKeyboardShown(main));
	}

	@Test
	public void multiTouchSendsOnlyTheChangedPointerAndMovesSendEveryPointer() {
		launchAndStart();
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			places[i] = new MotionEvent.PointerCoords();
			places[i].x = 100 * (i + 1);
			places[i].y = 50 * (i + 1);
		}
		// Pointer-down action for the second pointer: index 1 shifted by 8 bits is 256, combined
		// with ACTION_POINTER_DOWN (5) this gives 261, and masking it gives 5 again in the
		// expected call.
		int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		touch(MotionEvent.ACTION_DOWN, 100, 50);
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, secondDown, 2, ids, places, 0, 0, 1, 1, 0, 0, SCREEN, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, places, 0, 0, 1, 1, 0, 0, SCREEN, 0));
		waitGl();
		// The pointer-down reports only the pointer that changed (200, 100), while the move
		// reports both pointers.
		assertEquals(List.of("NativeMouseEvent 0 100 50 1", "NativeMouseEvent 5 200 100 2",
				"NativeMouseEvent 2 100 50 2", "NativeMouseEvent 2 200 100 2"), mouseEvents());
	}

	@Test
	public void textTypedInTheInputBoxReachesTheEngine() {
		launchAndStart();
		ShadowMainView.requestKeyBoard = true;
		ShadowMainView.contentText = "abc";
		touch(MotionEvent.ACTION_DOWN, 1, 1);
		touch(MotionEvent.ACTION_UP, 1, 1);
		idle();
		// Appending fires Main's text watcher, which queues the whole new text "abcd", not just
		// the added letter.
		MainView.s_textView.append("d");
		waitGl();
		assertEquals("abcd", ShadowMainView.contentText);
	}

	@Test
	public void keysReachTheEngineAsDownLongPressAndUp() {
		// No surface start: key events reach the engine even before it loads, unlike touches.
		launch();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// The long-press flag is reported as event type 1, between down (0) and up (2).
		main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 1, 0, 0, 0,
				KeyEvent.FLAG_LONG_PRESS));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(List.of("NativeKeyEvent 0 29", "NativeKeyEvent 1 29", "NativeKeyEvent 2 29", "NativeKeyEvent 0 108"),
				ShadowMainView.calls);
	}

	@Test
	public void pauseTellsTheEngineOnceLoadedKeepsUpdatingAndSkipsFrames() throws Exception {
		// Before launch this only sets the flag; with no engine loaded, nothing is recorded.
		MainView.setGameState(true);
		assertTrue(MainView.s_isGamePause);
		assertTrue("not told before the engine loads", ShadowMainView.calls.isEmpty());

		launchAndStart();
		controller.pause();
		assertTrue(ShadowMainView.calls.contains("NativeSetGameState true"));
		int updates = ShadowMainView.updates.get();
		// Updates come from another thread, so the test waits for at least two more of them to
		// show that updating goes on during the pause.
		waitFor(() -> ShadowMainView.updates.get() > updates + 1);
		assertTrue("GameUpdate goes on while paused", ShadowMainView.updates.get() > updates + 1);
		// A frame drawn while paused is skipped, so the count stays at the one draw from the
		// surface start.
		drawFrame();
		assertEquals(1, ShadowMainView.draws.get());

		controller.resume();
		assertFalse(MainView.s_isGamePause);
		assertTrue(ShadowMainView.calls.contains("NativeSetGameState false"));
	}
}
