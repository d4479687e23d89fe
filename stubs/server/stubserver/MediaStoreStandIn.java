// Stand-in for the device's media store, which Robolectric does not have: a provider under the
// "media" authority that keeps each inserted row and the file written for it, so that a save into
// the shared Pictures collection lands where a run or test can read it back.
package stubserver;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

    public final List<ContentValues> rows = new ArrayList<>();
    private File folder;

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getCacheDir(), "mediastore");
        return folder.mkdirs() || folder.isDirectory();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size() - 1);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        rows.get((int) ContentUris.parseId(uri)).putAll(values);
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** The file that holds a row's bytes. */
    public File file(Uri uri) {
        return new File(folder, String.valueOf(ContentUris.parseId(uri)));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return rows.get((int) ContentUris.parseId(uri)).getAsString("mime_type");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The row's place stays, as a null, so later ids still match their positions.
        rows.set((int) ContentUris.parseId(uri), null);
        return file(uri).delete() ? 1 : 0;
    }
}
