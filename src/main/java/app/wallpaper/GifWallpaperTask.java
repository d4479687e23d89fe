/*
 * Downloads the file for a GIF id into the app cache, copies it to the live-wallpaper temp file
 * and opens the system live-wallpaper picker for GIFWallpaperService. doInBackground passes the id
 * to downloadGif, which stores it in cacheName, builds the URL through WallpaperUtils, and either
 * reuses a cached file or streams the download while publishing percent progress. onPostExecute
 * hands the resulting File, or null on failure, to applyLiveWallpaper on the main thread. That
 * method reads cacheName and speed, so it relies on downloadGif having run first.
 */
package app.wallpaper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import app.gif.LiveWallpaperFiles;
import app.gif.WallpaperUtils;
import com.qualano.alessio.wallooppro.service.GIFWallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GifWallpaperTask extends AsyncTask<String, Integer, File> {

    private final AppCompatActivity activity;
    private GifListener listener;

    private String gifUrl;
    private String cacheName;
    /**
     * Saved with the id under GIF_SPEED just before the picker opens; the task does not otherwise
     * use it.
     */
    private float speed;

    public GifWallpaperTask(AppCompatActivity activity, float speed, GifListener listener) {
        this.activity = activity;
        this.speed = speed;
        this.listener = listener;
    }

    protected File downloadGif(String... imageIds) {
        cacheName = imageIds[0];
        gifUrl = WallpaperUtils.getImgurMp4Url(cacheName);
        // The id itself is the cache file name, so the same id maps to the same file across runs.
        File file = new File(activity.getCacheDir(), cacheName);
        // A file already present is returned as is, with no network request and no progress
        // updates.
        if (file.exists()) {
            return file;
        }
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            connection = (HttpURLConnection) new URL(gifUrl).openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Nothing has been written yet at this point, so no file needs deleting.
                return null;
            }
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(file);
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = inputStream.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    inputStream.close();
                    // Returning null mid-loop still runs the finally block, so the streams and
                    // connection are closed. The partial file is deleted so it is never reused.
                    file.delete();
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                outputStream.write(data, 0, count);
            }
        } catch (Exception ignored) {
            // Deleting here keeps a half-written file from passing the exists check on a later
            // run.
            file.delete();
            return null;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after the read loop ends normally; by then the finally block has closed the
        // output.
        return file;
    }

    public void applyLiveWallpaper(File gifFile) {
        // A failed download or copy also ends with onFinished, but opens no picker.
        if (gifFile == null) {
            if (listener != null) {
                listener.onFinished();
            }
            return;
        }
        // The cached download stays in the cache directory; the wallpaper gets its own copy at the
        // temp path.
        File targetFile = LiveWallpaperFiles.getTempWallpaperFile(activity);
        try {
            WallpaperUtils.copyFile(gifFile, targetFile);
        } catch (IOException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFinished();
            }
            return;
        }
        // The listener hears onFinished before the preferences are written and before the picker
        // starts.
        if (listener != null) {
            listener.onFinished();
        }
        SharedPreferences prefs = activity.getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but the new values are visible at once to readers
        // of the same preferences in this process.
        prefs.edit().putString("GIF_ID", cacheName).putFloat("GIF_SPEED", speed).apply();
        Intent livePickerIntent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        livePickerIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(activity, GIFWallpaperService.class));
        livePickerIntent.putExtra("SET_LOCKSCREEN_WALLPAPER", true);
        // The picker's outcome comes back to the activity's onActivityResult with request code
        // 553.
        activity.startActivityForResult(livePickerIntent, 553);
    }

    protected void reportProgress(Integer... progress) {
        if (listener != null) {
            // Only the first value is forwarded, since each publishProgress call sends one
            // percentage.
            listener.onProgress(progress[0]);
        }
    }

    @Override
    protected File doInBackground(String... strings) {
        return downloadGif(strings);
    }

    /**
     * Not called after a cancel; AsyncTask then calls onCancelled, which is not overridden here,
     * so a cancelled run sends no onFinished.
     */
    @Override
    protected void onPostExecute(File file) {
        applyLiveWallpaper(file);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    public interface GifListener {

        void onProgress(Integer progress);
        void onFinished();

    }
}
