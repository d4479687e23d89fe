/*
 * Downloads the image for an id through Glide in the background and copies it into the app's
 * internal files directory. It then opens an ACTION_ATTACH_DATA chooser so the user can pick an
 * app to set the image with. mUrl is set in doInBackground and read in onPostExecute to pick the
 * extension. A failed download or copy ends without showing the chooser.
 */
package com.qualano.alessio.wallooppro.task;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.qualano.alessio.wallooppro.R;
import com.qualano.alessio.wallooppro.common.Utils;

import java.io.File;
import java.io.IOException;

public class SetAsTask extends AsyncTask<String, Void, File> {

    private final AppCompatActivity context;
    private String mUrl;

    public SetAsTask(AppCompatActivity c) {
        this.context = c;
    }


    @Override
    protected File doInBackground(String... strings) {

        String image = strings[0];

        mUrl = Utils.getUrlFromId(image);

        try {
            return Glide.with(context)
                    .downloadOnly()
                    .load(mUrl)
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();
        } catch (Exception e) {
            Log.w("SHARE", "Sharing " + mUrl + " failed", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File image) {
        if (image == null) {
            return ;
        }

        // A URL ending in ".png" keeps .png, and anything else becomes .jpg.
        String extension = (mUrl.endsWith(".png")) ? ".png" : ".jpg";

        // The name is fixed for each extension, so every run writes to one of the same two files
        // in getFilesDir().
        File copyTo = new File(context.getFilesDir(), "acmtioc338mdm" + extension);

        // Copiar el archivo (Cache -> Files)
        try {
            Utils.copy(image, copyTo);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        copyTo.setReadable(true, false);

        Uri contentUri;

        // Before API 24 a plain file URI is allowed; from API 24 on, a FileProvider content URI is
        // needed to share the file with another app.
        if (Build.VERSION.SDK_INT >= 24) {
            contentUri = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", copyTo);
        } else {
            contentUri = Uri.fromFile(copyTo);
        }

        share(contentUri);

    }

    private void share(Uri contentUri) {

        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.setDataAndType(contentUri, "image/*");

        intent.putExtra("mimeType", "image/*");

        // Lets the chosen app read the content URI, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Request code 1 comes back to the activity's onActivityResult.
        context.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.set_as_background)), 1);

    }
}
