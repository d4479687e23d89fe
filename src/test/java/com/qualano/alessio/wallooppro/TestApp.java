package com.qualano.alessio.wallooppro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.qualano.alessio.wallooppro.model.Category;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What several tests share: a served feed loaded the way the launcher loads it, and started screens. */
final class TestApp {

    static final String FEED = "[{\"title\":\"RATE US\",\"icon\":\"rate.png\",\"type\":\"rate\",\"items\":[]},"
            + "{\"title\":\"Nature\",\"icon\":\"n1.png\",\"type\":\"static\",\"items\":[\"n1.png\",\"n2.jpg\"]},"
            + "{\"title\":\"Loops\",\"icon\":\"l1.gif\",\"type\":\"live\",\"items\":[\"l1.gif\",\"l2.gif\"]}]";

    private TestApp() {
    }

    static void loadCategories(String feed) throws Exception {
        StubHost.put("categories.json", feed.getBytes());
        Application app = RuntimeEnvironment.getApplication();
        final boolean[] ready = {false};
        Category.loadCategories(app, new AlertDialog.Builder(app), new Category.CategoryListener() {
            @Override
            public void onCategoriesReady() {
                ready[0] = true;
            }

            @Override
            public void onProgressUpdate(Integer progress) {
            }
        });
        StubHost.awaitMain(() -> ready[0]);
    }

    /** The next activity started from the activity itself or from the application context. */
    static Intent next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /**
     * Opens a category's gallery, taps its first cell and opens the viewer it starts, as the app
     * joins them; what the gallery started is then dropped, so only the viewer's own starts follow.
     */
    static <T extends Activity> T openFirstCell(int categoryIndex, Class<T> viewer) throws Exception {
        Intent intent = new Intent().putExtra("com.qualano.alessio.CAT_INDEX", categoryIndex);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        StubHost.awaitMain(() -> grid.getChildCount() > 0);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = next(gallery);
        assertEquals(viewer.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(viewer, started).setup().get();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
        }
        return activity;
    }
}
