/*
 * Hosts the OpenGL game surface and bridges Java to a native game library. It sizes the screen for
 * landscape, installs MainRender, and forwards touch and key input through queueEvent so that
 * native calls run on the GL thread. Static fields hold the views, context, UI Handler and
 * platform object, which Sound and PlatformMessage also read directly. Dialogs, the text-entry box
 * and platform calls are posted to s_handler, while native calls and exit are queued on
 * s_gameView.
 */
package common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;

import platform.Platform;

//--------------------------------------------------------------------------------------------------
public class MainView extends GLSurfaceView {
	static public final int KEY_ENTER			= 108;
	
	static public final int KEY_SPACE			= 32;
	static public final int KEY_UPARROW			= 38;
	static public final int KEY_DOWNARROW		= 40;
	static public final int KEY_LEFTARROW		= 37;
	static public final int KEY_RIGHTARROW		= 39;
	static public final int KEY_BACKSPACE		= 8;
	static public final int KEY_RSHIFT			= 16;
	static public final int KEY_RCTRL			= 17;	
	
	public static Platform	s_platform;
	public static String	s_resPath;
	public static String	s_appName;
	/**
	 * Mirrors the pause flag last passed to setGameState; backGameUpdate keeps calling GameUpdate
	 * while it stays true.
	 */
	public static boolean	s_isGamePause = false;
	/**
	 * Until this is set true, touches are swallowed and setGameState does not call into native
	 * code.
	 */
	public static boolean   s_isLoadSo    = false;
	/**
	 * Separate surface used for video: touches are swallowed while it is shown, and Sound binds
	 * .mp4 players to its holder.
	 */
	public static MainView s_videoView;
	public static MainView s_gameView;
	public static Context s_context;
	/**
	 * Text-entry box shown over the game when native code requests the keyboard; it must exist
	 * before any MainView is built, because the constructor sizes it.
	 */
	public static EditText s_textView;
	public static Handler s_handler;
	
	public static native void Nativeinit( String appName, String resPath, int width, int height, int densityDpi );
	public static native void InitGame();
	public static native void GameDraw();
	public static native void GameRelease();
	public synchronized static native void GameUpdate();
	public static native void NativeMouseEvent( int actionID, int x, int y, int pointerCount );
	public static native void NativeKeyEvent( int keyMode, int keyCode );
	public static native void NativeChange( int width, int height );
	public static native void SendPlatformData( byte[] buf, int length );
	public static native void NativeSetContext( Context context );
	public static native void NativeSetGameState( boolean isPause );
	public static native void SetUpSoundArray( int[] soundState, int[] soundLoop );
	public static native void NativeClearFocus();
	public static native void NativeDeleteCharInput();
	public static native void NativeSetRequestKeyBoard(boolean isRequest);
	public static native boolean NativeIsRequestKeyBoard();
	public static native void NativeSetContentText(String text);
	public static native String NativeGetContentText();
	public static native boolean IsLimitMemory();
	public static native void SetMemoryLimit(int limitMemory);
	
