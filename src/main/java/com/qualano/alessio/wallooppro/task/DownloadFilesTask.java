/*
 * Downloads a list of media ids one after another into the folder given by
 * MyDownloadManager.getImagesFolder, on AsyncTask's background thread. doInBackground maps each id
 * to a file name and a URL, calls downloadFile, then publishes how many files are done.
 * onProgressUpdate, onPostExecute and onCancelled pass this on to the DownloadListener on the UI
 * thread. The first IOException cancels the task, so the listener gets onDownloadFinished(false)
 * instead of true.
 */
package com.qualano.alessio.wallooppro.task;

import android.content.Context;
import android.os.AsyncTask;

import com.qualano.alessio.wallooppro.MyDownloadManager;
import com.qualano.alessio.wallooppro.common.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import app.gif.WallpaperUtils;

public class DownloadFilesTask extends AsyncTask<List<String>, Integer, Void> {

    private final Context context;
    private DownloadListener downloadListener;


    public DownloadFilesTask(Context context, DownloadListener downloadListener) {
        this.context = context;
        this.downloadListener = downloadListener;
    }

    @Override
    protected Void doInBackground(List<String>... lists) {
        // Only the first list passed to execute is processed.
        List<String> ids = lists[0];

        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            // Base name before the first dot: "abc.gif" gives "abc".
            String idName = id.split("\\.")[0];

            String filename;
            String url;

            // Animated ids are stored as video: "abc.gif" and "abc.mp4" both become abc.mp4
            // fetched from the video URL, while "abc.jpg" keeps its extension and uses the image
            // URL.
            if (id.endsWith("gif") || id.endsWith("mp4")) {
                filename = idName + ".mp4";
                url = Utils.getVideoUrlFromId(id);
            } else {
                filename = idName + "." + id.split("\\.")[1];
                url = Utils.getUrlFromId(id);
            }

            final File imagesFolder = MyDownloadManager.getImagesFolder(context);

            try {
                downloadFile(url, new File(imagesFolder, filename));
            } catch (IOException e) {
                // Marks the task cancelled so the check below ends the loop and onCancelled runs
                // instead of onPostExecute.
                cancel(true);
            }

            if (this.isCancelled()) break;

            // One-based count of finished files: after the third id this reports 3.
            publishProgress(i + 1);
        }

        return null;
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        downloadListener.onProgressUpdate(values[0]);
    }

    /**
     * Obtenemos los datos del archivo
     *
     * @param fileUrl URL de descarga del archivo
     * @param dest    Archivo donde se guardara la descarga
     */
    private void downloadFile(String fileUrl, File dest) throws IOException {

        URL url = new URL(fileUrl);
        int fileLength;

        URLConnection urlConnection = url.openConnection();
        // This is -1 when the server sends no length or the length does not fit in an int.
        fileLength = urlConnection.getContentLength();

        // Sin tamaño indicado (-1) se copia el flujo de esta conexión hasta el final
        if (fileLength < 0) {
            WallpaperUtils.copyStream(urlConnection.getInputStream(), dest);
            return;
        }

        // Lee el archivo completo en memoria segun el tamaño indicado por el servidor
        final byte buffer[] = new byte[fileLength];
        try (DataInputStream stream = new DataInputStream(urlConnection.getInputStream())) {
            // readFully throws EOFException if the stream ends before fileLength bytes arrive,
            // which cancels the whole task.
            stream.readFully(buffer);
        }

        // Escribe los datos en el archivo de destino
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(dest))) {
            output.write(buffer);
            output.flush();
        }

    }


    /**
     * Cuando finaliza se avisa al listener
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        downloadListener.onDownloadFinished(true);
    }


    @Override
    protected void onCancelled(Void aVoid) {
        downloadListener.onDownloadFinished(false);
    }

    public interface DownloadListener {
        void onDownloadFinished(boolean complete);

        void onProgressUpdate(int progress);
    }
}
