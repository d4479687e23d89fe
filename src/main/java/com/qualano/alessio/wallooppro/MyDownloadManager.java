/*
 * Keeps a "loops" folder in the app's private files directory, refills it with downloads of the
 * given walls, and serves its files by index. downloadWalls collects the image ids, deletes every
 * file already in the folder, then runs a WallpaperBatchDownloader. That downloader's finish and
 * progress callbacks are passed on to the caller's listener. getNumImages and getImage read the
 * folder's listing again on every call.
 */
package com.qualano.alessio.wallooppro;

import android.content.Context;

import com.qualano.alessio.wallooppro.model.Wall;
import app.wallpaper.WallpaperBatchDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyDownloadManager {

    private final static String DIR_NAME = "loops";

    public static void downloadWalls(final Context context, List<Wall> walls, final DownloadListener downloadListener) {
        List<String> imageIds = new ArrayList<>();
        for(Wall wall: walls) {
            imageIds.add(wall.getImageId());
        }
        // The folder is emptied before the batch starts, so files from the previous set never mix
        // with the new ones. The old files are gone even if the download then fails.
        emptyImagesFolder(context);
        new WallpaperBatchDownloader(context, new WallpaperBatchDownloader.BatchListener() {
            @Override
            public void onFinished(boolean success) {
                downloadListener.onDownloadFinished(success);
            }

            @Override
            public void onProgress(int currentSize) {
                downloadListener.onProgressUpdate(currentSize);
            }
        }).execute(imageIds);
    }

    private static void emptyImagesFolder(Context context) {
        File imagesFolder = getImagesFolder(context);
        String[] filesArray = imagesFolder.list();
        for (int i = 0; i < filesArray.length; i++) {
            File file = new File(imagesFolder, filesArray[i]);
            file.delete();
        }
    }

    public static File getImagesFolder(Context context) {
        File directory = new File(context.getFilesDir(), DIR_NAME);
        // The folder is created on first use.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    interface DownloadListener {
        void onDownloadFinished(boolean success);
        void onProgressUpdate(int currentSize);
    }

    public static int getNumImages(Context context) {
        // Counts whatever files are in the folder right now, which includes partial results of a
        // running download.
        return getImagesFolder(context).list().length;
    }

    public static File getImage(Context context, int i) {
        // The index wraps around the file count: with 3 files, index 7 gives 7 % 3 = 1. With no
        // files, the modulo divides by zero and throws ArithmeticException.
        String fileName = getImagesFolder(context).list()[i % getNumImages(context)];
        return new File(getImagesFolder(context), fileName);
    }
}
