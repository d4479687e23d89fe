/*
 * Records the first completed stroke on the pattern view, confirms it with a toast and closes.
 */
package com.qualano.alessio.wallooppro.lockscreen;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.patternlockview.PatternLockView;
import com.qualano.alessio.wallooppro.R;

import java.util.List;

import app.lockscreen.LockScreenUtils;

/**
 * Saves the pattern drawn here as the lock screen's unlock pattern, which also turns the pattern on.
 */
public class PatternLockscreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pattern_lockscreen);

        PatternLockView patternLockView = findViewById(R.id.pattern_lock_view);
        patternLockView.addPatternLockListener(new PatternLockView.PatternLockViewListener() {
            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // The stroke is saved exactly as drawn. There is no second entry to confirm it.
                LockScreenUtils.savePattern(PatternLockscreenActivity.this, pattern);
                Toast.makeText(PatternLockscreenActivity.this, R.string.pattern_saved, Toast.LENGTH_SHORT).show();
                // Finishing right after saving means only one stroke is ever taken per visit.
                finish();
            }
        });
    }
}
