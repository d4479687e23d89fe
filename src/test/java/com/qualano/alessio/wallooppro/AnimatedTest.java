/*
 * Robolectric tests for the animated-wallpaper paths. They cover previewing the live category in
 * DisplayGifPagerActivity, the speed limits, favorites, and InfoDialog's three targets with their
 * downloads. They also cover a single DisplayGifActivity, a video picked from the gallery,
 * GIFWallpaperService's choice of file and the mp4 URL rule. Every test starts from TestApp's feed
 * with l1.mp4 served and both static players stopped. Picker launches are checked by request code,
 * 553 for the live-wallpaper picker, and answered with receiveResult.
 */
package com.qualano.alessio.wallooppro;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.qualano.alessio.wallooppro.service.GIFWallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import app.gif.LiveWallpaperFiles;
import app.gif.WallpaperUtils;
import app.lockscreen.LockScreenUtils;
import dialogs.InfoDialog;
import stubserver.ShadowSpeedMediaPlayer;
import stubserver.StubHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ShadowSpeedMediaPlayer replaces the MediaPlayer shadow in every test, and the speed() helper
 * reads its playback params.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeedMediaPlayer.class)
public class AnimatedTest {

    /**
     * These bytes are served as l1.mp4 and compared byte for byte after every download or copy.
     */
    private static final byte[] MP4 = "a few frames".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serveTheLiveCategory() throws Exception {
        // Every data source reports a 1000 ms duration and prepares 10 ms after prepareAsync, so
        // preparation completes as the looper advances.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        // The players are static: a test's activities are never paused, so their players would
        // still be playing in the next test.
        GifPlayer.stop();
        MediaPlayerWall.stop();
        TestApp.loadCategories(TestApp.FEED);
        // Only the first item's mp4 is served. l1.gif maps to l1.mp4 through getImgurMp4Url, as
        // the test near the end checks.
        StubHost.put("l1.mp4", MP4);
    }

    /**
     * Reads the speed back from the player's PlaybackParams.
     */
    private static float speed(MediaPlayer player) {
        return player.getPlaybackParams().getSpeed();
    }

    /**
     * Both GifPlayer and MediaPlayerWall are read through a private static field named mp, with no
     * getter.
     */
    private static MediaPlayer player(Class<?> owner) {
        return ReflectionHelpers.getStaticField(owner, "mp");
    }

    private DisplayGifPagerActivity openPager() throws Exception {
        // Returns only after GifPlayer reports playing, that is, after the preview's prepared
        // callback has run.
        DisplayGifPagerActivity pager = TestApp.openFirstCell(2, DisplayGifPagerActivity.class);
        StubHost.awaitMain(GifPlayer::isPlaying);
        return pager;
    }

    /**
     * True when the ImageView's drawable was created from that resource id; this is how the
     * heart's state is read.
     */
    private static boolean shows(ImageView view, int drawable) {
        return shadowOf(view.getDrawable()).getCreatedFromResId() == drawable;
    }

    /** Taps one of InfoDialog's three buttons, then waits for the download to open the picker. */
    private static ShadowActivity.IntentForResult setVia(DisplayGifPagerActivity pager, int button) throws Exception {
        // Idling the main looper commits the dialog fragment, so InfoDialog can be found among the
        // fragments.
        pager.findViewById(R.id.set_as_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        InfoDialog dialog = (InfoDialog) pager.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InfoDialog).findFirst().get();
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        // The download finishes asynchronously, so this waits for an activity started for result.
        // When the download fails nothing is started, the next line returns null, and the
        // failed-download test expects exactly that.
        StubHost.awaitMain(() -> shadowOf(pager).peekNextStartedActivityForResult() != null);
        return shadowOf(pager).getNextStartedActivityForResult();
    }

