/*
 * Downloads a single JSON document from the URL passed to execute into a fixed file in the app's
 * private files directory. The transfer runs on a background thread and reports to a
 * DownloadListener on the main thread. doInBackground hands the first URL to download, which
 * resolves the target with cacheFile and streams the body through downloadToFile. That method
 * records in the stored field whether the finished copy replaced the cache. onPostExecute then
 * reports stored, onCancelled always reports false, and percent progress reaches onProgress only
 * when the length is known.
 */
package app.wallpaper;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CacheDownloader extends AsyncTask<String, Integer, Void> {

    private final Context context;
    private DownloadListener listener;
    /**
     * Set only by the final rename. It stays false on a non-200 response, an exception or
     * cancellation, so onResult(false) covers each of those failures.
     */
    private boolean stored;

    public CacheDownloader(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void downloadToFile(String url, File outputFile) {
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // download the file
            input = connection.getInputStream();
            // The document goes to a part file that replaces the previous cache only once it is
            // complete, so a failed run keeps the earlier copy.
            File partFile = new File(outputFile.getPath() + ".part");
            output = new FileOutputStream(partFile);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    input.close();
                    return;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
            // The stream is closed before renaming so every written byte is in the part file when
            // it becomes the cache.
            output.close();
            // renameTo returns false if the move fails, and that value is what the listener
            // finally receives.
            stored = partFile.renameTo(outputFile);
        } catch (Exception exception) {
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static File cacheFile(Context context) {
        // Static, so the cache path can be resolved from any Context without creating a task.
        return new File(context.getFilesDir(), "data3Kd.json");
    }

    protected Void download(String... jsonUrl) {
        // Only the first argument is used; execute must be given at least one URL or this index
        // throws.
        String url = jsonUrl[0];
        File file = cacheFile(context);
        downloadToFile(url, file);
        return null;
    }

    protected void notifyFinished(Void result) {
        listener.onResult(stored);
    }

    protected void notifyProgress(Integer... progress) {
        listener.onProgress(progress[0]);
    }

    protected void notifyCancelled(Void result) {
        listener.onResult(false);
    }

    @Override
    protected Void doInBackground(String... strings) {
        return download(strings);
    }

    @Override
    protected void onCancelled(Void result) {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so a cancelled
        // run reports failure even if the rename already happened.
        notifyCancelled(result);
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyFinished(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        notifyProgress(values);
    }

    public interface DownloadListener {

        void onResult(boolean success);
        void onProgress(Integer progress);

    }
}
