/*
 * Sets up the game's screen and its link to the native engine. onCreate fills MainView's shared
 * statics first: the handler, the text box and the platform object. It then builds the game view
 * and the hidden video view and stacks them with the text box in one layout. Each edit of the text
 * box is passed as a whole string to the engine on the GL thread. The lifecycle methods pause and
 * resume the surface, the game-state flag and the sounds together. initConfig builds the share
 * intent that openShare shows in a chooser, so initConfig must run first.
 */
package com.jaldabex.wsyg.uc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import common.MainView;
import common.Sound;

import platform.Platform;

// 游戏入口
public class Main extends Activity {
	/**
	 * Text and link for sharing, joined with one space into the shared text (for example "a" and
	 * "b" give "a b"); they must be set before initConfig reads them.
	 */
	public static String s_share;
	public static String s_shareUrl;
	private static Intent s_shareIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MainView的静态对象必须在创建MainView之前设置
		MainView.s_handler = new Handler();
		MainView.s_textView = new EditText(this);
		MainView.s_platform = new Platform();
		MainView.s_platform.init(this);

		MainView.s_gameView = new MainView(this);
		MainView.s_videoView = new MainView(this);
		MainView.s_videoView.setVisibility(View.INVISIBLE);// 播放视频时由Sound显示

		// FrameLayout draws its children in the order they are added, so the text box lies over
		// the video view, which lies over the game view.
		FrameLayout layout = new FrameLayout(this);
		layout.addView(MainView.s_gameView);
		layout.addView(MainView.s_videoView);
		layout.addView(MainView.s_textView);
		setContentView(layout);

		// 输入框的文字交给C++
		MainView.s_textView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// The Editable is read into a String here because the runnable runs later on
				// another thread, and by then the Editable may have changed.
				final String text = s.toString();
				MainView.s_gameView.queueEvent(new Runnable() {
					public void run() {
						MainView.NativeSetContentText(text);
					}
				});
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		MainView.s_gameView.onPause();
		// The pause flag is set before backGameUpdate because that method's loop keeps running
		// only while the flag stays set.
		MainView.setGameState(true);
		Sound.pauseSound();
		MainView.backGameUpdate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainView.s_gameView.onResume();
		MainView.setGameState(false);
		Sound.resumeSound();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a completed photo pick that carries data reaches the callback, so a cancel or an
		// empty result sends nothing to the engine.
		if (requestCode == MainView.ACTIVITY_RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
			MainView.GetPhotoCallback(requestCode, resultCode, data);
		}
	}

	// 分享内容
	public static void initConfig(Activity activity) {
		s_shareIntent = new Intent(Intent.ACTION_SEND);
		s_shareIntent.setType("text/plain");
		s_shareIntent.putExtra(Intent.EXTRA_TEXT, s_share + " " + s_shareUrl);
	}

	public static void openShare(Activity activity) {
		activity.startActivity(Intent.createChooser(s_shareIntent, "分享"));
	}
}