    @Test
    public void thePagerPlaysEachItemsMp4WithSpeedHeartAndBack() throws Exception {
        DisplayGifPagerActivity pager = openPager();
        // The preview plays the mp4 URL derived from l1.gif, not the gif itself.
        assertEquals(DataSource.toDataSource("https://i.imgur.com/l1.mp4"), shadowOf(player(GifPlayer.class)).getDataSource());
        // viewPager is a static field of DisplayGifPagerActivity, and the adapter's getFragment
        // returns the created page at a position.
        DisplayGifPagerActivity.GifFragment page = ((DisplayGifPagerActivity.GifPagerAdapter) DisplayGifPagerActivity.viewPager.getAdapter()).getFragment(0);
        // Waits for page 0 to hide its loading screen before asserting it.
        StubHost.awaitMain(() -> page.getView().findViewById(R.id.loading_screen).getVisibility() == View.GONE);
        assertEquals(View.GONE, page.getView().findViewById(R.id.loading_screen).getVisibility());

        // One step up from 1 gives 1.1. The toast shows it with two decimals, and the value
        // reaches GifPlayer's player.
        pager.findViewById(R.id.speed_up).performClick();
        assertEquals("1.10 x", ShadowToast.getTextOfLatestToast());
        assertEquals(1.1f, speed(player(GifPlayer.class)), 0.001f);

        ImageView heart = pager.findViewById(R.id.add_favorites_btn);
        heart.performClick();
        // The heart acts on the current page's ID, which is l1.gif on page 0.
        assertTrue(WallpaperUtils.isFavorite(pager, "l1.gif") && shows(heart, R.drawable.full_heart));
        // Page 1 is not a favorite, so selecting it must empty the heart again. Idling lets the
        // page-change callback run first.
        DisplayGifPagerActivity.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(heart, R.drawable.empty_heart));

