/*
 * Fetches the image for an id through Glide's download cache in the background. Then, on the UI
 * thread, it copies the image into a WalloopPro folder under the public Pictures directory and
 * asks the media scanner to index it. The url field is written in doInBackground and read later by
 * saveInGallery, which relies on AsyncTask running onPostExecute after doInBackground. A failed
 * download is logged and returns null, so nothing is saved. A failed copy stops before any scan or
 * toast.
 */
package com.qualano.alessio.wallooppro.task;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.qualano.alessio.wallooppro.R;
import com.qualano.alessio.wallooppro.common.Utils;

import java.io.File;
import java.io.IOException;

public class SaveImageTask extends AsyncTask<String, Void, File> {

    private final AppCompatActivity context;
    private String mFilename;
    private String url;

    public SaveImageTask(AppCompatActivity c) {
        this.context = c;
    }


    @Override
    protected File doInBackground(String... strings) {

        mFilename = strings[0];

        url = Utils.getUrlFromId(mFilename);

        try {
            // get() blocks until Glide has the original-size file on disk, which is allowed here
            // because doInBackground runs off the UI thread.
            return Glide.with(context)
                    .downloadOnly()
                    .load(url)
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();
        } catch (Exception e) {
            Log.w("SHARE", "Sharing " + url + " failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File image) {
        if (image == null) {
            return ;
        }

        saveInGallery(image);

    }

    private void saveInGallery(File image) {

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        //Save in Pictures folder
        String extension = (url.endsWith(".png")) ? ".png" : ".jpg";

        // Get the directory of Picture
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WalloopPro");
        if(!pictures.exists())
            pictures.mkdirs();

        // Named by the current time in milliseconds, so successive saves get different file names.
        File copyTo = new File(pictures, System.currentTimeMillis() + extension);

        // Copy file (Cache -> Pictures)
        try {
            Utils.copy(image, copyTo);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Readable by every user, not only the owner.
        copyTo.setReadable(true, false);

        Uri contentUri;

        if (Build.VERSION.SDK_INT >= 24) {
            contentUri = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", copyTo);
        } else {
            contentUri = Uri.fromFile(copyTo);
        }

        intent.setData(contentUri);
        context.sendBroadcast(intent);

        // Update MediaStore
        MediaScannerConnection.scanFile(context, new String[]{copyTo.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String s, Uri uri) {
                // runOnUiThread makes the toast run on the UI thread, whichever thread delivers
                // the scan result.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context.getApplicationContext(), context.getString(R.string.image_saved), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

    }
}
