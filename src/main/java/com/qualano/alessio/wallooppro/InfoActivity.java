/*
 * Shows the app's information screen with an up arrow and wires four rows to WallpaperUtils
 * helpers: the store listing for rating, the info page, the contact page and the privacy policy.
 */
package com.qualano.alessio.wallooppro;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.gif.WallpaperUtils;

public class InfoActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        toolbar = findViewById(R.id.toolbar);
        // The title goes into a TextView inside the toolbar rather than through the action bar
        // title.
        TextView tv = toolbar.findViewById(R.id.toolbar_title);
        tv.setText(getString(R.string.info_title));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.rate_us_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WallpaperUtils.openPlayStoreListing(getApplicationContext());
            }
        });
        findViewById(R.id.copyright_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WallpaperUtils.openInfoPage(getApplicationContext());
            }
        });

        // The contact page is opened with the activity itself, while the other rows pass the
        // application context.
        final InfoActivity that = this;
        findViewById(R.id.information_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WallpaperUtils.openContactPage(that);
            }
        });
        findViewById(R.id.privacy_policy_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WallpaperUtils.openPrivacyPolicy(getApplicationContext());
            }
        });
    }

}
