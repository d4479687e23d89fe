/*
 * Each engine ties the shared MediaPlayerWall player to its own visibility. Becoming visible
 * starts playback on the engine's surface; becoming hidden or losing the surface stops it.
 */
package com.qualano.alessio.wallooppro.service;

import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.qualano.alessio.wallooppro.MediaPlayerWall;

import java.io.File;

import app.gif.LiveWallpaperFiles;

/**
 * The animated live wallpaper: plays the current wallpaper file, or the temp one while the picker
 * previews it, at the speed saved with it.
 */
public class GIFWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new GifEngine();
    }

    class GifEngine extends Engine {

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                // play() runs again on every change to visible, so each time the file and speed
                // are read afresh.
                play(getSurfaceHolder());
            } else {
                MediaPlayerWall.stop();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Playback stops before the superclass tears down the surface.
            MediaPlayerWall.stop();
            super.onSurfaceDestroyed(holder);
        }

        private void play(SurfaceHolder holder) {
            File file = LiveWallpaperFiles.getCurrentWallpaperFile(GIFWallpaperService.this, isPreview());
            // Defaults to 1 when no speed has been saved. The live lock screen reads the same key.
            float speed = getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", MODE_PRIVATE).getFloat("GIF_SPEED", 1);
            MediaPlayerWall.play(GIFWallpaperService.this, Uri.fromFile(file), holder.getSurface(), speed);
        }
    }
}
