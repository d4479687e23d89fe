/*
 * Saves one remote image to the device's shared Pictures collection, choosing the storage path by
 * Android version. download names the file after the current time in milliseconds plus .png or
 * .jpg and resolves the URL through WallpaperUtils. On Q and later it inserts a pending MediaStore
 * row and writes into that row's descriptor; on older versions it writes a file under the public
 * Pictures/WalloopPro directory. Both paths stream through the same read loop, which publishes
 * percent progress. On the main thread finishSave notifies the listener and, before Q, has the
 * media scanner index the new file.
 */
package app.wallpaper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import app.gif.WallpaperUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageSaver extends AsyncTask<String, Integer, Void> {

    /**
     * Held weakly so the running task does not keep a destroyed activity alive; each use checks
     * the reference for null first.
     */
    private final WeakReference activityRef;
    private SaveListener listener;

    private String fileName;
    /**
     * Set only on the pre-Q path; finishSave reads it to decide whether to scan.
     */
    private File savedFile;
    private String resolvedUrl;

    public ImageSaver(AppCompatActivity activity, SaveListener listener) {
        activityRef = new WeakReference(activity);
        this.listener = listener;
    }

    /**
     * Returns true only when the whole body was written.
     */
    private boolean writeUrlToDescriptor(String sUrl, ParcelFileDescriptor descriptor) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            connection = (HttpURLConnection) new URL(sUrl).openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // download the file
            inputStream = connection.getInputStream();
            // Closing this stream also closes the descriptor, so the finally block releases what
            // saveToMediaStore opened.
            outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = inputStream.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    inputStream.close();
                    // A cancelled copy counts as not written, so saveToMediaStore deletes the row.
                    return false;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                outputStream.write(data, 0, count);
            }
            // Returns true only after the read loop reaches end of stream; the finally block still
            // runs to close everything.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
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
    }

    private void downloadToFile(String sUrl, File file) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            connection = (HttpURLConnection) new URL(sUrl).openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // No FileOutputStream exists yet, so no file is created and finishSave finds
                // nothing to scan.
                return;
            }
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // download the file
            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(file);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = inputStream.read(data)) != -1) {
                // allow canceling
                if (isCancelled()) {
                    inputStream.close();
                    file.delete();
                    // break leaves the loop after the delete; the finally block then closes the
                    // stream on the removed path.
                    break;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                outputStream.write(data, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A partial file is deleted, so it is neither scanned nor left in Pictures.
            file.delete();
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
    }

    private void saveToMediaStore(String fileName, String resolvedUrl) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/WalloopPro");
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
        // IS_PENDING 1 hides the entry from other apps until it is cleared below.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Context context = (Context) activityRef.get();
        // If the activity has been collected, nothing is inserted and the save ends without any
        // error.
        if (context == null) {
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        // VOLUME_EXTERNAL_PRIMARY needs API 29, which download guarantees by calling this method
        // only on Q and later.
        Uri imageUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
        boolean written = false;
        // Mode w opens the new row's file for writing; try-with-resources also closes the
        // descriptor after the copy.
        try (ParcelFileDescriptor fileDescriptor = resolver.openFileDescriptor(imageUri, "w", null)) {
            written = writeUrlToDescriptor(resolvedUrl, fileDescriptor);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An image that was not written whole is removed rather than published.
        if (!written) {
            resolver.delete(imageUri, null, null);
            return;
        }

        // Clearing the values first means the update changes only IS_PENDING, which publishes the
        // finished image.
        contentValues.clear();
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(imageUri, contentValues, null, null);
    }

    private void saveToPictures(String fileName, String resolvedUrl) {
        // The public external Pictures directory, used only below Q; the result of mkdirs is not
        // checked.
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WalloopPro");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        savedFile = new File(directory, fileName);
        // Progress and failure handling come from downloadToFile; a failed download leaves
        // savedFile pointing at a path that no longer exists.
        downloadToFile(resolvedUrl, savedFile);
    }

    private void scanMedia(File file) {
        // Made readable by all so the media scanner and other apps can open it.
        savedFile.setReadable(true, false);
        AppCompatActivity activity = ((AppCompatActivity) activityRef.get());
        if (activity != null) {
            String[] toBeScanned = new String[]{savedFile.getAbsolutePath()};
            // Both callback methods are empty, so the outcome of the scan is not used.
            MediaScannerConnection.scanFile(activity, toBeScanned, null, new MediaScannerConnection.MediaScannerConnectionClient() {
                            @Override
                            public void onMediaScannerConnected() {
                            }

                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        }
            );
        }
    }

    protected Void download(String... imageIds) {
        // For example, id abc.png becomes <millis>.png and any other id becomes <millis>.jpg, so
        // the stored name never contains the id.
        fileName = System.currentTimeMillis() + (imageIds[0].endsWith(".png") ? ".png" : ".jpg");
        resolvedUrl = WallpaperUtils.getImgurUrl(imageIds[0]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveToMediaStore(fileName, resolvedUrl);
        } else {
            saveToPictures(fileName, resolvedUrl);
        }
        return null;
    }

    protected void finishSave(Void result) {
        if (listener != null) {
            // onFinished carries no success flag, so the listener is told the same thing whether
            // or not the save worked.
            listener.onFinished();
        }
        // Only pre-Q saves scan; on Q and later the MediaStore entry needs no scan.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The exists check filters out downloads that failed or were deleted after
            // cancellation.
            if (savedFile != null && savedFile.exists()) {
                scanMedia(savedFile);
            }
        }
    }

    protected void reportProgress(Integer... progress) {
        if (listener != null) {
            // Only the first value is forwarded, as each publishProgress call sends one
            // percentage.
            listener.onProgress(progress[0]);
        }
    }

    @Override
    protected Void doInBackground(String... strings) {
        return download(strings);
    }

    @Override
    protected void onPostExecute(Void result) {
        finishSave(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    public interface SaveListener {

        void onProgress(Integer progress);
        void onFinished();

    }
}
