/*
 * Builds the launcher screen with an empty category list, then fills it when
 * Category.loadCategories reports that the feed is ready. A progress bar follows the download
 * through the listener's progress callback and is hidden on completion. At that point the same
 * category list goes to both the drawer and the row adapter. The error dialog is only configured
 * here; it is handed to loadCategories rather than shown.
 */
package com.qualano.alessio.wallooppro;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gif.NavigationDrawerActivity;
import com.qualano.alessio.wallooppro.model.Category;

import java.util.ArrayList;

/**
 * The launcher: downloads the categories feed, then shows one row per category and fills the
 * drawer with the same categories.
 */
public class MainActivity extends NavigationDrawerActivity {

    private CustomAdapter customAdapter;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(toolbar, getString(R.string.app_name));

        setupDrawer();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A list of its own: addAll clears the adapter's list before filling it.
        customAdapter = new CustomAdapter(this, new ArrayList<Category>());
        recyclerView.setAdapter(customAdapter);

        progressBar = findViewById(R.id.progress_bar);

        // The builder is passed to loadCategories below and is never shown from this class.
        AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
        errorDialog.setTitle(getString(R.string.error_title));
        errorDialog.setIcon(R.drawable.ic_report_problem_black_24dp);
        errorDialog.setMessage(getString(R.string.alert_error_download_body));
        errorDialog.setPositiveButton(android.R.string.ok, null);

        Category.loadCategories(this, errorDialog, new Category.CategoryListener() {
            @Override
            public void onCategoriesReady() {
                progressBar.setVisibility(View.GONE);
                // The drawer and the rows are both filled from Category.getCategories(), so they
                // list the same categories in the same order.
                refreshCategories(Category.getCategories());
                customAdapter.addAll(Category.getCategories());
            }

            @Override
            public void onProgressUpdate(Integer progress) {
                progressBar.setProgress(progress);
            }
        });
    }
}
