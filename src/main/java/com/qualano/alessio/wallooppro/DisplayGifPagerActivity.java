/*
 * Pages through a collection of clips picked by the launching intent, with one GifFragment per
 * page and the activity's buttons acting on the current page. All pages share the static
 * GifPlayer. A fragment starts or pauses it only when its ARG_INDEX equals the current item of the
 * public static viewPager, and the page listener restarts it on each selection. The set-as button
 * opens an InfoDialog, and the activity's onSet callbacks record a one-letter pendingAction. They
 * then check the storage or overlay permission and start a GifWallpaperTask or GifDownloadTask
 * with the current page's id and speed. If a permission prompt comes first,
 * onRequestPermissionsResult or onActivityResult carries the action on.
 */
package com.qualano.alessio.wallooppro;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.gif.LiveWallpaperFiles;
import app.gif.WallpaperUtils;
import app.lockscreen.GifDownloadTask;
import app.lockscreen.LockScreenUtils;
import app.wallpaper.GifWallpaperTask;

import com.qualano.alessio.wallooppro.lockscreen.LockScreenService;

import dialogs.InfoDialog;
import com.qualano.alessio.wallooppro.model.Category;

import java.io.IOException;

public class DisplayGifPagerActivity extends AppCompatActivity implements InfoDialog.Listener {

    /**
     * Storage-permission request code; onRequestPermissionsResult matches it with the literal 32,
     * so the two must stay equal.
     */
    private final int requestCode = 32;

    /**
     * Static so that the static GifFragment class can compare its ARG_INDEX with the current item.
     * It holds the pager of the most recently created instance of this activity.
     */
    public static ViewPager viewPager;

    /**
     * Page whose favourite state the heart shows. It starts from the intent extra and follows
     * onPageSelected through setCurrentPosition.
     */
    private int currentPosition;
    private Category collection;
    private GifPagerAdapter pagerAdapter;

    private View loadingScreen;
    private View setAsButton;
    private View speedUpButton, speedDownButton;

    private GifDownloadTask.DownloadListener wallpaperListener;
    private GifWallpaperTask.GifListener downloadListener;
    private ImageView favoritesButton;

    /**
     * 'h' sets the home wallpaper, 'H' does the same and turns the lock screen off, and 'l' starts
     * the live-wallpaper download. onRequestPermissionsResult reads it after a storage grant to
     * resume 'h' or 'H'.
     */
    private char pendingAction;
    /**
     * A grant under this code moves on to the overlay-permission step.
     */
    private static final int REQUEST_ACTION_REQUIRED = 5891;
    /**
     * Request code for the overlay settings screen; onActivityResult starts the live-wallpaper
     * download on return.
     */
    private static final int REQUEST_ENABLE_LIVE_WALLPAPER = 3895;


    /**
     * The passed fragment is not used; like the other onSet callbacks, this works on the pager's
     * current page.
     */
    @Override
    public void onSetLockScreen(GifFragment fragment) {

        pendingAction = 'H';

        // If the permission is missing, the action waits for onRequestPermissionsResult, which
        // reads pendingAction.
        if (!checkStoragePermission()) {
            return;
        }

        setWallpaperAndStopLockScreen();
    }

    @Override
    public void onSetHomeScreen(GifFragment fragment) {
        pendingAction = 'h';

        if (!checkStoragePermission()) {
            return;
        }

        setCurrentAsWallpaper();
    }

    @Override
    public void onSetLiveWallpaper(GifFragment fragment) {
        // This path skips the storage check, and case 32 in onRequestPermissionsResult has no
        // branch for 'l'.
        pendingAction = 'l';

        requestOverlayPermission();
    }

