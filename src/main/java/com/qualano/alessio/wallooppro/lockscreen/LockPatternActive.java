/*
 * Shown over the keyguard; draws the lock-screen video on a SurfaceView with the notification list
 * on top. The video lives exactly as long as the surface: surfaceCreated starts GifPlayer on the
 * lock-screen file and surfaceDestroyed stops it. Speed is applied in onDone, which GifPlayer
 * calls from its prepared callback just before it starts playback. A completed pattern either
 * finishes the activity or clears the dots for another try.
 */
package com.qualano.alessio.wallooppro.lockscreen;

import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.patternlockview.PatternLockView;
import com.qualano.alessio.wallooppro.GifPlayer;
import com.qualano.alessio.wallooppro.R;

import java.util.List;

import app.gif.WallpaperUtils;
import app.lockscreen.LockScreenUtils;
import app.lockscreen.NotificationFragment;

/**
 * The live lock screen: plays the lock-screen video at its saved speed under NotificationFragment,
 * and unlocks on a stroke over the dots, which must be the saved pattern when one is set.
 */
public class LockPatternActive extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * 1 while the lock screen is being left on purpose, to open a notification or a settings
     * screen; 0 otherwise.
     */
    public static int exitState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the activity appear over the keyguard and hides the status bar. These flags are
        // added before the layout is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_lock_pattern_active);
        // exitState is static, so it is reset on every creation to keep a previous deliberate exit
        // from carrying over.
        exitState = 0;

        ((SurfaceView) findViewById(R.id.surfaceView)).getHolder().addCallback(this);

        // Only on first creation. After a configuration change the fragment manager restores the
        // existing NotificationFragment, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new NotificationFragment())
                    .commit();
        }

        final PatternLockView patternLockView = findViewById(R.id.pattern_lock_view);
        patternLockView.addPatternLockListener(new PatternLockView.PatternLockViewListener() {
            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                if (LockScreenUtils.isPatternCorrect(LockPatternActive.this, pattern)) {
                    finish();
                } else {
                    // A wrong stroke is cleared so the user can draw again, and the activity stays
                    // open.
                    patternLockView.clearPattern();
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Falls back to 1 (normal speed) when no speed has been saved. GIFWallpaperService reads
        // the same prefs key.
        final float speed = getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", MODE_PRIVATE).getFloat("GIF_SPEED", 1);
        GifPlayer.play(this, WallpaperUtils.getLockscreenFile(this).getPath(), holder.getSurface(), new GifPlayer.ProgressListener() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onDone() {
                // Acts on GifPlayer's shared player, which exists by now because onDone fires from
                // that player's prepared callback.
                GifPlayer.setSpeed(speed);
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the shared player as soon as its surface goes away.
        GifPlayer.stop();
    }
}
