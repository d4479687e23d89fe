/*
 * Puts LockScreenSettingsFragment straight into the window's content view, with no layout of its
 * own.
 */
package com.qualano.alessio.wallooppro.lockscreen;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.lockscreen.LockScreenSettingsFragment;

/**
 * Hosts the lock screen settings.
 */
public class LockscreenSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, because the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new LockScreenSettingsFragment())
                    .commit();
        }
    }
}
