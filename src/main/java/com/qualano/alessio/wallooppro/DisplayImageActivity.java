/*
 * Shows a list of image IDs in a ViewPager, one ImageFragment per ID, and keeps the heart button
 * in step with whichever page is current. onCreate first loads the IDs through loadImageIds,
 * builds the adapter over that array, moves to getStartPosition and then wires the buttons.
 * Subclasses override those two hooks to supply a larger set and a starting page. Every button
 * finds its target through getImageId, which reads the pager's current item, so favorite, set-as,
 * save and share act on the visible page.
 */
package com.qualano.alessio.wallooppro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.qualano.alessio.wallooppro.task.ShareTask;

import app.gif.WallpaperUtils;
import app.wallpaper.ImageSaver;
import app.wallpaper.WallpaperShareTask;

/**
 * Full-screen view of one still favorite, named by the EXTRA_IMAGE_ID extra, with the heart, set
 * as, save and share acting on the shown image. DisplayImagePagerActivity gives it a whole
 * category to swipe through instead.
 */
public class DisplayImageActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private String[] imageIds;
    private ImageView favoritesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_image);

        // imageIds must be set before the adapter is created, because getCount and getItem read
        // this array. In this class it holds just the one EXTRA_IMAGE_ID value.
        imageIds = loadImageIds();

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager()));
        // Runs after setAdapter so the start position indexes the loaded IDs. The base class
        // always starts at page 0.
        viewPager.setCurrentItem(getStartPosition());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Swiping changes which ID getImageId returns, so the heart is redrawn for the new
                // page.
                updateFavoriteIcon();
            }
        });

        final AppCompatActivity activity = this;
        favoritesButton = findViewById(R.id.add_favorites_btn);
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles membership: a favorite is removed and anything else is added. The icon
                // is then redrawn to match the new state.
                if (WallpaperUtils.isFavorite(activity, getImageId())) {
                    WallpaperUtils.removeFavorite(activity, getImageId());
                } else {
                    WallpaperUtils.addFavorite(activity, getImageId());
                }
                updateFavoriteIcon();
            }
        });
        findViewById(R.id.set_as_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new WallpaperShareTask(activity).execute(getImageId());
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ImageSaver(activity, null).execute(getImageId());
            }
        });
        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareTask(activity).execute(getImageId());
            }
        });
        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Sets the first icon. The page-change listener was added after setCurrentItem, so it
        // never reports the start position.
        updateFavoriteIcon();
    }

    protected String[] loadImageIds() {
        return new String[]{getIntent().getStringExtra("EXTRA_IMAGE_ID")};
    }

    protected int getStartPosition() {
        return 0;
    }

    /**
     * Indexes imageIds by the pager's current page. The adapter's count is imageIds.length, so the
     * index stays in range.
     */
    private String getImageId() {
        return imageIds[viewPager.getCurrentItem()];
    }

    private void updateFavoriteIcon() {
        if (WallpaperUtils.isFavorite(this, getImageId())) {
            favoritesButton.setImageResource(R.drawable.full_heart);
        } else {
            favoritesButton.setImageResource(R.drawable.empty_heart);
        }
    }

    /** One page: the image named by ARG_IMAGE_ID. */
    public static class ImageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView imageView = (ImageView) inflater.inflate(R.layout.fragment_collection_image, container, false);
            // The ID arrives in the fragment's arguments, set by ImagePagerAdapter.getItem.
            // WallpaperUtils.getImgurUrl turns it into the URL that Glide loads into the inflated
            // view.
            Glide.with(this).load(WallpaperUtils.getImgurUrl(getArguments().getString("ARG_IMAGE_ID"))).into(imageView);
            return imageView;
        }
    }

    /**
     * Inner class, so it reads the activity's imageIds directly. FragmentStatePagerAdapter can
     * destroy and recreate page fragments, which is why each page carries its ID in its arguments.
     */
    class ImagePagerAdapter extends FragmentStatePagerAdapter {

        ImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return imageIds.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new ImageFragment();
            Bundle args = new Bundle();
            args.putString("ARG_IMAGE_ID", imageIds[position]);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
