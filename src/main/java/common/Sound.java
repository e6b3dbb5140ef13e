/*
 * Plays sound effects and videos that native code requests through two int arrays shared with it,
 * indexed by sound id below 255. Native code sets a state and a loop flag for an id, and
 * updateSound consumes and clears them, starting or stopping an ExMediaPlayer. Players are created
 * from the SD-card resource directory when it exists, otherwise from app assets, and kept in
 * s_playerMap for reuse, pause and resume.
 */
package common;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

public class Sound
{
	public static int s_maxSoundID = 255;

    //--------------------------------------------------------------------------------------------------
	public static int[] s_soundState = new int[s_maxSoundID];
	/**
	 * Both arrays are indexed by sound id: state 1 means play, 2 means stop, and loop -1 means
	 * repeat; both are reset to 0 once consumed.
	 */
	public static int[] s_soundLoop = new int[s_maxSoundID];
    public static boolean s_isSdResExist = false;
    public static HashMap<Integer, ExMediaPlayer> s_playerMap = new HashMap<Integer, ExMediaPlayer>();
	public static void init()
    {
		for (int i = 0; i < s_maxSoundID; ++i)
		{
			s_soundState[i] = 0;
			s_soundLoop[i] = 0;
		}
		MainView.SetUpSoundArray(s_soundState, s_soundLoop);
		
    	String soundDir = "13";
    	String pathString = MainView.s_resPath+soundDir;
        File file = new File(pathString);
        // Files are read from the SD card only when storage is mounted and the resource
        // subdirectory exists; otherwise assets are used.
        s_isSdResExist = Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() )
		        &&  file.exists(); 
    }
    
    //--------------------------------------------------------------------------------------
    // 预加载音效（当前为空实现）
    public static void loadAllSound( String soundIDString )
    {
    }
    
    //--------------------------------------------------------------------------------------
    // 根据状态播放或停止音效
    public static void updateSound( String soundIDString )
    {
    	int soundID = Integer.parseInt(soundIDString);
    	int len = Sound.s_soundState.length;
    	// Ids outside 0..254 are ignored, and parseInt throws on non-numeric text.
    	if (soundID >=0 && soundID < len)
    	{
    		switch(Sound.s_soundState[soundID])
    		{
    		case 1:
    			playSound(soundID, Sound.s_soundLoop[soundID] == -1);
    			break;
    		case 2:
    			stopSound(soundID);
    			break;
    		}
    		
    		Sound.s_soundState[soundID] = 0;
        	Sound.s_soundLoop[soundID] = 0;
    	}
    }
    
    public static String getSuffixByResId(int resId) 
    {
    	// Ids up to 250 are audio, so only ids 251 to 254 can reach the video path through
    	// updateSound.
    	if (resId <= 250) return ".mp3";
    	return ".mp4";
	}

	public static void playSound( int soundID, boolean isLoop )
    {
    	String suffix = getSuffixByResId(soundID);
    	
    	// With more than 10 cached players, at most one idle player other than the requested one
    	// is evicted; breaking right after remove stops iteration over the changed map.
    	if (s_playerMap.size() > 10) {
			for (int key : s_playerMap.keySet()) {
				if (key != soundID) {
				    ExMediaPlayer mp = s_playerMap.get(key);
				    if (!mp.isPlaying()) {
				    	mp.release();
						s_playerMap.remove(key);
						break;
					}
				}
			}
    	}
    	
    	ExMediaPlayer mediaPlayer = null;
    	try
    	{
	        mediaPlayer = s_playerMap.get(soundID);  
	        if (mediaPlayer != null)  
	        {  
	            // A cached player stopped by stopSound was paused and rewound, so start replays it
	            // from the beginning; a player that is still playing is left alone.
	            if(!mediaPlayer.isPlaying()) {
	            	mediaPlayer.start();  
	            }
	        } 
	        else
	        {
	        	mediaPlayer = new ExMediaPlayer();  
	        	
	        	if( s_isSdResExist )
		    	{
			    	String path = MainView.s_resPath+"13/"+soundID+suffix;
		    		File file = new File(path);
		    		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  
		            try (FileInputStream input = new FileInputStream(file)) {
		            	// The descriptor is needed only during setDataSource, so the stream may
		            	// close once it returns.
		            	mediaPlayer.setDataSource(input.getFD());  
		            }
		            mediaPlayer.prepare();
		            mediaPlayer.setLooping(isLoop);
		            mediaPlayer.start();  
		    	}
		        else
		        {  
		        	String path = "13/"+soundID+suffix;
		        	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);  
		        	AssetFileDescriptor fileDescriptor = MainView.s_context.getAssets().openFd(path);
		            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());  
		            fileDescriptor.close();
		            mediaPlayer.prepare();
		            mediaPlayer.setLooping(isLoop);
		            mediaPlayer.start();  
		        }
	        	
	        	// Videos draw onto s_videoView, which is made visible on the UI thread; MainView
	        	// ignores touches while it is shown.
	        	if (suffix.equals(".mp4"))
	        	{
	        		mediaPlayer.setDisplay(MainView.s_videoView.getHolder());
	        		MainView.s_handler.post( new Runnable() {
		    			public void run() {
		    				MainView.s_videoView.setVisibility(View.VISIBLE);
		    			}
		    		});
	        	}

	            // 缓存播放器
	            s_playerMap.put(soundID, mediaPlayer);  
	        } 
        }
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		// Only a new player that never reached the cache is released, so a cached player is
    		// kept after an error.
    		if (mediaPlayer != null && s_playerMap.get(soundID) != mediaPlayer) {
    			mediaPlayer.release();//没有缓存的新播放器出错时释放
    		}
    	}
    }
    
    //--------------------------------------------------------------------------------------
    // 空实现
    public static void stopSound()
    {
    }
    
	public static void stopSound( int soundID )
    {
		ExMediaPlayer mp = s_playerMap.get(soundID);
		if (mp != null)
		{
			// Stopping keeps the player cached for reuse and rewinds it to the start.
			mp.pause();
			mp.seekTo(0);
		}
    }
    
    public static void pauseSound() 
    {  
        for (int key : s_playerMap.keySet()) 
        {    
        	ExMediaPlayer mp = s_playerMap.get(key);  
            if (mp.isPlaying())
            {  
                // Only players that were playing are marked, so resumeSound restarts those and
                // leaves stopped ones silent.
                mp.m_isPause = true;
            	mp.pause();  
            } 
        } 
    }  
    
    public static void resumeSound()
    {
    	MainView.s_gameView.queueEvent(new Runnable()
		{
			public void run()
			{
				for (int key : s_playerMap.keySet()) 
				{  
					ExMediaPlayer mp = s_playerMap.get(key);  
		            if (mp.m_isPause)
		            {
		                mp.m_isPause = false;
		            	mp.start();  
		            } 
		        } 
			} 
		});
    }
}
//--------------------------------------------------------------------------------------------------
