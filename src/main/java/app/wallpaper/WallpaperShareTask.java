/*
 * Fetches an image through Glide's download cache on a background thread, copies it into the app's
 * private files directory and offers it to other apps through a set-as chooser. doInBackground
 * resolves the URL from the image id and blocks on Glide until the original-size file is ready.
 * onPostExecute then passes that file, or null after a failure, to shareFile.
 */
package app.wallpaper;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.gif.WallpaperUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.qualano.alessio.wallooppro.R;

import java.io.File;
import java.io.IOException;

public class WallpaperShareTask extends AsyncTask<String, Integer, File> {

    private final AppCompatActivity activity;

    /**
     * Set in the background by loadImageFile and read on the main thread by shareFile to pick the
     * extension.
     */
    private String imageUrl;

    public WallpaperShareTask(AppCompatActivity activity) {
        this.activity = activity;
    }

    private void launchShareChooser(Uri file) {
        Intent shareIntent = new Intent(Intent.ACTION_ATTACH_DATA);
        shareIntent.setDataAndType(file, "image/*");
        shareIntent.putExtra("mimeType", "image/*");
        // Lets the chosen app read the content URI without holding any storage permission.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(Intent.createChooser(shareIntent, activity.getString(R.string.set_as_background)),1);
    }

    protected File loadImageFile(String... imageIds) {
        imageUrl = WallpaperUtils.getImgurUrl(imageIds[0]);
        File result = null;
        try {
            // get blocks until Glide has the file, which is allowed here because this runs inside
            // doInBackground.
            result = Glide.with(activity)
                    .downloadOnly()
                    .load(imageUrl)
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();
        } catch (Exception e) {
            Log.w("SHARE", "Sharing " + imageUrl + " failed",e);
        }
        return result;
    }

    protected void shareFile(File file) {
        if (file == null) {
            return;
        }
        String extensionAndDot = imageUrl.endsWith(".png") ? ".png" : ".jpg";

        // copy the file to app internal storage
        File destinationFile = new File(activity.getFilesDir(), "acmtioc338mdm" + extensionAndDot);
        try {
            WallpaperUtils.copyFile(file, destinationFile);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // make file world readable so that it's accessible for the mediastore and providers
        destinationFile.setReadable(true, false);
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match a FileProvider declared in the manifest, or getUriForFile
            // throws.
            imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", destinationFile);
        } else {
            imageUri = Uri.fromFile(destinationFile);
        }
        launchShareChooser(imageUri);
    }

    @Override
    protected File doInBackground(String... strings) {
        return loadImageFile(strings);
    }

    @Override
    protected void onPostExecute(File file) {
        shareFile(file);
    }
}
