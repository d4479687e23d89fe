/*
 * The engine is its own Runnable on a main-thread Handler: run shows one file and posts itself
 * again. Each visibility change first removes that callback, so showing again restarts the cycle
 * at once without doubling it. Hiding the wallpaper or losing the surface also stops any video.
 * index keeps counting up and is passed as is to MyDownloadManager.getImage.
 */
package com.qualano.alessio.wallooppro.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.qualano.alessio.wallooppro.MediaPlayerWall;
import com.qualano.alessio.wallooppro.MyDownloadManager;

import java.io.File;

import app.gif.WallpaperUtils;

/**
 * The loop wallpaper: shows the files downloaded into MyDownloadManager's folder in turn, changing
 * every saved loop interval. Still images are drawn; mp4 files play through MediaPlayerWall.
 */
public class LoopWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new LoopEngine();
    }

    class LoopEngine extends Engine implements Runnable {

        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Not reset on hide, so showing again continues with the next file rather than the first.
         */
        private int index = 0;

        @Override
        public void onVisibilityChanged(boolean visible) {
            handler.removeCallbacks(this);
            if (visible) {
                run();
            } else {
                MediaPlayerWall.stop();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            handler.removeCallbacks(this);
            MediaPlayerWall.stop();
            super.onSurfaceDestroyed(holder);
        }

        /** Shows the next file, then comes back after the loop interval. */
        @Override
        public void run() {
            // With no downloaded files nothing is drawn, but the next check is still scheduled, so
            // files added later are picked up.
            if (MyDownloadManager.getNumImages(LoopWallpaperService.this) > 0) {
                show(MyDownloadManager.getImage(LoopWallpaperService.this, index++));
            }
            // The interval is read on every tick, so a changed setting applies from the next file.
            handler.postDelayed(this, WallpaperUtils.getLoopInterval(getSharedPreferences("Favorites", MODE_PRIVATE)));
        }

        private void show(File file) {
            SurfaceHolder holder = getSurfaceHolder();
            // Decided by file name only: a name ending in .mp4 plays as video at speed 1, and
            // anything else is decoded as a bitmap.
            if (file.getName().endsWith(".mp4")) {
                MediaPlayerWall.play(LoopWallpaperService.this, Uri.fromFile(file), holder.getSurface(), 1);
                return;
            }
            // Stops any video left from the previous file before a still is drawn on the same
            // surface.
            MediaPlayerWall.stop();
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            Canvas canvas = holder.lockCanvas();
            // lockCanvas returns null when the surface is not ready; then this tick draws nothing.
            if (canvas != null) {
                if (bitmap != null) {
                    // A null source rect takes the whole bitmap, which is stretched to the full
                    // canvas without keeping its aspect ratio.
                    canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                }
                // Posted even when decoding failed and nothing was drawn, so the canvas lock is
                // always released.
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }
}
