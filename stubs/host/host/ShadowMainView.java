/*
 * Stand-in for the native game engine libmain.so (stubs/, not the engine): a Robolectric shadow of
 * common.MainView's native methods, registered in robolectric.properties. It keeps what the game
 * hands the engine (each SendPlatformData message, the other calls, the keyboard request, the
 * content text and the sound arrays) and prints each call; frames are counted and the first few
 * printed.
 */
package host;

import android.content.Context;

import common.MainView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(value = MainView.class, isInAndroidSdk = false)
public class ShadowMainView extends ShadowGLSurfaceView {
	private static final int PRINTED_FRAMES = 5;

	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	public static final List<byte[]> messages = Collections.synchronizedList(new ArrayList<byte[]>());
	public static final AtomicInteger updates = new AtomicInteger();
	public static final AtomicInteger draws = new AtomicInteger();
	public static volatile boolean requestKeyBoard;
	public static volatile boolean limitMemory;
	public static volatile String contentText = "";
	public static int[] soundState;
	public static int[] soundLoop;

	public static void reset() {
		calls.clear();
		messages.clear();
		updates.set(0);
		draws.set(0);
		requestKeyBoard = false;
		limitMemory = false;
		contentText = "";
		soundState = null;
		soundLoop = null;
	}

	private static void call(String line) {
		calls.add(line);
		System.out.println("engine <- " + line);
	}

	private static void frame(String name, AtomicInteger counter) {
		int count = counter.incrementAndGet();
		if (count <= PRINTED_FRAMES) {
			System.out.println("engine <- " + name + " #" + count);
		}
	}

	@Implementation
	protected static void Nativeinit(String appName, String resPath, int width, int height, int densityDpi) {
		call("Nativeinit " + appName + " " + resPath + " " + width + "x" + height + " " + densityDpi);
	}

	@Implementation
	protected static void GameDraw() {
		frame("GameDraw", draws);
	}

	@Implementation
	protected static void GameUpdate() {
		frame("GameUpdate", updates);
	}

	@Implementation
	protected static void NativeMouseEvent(int actionID, int x, int y, int pointerCount) {
		call("NativeMouseEvent " + actionID + " " + x + " " + y + " " + pointerCount);
	}

	@Implementation
	protected static void NativeKeyEvent(int keyMode, int keyCode) {
		call("NativeKeyEvent " + keyMode + " " + keyCode);
	}

	@Implementation
	protected static void NativeChange(int width, int height) {
		call("NativeChange " + width + "x" + height);
	}

	@Implementation
	protected static void SendPlatformData(byte[] buf, int length) {
		byte[] message = Arrays.copyOf(buf, length);
		messages.add(message);
		call("SendPlatformData command " + (short) ((message[0] << 8) | (message[1] & 0xff)) + ", " + length + " bytes");
	}

	@Implementation
	protected static void NativeSetContext(Context context) {
		call("NativeSetContext " + context.getClass().getSimpleName());
	}

	@Implementation
	protected static void NativeSetGameState(boolean isPause) {
		call("NativeSetGameState " + isPause);
	}

	@Implementation
	protected static void SetUpSoundArray(int[] state, int[] loop) {
		soundState = state;
		soundLoop = loop;
		call("SetUpSoundArray " + state.length);
	}

	@Implementation
	protected static void NativeSetRequestKeyBoard(boolean isRequest) {
		requestKeyBoard = isRequest;
		call("NativeSetRequestKeyBoard " + isRequest);
	}

	@Implementation
	protected static boolean NativeIsRequestKeyBoard() {
		return requestKeyBoard;
	}

	@Implementation
	protected static void NativeSetContentText(String text) {
		contentText = text;
		call("NativeSetContentText " + text);
	}

	@Implementation
	protected static String NativeGetContentText() {
		return contentText;
	}

	@Implementation
	protected static boolean IsLimitMemory() {
		return limitMemory;
	}

	@Implementation
	protected static void SetMemoryLimit(int limitMemory) {
		call("SetMemoryLimit " + limitMemory);
	}
}
