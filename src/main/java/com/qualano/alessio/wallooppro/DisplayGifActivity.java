/*
 * Shows one looping clip full-screen and lets the user set it as the wallpaper. onCreate reads the
 * image id from the launching intent and wires the speed, favourite and set-as buttons. onResume
 * and the SurfaceHolder callbacks pass the static GifPlayer a URL built from that id, together
 * with the current surface. Playback progress drives the small loading screen. The set-as path
 * first runs the storage-permission check and then a GifWallpaperTask, whose progress drives the
 * big loading screen. The speed field is shared by the speed buttons and the wallpaper task, so
 * the rate the user picks is the rate handed to the task.
 */
package com.qualano.alessio.wallooppro;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.gif.LiveWallpaperFiles;
import app.gif.WallpaperUtils;
import app.wallpaper.GifWallpaperTask;

import java.io.IOException;

public class DisplayGifActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Request code for the storage-permission prompt. onRequestPermissionsResult matches it with
     * the literal 32, so both must change together.
     */
    private final int requestCode = 32;

    /**
     * Playback URL built from imageId in onResume. surfaceCreated passes the same value to
     * GifPlayer, so it relies on onResume having set it.
     */
    private String gifPath;
    private String imageId;

    /**
     * Latest surface from the holder callbacks, or null after surfaceDestroyed. It is passed to
     * GifPlayer.play as it stands.
     */
    private Surface surface;
    /**
     * Playback rate multiplier, starting at 1x. The speed buttons change it in steps, and it goes
     * to GifWallpaperTask when the wallpaper is set.
     */
    private float speed = 1;

    private View loadingScreen;
    private ProgressBar bigProgressBar;
    private View setAsButton;
    private View speedUpButton, speedDownButton;

    private View bigLoadingScreen;
    private GifWallpaperTask.GifListener downloadListener;
    private GifPlayer.ProgressListener progressListener;
    private ImageView favoritesButton;

    /**
     * Returns true only when read-storage is already granted. Otherwise it asks for read and write
     * storage under requestCode and returns false. The request goes through an explanation dialog
     * when the system says a rationale should be shown. The caller then stops, and the work
     * resumes in onRequestPermissionsResult after a grant.
     */
    private boolean checkStoragePermission() {

        Context context = getApplicationContext();

        if (ContextCompat.checkSelfPermission(context, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.READ_EXTERNAL_STORAGE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // The dialog is cancelable and has only a positive button, so dismissing it
                // requests nothing and leaves the action undone.
                builder.setCancelable(true);
                builder.setTitle(context.getString(R.string.alert_request_permission_title));
                builder.setIcon(R.drawable.ic_info_black_24dp);
                builder.setMessage(context.getString(R.string.alert_request_setas_permission_body));
                final Activity activity = this;
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
                    }});

                final AlertDialog alertDialog =  builder.create();


                alertDialog.show();

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

            }
            return false;
        } else {
            return true;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        String text;

        switch (requestCode) {
            // Once the picker has set the wallpaper, the temp wallpaper file is copied over the
            // current one. On IOException only the trace is printed and no toast shows.
            case 553: {
                // A cancelled or failed result skips both the copy and the toast.
                if (resultCode != RESULT_OK) break;

                try {
                    WallpaperUtils.copyFile(LiveWallpaperFiles.getTempWallpaperFile(getApplicationContext()),
                            LiveWallpaperFiles.getCurrentWallpaperFile(getApplicationContext(), false));

                    text = "The Live Wallpaper has been set!";
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_gif);

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        SurfaceHolder holder = surfaceView.getHolder();
        // Registers this activity for surface events; playback with a real surface starts in
        // surfaceCreated.
        holder.addCallback(this);

        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent, so imageId can be null here.
        imageId = intent.getStringExtra("EXTRA_IMAGE_ID");

        speedUpButton = findViewById(R.id.speed_up);
        speedDownButton = findViewById(R.id.speed_down);
        favoritesButton = findViewById(R.id.add_favorites_btn);

        final Context context = getApplicationContext();

        speedUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit is checked before multiplying, so the rate can pass 10. From 1x, 24
                // presses reach about 9.85x, the 25th gives about 10.83x, and only the press after
                // that is refused.
                if (speed >= 10) {
                    Toast.makeText(context, "Can't get faster!", Toast.LENGTH_SHORT).show();
                } else {
                    // The compound assignment narrows the double product back to float; one press
                    // from 1x shows the toast "1.10 x".
                    speed *= 1.1;
                    Toast.makeText(context, String.format("%.2f", speed) + " x", Toast.LENGTH_SHORT).show();
                    GifPlayer.setSpeed(speed);
                }
            }
        });
        speedDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From 1x, 21 presses reach about 0.109x and the 22nd about 0.098x, after which
                // slowing is refused. The new rate reaches the player only on API 23 and up; below
                // that only the field and the toast change.
                if (speed <= 0.1) {
                    Toast.makeText(context, "Can't get slower!", Toast.LENGTH_SHORT).show();
                } else {
                    speed *= 0.9;
                    Toast.makeText(context, String.format("%.2f", speed) + " x", Toast.LENGTH_SHORT).show();

                    if (Build.VERSION.SDK_INT >= 23) {
                        GifPlayer.setSpeed(speed);
                    }
                }
            }
        });

        // Sets the heart from the stored favourites before the toggle listener is attached.
        updateFavoriteIcon();

        final AppCompatActivity activity = this;

        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the stored favourite and sets the matching heart directly, without
                // re-reading through updateFavoriteIcon.
                if (WallpaperUtils.isFavorite(activity, imageId)) {
                    WallpaperUtils.removeFavorite(activity, imageId);
                    favoritesButton.setImageResource(R.drawable.empty_heart);
                } else {
                    WallpaperUtils.addFavorite(activity, imageId);
                    favoritesButton.setImageResource(R.drawable.full_heart);
                }
            }
        });

        this.bigLoadingScreen = findViewById(R.id.big_loading_screen);
        bigProgressBar = (ProgressBar) findViewById(R.id.big_progress_bar);
        bigProgressBar.setProgress(0);

        // The wallpaper task's progress fills the big bar, and onFinished hides the big overlay
        // that the set-as click showed.
        downloadListener = new GifWallpaperTask.GifListener() {

            @Override
            public void onProgress(Integer progress) {
                bigProgressBar.setProgress(progress);
            }

            @Override
            public void onFinished() {
                bigLoadingScreen.setVisibility(View.GONE);
            }
        };

        setAsButton = findViewById(R.id.set_as_btn);

        setAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without the permission the click ends here. The same task is started from
                // onRequestPermissionsResult once the permission is granted.
                if (!checkStoragePermission()) {
                    return;
                }

                bigLoadingScreen.setVisibility(View.VISIBLE);
                bigProgressBar.setProgress(0);

                // GifWallpaperTask takes its image ids as an array; only the current id is passed.
                String[] strings = new String[1];
                strings[0] = imageId;

                GifWallpaperTask task = new GifWallpaperTask(activity, speed, downloadListener);
                task.execute(strings);
            }
        });

        loadingScreen = findViewById(R.id.loading_screen);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setProgress(0);

        // Playback progress for the small loading screen that onResume shows; onDone hides it
        // again.
        progressListener = new GifPlayer.ProgressListener() {

            @Override
            public void onProgress(int progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void onDone() {
                loadingScreen.setVisibility(View.GONE);
            }
        };

        View buttonBar = findViewById(R.id.button_bar);
        // Alpha runs from 0 to 255, so 130 leaves the bar's background about 51% opaque.
        buttonBar.getBackground().setAlpha(130);

    }

    private void updateFavoriteIcon() {
        if (WallpaperUtils.isFavorite(this, imageId)) {
            favoritesButton.setImageResource(R.drawable.full_heart);
        } else {
            favoritesButton.setImageResource(R.drawable.empty_heart);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // GifPlayer is called only through static methods, so this pauses the one shared player
        // while the activity is hidden.
        GifPlayer.pause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first result, the read-storage grant, is checked. On a grant it repeats the
            // set-as click's steps with the current speed and id.
            case 32: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //execute pending action
                    bigLoadingScreen.setVisibility(View.VISIBLE);
                    bigProgressBar.setProgress(0);

                    String[] strings = new String[1];
                    strings[0] = imageId;

                    GifWallpaperTask task = new GifWallpaperTask(this, speed, downloadListener);
                    task.execute(strings);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shown again on each resume, because onDone hid it after the previous playback loaded.
        loadingScreen.setVisibility(View.VISIBLE);
        gifPath = WallpaperUtils.getImgurMp4Url(imageId);

        // Before the first surfaceCreated the surface field is still null. surfaceCreated then
        // calls play again with the real surface.
        GifPlayer.play(getApplicationContext(), gifPath, surface, progressListener);
    }

    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        // Immersive fullscreen: hide the status and navigation bars.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time focus returns, for example after the permission dialog closes, so
        // the bars hide again.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        surface = holder.getSurface();
        GifPlayer.play(getApplicationContext(), gifPath, surface, progressListener);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Keeps the field on the holder's current surface after a format or size change.
        surface = holder.getSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that a later onResume passes null rather than a destroyed surface.
        this.surface = null;
    }
}
