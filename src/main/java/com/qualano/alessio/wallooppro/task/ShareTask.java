/*
 * Downloads the image for an id through Glide in the background and shares the cached file through
 * an ACTION_SEND chooser. Unlike SaveImageTask and SetAsTask, it passes Glide's cache file
 * straight to FileProvider, with no copy and no SDK check. A null result from a failed download
 * skips sharing.
 */
package com.qualano.alessio.wallooppro.task;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.qualano.alessio.wallooppro.R;
import com.qualano.alessio.wallooppro.common.Utils;

import java.io.File;

public class ShareTask extends AsyncTask<String, Void, File> {

    private final AppCompatActivity context;

    public ShareTask(AppCompatActivity c) {
        this.context = c;
    }


    @Override
    protected File doInBackground(String... strings) {

        String image = strings[0];

        String url = Utils.getUrlFromId(image);

        try {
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

        // getUriForFile throws IllegalArgumentException if the cache file lies outside the paths
        // configured for this authority.
        Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName()+".fileprovider", image);

        share(contentUri);

    }

    private void share(Uri contentUri) {

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 2 comes back to the activity's onActivityResult.
        context.startActivityForResult(Intent.createChooser(intent, context.getString(R.string.share_image)), 2);

    }
}
