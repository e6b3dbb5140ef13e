/*
 * Stand-in for the display and its GPU (stubs/, not a renderer): Robolectric has no EGL surface,
 * so nothing calls a GLSurfaceView's renderer. This calls it on the view's own GL thread as the
 * display would, with a GL10 that draws nothing.
 */
package host;

import android.opengl.GLSurfaceView;

import common.MainView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public final class Display {
	/**
	 * Calls do nothing; one returning a primitive throws NullPointerException, unlike a real GL10.
	 */
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	private Display() {
	}

	/** Runs task on the view's GL thread after what is queued there already, and waits for it. */
	public static void onGlThread(GLSurfaceView view, Runnable task) {
		final Throwable[] failure = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(() -> {
			try {
				task.run();
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("the GL thread did not run the task");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null) {
			throw new AssertionError("on the GL thread", failure[0]);
		}
	}

	/** Waits until the view's GL thread has run all that was queued on it. */
	public static void waitGlThread(GLSurfaceView view) {
		onGlThread(view, () -> { });
	}

	public static GLSurfaceView.Renderer renderer(MainView view) {
		try {
			Field field = MainView.class.getDeclaredField("mNRenderer");
			field.setAccessible(true);
			return (GLSurfaceView.Renderer) field.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The surface is created at the view's size and shows frames, as a display starts it. */
	public static void start(MainView view, int frames) {
		GLSurfaceView.Renderer renderer = renderer(view);
		onGlThread(view, () -> {
			// A real GLSurfaceView hands an EGLConfig, not null.
			renderer.onSurfaceCreated(GL, null);
			renderer.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
			for (int i = 0; i < frames; i++) {
				renderer.onDrawFrame(GL);
			}
		});
		waitGlThread(view);
	}
}
