/*
 * Renders the game through GLSurfaceView. When the surface is created, it picks the native library
 * to load: either a copy delivered to external storage or the one packaged in the APK, chosen by
 * comparing Code-Version entries in two config files. It then initializes the native side through
 * MainView and sends it device details. Each frame runs the native update and draw, then sleeps
 * for the rest of the frame interval. The screen metrics and frame interval are static, so the
 * constructor must run before onSurfaceCreated passes them to Nativeinit.
 */
package common;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// 系统渲染类
public class MainRender implements GLSurfaceView.Renderer {
	private static int s_screenWidth = 0;
	private static int s_screenHeight = 0;
	private static int s_ppi = 0;
	/**
	 * The default of 16 ms is about 60 frames per second. setFpsLimit(30) in onSurfaceCreated
	 * changes it to 33 ms.
	 */
	private static long m_interval = 16; // 每一帧的间隔时间
	public MainRender(Context context, int width, int height, int ppi) {
		s_screenWidth = width;
		s_screenHeight = height;
		s_ppi = ppi;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		ApplicationInfo info = MainView.s_context.getApplicationInfo();
		String apkPath = info.sourceDir;
		String externalSoName = getExternalSoName();
		String so_path;//so文件位置
		String res_path;//数据文件位置
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// 如果存在外部SO库，拷贝到应用内部目录后删除
			File sdCard = Environment.getExternalStorageDirectory();
			// Resources go under external storage in a folder per channel, with the channel number
			// read from the APK's config asset.
			res_path = sdCard.getPath()+ "/mofun/wsyg/"+getChannelId()+"/res/";
			MainView.checkSdCardSpace(sdCard);
			// The library that gets loaded always sits in the app's private data directory. The
			// external copy is only a place to deliver it; it is moved in and then deleted.
			String apkRoot = info.dataDir + "/res/";
			so_path = apkRoot + externalSoName;
			String externalSoPath = res_path + externalSoName;
			File file=new File(externalSoPath);  
			if (file.exists()) {
				File dir = new File(apkRoot);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				if (copyFile(externalSoPath, so_path)) {
					file.delete();
				} else {
					new File(so_path).delete();//拷贝失败时删掉不完整的SO库,下次启动再拷贝
				}
			}
		}else{
			// Without external storage, resources and library both live under the private data
			// directory.
			res_path = info.dataDir + "/res/";
			so_path = res_path + externalSoName;
		}
		File resPathRoot = new File(res_path);
		if (!resPathRoot.exists()) {
			resPathRoot.mkdirs();
		}
		// Falls back to the packaged libmain through loadLibrary when isLoadExternalSo returns
		// false.
		if (isLoadExternalSo(so_path,res_path)) {
			System.load(so_path);
		}else{
			System.loadLibrary("main");
		}

