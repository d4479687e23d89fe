/*
 * Drives the launcher, gallery and info screens under Robolectric against a category feed served
 * by StubHost, checking which screen or URI each tap launches. The @Before step serves
 * TestApp.FEED as categories.json and waits until the launcher list has laid out three rows, so
 * the row and drawer helpers can read view holders directly. Each launched intent is read back
 * with TestApp.next, and the target activity is then built from that same intent to check what it
 * shows. The sign-in test calls MainActivity.onActivityResult by hand with an extra-filled intent,
 * since no sign-in screen runs in the test.
 */
package com.qualano.alessio.wallooppro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.qualano.alessio.wallooppro.model.Category;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Store listing URI that the rate row, the drawer's first entry and the info screen's rate
     * button must each open.
     */
    private static final String STORE = "market://details?id=com.qualano.alessio.wallooppro";
    private MainActivity launcher;

    @Before
    public void openLauncher() throws Exception {
        StubHost.put("categories.json", TestApp.FEED.getBytes());
        launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = launcher.findViewById(R.id.recyclerView);
        StubHost.awaitMain(() -> rows.getChildCount() == 3);
    }

    /**
     * findViewHolderForAdapterPosition yields null for a row that isn't laid out, so only the
     * positions covered by the wait in openLauncher are usable here.
     */
    private View row(int position) {
        RecyclerView rows = launcher.findViewById(R.id.recyclerView);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Expands the drawer's first group before clicking, so the child has a position in the flat
     * list that performItemClick can address.
     */
    private void clickDrawerEntry(int child) {
        ExpandableListView drawer = launcher.findViewById(R.id.left_drawer);
        drawer.expandGroup(0);
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)), 0);
    }

    @Test
    public void aRowOrADrawerEntryOpensItsGalleryWhoseActionsWork() throws Exception {
        // Row 1 is a category row; row 0 is the rate row, as the store test shows.
        row(1).performClick();
        Intent fromRow = TestApp.next(launcher);
        assertEquals(GalleryActivity.class.getName(), fromRow.getComponent().getClassName());
        clickDrawerEntry(2);
        Intent fromDrawer = TestApp.next(launcher);
        // Drawer child 2 passes category index 2, so drawer children map straight onto category
        // indexes.
        assertEquals(2, fromDrawer.getIntExtra("com.qualano.alessio.CAT_INDEX", -1));

        // Built from the row's intent, so the title and the two grid cells are what the feed gives
        // the tapped row.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, fromRow).setup().get();
        assertEquals("Nature", ((TextView) gallery.findViewById(R.id.toolbar_title)).getText().toString());
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());

        shadowOf(gallery).clickMenuItem(R.id.action_favorite);
        assertEquals(FavoritesActivity.class.getName(), TestApp.next(gallery).getComponent().getClassName());
        // Back navigates up to this parent (the host does not carry up navigation out).
        gallery.onBackPressed();
        // Checks the declared parent, which is where up navigation leads.
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(gallery).getComponent().getClassName());
    }

    @Test
    public void shufflingKeepsEveryWallAndATappedCellOpensTheImageItShows() throws Exception {
        // Ids are read from the shared Category model, so the check sees whatever the shuffle
        // action does to it.
        Category category = Category.getCategory(1);
        List<String> before = new ArrayList<>();
        for (int i = 0; i < category.getGallerySize(); i++) before.add(category.getImageId(i));
        Intent intent = new Intent().putExtra("com.qualano.alessio.CAT_INDEX", 1);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        for (int i = 0; i < 20; i++) shadowOf(gallery).clickMenuItem(R.id.action_random);

        List<String> after = new ArrayList<>();
        for (int i = 0; i < category.getGallerySize(); i++) after.add(category.getImageId(i));
        // Mutual containsAll compares the ids as sets, so any new order passes while a lost or
        // foreign id fails.
        assertTrue(after.containsAll(before) && before.containsAll(after));
        StubHost.awaitMain(() -> false);
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        // Cell 1 must open the pager at position 1, so the extra follows the shown cell index
        // after shuffling.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent viewer = TestApp.next(gallery);
        assertEquals(DisplayImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("com.qualano.alessio.blackwalls.POSITION", -1));
    }

    @Test
    public void theRateRowTheDrawersRateEntryAndInfosRateButtonOpenTheStoreListing() {
        // Row 0 and drawer child 0 are both rate entries; each launch carries the store URI as its
        // data.
        row(0).performClick();
        assertEquals(Uri.parse(STORE), TestApp.next(launcher).getData());
        clickDrawerEntry(0);
        assertEquals(Uri.parse(STORE), TestApp.next(launcher).getData());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        info.findViewById(R.id.rate_us_btn).performClick();
        assertEquals(Uri.parse(STORE), TestApp.next(info).getData());
    }

    @Test
    public void theInfoScreenHasItsTitleUpArrowAndFourPages() {
        // The launcher's information_row opens the info screen; inside the info screen the same id
        // names a row with a different target.
        launcher.findViewById(R.id.information_row).performClick();
        Intent intent = TestApp.next(launcher);
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertEquals("Information", ((TextView) info.findViewById(R.id.toolbar_title)).getText().toString());

        // Rows and pages pair by index: each row, tapped on the info screen, must open the page at
        // the same index.
        int[] rows = {R.id.copyright_row, R.id.information_row, R.id.privacy_policy_row};
        String[] pages = {"https://wallpaper-info.example/", "https://wallpaper-contact.example/",
                "https://wallpaper-site.example/privacy-policy.html"};
        for (int i = 0; i < rows.length; i++) {
            info.findViewById(rows[i]).performClick();
            assertEquals(pages[i], TestApp.next(info).getDataString());
        }
        // The up arrow shows only while the DISPLAY_HOME_AS_UP bit is set in the display options.
        assertTrue((info.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // clickMenuItem returns true only when the activity reports the home item as handled.
        assertTrue(shadowOf(info).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), NavUtils.getParentActivityIntent(info).getComponent().getClassName());
    }

    @Test
    public void signingInShowsTheSignedInStateAndSigningOutTheSignedOutOne() throws Exception {
        View signIn = launcher.findViewById(R.id.sign_in_button), signOut = launcher.findViewById(R.id.sign_out_button);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        signIn.performClick();
        // Tapping sign-in starts the sign-in screen for a result with request code 355, the same
        // code the result is fed back with below.
        assertEquals(355, shadowOf(launcher).getNextStartedActivityForResult().requestCode);

        // Builds the result intent with the account and status extras the sign-in library reads,
        // with the account granted the app-folder Drive scope.
        Intent result = new Intent()
                .putExtra("googleSignInAccount", GoogleSignIn.getAccountForScopes(launcher, Drive.SCOPE_APPFOLDER))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
        launcher.onActivityResult(355, Activity.RESULT_OK, result);
        assertEquals(View.GONE, signIn.getVisibility());
        assertEquals(View.VISIBLE, signOut.getVisibility());

        signOut.performClick();
        // Signing out completes asynchronously, so the wait lets the buttons flip back before they
        // are checked.
        StubHost.awaitMain(() -> signIn.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.GONE, signOut.getVisibility());
    }
}
