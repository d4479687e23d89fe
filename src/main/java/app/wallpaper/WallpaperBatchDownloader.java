/*
 * downloadAll walks the list in order, maps each name to a URL and an output file, and fetches it
 * with saveUrlToFile, which checks the byte count against Content-Length. The first IOException
 * cancels the task and stops the loop. AsyncTask then routes the end to onCancelled, which reports
 * onFinished(false), while a run that completes reports onFinished(true). Files saved before a
 * failure are kept.
 */
package app.wallpaper;

import android.content.Context;
import android.os.AsyncTask;

import app.gif.WallpaperUtils;
import com.qualano.alessio.wallooppro.MyDownloadManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Downloads a list of image names one after another into MyDownloadManager's directory; progress
 * counts finished files, not percent.
 */
public class WallpaperBatchDownloader extends AsyncTask<List, Integer, Void> {

    private final Context context;
    private BatchListener listener;

    public WallpaperBatchDownloader(Context context, BatchListener mListener) {
        this.context = context;
        listener = mListener;
    }

    private void saveUrlToFile(String sUrl, File file) throws IOException {
        URL url = new URL(sUrl);
        URLConnection connection = url.openConnection();
        // The length and the body come from this one connection, whose stream is closed below.
        int contentLength = connection.getContentLength();
        DataInputStream inputStream = new DataInputStream(connection.getInputStream());
        try {
            DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file));
            try {
                byte[] buffer = new byte[4096];
                long total = 0;
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    dataOutputStream.write(buffer, 0, count);
                    total += count;
                }
                // A body shorter than the advertised length raises EOFException, for example 3000
                // bytes against a Content-Length of 4096; a length of -1 skips the check.
                if (contentLength >= 0 && total < contentLength) {
                    throw new EOFException();
                }
                dataOutputStream.flush();
            } finally {
                dataOutputStream.close();
            }
        } finally {
            inputStream.close();
        }
    }

    protected Void downloadAll(List... urls) {
        // Only the first list is used, and its elements are treated as String image names.
        List<String> downloadUrls = urls[0];
        int i = 0;
        while (i < downloadUrls.size()) {
            String imageName = downloadUrls.get(i);
            // The text before the first dot becomes the file name, for example cat from cat.gif.
            String name = imageName.split("\\.")[0];
            String extension;
            String url;
            // Names ending in gif or mp4 are both saved as .mp4 from the mp4 URL, so cat.gif
            // becomes cat.mp4.
            if (imageName.endsWith("gif") || imageName.endsWith("mp4")) {
                extension = ".mp4";
                url = WallpaperUtils.getImgurMp4Url(imageName);
            } else {
                // Other names must contain a dot, since index 1 of the split is taken as the
                // extension.
                extension = "." + imageName.split("\\.")[1];
                url = WallpaperUtils.getImgurUrl(imageName);
            }
            File outputFile = new File(MyDownloadManager.getImagesFolder(context), name + extension);
            try {
                saveUrlToFile(url, outputFile);
            } catch (IOException ignored) {
                // Cancelling here makes the check below stop the batch at the first failed file.
                cancel(true);
            }
            if (isCancelled()) {
                break;
            } else {
                // Progress is the count of files done, for example 3 after the third of five.
                publishProgress(i + 1);
            }
            i++;
        }
        return null;
    }

    protected void notifyFinished(Void result) {
        listener.onFinished(true);
    }

    protected void notifyProgress(Integer... progress) {
        listener.onProgress(progress[0]);
    }

    protected void notifyCancelled(Void result) {
        listener.onFinished(false);
    }

    @Override
    protected Void doInBackground(List... lists) {
        return downloadAll(lists);
    }

    @Override
    protected void onCancelled(Void result) {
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

    public interface BatchListener {

        void onFinished(boolean success);
        void onProgress(int progress);

    }
}
