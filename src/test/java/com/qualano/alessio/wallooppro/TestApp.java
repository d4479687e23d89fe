package com.qualano.alessio.wallooppro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.qualano.alessio.wallooppro.model.Category;

import org.robolectric.RuntimeEnvironment;

import stubserver.StubHost;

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
        Intent intent = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : org.robolectric.Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
    }
}
