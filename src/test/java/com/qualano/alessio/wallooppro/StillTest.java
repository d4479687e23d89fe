/*
 * Robolectric tests open n1.png, the first item of the static Nature category in TestApp.FEED, and
 * check its viewer. The heart toggles the favourite and its drawable, set as and share hand the
 * image's bytes to a chooser through content URIs, and save writes a time-stamped picture through
 * MediaStoreStandIn. The @Before method loads the feed as the launcher does and serves the image;
 * without the image, set as and save must produce nothing.
 */
package com.qualano.alessio.wallooppro;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import app.gif.WallpaperUtils;
import stubserver.MediaStoreStandIn;
import stubserver.StubHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StillTest {

    /**
     * These are not real PNG data; the tests only compare these bytes with what the app hands on
     * or stores.
     */
    private static final byte[] IMAGE = "the bytes of a png".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void serveTheStillCategory() throws Exception {
        // Glide and FileProvider keep their folders across tests, while each test gets new ones.
        Glide.tearDown();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Loads the categories the same way the launcher does, so they are in memory before a
        // gallery opens, and then serves the bytes of the first still item.
        TestApp.loadCategories(TestApp.FEED);
        StubHost.put("n1.png", IMAGE);
    }

    private DisplayImageActivity openFromGallery() throws Exception {
        // Category 1 is Nature; its first cell must start DisplayImagePagerActivity, which callers
        // use as a DisplayImageActivity.
        return TestApp.openFirstCell(1, DisplayImagePagerActivity.class);
    }

    /** Taps a button and returns the chooser that the image's task opens, or null. */
    private static Intent chooserAfter(DisplayImageActivity viewer, int button) throws Exception {
        viewer.findViewById(button).performClick();
        // Waits for the start for result that the image's task makes; if none appears, null is
        // returned.
        StubHost.awaitMain(() -> shadowOf(viewer).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void aStillItemShowsWithItsHeartAndSetAsOffersTheImage() throws Exception {
        DisplayImageActivity viewer = openFromGallery();
        ImageView heart = viewer.findViewById(R.id.add_favorites_btn);
        // Each tap flips the favourite for n1.png and swaps the heart between full and empty.
        heart.performClick();
        assertTrue(WallpaperUtils.isFavorite(viewer, "n1.png"));
        assertEquals(R.drawable.full_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        assertFalse(WallpaperUtils.isFavorite(viewer, "n1.png"));
        assertEquals(R.drawable.empty_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());

        Intent setAs = chooserAfter(viewer, R.id.set_as_btn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals("image/*", setAs.getType());
        assertEquals("content://com.qualano.alessio.wallooppro.fileprovider/files/acmtioc338mdm.png", setAs.getData().toString());
        assertEquals("image/*", app.getContentResolver().getType(setAs.getData()));
        assertArrayEquals(IMAGE, read(setAs.getData()));
    }

    @Test
    public void saveStoresATimeStampedPictureInTheSharedCollection() throws Exception {
        // Registered under the media authority, MediaStoreStandIn receives the app's MediaStore
        // inserts in its rows list.
        MediaStoreStandIn mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
        DisplayImageActivity viewer = openFromGallery();
        viewer.findViewById(R.id.save_btn).performClick();
        StubHost.awaitMain(() -> !mediaStore.rows.isEmpty() && mediaStore.rows.get(0).getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 0);

        ContentValues saved = mediaStore.rows.get(0);
        // Thirteen digits match the length of a millisecond time stamp.
        assertTrue(saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("\\d{13}\\.png"));
        assertEquals("Pictures/WalloopPro", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // The first row's URI is the primary external images collection with id 0 appended, and
        // its file holds the served bytes.
        Uri row = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).buildUpon().appendPath("0").build();
        assertArrayEquals(IMAGE, Files.readAllBytes(mediaStore.file(row).toPath()));
    }

    @Test
    public void shareOffersAStillFavoriteToOtherApps() throws Exception {
        Intent intent = new Intent(app, DisplayImageActivity.class).putExtra("EXTRA_IMAGE_ID", "n1.png");
        DisplayImageActivity viewer = Robolectric.buildActivity(DisplayImageActivity.class, intent).setup().get();
        Intent send = chooserAfter(viewer, R.id.share_btn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(IMAGE, read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void aMissingImageOpensNoChooserAndSavesNothing() throws Exception {
        MediaStoreStandIn mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
        // Without n1.png on StubHost, set as starts no chooser, and save leaves null as the first
        // entry in rows.
        StubHost.remove("n1.png");
        DisplayImageActivity viewer = openFromGallery();
        assertNull(chooserAfter(viewer, R.id.set_as_btn));
        viewer.findViewById(R.id.save_btn).performClick();
        StubHost.awaitMain(() -> !mediaStore.rows.isEmpty() && mediaStore.rows.get(0) == null);
        assertNull(mediaStore.rows.get(0));
    }
}
