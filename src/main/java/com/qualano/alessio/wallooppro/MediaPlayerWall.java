/*
 * Plays a looping, muted video onto a wallpaper Surface through one static MediaPlayer. Both play
 * overloads stop and release any current player before creating a new one, then prepare it
 * asynchronously and start it in the prepared callback. The Uri overload reads through the Context
 * and can apply a playback speed, while the String overload takes a path or URL. stop releases the
 * player completely and clears the field.
 */
package com.qualano.alessio.wallooppro;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * A separate static player for the wallpaper, independent of GifPlayer's player.
 */
public class MediaPlayerWall {
    private static final String TAG = "MediaPlayerWall";
    private static MediaPlayer mp;

    public static void play(Context context, Uri uri, Surface surface, float speed) {
        // Releasing the old player first means at most one player exists at a time.
        if (mp != null) {
            stop();
        }
        mp = new MediaPlayer();
        mp.setVolume(0, 0);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Playback starts here because prepareAsync returns before the player is ready.
                mp.start();
            }
        });
        try {
            mp.setDataSource(context, uri);
        } catch (IOException e) {
            // Logs only the Uri's path part, next to the stack trace.
            Log.e(TAG, "Error while setting data source in media player: " + uri.getPath());
            e.printStackTrace();
            return;
        }
        mp.setSurface(surface);
        mp.setLooping(true);

        // Speed is applied only on API 23 (M) and later. Older versions play at normal speed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed));
        }

        mp.prepareAsync();
    }

       /**
        * Takes a path or URL string. Unlike the Uri overload it sets no speed; like it, it stops at
        * a data-source error.
        */
       public static void play(Context context, String id, Surface surface) {
        if (mp != null) {
            stop();
        }
        mp = new MediaPlayer();
        mp.setVolume(0, 0);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                mp.start();
            }
        });
        try {
            mp.setDataSource(id);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        mp.setSurface(surface);
        mp.setLooping(true);

        mp.prepareAsync();
    }

    public static void stop() {
        if (mp == null) {
            return;
        }
        // stop() is called only while the player is playing, but reset and release run in every
        // case so the player's resources are freed.
        if (mp.isPlaying()) {
            mp.stop();
        }
        mp.reset();
        mp.release();
        mp = null;
    }

    public static boolean isPlaying() {
        // Returns false when no player exists.
        return mp != null && mp.isPlaying();
    }
}
