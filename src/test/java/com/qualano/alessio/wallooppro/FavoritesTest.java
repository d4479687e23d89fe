/*
 * Tests the favorites grid, the loop setup and the loop wallpaper against walls served by
 * StubHost. Favorites live as a JSON array of image ids in the Favorites preferences under
 * Favorites_key; an id may carry a suffix after a pipe, and the tests show that |f takes a
 * favourite out of the loop while |t, |x or no suffix leave it in. The grid, the drag helper, the
 * handle toggle and the WallpaperUtils and Utils helpers all read and rewrite that one string, so
 * tests set state by storing JSON and check it by reading the string back. The loop dialog
 * downloads the looped favourites, saves the interval and opens the live wallpaper picker, whose
 * service then cycles the downloaded files.
 */
package com.qualano.alessio.wallooppro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.qualano.alessio.wallooppro.common.Utils;
import com.qualano.alessio.wallooppro.model.Wall;
import com.qualano.alessio.wallooppro.service.LoopWallpaperService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.gif.WallpaperUtils;
import stubserver.ShadowSpeedMediaPlayer;
import stubserver.StubHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the activities use, so assertions read what the code under test
     * wrote.
     */
    private final SharedPreferences favorites = app.getSharedPreferences("Favorites", 0);

    @Before
    public void serveTheWalls() throws Exception {
        StubHost.put("a.png", "a".getBytes());
        StubHost.put("b.mp4", "b".getBytes());
    }

    private void store(String json) {
        favorites.edit().putString("Favorites_key", json).commit();
    }

    private FavoritesActivity open() throws Exception {
        FavoritesActivity activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // Waits until every adapter item has a laid-out cell, so view holders at all positions can
        // be read.
        StubHost.awaitMain(() -> grid.getChildCount() == grid.getAdapter().getItemCount());
        return activity;
    }

    /** Starts the loop with the dialog's fields and returns the loop dialog's view. */
    private static AlertDialog startLoop(FavoritesActivity activity, String hours, String minutes) {
        // Fills the dialog's hour and minute fields: blank fields later yield 3600000 ms, while 1
        // and 30 yield (1*60 + 30)*60000 = 5400000 ms.
        activity.findViewById(R.id.start_walloop).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.hours)).setText(hours);
        ((EditText) dialog.findViewById(R.id.minutes)).setText(minutes);
        return dialog;
    }

    @Test
    public void theGridShowsTheFavoritesDragReordersTheHandleFlagsAndATapOpensTheRightViewer() throws Exception {
        // b.gif|f is out of the loop, and the handle at position 1 shows this with the first
        // colour checked below.
        store("[\"a.png\",\"b.gif|f\"]");
        FavoritesActivity activity = open();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        View handle = grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.handle);
        assertEquals(0xfffcf7f9, ((ColorDrawable) handle.getBackground()).getColor());

        // Takes the drag callback from the ItemTouchHelper, the grid's first item decoration,
        // through its private mCallback field, so onMove can be called without touch events.
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(grid.getItemDecorationAt(0), "mCallback");
        // Moving position 0 onto 1 is written to preferences at once, before the looper runs.
        drag.onMove(grid, grid.findViewHolderForAdapterPosition(0), grid.findViewHolderForAdapterPosition(1));
        assertEquals("[\"b.gif|f\",\"a.png\"]", favorites.getString("Favorites_key", null));

        // Idling lets the adapter rebind, so position 0 holds the moved b.gif cell.
        shadowOf(getMainLooper()).idle();
        handle = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.handle);
        // Tapping the handle flips |f to |t and switches the handle colour with it.
        handle.performClick();
        assertEquals("[\"b.gif|t\",\"a.png\"]", favorites.getString("Favorites_key", null));
        assertEquals(0xff2a9d8f, ((ColorDrawable) handle.getBackground()).getColor());

        // The gif entry opens the gif viewer; the still entry opens the image viewer with its id
        // in EXTRA_IMAGE_ID.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView).performClick();
        assertEquals(DisplayGifActivity.class.getName(), TestApp.next(activity).getComponent().getClassName());
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageView).performClick();
        Intent still = TestApp.next(activity);
        assertEquals(DisplayImageActivity.class.getName(), still.getComponent().getClassName());
        assertEquals("a.png", still.getStringExtra("EXTRA_IMAGE_ID"));
    }

    @Test
    public void aDragAcrossARowStoresTheOrderTheGridShowsAndKeepsItOnReopening() throws Exception {
        store("[\"a.png\",\"b.png\",\"c.png\",\"d.png\"]");
        RecyclerView grid = open().findViewById(R.id.recyclerView);
        ItemTouchHelper.Callback drag = ReflectionHelpers.getField(grid.getItemDecorationAt(0), "mCallback");
        // Dragging 0 onto 3 moves the item rather than swapping it: [a,b,c,d] becomes [b,c,d,a].
        drag.onMove(grid, grid.findViewHolderForAdapterPosition(0), grid.findViewHolderForAdapterPosition(3));
        shadowOf(getMainLooper()).idle();
        assertEquals("[\"b.png\",\"c.png\",\"d.png\",\"a.png\"]", shownOrder(grid));
        assertEquals(shownOrder(grid), favorites.getString("Favorites_key", null));
        // A freshly opened activity reads the same stored order back.
        assertEquals(shownOrder(grid), shownOrder(open().findViewById(R.id.recyclerView)));
    }

    /**
     * Builds JSON from the id in each cell's private wall field, in adapter order, for direct
     * comparison with the stored string.
     */
    private static String shownOrder(RecyclerView grid) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            Wall wall = ReflectionHelpers.getField(grid.findViewHolderForAdapterPosition(i), "wall");
            ids.put(wall.getImageId());
        }
        return ids.toString();
    }

    @Test
    public void theLoopDownloadsTheChosenTypeOfLoopedFavoritesAndOpensThePicker() throws Exception {
        // a.png and b.gif are both looped, so the loop mixes still and animated walls and the type
        // radio group shows.
        store("[\"a.png\",\"b.gif\",\"c.png|f\",\"d.gif|f\"]");
        FavoritesActivity activity = open();
        AlertDialog dialog = startLoop(activity, "", "");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.radio_wall_type).getVisibility());
        // With the type left as it is, only the animated looped favourite is fetched: one
        // download, saved as b.mp4, while c and d are skipped as looped out.
        dialog.findViewById(R.id.confirm_loop).performClick();
        assertEquals("Downloading 1 / 1", ((TextView) activity.findViewById(R.id.loading_text)).getText().toString());
        StubHost.awaitMain(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is started with request code 38, and its intent names LoopWallpaperService as
        // the live wallpaper component.
        assertEquals(38, picker.requestCode);
        assertEquals(new ComponentName(activity, LoopWallpaperService.class),
                picker.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertArrayEquals(new String[]{"b.mp4"}, MyDownloadManager.getImagesFolder(activity).list());
        // Blank hour and minute fields save 3600000 ms, one hour.
        assertEquals(3600000, WallpaperUtils.getLoopInterval(favorites));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recyclerView).getVisibility());
        // A successful picker result is reported by toast.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.live_wallpaper_has_been_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noLoopedFavoritesOrAFailedDownloadShowTheirErrorAndBringTheGridBack() throws Exception {
        store("[\"a.png|f\"]");
        FavoritesActivity activity = open();
        // With every favourite looped out, confirming shows the no-walls error instead of
        // downloading.
        startLoop(activity, "", "").findViewById(R.id.confirm_loop).performClick();
        assertEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage(), activity.getString(R.string.alert_error_no_walls_selected_body));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recyclerView).getVisibility());

        // x.png is not served, so the loop fails on it, and the folder ends up holding only a.png.
        store("[\"a.png\",\"x.png\",\"c.png\"]");
        AlertDialog loopDialog = startLoop(activity, "1", "30");
        loopDialog.findViewById(R.id.confirm_loop).performClick();
        // Waits until a new dialog, the download error, replaces the loop dialog.
        StubHost.awaitMain(() -> ShadowAlertDialog.getLatestAlertDialog() != loopDialog);
        assertEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage(), activity.getString(R.string.alert_error_download_body));
        // The interval is saved even though the download failed: 1 h 30 min gives 5400000 ms.
        assertEquals(5400000, WallpaperUtils.getLoopInterval(favorites));
        assertArrayEquals(new String[]{"a.png"}, MyDownloadManager.getImagesFolder(activity).list());
    }

    @Test
    public void favoritesMatchTheWholeIdPipeFTakesOneOutOfTheLoopAndBadInputChangesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // addFavorite stores each id as given, so a.png and a become separate entries.
        WallpaperUtils.addFavorite(activity, "a.png");
        WallpaperUtils.addFavorite(activity, "a");
        // Only the exact id a gets |f; a.png is untouched because matching uses the whole id.
        Utils.setCycleEnabledImageFavorites(app, "a", false);
        assertEquals("[\"a.png\",\"a|f\"]", favorites.getString("Favorites_key", null));
        store("[\"a.png|f\",\"b.png|x\",\"c.gif\"]");
        // Only |f disables the loop, so b.png|x still counts as looped.
        Wall[] walls = Utils.getFavoritesWallsArray(favorites);
        assertFalse(walls[0].isCycleEnabled());
        assertTrue(walls[1].isCycleEnabled() && walls[2].isCycleEnabled());
        // isFavorite ignores the suffix but needs the whole id before it: b.png matches b.png|x,
        // and b does not.
        assertTrue(WallpaperUtils.isFavorite(activity, "b.png"));
        assertFalse(WallpaperUtils.isFavorite(activity, "b"));

        // Index 7 is past the end of a three-entry list, and the stored string stays as it was.
        Utils.swapFavoritesArray(favorites, 0, 7);
        WallpaperUtils.removeFavorite(activity, "a");
        assertEquals("[\"a.png|f\",\"b.png|x\",\"c.gif\"]", favorites.getString("Favorites_key", null));
        // Removal compares the part before the pipe, so a.png removes a.png|f.
        WallpaperUtils.removeFavorite(activity, "a.png");
        assertEquals("[\"b.png|x\",\"c.gif\"]", favorites.getString("Favorites_key", null));

        // When the stored value isn't JSON, remove and swap leave it as it is, while add replaces
        // it with a new one-entry array.
        store("not json");
        WallpaperUtils.removeFavorite(activity, "a.png");
        WallpaperUtils.swapFavorites(favorites, 0, 1);
        assertEquals("not json", favorites.getString("Favorites_key", null));
        WallpaperUtils.addFavorite(activity, "a.png");
        assertEquals("[\"a.png\"]", favorites.getString("Favorites_key", null));
    }

    @Test
    public void mixedMeansStillAndAnimatedAmongTheLoopedFavoritesOnly() {
        store("[\"a.png\",\"b.gif|f\"]");
        // b.gif is looped out, which leaves only still walls in the loop, so the favourites are
        // not mixed.
        assertFalse(WallpaperUtils.hasMixedFavorites(favorites));
        store("[\"a.png\",\"b.gif|t\"]");
        assertTrue(WallpaperUtils.hasMixedFavorites(favorites));
    }

    @Test
    @Config(shadows = ShadowSpeedMediaPlayer.class)
    public void theLoopWallpaperShowsTheFilesInTurnAndWrapsAround() throws Exception {
        // Longer than the test's clock runs, as the host's looping player never lets a minute pass.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000_000, 0));
        // Empty files suffice, since the shadowed player takes its media info from the provider
        // set above.
        File folder = MyDownloadManager.getImagesFolder(app);
        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            new FileOutputStream(new File(folder, name)).close();
        }
        // With 60000 ms, the wallpaper changes file once per minute of looper time.
        WallpaperUtils.saveLoopInterval(favorites, 60000);
        WallpaperService.Engine engine = Robolectric.setupService(LoopWallpaperService.class).onCreateEngine();
        engine.onVisibilityChanged(true);
        DataSource first = shown();
        // After one interval the second file shows, and after another the loop wraps back to the
        // first of the two.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertNotEquals(first, shown());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertEquals(first, shown());
        engine.onVisibilityChanged(false);
    }

    private static DataSource shown() {
        // Reads the data source of the player held in MediaPlayerWall's static mp field, which
        // names the file now playing.
        return shadowOf((android.media.MediaPlayer) ReflectionHelpers.getStaticField(MediaPlayerWall.class, "mp")).getDataSource();
    }
}
