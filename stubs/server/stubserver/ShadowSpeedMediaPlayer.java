// Stand-in for the device's media player speed control: Robolectric's MediaPlayer shadow leaves the
// native getPlaybackParams/setPlaybackParams out, so runs and tests that change the playback speed
// use this shadow (@Config(shadows = ShadowSpeedMediaPlayer.class)), which keeps the params set.
package stubserver;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {

    private PlaybackParams playbackParams = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return playbackParams;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        playbackParams = params;
    }
}
