package com.qualano.alessio.wallooppro;

import android.app.AlertDialog;
import android.app.Application;

import com.qualano.alessio.wallooppro.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Test
    public void eachTypeGetsItsKindAndAMalformedEntryStopsParsingKeepingTheEarlierOnes() throws Exception {
        StubHost.put("categories.json", ("["
                + "{\"title\":\"R\",\"icon\":\"r.png\",\"type\":\"rate\",\"items\":[]},"
                + "{\"title\":\"L\",\"icon\":\"l.png\",\"type\":\"live\",\"items\":[\"a.png\"]},"
                + "{\"title\":\"S\",\"icon\":\"s.png\",\"type\":\"static\",\"items\":[\"b.gif\"]},"
                + "{\"title\":\"U\",\"icon\":\"u.png\",\"type\":\"other\",\"items\":[\"c.png\"]},"
                + "{\"title\":\"Broken\",\"icon\":\"x.png\",\"type\":\"static\"},"
                + "{\"title\":\"After\",\"icon\":\"y.png\",\"type\":\"static\",\"items\":[]}]").getBytes());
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

        List<Category> categories = Category.getCategories();
        assertEquals(4, categories.size());
        assertTrue(categories.get(0).isRateCategory());
        assertTrue(categories.get(1).isGifCategory() && categories.get(1).getWall(0).isGifImage());
        assertFalse(categories.get(2).isGifCategory() || categories.get(2).getWall(0).isGifImage());
        assertFalse(categories.get(3).isGifCategory() || categories.get(3).isRateCategory());
        assertEquals(3, categories.get(3).getSection());
    }
}