	MainRender mNRenderer;
	public MainView( Context context ) {
		super( context );
		if (s_context == null) s_context = context;
		setFocusable( true );

		// 获取屏幕宽度和高度
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // Swaps so that w is always the longer side, giving landscape sizes; a 1080x1920 portrait
        // display gives w=1920 and h=1080.
        if(h>w){
        	int temp = w; w = h; h = temp;
        }
        // 获取屏幕密度
        int densityDpi = dm.densityDpi;
        
		// set the screen type
		
		this.setEGLConfigChooser ( 5, 6, 5, 0, 16, 8 );
		
		// set the screen call function
		mNRenderer = new MainRender( context, w, h, densityDpi );
		// setEGLConfigChooser must come before this call, because GLSurfaceView rejects it once a
		// renderer is set.
		setRenderer( mNRenderer );
		
		// The text box spans the full width and an eighth of the height, for example 1920x135 for
		// the size above; it starts hidden and accepts at most 72 characters.
		s_textView.setLayoutParams(new FrameLayout.LayoutParams(w, h/8));
		s_textView.setVisibility(View.INVISIBLE);//设置visiblity
		s_textView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(72)});//文字长度限制
	}
	//处理窗口事件
	@Override
	public boolean onTouchEvent( final MotionEvent event ) {
		// Returning true consumes the touch even when it is ignored, so nothing beneath receives
		// it.
		if (!s_isLoadSo) return true;
		if (s_videoView.isShown()) return true;
		
		if ( mNRenderer != null ) 
		{
			final int type = event.getAction() & MotionEvent.ACTION_MASK;
			if (type == MotionEvent.ACTION_UP ||
				type == MotionEvent.ACTION_POINTER_UP)
			{
				// A finger lift with a pending native keyboard request clears the request and
				// opens the text box on the UI thread; a lift while the box is already visible
				// closes it instead.
				if (NativeIsRequestKeyBoard())
				{
					NativeSetRequestKeyBoard(false);
					
					s_handler.post(new Runnable() {
						public void run() {
							// Prefills the box with the native text and puts the cursor at its end
							// before the soft keyboard is shown.
							String strContent = NativeGetContentText();
							s_textView.setText(strContent);
							s_textView.setSelection(strContent.length());
							s_textView.setVisibility(View.VISIBLE);//设置visiblity
							s_textView.bringToFront();//置前
							s_textView.requestLayout();//刷新
							InputMethodManager imm = (InputMethodManager ) s_context.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    					imm.showSoftInput(s_textView, 0);
						}
					});
				}
				else if (s_textView.getVisibility() == View.VISIBLE)
				{
					s_handler.post(new Runnable() {
						public void run() {
							s_textView.setVisibility(View.INVISIBLE);
							s_gameView.bringToFront();//置前
							InputMethodManager imm = (InputMethodManager ) s_context.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(s_textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					});
				}
			}
			
			// For getAction() 0x0106 (a second finger lifted), this gives pointer index 1 and type
			// 6, ACTION_POINTER_UP.
			final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int count = event.getPointerCount();//获取触点个数
			final int[] pointerIds    =  new int [count];
			// Coordinates are copied into arrays so that the queued runnables do not read the
			// MotionEvent after this method returns.
			final float[] xs = new float[count];
			final float[] ys = new float[count];
			for (int i = 0; i < count; i++) 
			{
				pointerIds[i] =  event.getPointerId( i );
				xs[i] = event.getX( i );
				ys[i] = event.getY( i );
			}
			
		 	// Moves and single-pointer events send every pointer, one native call each with the
		 	// same type and count; other multi-touch events send only the pointer that changed.
		 	if ( type == MotionEvent.ACTION_MOVE || count <= 1 )
		 	{
				s_gameView.queueEvent(new Runnable() {
					public void run() {
						for (int i = 0; i < count; i++) 
						{
							NativeMouseEvent( type,(int) xs[i], (int) ys[i], count );
						}
				}});
		 	}
			else
			s_gameView.queueEvent( new Runnable() {
				public void run() {
				NativeMouseEvent( type,(int) xs[pointerIndex], (int) ys[pointerIndex], count );
			} } );
		}
		return true;
	}
	@Override
	public boolean onKeyDown( int keyCode, final KeyEvent event ){
		// Native key mode is 1 for a long press and 0 for an ordinary press; onKeyUp sends 2 for a
		// release.
		int status = event.isLongPress() ? 1 : 0; 
		NativeKeyEvent( status, toNativeKey( keyCode ) );
		return true;
	}
	@Override
	public boolean onKeyUp( int keyCode, final KeyEvent event ){
		int status = 2; 
		NativeKeyEvent( status, toNativeKey( keyCode ) );
		return true;
	}
	// 表中有的按键换成上面的按键码,其余按键码原样传给C++
	static int toNativeKey( int keyCode ) {
		switch ( keyCode ) {
		case KeyEvent.KEYCODE_ENTER:		return KEY_ENTER;
		case KeyEvent.KEYCODE_SPACE:		return KEY_SPACE;
		case KeyEvent.KEYCODE_DPAD_UP:		return KEY_UPARROW;
		case KeyEvent.KEYCODE_DPAD_DOWN:	return KEY_DOWNARROW;
		case KeyEvent.KEYCODE_DPAD_LEFT:	return KEY_LEFTARROW;
		case KeyEvent.KEYCODE_DPAD_RIGHT:	return KEY_RIGHTARROW;
		case KeyEvent.KEYCODE_DEL:			return KEY_BACKSPACE;
		case KeyEvent.KEYCODE_SHIFT_RIGHT:	return KEY_RSHIFT;
		case KeyEvent.KEYCODE_CTRL_RIGHT:	return KEY_RCTRL;
		}
		return keyCode;
	}
	
	/**
	 * Request code that GetPhoto passes with the gallery picker intent.
	 */
	public static int	ACTIVITY_RESULT_LOAD_IMAGE = 564323;
	/**
	 * Opens the package installer for the file at path if it exists, then exits the game whether
	 * or not the file was found.
	 */
	static void InstallApk(String path)
	{
		File f = new File(path);
		if(f.exists())
		{
			Intent it=new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(Uri.fromFile(f),"application/vnd.android.package-archive");
			s_context.startActivity(it);
		}

		exitGame();
	}

	/**
	 * s_context is cast to Activity, so it must be one for the picker to start.
	 */
	static void GetPhoto() {
		Intent i = new Intent(
				Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		 ((Activity)s_context).startActivityForResult(i, ACTIVITY_RESULT_LOAD_IMAGE);
	}	 

	/**
	 * Content URIs are resolved through the DATA column and file URIs use their path; any other
	 * scheme sends nothing. The whole file is sent to native code as id 10, an int byte count,
	 * then the bytes.
	 */
	static public void GetPhotoCallback(int requestCode, int resultCode, Intent data)
	{
		String imageFilePath = null;
		Uri selectedImage = data.getData();
	    // MEDIA GALLERY

		String scheme = selectedImage.getScheme();
		if(scheme.equals("content"))
		{
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
	        Cursor cursor = s_context.getContentResolver().query(selectedImage, null, null, null, null);
	        if(cursor != null && cursor.moveToFirst()){
	            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	            imageFilePath = cursor.getString(columnIndex);
	        }
			if (cursor != null) {
				cursor.close();
			}
		}
		else if (scheme.equals("file"))
		{
			imageFilePath = selectedImage.getPath();
		}
		if (null != imageFilePath) {
			try (FileInputStream fis = new FileInputStream(imageFilePath))
			{
				// Get the Image from the File System
				File imagefile = new File(imageFilePath);
				// The buffer is sized from the file length, so a 2,000,000-byte image gives a
				// message of 2 + 4 + 2,000,000 bytes.
				byte[] imgbuf = new byte[(int) imagefile.length()];
				fis.read(imgbuf);
				PlatformMessage msg = new PlatformMessage();
				msg.setCmdId(10);
				msg.setInt(imgbuf.length);
				msg.setData(imgbuf, imgbuf.length);
				msg.send();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Posted to the UI thread because dialogs must be built there; confirming calls exitGame.
	 */
	static void restartGame() {
		s_handler.post( new Runnable() {
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder( s_context );
				b.setTitle( "确认提醒" );
				b.setMessage( "更新成功，请重启游戏！" );
				b.setPositiveButton( "确认", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						exitGame();
					}
				} );
				b.create().show();
			}
		});
		
	}
	
	static void NoSdCardAndExitGame() {
		s_handler.post( new Runnable() {
			public void run() {
				AlertDialog.Builder b = new AlertDialog.Builder( s_context );
				b.setTitle( "确认提醒" );
				b.setMessage( "SD卡不存在，请下载完整包或挂载SD卡。按确认键退出游戏。" );
				b.setPositiveButton( "确认", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int which ) {
						exitGame();
					}
				} );
				b.create().show();
			}
		});
		
	}
	
	static void checkSdCardSpace(final File path) 
	{
		s_handler.post( new Runnable() 
		{
			public void run() 
			{
				// Free bytes are the block size times the available blocks; 4096-byte blocks with
				// 200 free give 819,200, which is under the 1 MiB threshold, so the warning shows.
				StatFs sf = new StatFs( path.getPath() );
				long blockSize = sf.getBlockSize(); 
				long availCount = sf.getAvailableBlocks() ; 
				
				if (blockSize * availCount < 1024 * 1024) //If free space < 1M
				{
					AlertDialog.Builder b = new AlertDialog.Builder( s_context );
					b.setTitle( "SD卡空间不足" );
					b.setMessage( "SD卡可用空间不足，为了保证游戏的顺利进行，建议您清理后再进入游戏。" );
					b.setPositiveButton( "清理", new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
							exitGame();
						}
					} );
					b.setNegativeButton( "继续", new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which ) {
						}
					} );
					b.create().show();
				}
			}
		});	
	}
	
	/**
	 * Queued on the GL thread, so it runs after native work already queued there; it finishes the
	 * Activity and then kills the process.
	 */
	public static void exitGame()
    {
		s_gameView.queueEvent(new Runnable() {
			public void run()
			{
				((Activity)s_context).finish();
				android.os.Process.killProcess(android.os.Process.myPid()); 
			}
		});
    	
    }
	
    public static void loginPlatform() {
		s_handler.post( new Runnable() {
			public void run() {
				s_platform.login();
			}
		});
    }
    
    public static void logouPlatform() {
    	s_handler.post( new Runnable() {
			public void run() {
				s_platform.logout();
			}
		});
    }
    
    public static void updatePlatform() {
    	s_handler.post( new Runnable() {
			public void run() {
				s_platform.update();
			}
		});
    }
    
    /**
     * Stores the flag even before the library loads, but forwards it to native code only once
     * s_isLoadSo is true.
     */
    public static void setGameState( boolean isPause ) {
    	s_isGamePause = isPause;
    	if ( s_isLoadSo ) {
    	    NativeSetGameState( isPause );
    	}
    }
    
    /**
     * Starts a thread that waits one second, then calls GameUpdate over and over while
     * s_isGamePause stays true; it ends once setGameState(false) clears the flag.
     */
    public static void backGameUpdate() {
 	new Thread(new Runnable() {
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
				while (s_isGamePause) {
					GameUpdate();
				}
			}
		}).start();
	}
}
//--------------------------------------------------------------------------------------------------
