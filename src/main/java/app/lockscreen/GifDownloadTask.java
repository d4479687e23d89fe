/*
 * Downloads a video for a lock-screen wallpaper on a background thread, then saves the choice and
 * turns the lock screen on. doInBackground hands the id to downloadFile, which streams the bytes
 * into a side file and then swaps it in. Progress goes through publishProgress, onProgressUpdate
 * and onDownloadProgress to the listener on the main thread. onPostExecute passes the file to
 * onDownloadComplete, which tells the listener it is done and, only for a non-null file, stores
 * the id and speed, starts LockScreenService and enables the lock screen.
 */
package app.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import app.gif.WallpaperUtils;

import com.qualano.alessio.wallooppro.lockscreen.LockScreenService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GifDownloadTask extends AsyncTask<String, Integer, File> {

    private final AppCompatActivity activity;
    private DownloadListener listener;
    private String gifId;
    private String url;
    /**
     * Speed plays no part in the download; it is only written to preferences together with the id
     * once the file is in place.
     */
    private float speed;

    public interface DownloadListener {

        void onDone();
        void onProgress(Integer percentage);
    }

    public GifDownloadTask(AppCompatActivity activity, float speed, DownloadListener downloadListener) {
        this.activity = activity;
        this.speed = speed;
        listener = downloadListener;
    }

    protected File downloadFile(String... id) {
        int count;

        // Only the first argument is used and extra ids are ignored. This line is outside the try,
        // so an empty argument array throws rather than returning null. The gifId set here is the
        // value onDownloadComplete saves later.
        this.gifId = id[0];
        this.url = WallpaperUtils.getImgurMp4Url(gifId);

        // The download goes to a part file that replaces the previous file only once it is
        // complete, so a failed attempt keeps the lock screen's video.
        File file = WallpaperUtils.getLockscreenFile(activity);
        File part = new File(file.getPath() + ".part");
        OutputStream output = null;
        InputStream input = null;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(url).openConnection();
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null; // not successful

            // getContentLength gives -1 when the server sends no length, and then the loop
            // publishes no progress at all.
            int fileLength = connection.getContentLength();

            input = connection.getInputStream();
            output = new FileOutputStream(part);

            byte data[] = new byte[4096];
            long totalBytes = 0;
            while ((count = input.read(data)) != -1) {
                // user canceled the operation
                if (isCancelled()) {
                    input.close();
                    return null;
                }

                totalBytes += count;
                // publishing the progress....
                // After this onProgressUpdate will be called
                if (fileLength > 0) {
                    // The long total is multiplied before dividing, which keeps whole percentages
                    // without int overflow: 2048 of 8192 bytes gives 204800 / 8192 = 25.
                    publishProgress((int) ((totalBytes * 100) / fileLength));
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Every failure returns null, which makes onDownloadComplete skip the preferences and
            // the service.
            return null;
        } finally {
            // Both streams are closed before disconnect, and a failing close is swallowed so that
            // disconnect still runs.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {}

            if (connection != null) {
                connection.disconnect();
            }
        }

        // This is reached only after the loop ends normally. The old file is removed first so the
        // part file can take its name.
        if (file.exists()) {
            file.delete();
        }
        part.renameTo(file);
        return file;
    }

    @Override
    protected void onPostExecute(File result) {
        onDownloadComplete(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onDownloadProgress(values);
    }

    @Override
    protected File doInBackground(String... urls) {
        return downloadFile(urls);
    }

    protected void onDownloadComplete(File result) {
        // A null result means failure or cancellation, so nothing is saved or started; the
        // listener still hears onDone, which closes its progress screen.
        if (result == null) {
            if (listener != null) {
                listener.onDone();
            }
            return;
        }
        // The listener hears onDone before the preferences are written and the service is started.
        if (listener != null) {
            listener.onDone();
        }

        SharedPreferences prefs = activity.getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("GIF_ID", gifId)
                .putFloat("GIF_SPEED", speed)
                .apply();

        //Start lockscreen service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, startForegroundService is used, which obliges the started service
            // to call startForeground shortly after it starts.
            activity.startForegroundService(new Intent(activity, LockScreenService.class));
        } else {
            activity.startService(new Intent(activity, LockScreenService.class));
        }
        //Enable lockscreen
        LockScreenUtils.setLockScreenEnabled(activity, true);
    }

    protected void onDownloadProgress(Integer... values) {
        if (listener != null) {
            // Only the first value is forwarded; each publishProgress call in downloadFile sends
            // exactly one.
            listener.onProgress(values[0]);
        }
    }
}
