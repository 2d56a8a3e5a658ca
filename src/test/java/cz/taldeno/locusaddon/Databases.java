/*
 * Builds SQLite files through JDBC for the loader tests: taldeno and gsak each create a schema and
 * fill a few caches with fixed, known content, and the small helpers insert one row apiece. Every
 * statement goes through exec, which opens its own connection, so the file is created by the first
 * statement and each statement is committed on its own. Compressed columns are filled through zlib
 * so the add-on's inflation is exercised.
 */
package cz.taldeno.locusaddon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.zip.DeflaterOutputStream;

/**
 * Small test databases in the schemas LoadCaches reads (TaldeNo with its R*Tree indexes, GSAK).
 */
final class Databases {

    /** GC1AAA (Prague, traditional, found by nobody, a final waypoint), GC2BBB (disabled, found, PMO), GC3CCC (60 km away). */
    static File taldeno(File dir, String name) throws Exception {
        File db = new File(dir, name);
        exec(db, "PRAGMA application_id = 1845946112");
        exec(db, "PRAGMA user_version = 3");
        exec(db, "CREATE TABLE geocache(key INTEGER PRIMARY KEY, id TEXT, x TEXT, y TEXT, name TEXT, author TEXT, cachetype TEXT, cachesize TEXT, difficulty TEXT, terrain TEXT, cachestatus INTEGER, dthidden INTEGER, dtfound INTEGER, comment TEXT, country TEXT, state TEXT)");
        exec(db, "CREATE TABLE geolist(key INTEGER PRIMARY KEY, id TEXT, shortdesc BLOB, shortdescflag INTEGER, longdesc BLOB, longdescflag INTEGER, hint TEXT, dtupdate2 REAL)");
        exec(db, "CREATE TABLE waypoint(key INTEGER PRIMARY KEY, id TEXT, x TEXT, y TEXT, name TEXT, prefixid TEXT, wpttype TEXT, cmt TEXT, comment TEXT)");
        exec(db, "CREATE TABLE geolog(key INTEGER PRIMARY KEY, id TEXT, dt TEXT, type TEXT, finder TEXT, logtext BLOB, gs_logid INTEGER)");
        exec(db, "CREATE TABLE geotag(key INTEGER PRIMARY KEY, id TEXT, ptrkat INTEGER, ptrvalue INTEGER)");
        exec(db, "CREATE TABLE geotagcategory(key INTEGER PRIMARY KEY, value TEXT)");
        exec(db, "CREATE TABLE geotagvalue(key INTEGER PRIMARY KEY, value TEXT)");
        // R*Tree index tables: each row is keyed by the cache's or waypoint's key, with min equal
        // to max so each box is a single point, x being latitude and y longitude.
        exec(db, "CREATE VIRTUAL TABLE coord_index USING rtree(key, minx, maxx, miny, maxy)");
        exec(db, "CREATE VIRTUAL TABLE wpt_coord_index USING rtree(key, minx, maxx, miny, maxy)");
        cache(db, 1, "GC1AAA", 50.08, 14.42, "Traditional Cache", "Small", "1.5", "2", 0, 0, "alice");
        cache(db, 2, "GC2BBB", 50.09, 14.43, "Multi-cache", "Regular", "3", "2.5", 1, 20210505, "bob");
        cache(db, 3, "GC3CCC", 50.5, 14.9, "Unknown Cache", "Micro", "4", "4", 0, 0, "carol");
        // Overrides the dthidden of 20190301 that cache() writes for every row, and adds a
        // comment, only for GC1AAA.
        exec(db, "UPDATE geocache SET dthidden = 20200115, comment = 'my comment' WHERE id = 'GC1AAA'");
        // Only GC1AAA gets a geolist row; its long description is an image tag followed by 150000
        // "x" characters, so inflating it needs several passes of a smaller buffer.
        exec(db, "INSERT INTO geolist(id, shortdesc, shortdescflag, longdesc, longdescflag, hint) VALUES('GC1AAA', ?, 1, ?, 1, 'under the stone')",
                zlib("Short"), zlib("<img src=\"http://img.example/1.jpg\">" + "x".repeat(150000)));
        waypoint(db, 1, "GC1AAA", 50.081, 14.421, "PK", "Parking Area", "my own note");
        waypoint(db, 2, "GC1AAA", 50.07, 14.41, "FN", "Final Location", "");
        // Inserted out of date order, 2021, 2022 then 2020, with log ids 100, 101 and 99, so any
        // ordering the loader shows is its own.
        log(db, "GC1AAA", "20210101", "Found it", 100);
        log(db, "GC1AAA", "20220202", "Didn't find it", 101);
        log(db, "GC1AAA", "20200505", "Write note", 99);
        exec(db, "INSERT INTO geotagcategory VALUES(1, 'attribute'), (2, 'PMO'), (3, 'favorites'), (4, 'Elevation'), (5, 'cachenote')");
        exec(db, "INSERT INTO geotagvalue VALUES(1, 'dogs-yes'), (2, 'night-no'), (3, 'X'), (4, '12'), (5, '350'), (6, 'a cache note')");
        // geotag links a cache to a category key and a value key: GC1AAA gets the attributes
        // dogs-yes and night-no, favorites 12, Elevation 350 and a cache note; GC2BBB gets PMO X.
        exec(db, "INSERT INTO geotag(id, ptrkat, ptrvalue) VALUES('GC1AAA', 1, 1), ('GC1AAA', 1, 2), ('GC2BBB', 2, 3), ('GC1AAA', 3, 4), ('GC1AAA', 4, 5), ('GC1AAA', 5, 6)");
        return db;
    }

