/*
 * Serves image bytes stored in SQLite database files to apps on the same device over local HTTP. A
 * request path of the form /<database file name>/<integer key> is split into a file name and a
 * key. The file must exist directly inside Settings.path_databases. It is opened read-write or
 * read-only according to Settings.databaseReadWrite, and the data column of the matching images
 * row is returned. The content type is guessed from the blob's leading bytes. A malformed path, a
 * missing file, or anything but exactly one matching row gives a plain-text 404.
 */
package cz.taldeno.locusaddon;

import android.database.Cursor;

import fi.iki.elonen.NanoHTTPD;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Paths;

public class HTTPD extends NanoHTTPD {

    public static final int PORT = 57743;

    // only the apps of this device load the images (http://127.0.0.1:57743/...)
    public HTTPD() throws IOException {
        super("127.0.0.1", PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();

        uri = uri.trim();

        if (uri == null || uri.isEmpty()) {
            // 404
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        }

        // uri = /db_key
        // /geogetimages_id.gg4l/79469

        uri = uri.substring(1);

        // The leading slash has already been removed, so "/geogetimages_id.gg4l/79469" splits into
        // exactly two parts. Extra segments, no slash, or a trailing empty key such as "/db/"
        // (split drops trailing empties) give another length and a 404.
        String[] uri_exploded = uri.split("/");
        if (uri_exploded.length != 2) {
            // 404
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        }

        String db = uri_exploded[0];

        int key;
        try {
            // A non-numeric key, or one outside int range, throws here and becomes a 404. A
            // negative key such as "-5" parses and is looked up.
            key = Integer.parseInt(uri_exploded[1]);
        } catch (Exception e) {
            // 404
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        }

        String db_path = Settings.path_databases + "/" + db;

        // The name cannot contain a slash after the split. A name of ".." normalizes to a path
        // whose parent is not the databases folder, so the check below rejects it.
        File db_test = new File(db_path);
        // only a file that lies in the databases folder itself
        if (!db_test.exists() || !Paths.get(Settings.path_databases).normalize().equals(db_test.toPath().normalize().getParent())) {
            // 404
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
        }

        SQLiteDatabase DB;
        if (Settings.databaseReadWrite)
            DB = SQLiteDatabase.openDatabase(db_path, null,  SQLiteDatabase.OPEN_READWRITE);
        else
            DB = SQLiteDatabase.openDatabase(db_path, null,  SQLiteDatabase.OPEN_READONLY);

        Cursor cursor = null;
        byte[] data;
        try {
            cursor = DB.rawQuery("SELECT data FROM images WHERE key = ?", new String[] { Integer.toString(key) });

            // Both zero rows and duplicate keys end here. This return leaves before the closes
            // after the try, so it closes both the cursor and the database itself.
            if (cursor.getCount() != 1) {
                cursor.close();
                DB.close();

                // 404
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
            }

            // The cursor starts before the first row, so this step is needed before getBlob can
            // read the single row.
            cursor.moveToNext();

            data = cursor.getBlob(0);
        } catch (RuntimeException e) {
            // no images table, or the row can't be read: both are closed all the same
            if (cursor != null) cursor.close();
            DB.close();
            throw e;
        }

        cursor.close();
        DB.close();

        ByteArrayInputStream input = new ByteArrayInputStream(data);

        String mimeType = null;
        try {
            // A second stream is used for the guess so that input, which is sent as the body,
            // still starts at byte 0.
            mimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return newChunkedResponse(Response.Status.OK, mimeType, input);
    }
}