    /**
     * Returns true when read-storage is already granted. Otherwise it asks for read and write
     * storage under requestCode and returns false, so the caller stops until
     * onRequestPermissionsResult. When a rationale is due, the request is behind an explanation
     * dialog whose only button asks.
     */
    private boolean checkStoragePermission() {

        Context context = getApplicationContext();

        if (ContextCompat.checkSelfPermission(context, permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.READ_EXTERNAL_STORAGE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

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

                final Dialog alertDialog =  builder.create();

                if (isFinishing()) {
                    return true;
                }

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

    /**
     * Either opens the system overlay settings for this package, with the download started later
     * from onActivityResult, or starts the download at once.
     */
    private void requestOverlayPermission() {
        // Only request the overlay permission on API 25+ when it hasn't been granted yet
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 &&
                !Settings.canDrawOverlays(getApplicationContext())) {

            String packageName = getPackageName();
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + packageName));
            startActivityForResult(intent, REQUEST_ENABLE_LIVE_WALLPAPER);

        } else {
            setLiveWallpaperFromCurrent();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Once the picker has set the wallpaper, the temp wallpaper file is copied over the
            // current one. An IOException only prints the trace.
            case 553: {
                // A cancelled result skips the copy and the toast.
                if (resultCode != RESULT_OK) break;
                try {
                    WallpaperUtils.copyFile(LiveWallpaperFiles.getTempWallpaperFile(getApplicationContext()),
                            LiveWallpaperFiles.getCurrentWallpaperFile(getApplicationContext(), false));

                    Toast.makeText(getApplicationContext(), getString(R.string.live_wallpaper_has_been_set), Toast.LENGTH_SHORT).show();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } break;
            // Runs on any return from the overlay settings screen; the result code is not read.
            case REQUEST_ENABLE_LIVE_WALLPAPER: {
                    setLiveWallpaperFromCurrent();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish is followed by overridePendingTransition, so leaving this screen uses the
        // slide_bottom_out exit animation.
        finish();
        overridePendingTransition(R.anim.nothing, R.anim.slide_bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_pager_gif);

        setAsButton = findViewById(R.id.set_as_btn);
        loadingScreen = findViewById(R.id.loading_screen);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setProgress(0);

        // Wallpaper-task progress fills the activity's bar, and onFinished hides the activity's
        // loading screen that the set methods showed.
        downloadListener = new GifWallpaperTask.GifListener() {

            @Override
            public void onProgress(Integer progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void onFinished() {
                loadingScreen.setVisibility(View.GONE);
            }
        };

        setAsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog receives the current page's fragment, and its choice comes back
                // through the onSet callbacks.
                GifFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
                showInfoDialog(fragment);
            }
        });

        Intent intent = getIntent();

        // A section number with no matching Category gives null and the activity finishes. The
        // return is required because everything below reads collection.
        collection = Category.getCategory(intent.getIntExtra("com.qualano.alessio.blackwalls.SECTION", 0));

        if (collection == null) {
            finish();
            return;
        }

        // Defaults to the first page when the extra is missing.
        currentPosition = intent.getIntExtra("com.qualano.alessio.blackwalls.POSITION", 0);

        pagerAdapter = new GifPagerAdapter(getSupportFragmentManager(), collection);

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // The page listener is added only after this jump, so the first page gets no
        // onPageSelected call; the posted runnable below starts its playback instead.
        viewPager.setCurrentItem(currentPosition);

        ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

            // Last index this listener has seen. It starts at 0 whatever the initial position, and
            // is updated at the end of each selection.
            int currentIndex = 0;

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {

                // Moves currentPosition and redraws the heart for the new page before playback
                // switches.
                setCurrentPosition(i);

                GifFragment fragment = pagerAdapter.getFragment(currentIndex);
                if (fragment == null) {
                    // A page not tracked by the adapter gets a fresh fragment from getItem, built from
                    // the same collection item.
                    fragment = (GifFragment) pagerAdapter.getItem(currentIndex);
                }

                // The selected page may not be tracked by the adapter yet; in that case getItem
                // builds a fragment with the same arguments.
                GifFragment newFragment = pagerAdapter.getFragment(i);
                if (newFragment == null) {
                    newFragment = (GifFragment) pagerAdapter.getItem(i);
                }

                // Switches the shared GifPlayer to the newly selected page's clip.
                newFragment.onResumeFragment(getApplicationContext());

                currentIndex = i;
            }
        };

        viewPager.addOnPageChangeListener(pageListener);

        speedUpButton = findViewById(R.id.speed_up);
        speedDownButton = findViewById(R.id.speed_down);
        favoritesButton = findViewById(R.id.add_favorites_btn);

        // Speed is kept in each GifFragment, so every page has its own rate and these buttons
        // change only the visible one.
        speedUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerAdapter.getFragment(viewPager.getCurrentItem()).speedUp();
            }
        });
        speedDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pagerAdapter.getFragment(viewPager.getCurrentItem()).slowDown();
            }
        });


        updateFavoriteIcon();

        final AppCompatActivity activity = this;

        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads currentPosition, which setCurrentPosition keeps current, and then redraws
                // the heart from the stored state rather than guessing it.
                String imageId = collection.getImageId(currentPosition);

                if (WallpaperUtils.isFavorite(activity, imageId)) {
                    WallpaperUtils.removeFavorite(activity, imageId);
                } else {
                    WallpaperUtils.addFavorite(activity, imageId);
                }

                updateFavoriteIcon();
            }
        });

        // Posted so it runs after the pager's first layout, when the current page has been
        // instantiated and recorded by instantiateItem.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                int i = viewPager.getCurrentItem();

                GifFragment gifFragment = pagerAdapter.getFragment(i);
                if (gifFragment == null) {
                    gifFragment = (GifFragment) pagerAdapter.getItem(i);
                }

                gifFragment.onResumeFragment(getApplicationContext());
            }
        });

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Progress of the live-wallpaper download drives the same bar and loading screen as
        // downloadListener.
        wallpaperListener = new GifDownloadTask.DownloadListener() {

            @Override
            public void onProgress(Integer progress) {
                progressBar.setProgress(progress);
            }

            @Override
            public void onDone() {
                loadingScreen.setVisibility(View.GONE);
            }
        };

        View buttonBar = findViewById(R.id.button_bar);
        // Alpha runs from 0 to 255, so 130 makes the button bar's background about 51% opaque.
        buttonBar.getBackground().setAlpha(130);
    }

    /**
     * Starts the same wallpaper task as setCurrentAsWallpaper. It then turns the lock-screen
     * setting off and stops LockScreenService straight away, without waiting for the task.
     */
    private void setWallpaperAndStopLockScreen() {

        loadingScreen.setVisibility(View.VISIBLE);

        GifFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());

        // Uses the current page's own speed, so the wallpaper plays at the rate set with the speed
        // buttons on that page.
        GifWallpaperTask task = new GifWallpaperTask(this, fragment.getSpeed(), downloadListener);

        String[] strings = new String[1];
        strings[0] = fragment.getImageId();

        task.execute(strings);

        LockScreenUtils.setLockScreenEnabled(this, false);
        stopService(new Intent(this, LockScreenService.class));

    }

    /**
     * Shows the activity's loading screen and runs GifWallpaperTask with the current page's id and
     * speed; downloadListener hides the screen when the task finishes.
     */
    private void setCurrentAsWallpaper() {

        loadingScreen.setVisibility(View.VISIBLE);

        GifFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());

        GifWallpaperTask task = new GifWallpaperTask(this, fragment.getSpeed(), downloadListener);

        String[] strings = new String[1];
        strings[0] = fragment.getImageId();

        task.execute(strings);
    }

    /**
     * Same steps as setCurrentAsWallpaper, but through GifDownloadTask, which reports to
     * wallpaperListener.
     */
    private void setLiveWallpaperFromCurrent() {

        loadingScreen.setVisibility(View.VISIBLE);

        GifFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());

        GifDownloadTask task = new GifDownloadTask(this, fragment.getSpeed(), wallpaperListener);

        String[] strings = new String[1];
        strings[0] = fragment.getImageId();

        task.execute(strings);
    }

    /**
     * The activity, as InfoDialog.Listener, receives the action chosen in this dialog through the
     * onSet callbacks.
     */
    private void showInfoDialog(GifFragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        InfoDialog infoDialog = new InfoDialog();
        infoDialog.setGif(fragment);
        infoDialog.show(fragmentManager, null);
    }


    private void updateFavoriteIcon() {
        // Looks up the id at currentPosition each time, so the heart follows page changes and
        // toggles.
        if (WallpaperUtils.isFavorite(this, collection.getImageId(currentPosition))) {
            favoritesButton.setImageResource(R.drawable.full_heart);
        } else {
            favoritesButton.setImageResource(R.drawable.empty_heart);
        }
    }

    /**
     * Single place for page changes, so the position and the heart stay in step.
     */
    private void setCurrentPosition(int i) {
        currentPosition = i;
        updateFavoriteIcon();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For code 32, a read-storage grant resumes 'h' or 'H' from pendingAction. Only the first
        // result is checked, and an empty array means the prompt was cancelled.
        switch (requestCode) {
            case 32: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //execute pending action
                    if (pendingAction == 'h') {
                        setCurrentAsWallpaper();
                    } else if (pendingAction == 'H') {
                        setWallpaperAndStopLockScreen();
                    }
                }
            } break;
            case REQUEST_ACTION_REQUIRED: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Continues the live-wallpaper flow into the overlay check, which may still
                    // open the settings screen.
                    requestOverlayPermission();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        // Reapplied when focus returns, for example after the InfoDialog or a permission prompt
        // closes, so the bars hide again.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    /**
     * One pager page. Every page's fragment keeps its own surface and speed, but only the page
     * whose ARG_INDEX equals viewPager's current item starts or pauses the shared GifPlayer. This
     * keeps the neighbouring pages that the pager holds alive from taking the player over. The
     * activity reads getSpeed and getImageId to start wallpaper tasks for this page.
     */
    public static class GifFragment extends Fragment implements FragmentLifecycle, SurfaceHolder.Callback {

        private String gifPath;
        private String imageId;
        /**
         * Public field, set and cleared by the surface callbacks. onResumeFragment passes it to
         * GifPlayer as it stands, null if the surface does not exist yet.
         */
        public Surface surface;
        /**
         * Per-page rate multiplier, starting at 1x and changed only by speedUp and slowDown.
         */
        private float speed = 1;

        private GifPlayer.ProgressListener progressListener;
        private View loadingScreen;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Builds the page's view, derives gifPath from the image id and wires the surface and
            // progress callbacks. Playback waits for surfaceCreated or onResumeFragment.
            ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.fragment_collection_gif, null);

            // Both argument keys, ARG_IMAGE_ID and ARG_INDEX, are put there by
            // GifPagerAdapter.getItem.
            Bundle args = getArguments();

            imageId = args.getString("ARG_IMAGE_ID");
            gifPath = WallpaperUtils.getImgurMp4Url(imageId);

            SurfaceView surfaceView = layout.findViewById(R.id.surfaceView);
            SurfaceHolder holder = surfaceView.getHolder();
            holder.addCallback(this);

            loadingScreen = layout.findViewById(R.id.loading_screen);

            final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progress_bar);
            progressBar.setProgress(0);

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

            return layout;
        }

        @Override
        public void onPause() {
            super.onPause();

            // Neighbouring pages also get onPause, and the index check keeps them from pausing the
            // player the visible page uses. With page 3 showing, pausing pages 2 and 4 does
            // nothing, while pausing page 3 stops playback.
            if (getArguments().getInt("ARG_INDEX") == viewPager.getCurrentItem()) {
                onPauseFragment();
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            Bundle bundle = getArguments();

            // Same check on resume: only the visible page shows its loading screen and restarts
            // playback.
            if (bundle.getInt("ARG_INDEX") == viewPager.getCurrentItem()) {
                loadingScreen.setVisibility(View.VISIBLE);

                onResumeFragment(getContext());
            }
        }

        public float getSpeed() {
            return speed;
        }

        public String getImageId() {
            return imageId;
        }


        @Override
        public void onPauseFragment() {
            // Pauses the shared player, whichever page started it.
            GifPlayer.pause();
        }

        /**
         * From 1x, 22 presses bring the rate to about 0.098x, and the next press is refused. The
         * new rate reaches the player only on API 23 and up.
         */
        public void slowDown() {

            if (speed <= 0.1) {
                Toast.makeText(getContext(), "Can't get slower!", Toast.LENGTH_SHORT).show();
            } else {
                speed *= 0.9;
                Toast.makeText(getContext(), String.format("%.2f", speed) + " x", Toast.LENGTH_SHORT).show();

                if (Build.VERSION.SDK_INT >= 23) {
                    GifPlayer.setSpeed(speed);
                }
            }
        }

        /**
         * The limit is checked before multiplying, so from 1x the 25th press reaches about 10.83x
         * before further presses are refused.
         */
        public void speedUp() {

            if (speed >= 10) {
                Toast.makeText(getContext(), "Can't get faster!", Toast.LENGTH_SHORT).show();
            } else {
                speed *= 1.1;
                Toast.makeText(getContext(), String.format("%.2f", speed) + " x", Toast.LENGTH_SHORT).show();
                GifPlayer.setSpeed(speed);
            }
        }

        /**
         * Re-reads the id and URL from the arguments instead of relying on onCreateView having set
         * them, then plays on this page's current surface.
         */
        @Override
        public void onResumeFragment(Context context) {
            Bundle args = getArguments();
            imageId = args.getString("ARG_IMAGE_ID");

            gifPath = WallpaperUtils.getImgurMp4Url(imageId);

            GifPlayer.play(context, gifPath, this.surface, progressListener);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Keeps the field on the holder's current surface after a format or size change.
            this.surface = holder.getSurface();
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Bundle bundle = getArguments();

            this.surface = holder.getSurface();

            // Every page stores its surface, but only the current page starts playback when its
            // surface appears.
            if (bundle.getInt("ARG_INDEX") == viewPager.getCurrentItem()) {
                GifPlayer.play(getContext(), gifPath, this.surface, progressListener);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared so onResumeFragment doesn't hand a destroyed surface to GifPlayer.
            this.surface = null;
        }
    }

    /**
     * Builds pages from the collection and records each fragment the pager instantiates, so the
     * activity can reach the live page for a position through getFragment.
     */
    public class GifPagerAdapter extends FragmentStatePagerAdapter {

        private final Category collection;
        /**
         * Maps a position to the fragment the pager holds for it. It is filled in instantiateItem
         * and emptied in destroyItem.
         */
        SparseArray<Fragment> fragments = new SparseArray<>();

        public GifPagerAdapter(FragmentManager fm, Category collection) {
            super(fm);

            this.collection = collection;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed from tracking first, so getFragment returns null for destroyed pages and the
            // page listener falls back to getItem.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }


        @Override
        public int getCount() {
            // One page per gallery item.
            return collection.getGallerySize();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either the restored or a newly created fragment; recording it lets
            // getFragment find every page the pager has built.
            GifFragment fragment = (GifFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new page from the collection item at this position. ARG_INDEX is what the
            // fragment later compares with viewPager's current item.
            Fragment fragment = new GifFragment();
            Bundle args = new Bundle();
            args.putString("ARG_IMAGE_ID", collection.getImageId(position));
            fragment.setArguments(args);
            args.putInt("ARG_INDEX", position);

            return fragment;
        }

        /**
         * Returns null for positions never instantiated or already destroyed.
         */
        public GifFragment getFragment(int key) {
            return (GifFragment) fragments.get(key);
        }
    }

}
