/*
 * Starts the game on the stand-in host (stubs/): Robolectric plays the Android device and starts
 * Main, the display stand-in starts the game view's surface and draws a few frames, and the engine
 * stand-in prints each call that the engine gets. Run: mvn -q test -Dtest=GameStart
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaldabex.wsyg.uc.Main;

import common.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameStart {
	@Test
	public void start() {
		Robolectric.buildActivity(Main.class).setup();
		Display.start(MainView.s_gameView, 3);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("game started: " + ShadowMainView.calls.size() + " engine calls, "
				+ ShadowMainView.draws.get() + " frames drawn");
	}
}
