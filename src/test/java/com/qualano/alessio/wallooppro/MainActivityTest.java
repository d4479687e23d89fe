/*
 * Robolectric tests launch MainActivity against the feed that StubHost serves: a served
 * categories.json fills the category list and the drawer, and a missing one brings up the error
 * dialog.
 */
package com.qualano.alessio.wallooppro;

import android.app.AlertDialog;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherListsTheFeedsCategoriesAndFillsTheDrawer() throws Exception {
        StubHost.put("categories.json", TestApp.FEED.getBytes());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = activity.findViewById(R.id.recyclerView);
        StubHost.awaitMain(() -> rows.getAdapter().getItemCount() > 0);

        // TestApp.FEED holds three categories, and the drawer's first group also counts three
        // children.
        assertEquals(3, rows.getAdapter().getItemCount());
        ExpandableListView drawer = activity.findViewById(R.id.left_drawer);
        assertEquals(3, drawer.getExpandableListAdapter().getChildrenCount(0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFeedThatCannotBeFetchedShowsTheErrorDialog() throws Exception {
        // With categories.json removed, the launcher's fetch has nothing to load.
        StubHost.remove("categories.json");
        StubHost.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        StubHost.awaitMain(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
    }
}
