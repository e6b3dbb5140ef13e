/*
 * MediaPlayer subclass that adds one pause flag to each player.
 */
package common;

import android.media.MediaPlayer;

class ExMediaPlayer extends MediaPlayer 
{
    boolean m_isPause = false;
}