        pager.findViewById(R.id.back_arrow).performClick();
        assertTrue(pager.isFinishing());
    }

    @Test
    public void speedStopsOneStepPastTheTenTimesAndTenthLimits() throws Exception {
        openPager();
        DisplayGifPagerActivity.GifFragment page = ((DisplayGifPagerActivity.GifPagerAdapter) DisplayGifPagerActivity.viewPager
                .getAdapter()).getFragment(0);
        // Consistent with a factor of 1.1 per step: 1.1^24 ≈ 9.85 is still under 10, so a 25th
        // step reaches 1.1^25 ≈ 10.83. After that, each further tap only shows the refusal toast.
        for (int i = 0; i < 30; i++) page.speedUp();
        assertEquals("Can't get faster!", ShadowToast.getTextOfLatestToast());
        assertEquals(10.83f, page.getSpeed(), 0.01f);
        // Dividing by 1.1 from 1.1^25 takes 49 steps to reach 1.1^-24 ≈ 0.1015, still above 0.1.
        // One more step gives about 0.092, inside the asserted range, so 60 taps are more than
        // enough.
        for (int i = 0; i < 60; i++) page.slowDown();
        assertEquals("Can't get slower!", ShadowToast.getTextOfLatestToast());
        assertTrue(page.getSpeed() <= 0.1f && page.getSpeed() > 0.09f);
    }

    @Test
    public void settingTheHomeScreenDownloadsOpensThePickerAndTheResultMakesItCurrent() throws Exception {
        // Granting storage up front lets set-as skip the permission request and go straight to the
        // download.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DisplayGifPagerActivity pager = openPager();
        // One speed-up makes the saved GIF_SPEED checkable as 1.1.
        pager.findViewById(R.id.speed_up).performClick();

        // The positive button is the home screen. It downloads to the temp wallpaper file and
        // opens the live-wallpaper picker for GIFWallpaperService with code 553.
        ShadowActivity.IntentForResult picker = setVia(pager, AlertDialog.BUTTON_POSITIVE);
        assertEquals(553, picker.requestCode);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.intent.getAction());
        assertEquals(new ComponentName(pager, GIFWallpaperService.class),
                picker.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        SharedPreferences prefs = pager.getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", 0);
        assertEquals("l1.gif", prefs.getString("GIF_ID", null));
        assertEquals(1.1f, prefs.getFloat("GIF_SPEED", 0), 0.001f);
        assertArrayEquals(MP4, Files.readAllBytes(LiveWallpaperFiles.getTempWallpaperFile(pager).toPath()));

        // A cancelled picker leaves no current wallpaper file. Only RESULT_OK puts the download in
        // place and shows the success toast.
        shadowOf(pager).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertFalse(LiveWallpaperFiles.getCurrentWallpaperFile(pager, false).exists());
        shadowOf(pager).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertArrayEquals(MP4, Files.readAllBytes(LiveWallpaperFiles.getCurrentWallpaperFile(pager, false).toPath()));
        assertEquals(pager.getString(R.string.live_wallpaper_has_been_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPreviewThatCannotBeOpenedLeavesThePagerOpen() throws Exception {
        // Setting the preview's data source now throws IOException, which GifPlayer catches, so
        // nothing plays and the pager stays open.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://i.imgur.com/l1.mp4"), new IOException("no such clip"));
        DisplayGifPagerActivity pager = TestApp.openFirstCell(2, DisplayGifPagerActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(GifPlayer.isPlaying() || pager.isFinishing());
    }

    @Test
    public void homeAndLockScreenAlsoTurnsTheAppsLockScreenOffAndACachedFileNeedsNoNetwork() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The lock screen is turned on first, so the test can see the neutral choice turn it off
        // and stop LockScreenService.
        LockScreenUtils.setLockScreenEnabled(app, true);
        DisplayGifPagerActivity pager = openPager();
        // l1.mp4 is no longer served, so the download can only succeed from the file named l1.gif
        // in the cache directory.
        StubHost.remove("l1.mp4");
        try (FileOutputStream cached = new FileOutputStream(new File(pager.getCacheDir(), "l1.gif"))) {
            cached.write(MP4);
        }

        assertEquals(553, setVia(pager, AlertDialog.BUTTON_NEUTRAL).requestCode);
        assertFalse(LockScreenUtils.isLockScreenEnabled(app));
        assertEquals("com.qualano.alessio.wallooppro.lockscreen.LockScreenService",
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void failedDownloadsOpenNoPickerSaveNothingKeepTheLockScreenVideoAndCloseTheProgress() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A lock-screen video is put in place first, to check that a failed live download leaves
        // it untouched.
        File lockVideo = WallpaperUtils.getLockscreenFile(app);
        Files.write(lockVideo.toPath(), MP4);
        DisplayGifPagerActivity pager = openPager();
        StubHost.remove("l1.mp4");
        // With no served mp4 and no cached copy, the home-screen path starts nothing and saves no
        // GIF_ID.
        assertNull(setVia(pager, AlertDialog.BUTTON_POSITIVE));
        assertNull(pager.getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", 0).getString("GIF_ID", null));
        // loadingScreen is read by reflection to check that the progress view is hidden after the
        // failure.
        View progress = ReflectionHelpers.getField(pager, "loadingScreen");
        assertEquals(View.GONE, progress.getVisibility());

        // The negative button first asks for the overlay permission. Granting it starts a download
        // that then fails.
        ShadowActivity.IntentForResult overlay = setVia(pager, AlertDialog.BUTTON_NEGATIVE);
        shadowOf(pager).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        StubHost.awaitMain(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.GONE, progress.getVisibility());
        // The earlier lock-screen video is unchanged and the lock screen stays off.
        assertArrayEquals(MP4, Files.readAllBytes(lockVideo.toPath()));
        assertFalse(LockScreenUtils.isLockScreenEnabled(app));
    }

    @Test
    public void oneAnimatedFavoritePlaysAndSetsItselfOnceStorageIsGranted() throws Exception {
        // A single favorite opened by ID, with no category around it.
        Intent intent = new Intent(app, DisplayGifActivity.class).putExtra("EXTRA_IMAGE_ID", "l1.gif");
        DisplayGifActivity activity = Robolectric.buildActivity(DisplayGifActivity.class, intent).setup().get();
        StubHost.awaitMain(GifPlayer::isPlaying);
        assertEquals(DataSource.toDataSource("https://i.imgur.com/l1.mp4"), shadowOf(player(GifPlayer.class)).getDataSource());
        activity.findViewById(R.id.add_favorites_btn).performClick();
        assertTrue(WallpaperUtils.isFavorite(activity, "l1.gif"));

        activity.findViewById(R.id.set_as_btn).performClick();
        // Without storage permission, set-as requests it with code 32 and also starts an activity
        // for result with code 32. After the grant, the download runs and opens the picker with
        // 553.
        assertEquals(32, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(32, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Calling onRequestPermissionsResult directly stands in for the user's answer to the
        // request.
        activity.onRequestPermissionsResult(32, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        StubHost.awaitMain(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(553, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aPickedVideoBecomesTheLiveWallpaper() throws Exception {
        // A feed whose only category is video_from_gallery.
        TestApp.loadCategories("[{\"title\":\"YOUR VIDEOS\",\"icon\":\"v.png\",\"type\":\"video_from_gallery\",\"items\":[]}]");
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = launcher.findViewById(R.id.recyclerView);
        // getChildCount counts laid-out row views, so this waits until the single row is bound.
        StubHost.awaitMain(() -> rows.getChildCount() == 1);
        // Both your_video_row and the row itself start the gallery pick with code 422; the second
        // intent is the one answered.
        launcher.findViewById(R.id.your_video_row).performClick();
        assertEquals(422, shadowOf(launcher).getNextStartedActivityForResult().requestCode);
        rows.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(422, pick.requestCode);

        Uri video = Uri.parse("content://media/external/video/media/7");
        // The shadow content resolver serves MP4 for the picked URI, so the copy can be compared
        // byte for byte.
        shadowOf(app.getContentResolver()).registerInputStream(video, new ByteArrayInputStream(MP4));
        // Returning the picked URI opens the live-wallpaper picker with code 553. Its RESULT_OK
        // then makes the copied video current.
        shadowOf(launcher).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));
        ShadowActivity.IntentForResult picker = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(553, picker.requestCode);
        shadowOf(launcher).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertArrayEquals(MP4, Files.readAllBytes(LiveWallpaperFiles.getCurrentWallpaperFile(app, false).toPath()));
    }

    @Test
    public void theWallpaperServicePlaysTheTempFileWhilePreviewingAndTheCurrentOneOtherwise() throws Exception {
        // Speed 2 is saved so the engine's play() must carry it into the player.
        app.getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", 0).edit().putFloat("GIF_SPEED", 2f).commit();
        // Unsafe is used further down to create the wrapper with allocateInstance, without running
        // its constructor.
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        for (boolean preview : new boolean[]{true, false}) {
            WallpaperService.Engine engine = Robolectric.setupService(GIFWallpaperService.class).onCreateEngine();
            // The host attaches no engine, so the wrapper that carries the preview flag is made here.
            Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe,
                    Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
            // Engine.isPreview reads mIsPreview through mIWallpaperEngine, so setting both fields
            // decides which file play() picks.
            ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
            ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
            // Becoming visible calls play(), which loads the chosen file into MediaPlayerWall at
            // the saved speed.
            engine.onVisibilityChanged(true);

            File expected = preview ? LiveWallpaperFiles.getTempWallpaperFile(app) : LiveWallpaperFiles.getCurrentWallpaperFile(app, false);
            assertEquals(DataSource.toDataSource(app, Uri.fromFile(expected)), shadowOf(player(MediaPlayerWall.class)).getDataSource());
            assertEquals(2f, speed(player(MediaPlayerWall.class)), 0.001f);
        }
    }

    @Test
    public void theMp4UrlOfAnIdReplacesItsImageExtension() {
        // gif, jpeg and png IDs map to the same mp4 URL; only the extension changes.
        assertEquals("https://i.imgur.com/abc.mp4", WallpaperUtils.getImgurMp4Url("abc.gif"));
        assertEquals("https://i.imgur.com/abc.mp4", WallpaperUtils.getImgurMp4Url("abc.jpeg"));
        assertEquals("https://i.imgur.com/abc.mp4", WallpaperUtils.getImgurMp4Url("abc.png"));
    }

    @Test
    public void theLiveChoiceAsksForOverlaysThenDownloadsTheLockScreenVideoAndStartsItsService() throws Exception {
        DisplayGifPagerActivity pager = openPager();
        // The negative button is the live lock screen; it first opens the overlay permission
        // settings.
        ShadowActivity.IntentForResult overlay = setVia(pager, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        shadowOf(pager).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        // After the overlay result the download runs asynchronously, so waiting for the enabled
        // flag covers its completion.
        StubHost.awaitMain(() -> LockScreenUtils.isLockScreenEnabled(app));

        // The video lands in the lock-screen file, the item's ID is saved as GIF_ID, and
        // LockScreenService is started.
        assertArrayEquals(MP4, Files.readAllBytes(WallpaperUtils.getLockscreenFile(app).toPath()));
        assertEquals("l1.gif", app.getSharedPreferences("WALLOOP_WALLPAPERS_PREFS", 0).getString("GIF_ID", null));
        assertEquals("com.qualano.alessio.wallooppro.lockscreen.LockScreenService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
