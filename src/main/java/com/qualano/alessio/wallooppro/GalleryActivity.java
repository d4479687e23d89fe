/*
 * Shows one wallpaper category, chosen by an index passed in the intent, as a three-column grid
 * inside the drawer layout, with the matching drawer entry checked. An index with no category
 * closes the screen at once. The menu opens the favorites screen or shuffles the grid, and back
 * navigates up to the parent screen instead of popping the stack.
 */
package com.qualano.alessio.wallooppro;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gif.NavigationDrawerActivity;
import com.qualano.alessio.wallooppro.model.Category;

public class GalleryActivity extends NavigationDrawerActivity {

    private GalleryAdapter galleryAdapter;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    
    private Category category;
    private int categoryIndex;

    @Override
    public void onBackPressed() {
        // navigateUpFromSameTask goes to the parent activity declared for this one, not to the
        // previous entry on the back stack.
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check the right item in the drawer and refresh the gallery.
        checkChildItem(categoryIndex);
        galleryAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_gallery);
        super.onCreate(savedInstanceState);

        // Index 0 is used when the extra is missing; if getCategory returns null, the activity
        // ends before any view is set up.
        categoryIndex = getIntent().getIntExtra("com.qualano.alessio.CAT_INDEX", 0);
        category = Category.getCategory(categoryIndex);
        if (category == null) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setToolbarTitle(toolbar, category.getName());

        setupDrawer();

        checkChildItem(categoryIndex);

        setTitle(category.getName());

        recyclerView = findViewById(R.id.recyclerView);

        layoutManager = new GridLayoutManager(getApplicationContext(), 3);

        recyclerView.setLayoutManager(layoutManager);

        galleryAdapter = new GalleryAdapter(category, this);

        recyclerView.setAdapter(galleryAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Let the base class handle its own items first.
        if(super.onOptionsItemSelected(item))
            return true;

        switch (item.getItemId()){
            case R.id.action_favorite:
                startActivity(new Intent(this, FavoritesActivity.class));
                return true;
            case R.id.action_random:
                galleryAdapter.shuffleImages();
                return true;
            default:
                // Unhandled items report false so the system can pass them on.
                return false;
        }
    }
}