		// Set before the native calls below, which need the library loaded.
		MainView.s_isLoadSo = true;
		MainView.Nativeinit(apkPath, res_path, s_screenWidth, s_screenHeight, s_ppi);
		MainView.NativeSetContext(MainView.s_context);
		MainView.s_resPath = res_path;
		Sound.init();
		setFpsLimit(30);
		//读取电话信息并发送机型到C++
		TelephonyManager teleMgr = (TelephonyManager)MainView.s_context.getSystemService(Context.TELEPHONY_SERVICE);
		// Command 1 carries four strings in this order: device model, line number, SIM serial, and
		// available memory in MB as text.
		PlatformMessage msg = new PlatformMessage();
		msg.setCmdId(1);
		msg.setString(Build.MODEL); // 发送机型
		msg.setString(teleMgr.getLine1Number()); // 发送电话号码
		msg.setString(teleMgr.getSimSerialNumber()); // 发送卡序列号
		msg.setString("" + getAvailMemory());
		msg.send();
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		MainView.NativeChange(width, height);
	}
	
	public void onDrawFrame(GL10 gl) {
		// While paused, the frame is neither cleared nor drawn, and there is no throttling sleep.
		if(MainView.s_isGamePause){
			return;
		}
		long beginTime = System.currentTimeMillis();
		gl.glClear(GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_COLOR_BUFFER_BIT);
		MainView.GameUpdate();
		MainView.GameDraw();
		// Memory is only queried when the native side asks for a limit.
		if ( MainView.IsLimitMemory() ){
			int memory = getAvailMemory();
			MainView.SetMemoryLimit(memory);
		}
		// Sleeps only for what is left of the interval. A 20 ms frame at 33 ms sleeps 13 ms; a 40
		// ms frame does not sleep.
		long useTime = System.currentTimeMillis() - beginTime;
		if ( useTime < m_interval ){
			try{Thread.sleep(m_interval - useTime);}
			catch(Exception e){}
		}
		

	}
	
	public int  getAvailMemory(){//获取手机可用内存
		ActivityManager am = (ActivityManager)MainView.s_context.getSystemService(Context.ACTIVITY_SERVICE);
	    MemoryInfo mi = new MemoryInfo();
	    am.getMemoryInfo(mi);
	    // Converts bytes to whole megabytes by integer division, truncating, so 1.9 GB free
	    // reports 1945.
	    int availMem = (int) (mi.availMem/1024/1024);
	    Log.i("tag","The avail memory of phone is " + availMem + "MB");
	    return availMem;
	}
	
	public static void setFpsLimit(long fps){
		// Integer division, so 30 fps gives 33 ms. Any fps above 1000 gives 0, and 0 throws
		// ArithmeticException.
		m_interval = 1000 / fps ;
	}

	public static void openUrl(String url) {
		// Any failure, such as no activity handling the URI, is silently ignored.
		try {
			   Uri uri = Uri.parse(url);  
	           Intent it = new Intent(Intent.ACTION_VIEW, uri);  
	           MainView.s_context.startActivity(it); 
		}catch (Exception e) {
			
		}
	}
	
	
	//拷贝文件
	public static boolean copyFile(String oldPath, String newPath) {
		// Returns true only when the whole copy finishes without an IOException. A missing source
		// returns false without creating the target, and an existing target is overwritten.
		boolean copied=false; 	
		File oldFile = new File(oldPath);
		if (oldFile.exists()) {  
			try (FileInputStream inputStream = new FileInputStream(oldPath);  
					FileOutputStream outputStream = new FileOutputStream(newPath)) {  
				BufferedInputStream bis = new BufferedInputStream(inputStream);  
				BufferedOutputStream bos = new BufferedOutputStream(outputStream);  
				int length;  
				byte[] buffer = new byte[5 * 1024];  
				while ((length = bis.read(buffer)) != -1) {  
					bos.write(buffer, 0, length);  
				}  
				bos.flush();  
				bis.close();  
				bos.close();  
				copied=true;  
			}catch (FileNotFoundException e) {  
				System.out.println(e.toString());
				e.printStackTrace();
			}catch (IOException e) {  
				e.printStackTrace();   
			}   
		}  
		return copied;   
	} 
	//获取渠道号
	private int getChannelId(){
		// Returns 0 on an IOException. A missing or non-numeric Channel-ID throws
		// NumberFormatException, which is not caught here and reaches the caller.
		int channel = 0;
        try {
            Properties configPro = new Properties();
            AssetManager am = MainView.s_context.getAssets();
            InputStream inputStream = am.open("config.txt");
            configPro.load(inputStream);
            inputStream.close();
            String channelId = configPro.getProperty("Channel-ID");
            channel = Integer.parseInt(channelId);
        } catch (IOException e) {
        	e.printStackTrace();
        }
        return channel;
	}
	
	// 判断是否外部SO库
    private boolean isLoadExternalSo(String so_Path,String res_path){
    	// If the external Code-Version is lower than the built-in one, deletes the external
    	// library and returns false. If it is not lower but the library is missing, rewrites the
    	// external config with the built-in version and returns false. Only a library that is
    	// present and not older returns true, for example external 5 against built-in 4. Any
    	// exception, such as no config file under res_path, returns false.
    	boolean	is_load = false;
    	if (so_Path != null) {
		    try {
		    	Properties writePro;
		    	File file = new File(res_path+"config.txt");
		    	FileInputStream inputfile = new FileInputStream(file);
		    	writePro = new Properties();
		    	writePro.load(inputfile);
		    	inputfile.close();
				int external_version = Integer.parseInt(writePro.getProperty("Code-Version"));
				Properties configPro = new Properties();
                AssetManager am = MainView.s_context.getAssets();
                InputStream inputStream = am.open("config.txt");
                configPro.load(inputStream);
                inputStream.close();
                int inApk_version =Integer.parseInt(configPro.getProperty("Code-Version"));
                File soFile=new File(so_Path);  
				if (external_version < inApk_version) {//检查外部SO库版本
					if (soFile.exists()) //如果存在，删除掉
						soFile.delete();					
				}
				else{					
					if (!soFile.exists()) {
						//外部SO库不存在时, 将版本号设置为内置版本号
						writePro.setProperty("Code-Version", "" + inApk_version);
						// store rewrites the whole properties file, keeping any other keys that
						// were loaded from it.
						FileOutputStream outfile = new FileOutputStream(res_path + "config.txt");
						writePro.store(outfile,"");
						outfile.flush();
						outfile.close(); 
					}					
					else
					{	
						is_load =true;
					}
				}
		    }catch (Exception e) {
		    	e.printStackTrace();
			}
		}
    	return is_load;
    }
	
	/**
	 * Builds the name from the asset's Channel-ID as "<id>_libmain.so", and returns "libmain.so"
	 * if reading the asset fails.
	 */
	private String getExternalSoName(){
        try {
            Properties configPro = new Properties();
            AssetManager am = MainView.s_context.getAssets();
            InputStream inputStream = am.open("config.txt");
            configPro.load(inputStream);
            inputStream.close();
            String channelId = configPro.getProperty("Channel-ID");
            return channelId + "_libmain.so";
        }catch (Exception e) {
        	e.printStackTrace();
		}
        return "libmain.so";
	}
}
