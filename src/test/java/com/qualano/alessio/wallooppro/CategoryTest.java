/*
 * Loads a hand-built category list through TestApp.loadCategories and checks how Category parses
 * each entry's type. The fifth entry has no items array, and parsing stops there: the first four
 * entries are kept and the sixth is dropped.
 */
package com.qualano.alessio.wallooppro;

import com.qualano.alessio.wallooppro.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    @Test
    public void eachTypeGetsItsKindAndAMalformedEntryStopsParsingKeepingTheEarlierOnes() throws Exception {
        TestApp.loadCategories("["
                + "{\"title\":\"R\",\"icon\":\"r.png\",\"type\":\"rate\",\"items\":[]},"
                + "{\"title\":\"L\",\"icon\":\"l.png\",\"type\":\"live\",\"items\":[\"a.png\"]},"
                + "{\"title\":\"S\",\"icon\":\"s.png\",\"type\":\"static\",\"items\":[\"b.gif\"]},"
                + "{\"title\":\"U\",\"icon\":\"u.png\",\"type\":\"other\",\"items\":[\"c.png\"]},"
                + "{\"title\":\"Broken\",\"icon\":\"x.png\",\"type\":\"static\"},"
                + "{\"title\":\"After\",\"icon\":\"y.png\",\"type\":\"static\",\"items\":[]}]");
        List<Category> categories = Category.getCategories();
        assertEquals(4, categories.size());
        assertTrue(categories.get(0).isRateCategory());
        // The kind follows the type field, not the file extension: the live entry's a.png counts
        // as a gif image, and the static entry's b.gif does not.
        assertTrue(categories.get(1).isGifCategory() && categories.get(1).getWall(0).isGifImage());
        assertFalse(categories.get(2).isGifCategory() || categories.get(2).getWall(0).isGifImage());
        assertFalse(categories.get(3).isGifCategory() || categories.get(3).isRateCategory());
        // An unknown type is neither gif nor rate, and the entry still reports section 3.
        assertEquals(3, categories.get(3).getSection());
    }
}
