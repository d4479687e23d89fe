/*
 * Plays one looping, muted video URL at a time onto a given Surface, using a single static
 * MediaPlayer shared by all callers. play does nothing if the same URL is already playing.
 * Otherwise it stops and releases the old player, builds a new one and prepares it asynchronously,
 * and playback starts in the prepared callback. An optional ProgressListener receives buffering
 * percentages and a call once preparation has finished.
 */
package com.qualano.alessio.wallooppro;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;

public class GifPlayer {
    private static MediaPlayer mp;
    private float gifSpeed;
    private static String mUrl;

    public static void play(Context context, String url, Surface surface) {
        play(context, url, surface, null);
    }

    public static void play(Context context, String url, Surface surface, final ProgressListener mediaPlayerListener) {
        // Only a request for the same URL on a player that is actually playing does nothing. A
        // paused or still-preparing player with that URL is released and rebuilt.
        if (mUrl != null && mUrl.equals(url) && mp != null && mp.isPlaying()) {
            return;
        }
        stop();
        mUrl = url;
        mp = new MediaPlayer();
        mp.setVolume(0, 0);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onDone();
                }
                // Playback starts here because prepareAsync returns before the player is ready.
                // onDone is called just before playback begins.
                mp.start();
            }
        });
        try {
            mp.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            // The unprepared player stays in mp; the next stop or play releases it.
            return;
        }
        mp.setSurface(surface);
        mp.setLooping(true);

        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer player, int percent) {
                if (mediaPlayerListener != null) {
                    mediaPlayerListener.onProgress(percent);
                }
            }
        });

        mp.prepareAsync();
    }

    public static void stop() {
        if (mp == null) {
            return;
        }
        // The URL is cleared so that a later play with the old URL does not match and skip.
        mUrl = null;
        mp.stop();
        mp.reset();
        mp.release();
        mp = null;
    }

    public static void pause() {
        if (mp != null && mp.isPlaying()) {
            mp.pause();
        }
    }

    public static boolean isPlaying() {
        return mp != null && mp.isPlaying();
    }

    public static void setSpeed(float speed) {
        // Speed only changes on API 23 (M) and later, and only after play has created a player.
        // Older versions keep normal speed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed));
        }
    }

    public interface ProgressListener {
        void onProgress(int percent);
        void onDone();
    }
}
