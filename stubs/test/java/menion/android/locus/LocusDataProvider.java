/*
 * Part of the Locus Map stand-in (see LocusMap): the data provider through which the Locus API
 * library pulls Locus's state, data/locusInfo and data/updateContainer.
 */
package menion.android.locus;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class LocusDataProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String key = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[]{"key", "data"});
        // Only these two keys get a row; any other path gives an empty cursor, and projection,
        // selection and sort are ignored.
        if ("locusInfo".equals(key)) {
            cursor.addRow(new Object[]{key, LocusMap.current.info.getAsBytes()});
        } else if ("updateContainer".equals(key)) {
            cursor.addRow(new Object[]{key, LocusMap.current.state.getAsBytes()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
