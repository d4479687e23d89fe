/*
 * Checks the favorites sync to the Drive app folder from FavoritesActivity under Robolectric. Each
 * test signs in first by feeding a successful sign-in result to onActivityResult, which makes the
 * sync-up and sync-down actions appear. Favorites are written straight into the Favorites
 * preferences, pushed or pulled through the toolbar actions, and each tap waits for the toast that
 * reports the outcome. The tutorial overlay is counted as TapTargetView children of the window's
 * decor view.
 */
package com.qualano.alessio.wallooppro;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {

    private FavoritesActivity activity;

    private void store(String json) {
        activity.getSharedPreferences("Favorites", 0).edit().putString("Favorites_key", json).commit();
    }

    private String stored() {
        return activity.getSharedPreferences("Favorites", 0).getString("Favorites_key", null);
    }

    /** Opens Favorites and signs in through the sign-in result, as the real library returns it. */
    private void openSignedIn() {
        activity = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // Runs queued main-thread work before the sync items are checked as hidden.
        shadowOf(getMainLooper()).idle();
        assertFalse(item(R.id.action_sync_up).isVisible());
        Intent result = new Intent()
                .putExtra("googleSignInAccount", GoogleSignIn.getAccountForScopes(activity, Drive.SCOPE_APPFOLDER))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        // 355 is the request code of the activity's sign-in flow, the same one the launcher test
        // sees.
        activity.onActivityResult(355, Activity.RESULT_OK, result);
        assertTrue(item(R.id.action_sync_up).isVisible() && item(R.id.action_sync_down).isVisible());
    }

    private MenuItem item(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void tap(int id, int toast) throws Exception {
        // The reset matters when the same toast text repeats: without it, the wait would pass at
        // once on the previous toast.
        ShadowToast.reset();
        item(id).getActionView().performClick();
        String expected = activity.getString(toast);
        StubHost.awaitMain(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts tutorial overlays attached directly to the decor view; a count of one means the
     * tutorial shows once.
     */
    private int tutorials() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int count = 0;
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) count++;
        }
        return count;
    }

    @Test
    public void savedFavoritesComeBackFromTheAppFolderAndTheTutorialShowsOnce() throws Exception {
        openSignedIn();
        assertEquals(1, tutorials());
        // Rebuilding the menu must not add a second tutorial overlay.
        activity.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, tutorials());

        store("[\"a.png\"]");
        tap(R.id.action_sync_up, R.string.favorites_saved);
        // The second save replaces the first, and the local value stored next is what the restore
        // must overwrite.
        store("[\"b.png\",\"c.gif|f\"]");
        tap(R.id.action_sync_up, R.string.favorites_saved);
        store("[\"d.png\"]");
        tap(R.id.action_sync_down, R.string.favorites_imported);
        // The restore brings back the last saved list, not the first, and the grid shows its two
        // entries.
        assertEquals("[\"b.png\",\"c.gif|f\"]", stored());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void restoringWithNothingSavedKeepsTheLocalFavorites() throws Exception {
        openSignedIn();
        store("[\"a.png\"]");
        item(R.id.action_sync_down).getActionView().performClick();
        StubHost.awaitMain(() -> ShadowToast.getTextOfLatestToast() != null);
        // With nothing saved in the app folder, the restore reports it and leaves the local list
        // untouched.
        assertEquals("There are no favorites saved in your Drive account!", ShadowToast.getTextOfLatestToast());
        assertEquals("[\"a.png\"]", stored());
    }
}