    static void cache(File db, int key, String code, double lat, double lon, String type, String size, String difficulty, String terrain, int status, int found, String author) throws Exception {
        // Fills 12 columns from the arguments and three fixed ones, dthidden 20190301, country CZ
        // and state Praha; the name becomes "Cache " plus the code.
        exec(db, "INSERT INTO geocache(key, id, x, y, name, author, cachetype, cachesize, difficulty, terrain, cachestatus, dtfound, dthidden, country, state) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 20190301, 'CZ', 'Praha')",
                key, code, String.valueOf(lat), String.valueOf(lon), "Cache " + code, author, type, size, difficulty, terrain, status, found);
        // Coordinates are written as text in geocache but as numbers in the index.
        exec(db, "INSERT INTO coord_index VALUES(?, ?, ?, ?, ?)", key, lat, lat, lon, lon);
    }

    static void waypoint(File db, int key, String code, double lat, double lon, String prefix, String type, String note) throws Exception {
        // The row's name is the prefix and the code, e.g. "PK GC1AAA"; cmt is always
        // 'description', and the note goes to comment.
        exec(db, "INSERT INTO waypoint VALUES(?, ?, ?, ?, ?, ?, ?, 'description', ?)", key, code, String.valueOf(lat), String.valueOf(lon), prefix + " " + code, prefix, type, note);
        exec(db, "INSERT INTO wpt_coord_index VALUES(?, ?, ?, ?, ?)", key, lat, lat, lon, lon);
    }

    static void log(File db, String code, String date, String type, int id) throws Exception {
        // The finder and the text come from the id: id 100 gives finder100 and a compressed "log
        // 100".
        exec(db, "INSERT INTO geolog(id, dt, type, finder, logtext, gs_logid) VALUES(?, ?, ?, 'finder" + id + "', ?, ?)", code, date, type, zlib("log " + id), id);
    }

    /** GC4DDD (corrected, premium, logs and attributes) and GC5EEE (disabled, found). */
    static File gsak(File dir, String name) throws Exception {
        File db = new File(dir, name);
        exec(db, "CREATE TABLE Caches(CacheId INTEGER PRIMARY KEY, Code TEXT, Latitude TEXT, Longitude TEXT, Name TEXT, Difficulty REAL, Terrain REAL, Container TEXT, CacheType TEXT, Status TEXT, Found INTEGER, PlacedBy TEXT, OwnerName TEXT, IsPremium INTEGER, FavPoints INTEGER, Elevation REAL, Country TEXT, State TEXT, GcNote TEXT, PlacedDate TEXT, HasCorrected INTEGER, LatOriginal TEXT, LonOriginal TEXT)");
        exec(db, "CREATE TABLE CacheMemo(Code TEXT, LongDescription TEXT, ShortDescription TEXT, Hints TEXT, UserNote TEXT)");
        exec(db, "CREATE TABLE Waypoints(cParent TEXT, cCode TEXT, cPrefix TEXT, cName TEXT, cType TEXT, cLat TEXT, cLon TEXT)");
        exec(db, "CREATE TABLE Attributes(aCode TEXT, aId INTEGER, aInc INTEGER)");
        exec(db, "CREATE TABLE Logs(lParent TEXT, lLogId INTEGER, lType TEXT, lBy TEXT, lDate TEXT)");
        exec(db, "CREATE TABLE LogMemo(lParent TEXT, lLogId INTEGER, lText TEXT)");
        exec(db, "CREATE VIEW LogsAll AS SELECT Logs.*, LogMemo.lText FROM Logs LEFT JOIN LogMemo ON LogMemo.lParent = Logs.lParent AND LogMemo.lLogId = Logs.lLogId");
        // GC4DDD has corrected coordinates, current 50.085, 14.425 with the original 50.07, 14.41
        // kept, plus IsPremium 1 and seven favourite points.
        exec(db, "INSERT INTO Caches VALUES(1, 'GC4DDD', '50.085', '14.425', 'Solved', 3.5, 1.5, 'Small', 'U', 'A', 0, 'gina', 'gina', 1, 7, 300, 'CZ', 'Praha', 'gc note', '2020-01-15', 1, '50.07', '14.41')");
        exec(db, "INSERT INTO Caches VALUES(2, 'GC5EEE', '50.086', '14.426', 'Earth', 2, 2, 'Virtual', 'R', 'T', 1, 'hank', 'hank', 0, 0, 0, 'CZ', 'Praha', '', '2019-10-05', 0, '50.086', '14.426')");
        exec(db, "INSERT INTO CacheMemo VALUES('GC4DDD', '<p>Long</p>', 'Short', 'look up', 'user note'), ('GC5EEE', '', '', '', '')");
        exec(db, "INSERT INTO Waypoints VALUES('GC4DDD', 'PK4DDD', 'PK', 'Parking', 'Parking Area', '50.0851', '14.4251')");
        exec(db, "INSERT INTO Attributes VALUES('GC4DDD', 1, 1), ('GC4DDD', 14, 0)");
        exec(db, "INSERT INTO Logs VALUES('GC4DDD', 1, 'Found it', 'ivan', '2021-03-04'), ('GC4DDD', 2, 'Write note', 'judy', '2022-05-06')");
        // Log texts live in LogMemo and are joined by parent and log id through the LogsAll view,
        // so each log here has a matching text row.
        exec(db, "INSERT INTO LogMemo VALUES('GC4DDD', 1, 'Found'), ('GC4DDD', 2, 'Nice')");
        return db;
    }

    static void exec(File db, String sql, Object... args) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
             PreparedStatement s = c.prepareStatement(sql)) {
            // JDBC parameters are 1-based, hence i + 1; setObject lets one call bind strings, ints
            // and doubles.
            for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
            s.execute();
        }
    }

    static byte[] zlib(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream, through try-with-resources, finishes the deflate stream; bytes read
        // before that would lack the end of the stream.
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }
}
