/*
 * Loads geocaches from a local SQLite database and hands them to Locus as a PackPoints collection,
 * in the background. onPreExecute checks that the database file exists, opens it, and picks the
 * SQL dialect from the database's application_ID. doInBackground builds the query for that
 * dialect, folds the joined rows into one GeocachingData per cache, optionally trims the list to
 * the caches nearest the map center, and fills packPoints. onPostExecute then sends that pack to
 * Locus by a file, as a silent live-map pack, or back to GetDetail. The open database and
 * packPoints are shared across these stages, and Variables.loadCaches_v2_running stays true from
 * construction until the task finishes, fails or is cancelled.
 */
package cz.taldeno.locusaddon;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.getkeepsafe.relinker.ReLinker;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import locus.api.android.ActionDisplayPoints;
import locus.api.android.ActionDisplayVarious;
import locus.api.android.objects.LocusVersion;
import locus.api.android.objects.PackPoints;
import locus.api.android.utils.LocusUtils;
import locus.api.android.utils.exceptions.RequiredVersionMissingException;
import locus.api.objects.extra.Location;
import locus.api.objects.geoData.Point;
import locus.api.objects.geocaching.GeocachingAttribute;
import locus.api.objects.geocaching.GeocachingData;
import locus.api.objects.geocaching.GeocachingLog;
import locus.api.objects.geocaching.GeocachingWaypoint;

/**
 * Loads caches from a TaldeNo or GSAK database within a map area, applies the user's filters and
 * limit, and sends them to Locus. It returns null on success or cancellation and returns the
 * caught exception on failure. The params are not read.
 */
public class LoadCaches extends AsyncTask<GeocachingWaypoint, String, Exception> {

    public static String TAG = "GG4L.LoadCaches";
    /**
     * Used for toasts, dialogs, the FileProvider, the cache directory and the Locus calls; the
     * version with the adjusted locale below supplies every user-visible string.
     */
    private Context context;
    /**
     * Strings are read from this context so toasts and progress texts follow the locale chosen
     * through LocaleHelper rather than the raw context's.
     */
    private Context localeContext;
    /**
     * Null in live map mode and whenever the caller passes none; every progress update and
     * progress text change checks it first.
     */
    private View progressBar;
    /**
     * Name of the database file inside Settings.path_databases; the task also derives the image
     * file name from it and puts it into the GetDetail link.
     */
    private String fileName;
    private SQLiteDatabase db = null;
    /**
     * Both paths are built in onPreExecute, because Settings may only be read there.
     */
    private String filePathDB;
    private String filePathIMC;
    /**
     * True only when offline images are enabled and the image file exists; the long description is
     * rewritten to local image URLs only when this is set.
     */
    private boolean imcFileFound = false;

    /**
     * Start time taken in the constructor; onPostExecute measures the total run time from it,
     * including the wait before the task started.
     */
    private long t0;
    /**
     * Millisecond timings filled at the end of doInBackground and shown in the test-mode toast:
     * query execution, row processing, and everything from building the SQL to filling the pack.
     */
    private int tSQL, tPREP, tGG4L;
    // 1 = TaldeNo database, 2 = GSAK database
    private int dbType = 1;
    /**
     * mapCenter is the reference point for the radius box and for distance sorting; the two
     * corners are read only in live map mode, where they give the visible screen box.
     */
    private Location mapCenter, mapTopLeft, mapBottomRight;
    /**
     * Defaults only; the constructor always overwrites these four flags, after live map mode has
     * forced its own values.
     */
    private boolean showImportDialog = true;
    private boolean attachAllData = true;
    private boolean liveMapMode = false;
    /**
     * When true and attachAllData is false, the query adds a c_hint column so the light version
     * still carries hints.
     */
    private boolean loadHint = false;
    // set by GetDetail: only this cache is loaded, with no filter or area, and handed back to it
    String detailCode = null;

    private PackPoints packPoints; // shared between doInBackground and onPostExecute

    /**
     * The parameter overrides for live map mode are applied before the fields are copied, so they
     * win over whatever the caller passed.
     */
    LoadCaches(Context context, View progressBar, String fileName, boolean attachAllData, boolean showImportDialog, boolean liveMapMode, boolean loadHint, Location mapCenter, Location mapTopLeft, Location mapBottomRight) {
        // Set right away so other code can see that a load is under way; onPostExecute, its
        // finally block and onCancelled clear it again.
        Variables.loadCaches_v2_running = true;

        // Live map loads run silently and lightly: no progress bar, no descriptions, logs or
        // attributes, and no import dialog, whatever the caller asked for.
        if (liveMapMode) {
            progressBar = null;
            attachAllData = false;
            showImportDialog = false;
        }

        this.context = context;
        // Taken once here and kept, so every later string lookup uses the same locale.
        this.localeContext = LocaleHelper.updateBaseContextLocale(context);
        this.progressBar = progressBar;
        this.fileName = fileName;
        this.showImportDialog = showImportDialog;
        this.attachAllData = attachAllData;
        this.liveMapMode = liveMapMode;
        this.loadHint = loadHint;
        this.mapCenter = mapCenter;
        this.mapTopLeft = mapTopLeft;
        this.mapBottomRight = mapBottomRight;
        t0 = System.nanoTime();

        // Settings is static and may not be loaded yet when the task is created, so it is read
        // from shared preferences on demand; onPreExecute repeats the check.
        if (!Settings.ready) {
            Settings.readSharedPreferences(context);
        }
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the background work, so it is the only place the bar is
        // made visible.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        if (!Settings.ready) {
            Settings.readSharedPreferences(context);
        }

        // All paths are relative to Settings.path_databases, so Settings must be read before this
        // line.
        filePathDB = Settings.path_databases + "/" + fileName;
        // replaceAll swaps every "db3" in the name, so "caches.db3" becomes "caches.imc".
        filePathIMC = Settings.path_databases + "/" + fileName.replaceAll("db3", "imc");

        // Cancelling here leaves the database closed; doInBackground returns at once, and
        // AsyncTask then calls onCancelled instead of onPostExecute.
        if (!new File(filePathDB).exists()) {
            Utilities.showErrorToast(context, localeContext.getString(R.string.dbNotFound));
            cancel(true);
            return; // exit onPreExecute
        }

        // A missing image file only warns; loading goes on without offline images because
        // imcFileFound stays false.
        if (Settings.useOfflineImages) {
            if (!new File(filePathIMC).exists()) {
                Utilities.showWarningToast(context, localeContext.getString(R.string.fileImcNotFound));
            } else {
                imcFileFound = true;
            }
        }

        // open and check database
        ReLinker.loadLibrary(context, "sqlite3x");
        try {
            // SQLite open flags: 2 = read-write, 1 = read-only
            db = SQLiteDatabase.openDatabase(filePathDB, null, Settings.databaseReadWrite ? 2 : 1);

            // get the database id
            Cursor cursor = db.query("PRAGMA application_ID");
            // If the query gave no cursor, the next line throws, and the catch reports that the
            // database cannot be opened.
            if (cursor != null) cursor.moveToFirst();
            String dbID = cursor.getString(0);
            // Only this application_ID counts as a TaldeNo database, and any other ID is treated as
            // GSAK. The version warnings apply only to TaldeNo.
            if (dbID.equals("1845946112")) {
                dbType = 1;

                cursor.close();
                cursor = db.query("PRAGMA user_version");
                if (cursor != null) cursor.moveToFirst();
                int dbVersion = cursor.getInt(0);
                // Only user_version 3 passes without a warning; either other case still goes on
                // loading.
                if (dbVersion < 3) {
                    Utilities.showWarningToast(context, localeContext.getString(R.string.newerDbVersionDetected));
                } else if (dbVersion > 3) {
                    Utilities.showWarningToast(context, localeContext.getString(R.string.olderDbVersionDetected));
                }
            } else {
                dbType = 2;
            }

            // For TaldeNo the cursor was replaced by the user_version one, and for GSAK it is
            // still the application_ID cursor, so whichever is current gets closed here.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            // The exception is written to the error file before the toast, and cancel stops the
            // background stage from running a query against a null database.
            Utilities.writeLastErrorToFile(context, e);
            Utilities.showErrorToast(context, localeContext.getString(R.string.unableToOpenDb));
            cancel(true);
        }
    }

    @Override
    protected Exception doInBackground(GeocachingWaypoint... params) {
        // Set when onPreExecute cancelled the task, for example because the file is missing;
        // returning null then avoids touching db.
        if (isCancelled()) return null;

        if (progressBar != null) publishProgress(localeContext.getString(R.string.loadingDbContent));

        String query;

        try {
            if (isCancelled()) return null;

            // in live map mode rotate between three pack names
            String packPointsName = "TaldeNoData";
            // The stored ID moves 1 to 2, 2 to 3, 3 to 1, and the new pack takes the new number;
            // any other stored value leaves the default "TaldeNoData" name and the ID untouched.
            if (liveMapMode) {
                if (Variables.liveMap_lastPackPointID == 1) {
                    packPointsName = "TaldeNoLiveMap|2";
                    Variables.liveMap_lastPackPointID = 2;
                } else if (Variables.liveMap_lastPackPointID == 2) {
                    packPointsName = "TaldeNoLiveMap|3";
                    Variables.liveMap_lastPackPointID = 3;
                } else if (Variables.liveMap_lastPackPointID == 3) {
                    packPointsName = "TaldeNoLiveMap|1";
                    Variables.liveMap_lastPackPointID = 1;
                }
            }

            // Created here and filled at the end of this method; onPostExecute reads it on the UI
            // thread.
            packPoints = new PackPoints(packPointsName);

            // The four entries are, in order, bottom latitude, top latitude, left longitude and
            // right longitude; the queries bind them by position to their named placeholders.
            String [] boundaries = new String[4];
            // For a single-cache load the array instead holds only the cache code, which fills the
            // single "?" in the WHERE clause.
            if (detailCode != null) boundaries = new String[]{detailCode};
            else if (!liveMapMode) {
                // Distance to a corner of a square whose half-side is the radius, that is radius
                // times the square root of two: a radius of 1000 gives about 1414.2, and moving
                // that far toward the upper-left and lower-right gives the box corners.
                double distance = Math.sqrt(Settings.radius * Settings.radius * 2);
                Location topLeft = Utilities.movePoint(mapCenter, distance, 315);
                Location bottomRight = Utilities.movePoint(mapCenter, distance, 135);
                boundaries[0] = String.valueOf(bottomRight.getLatitude());
                boundaries[1] = String.valueOf(topLeft.getLatitude());
                boundaries[2] = String.valueOf(topLeft.getLongitude());
                boundaries[3] = String.valueOf(bottomRight.getLongitude());
            } else {
                // Without enlarging, the box is exactly the visible screen given by the two corner
                // locations.
                if (!Settings.liveMap_enlargeScreen) {
                    boundaries[0] = String.valueOf(mapBottomRight.getLatitude());
                    boundaries[1] = String.valueOf(mapTopLeft.getLatitude());
                    boundaries[2] = String.valueOf(mapTopLeft.getLongitude());
                    boundaries[3] = String.valueOf(mapBottomRight.getLongitude());
                } else {
                    // Each edge moves out by half the span, so the box is twice as tall and twice
                    // as wide: latitudes 50.0 to 50.2 have a span of 0.2 and become 49.9 to 50.3.
                    double latitudeDiff = Math.abs(mapBottomRight.getLatitude() - mapTopLeft.getLatitude());
                    double longitudeDiff = Math.abs(mapBottomRight.getLongitude() - mapTopLeft.getLongitude());
                    boundaries[0] = String.valueOf(mapBottomRight.getLatitude() - latitudeDiff/2);
                    boundaries[1] = String.valueOf(mapTopLeft.getLatitude() + latitudeDiff/2);
                    boundaries[2] = String.valueOf(mapTopLeft.getLongitude() - longitudeDiff/2);
                    boundaries[3] = String.valueOf(mapBottomRight.getLongitude() + longitudeDiff/2);
                }
            }

            // Start of the SQL-building phase; the total timing tGG4L is measured from here.
            long timeBeforeSQL = System.nanoTime();
            if (progressBar != null) publishProgress(localeContext.getString(R.string.preparingSqlQuery));

            // Two SQL dialects follow, and both give the same c_ and w_ column aliases, so the
            // row-reading code after the query serves both database types.
            if (dbType == 1) {
                query = "SELECT ";
                // In this schema x holds latitude and y holds longitude, which is also what the
                // coord_index columns minx to maxy carry.
                query += "geocache.key AS c_key, geocache.id AS c_code, geocache.x AS c_latitude, geocache.y AS c_longitude, geocache.name AS c_name, ";
                query += "geocache.difficulty AS c_difficulty, geocache.terrain AS c_terrain, geocache.cachesize AS c_size, geocache.cachetype AS c_type, ";
                query += "geocache.cachestatus AS c_status, geocache.dtfound AS c_found, geocache.author AS c_author, ";
                // Each tag lookup is a correlated subquery through geotag, geotagcategory and
                // geotagvalue, matched on the category name and the cache id; a cache without that
                // tag gets NULL.
                query += "(SELECT geotagvalue.value FROM geotag ";
                query += "INNER JOIN geotagcategory ON geotagcategory.key = geotag.ptrkat ";
                query += "INNER JOIN geotagvalue ON geotagvalue.key = geotag.ptrvalue ";
                query += "WHERE geotagcategory.value = 'PMO' AND geotag.id = geocache.id) AS c_pmo ";
                // The heavy columns (notes, favorites, elevation, country, hint, dates and the
                // compressed descriptions) are selected only for the full load; the light load
                // gets NULL-free column lists without them.
                if (attachAllData) {
                    query += ",(SELECT geotagvalue.value FROM geotag INNER JOIN geotagcategory ON geotagcategory.key = geotag.ptrkat INNER JOIN geotagvalue ON geotagvalue.key = geotag.ptrvalue WHERE geotagcategory.value = 'cachenote' AND geotag.id = geocache.id) AS c_usernote ";
                    query += ",(SELECT geotagvalue.value FROM geotag INNER JOIN geotagcategory ON geotagcategory.key = geotag.ptrkat INNER JOIN geotagvalue ON geotagvalue.key = geotag.ptrvalue WHERE geotagcategory.value = 'favorites' AND geotag.id = geocache.id) AS c_fps ";
                    query += ",(SELECT geotagvalue.value FROM geotag INNER JOIN geotagcategory ON geotagcategory.key = geotag.ptrkat INNER JOIN geotagvalue ON geotagvalue.key = geotag.ptrvalue WHERE geotagcategory.value = 'Elevation' AND geotag.id = geocache.id) AS c_elevation ";
                    query += ",geocache.country AS c_country, geocache.state AS c_state, geocache.comment AS c_comment, geolist.hint AS c_hint, geolist.dtupdate2 AS c_update, geocache.dthidden AS c_hidden, ";
                    query += "geolist.shortdesc AS c_shortdescription, geolist.shortdescflag AS c_shortdescflag, geolist.longdesc AS c_longdescription, geolist.longdescflag AS c_longdescflag ";
                }
                // The waypoint columns come from a LEFT JOIN, so a cache with n waypoints returns
                // n rows and a cache with none returns one row with NULL w_ columns.
                query += ",waypoint.key AS w_key, waypoint.id AS w_parent, waypoint.x AS w_latitude, waypoint.y AS w_longitude, waypoint.name AS w_name, ";
                query += "waypoint.wpttype AS w_type, waypoint.cmt AS w_description, waypoint.prefixid AS w_code, waypoint.comment AS w_comment ";
                // In the full load c_hint already comes from geolist, so this subquery is added
                // only for the light load with hints.
                if (!attachAllData && loadHint) {
                    query += ",(SELECT geolist.hint FROM geolist ";
                    query += "WHERE geolist.id = geocache.id) AS c_hint ";
                }
                // When present, these columns hold the first Final Location waypoint with non-zero
                // coordinates; the row reader uses them as the displayed position.
                if (Settings.useCorrectedCoordinates) {
                    query += ",(SELECT x FROM waypoint WHERE geocache.id = waypoint.id AND wpttype='Final Location' AND (x<>0 OR y<>0) LIMIT 1) AS c_latitudeoriginal ";
                    query += ",(SELECT y FROM waypoint WHERE geocache.id = waypoint.id AND wpttype='Final Location' AND (x<>0 OR y<>0) LIMIT 1) AS c_longitudeoriginal ";
                }
                query += "FROM geocache ";
                // geolist supplies the hint, update date and descriptions, so it is joined only
                // when those columns were selected.
                if (attachAllData) query += "LEFT JOIN geolist ON geolist.id = geocache.id ";
                query += "LEFT JOIN waypoint ON geocache.id = waypoint.id  ";
                // A single-cache load ignores every filter and the map box; only the code bound to
                // "?" selects rows.
                if (detailCode != null) {
                    query += " WHERE geocache.id = ? ";
                } else if (Settings.filter_enabled) {
                    query += " WHERE ";
                    // Each checked status adds its number and a comma; the filler number ends the
                    // list so it stays valid even when no status is checked, which then matches
                    // only that filler value.
                    query += " geocache.cachestatus IN (";
                    if (Settings.filter_cache_enabled) query += "0,";
                    if (Settings.filter_cache_disabled) query += "1,";
                    if (Settings.filter_cache_archived) query += "2,";
                    if (Settings.filter_cache_unknown) query += "3,";
                    query += "77413";
                    query += ") AND ";
                    // 1 keeps only found caches (non-zero dtfound), 2 only unfound, and any other
                    // value adds no condition.
                    if (Settings.filter_cache_found == 1) {
                        query += " geocache.dtfound != 0 AND ";
                    } else if (Settings.filter_cache_found == 2) {
                        query += " geocache.dtfound == 0 AND ";
                    }
                    if (Settings.filter_cache_owned == 1) {
                        // Single quotes in the nick are doubled so it stays one SQL string
                        // literal: O'Neil becomes 'O''Neil'.
                        query += " geocache.author == '" + String.valueOf(Settings.filter_cache_owned_nick).replace("'", "''") + "' AND ";
                    } else if (Settings.filter_cache_owned == 2) {
                        query += " geocache.author != '" + String.valueOf(Settings.filter_cache_owned_nick).replace("'", "''") + "' AND ";
                    }
                    // A cache counts as computed when it has a Final Location waypoint with
                    // non-zero coordinates; 1 keeps those caches and 2 drops them.
                    if (Settings.filter_cache_computed == 1) {
                        query += " geocache.id IN (SELECT DISTINCT gc.id FROM geocache gc LEFT JOIN waypoint wp ON gc.id=wp.id WHERE wp.wpttype='Final Location' AND (wp.x<>0 OR wp.y<>0)) AND ";
                    } else if (Settings.filter_cache_computed == 2) {
                        query += " geocache.id NOT IN (SELECT DISTINCT gc.id FROM geocache gc LEFT JOIN waypoint wp ON gc.id=wp.id WHERE wp.wpttype='Final Location' AND (wp.x<>0 OR wp.y<>0)) AND ";
                    }
                    // The clause is skipped when the list is empty or has as many entries as the
                    // full count, since neither case narrows the result.
                    if (Settings.filter_cache_type) {
                        List<String> types = Utilities_TaldeNo.geocacheTypesFromFilter();
                        if (!types.isEmpty() && types.size() != Utilities_TaldeNo.countTypes) {
                            // remove(0) takes the first value so it can go in without a leading
                            // comma and the loop adds the rest: ["A","B","C"] gives IN
                            // ('A','B','C').
                            query += " geocache.cachetype IN ('" + types.remove(0) + "'";
                            for (String type : types) query += ",'" + type + "'";
                            query += ") AND ";
                        }
                    }
                    if (Settings.filter_cache_size) {
                        List<String> sizes = Utilities_TaldeNo.geocacheSizesFromFilter();
                        if (!sizes.isEmpty() && sizes.size() != Utilities_TaldeNo.countSizes) {
                            query += "geocache.cachesize IN ('" + sizes.remove(0) + "'";
                            for (String size : sizes) query += ",'" + size + "'";
                            query += ") AND ";
                        }
                    }
                    if (Settings.filter_cache_terrain) {
                        List<String> terrains = Utilities_TaldeNo.geocacheTerrainsFromFilter();
                        if (!terrains.isEmpty() && terrains.size() != Utilities_TaldeNo.countTerr) {
                            query += "geocache.terrain IN ('" + terrains.remove(0) + "'";
                            for (String terrain : terrains) query += ",'" + terrain + "'";
                            query += ") AND ";
                        }
                    }
                    if (Settings.filter_cache_difficulty) {
                        List<String> difficulties = Utilities_TaldeNo.geocacheDifficultiesFromFilter();
                        if (!difficulties.isEmpty() && difficulties.size() != Utilities_TaldeNo.countDiff) {
                            query += "geocache.difficulty IN ('" + difficulties.remove(0) + "'";
                            for (String difficulty : difficulties)
                                query += ",'" + difficulty + "'";
                            query += ") AND ";
                        }
                    }
                    // Entries are separated by ";" or "|", and every valid entry adds one more AND
                    // condition.
                    if (Settings.filter_cache_tags) {
                        String[] entries = Settings.filter_cache_tags_values.split("[;|]");
                        for (int i = 0; i < entries.length; i++) {
                            // The split uses lookarounds so each operator becomes its own piece:
                            // "Elevation>500" gives ["Elevation", ">", "500"], and a single < or >
                            // never splits <=, >= or <>. An entry that does not yield exactly three
                            // pieces shows a toast and is skipped, and the other entries still apply.
                            String[] tagsAndValues = entries[i].split("(?<=<=)|(?=<=)|(?<=>=)|(?=>=)|(?<=<>)|(?=<>)|(?<=!=)|(?=!=)|(?<===)|(?===)|(?<=<)(?![=>])|(?=<)|(?<=>)(?!=)|(?<!<)(?=>)");
                            if(tagsAndValues.length != 3) {
                                // shown from the UI thread: this runs in the background, where no toast can be made
                                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> Utilities.showErrorToast(context, localeContext.getString(R.string.incorrectTagSettings)));
                            } else {
                                // Doubling quotes keeps the tag name inside its SQL string
                                // literal.
                                String tagID   = tagsAndValues[0].trim().replace("'", "''");
                                String compare = tagsAndValues[1].trim();
                                String value   = tagsAndValues[2].trim();
                                // Comparing with NULL becomes an existence test: "==" keeps caches
                                // without that tag, and "!=" or "<>" keeps caches that have it.
                                if (value.equalsIgnoreCase("NULL") && compare.equals("==")) {
                                    query += " ((SELECT geotagvalue.value FROM geotag INNER JOIN geotagcategory ON geotagcategory.key = geotag.ptrkat INNER JOIN geotagvalue ON geotagvalue.key = geotag.ptrvalue WHERE geotagcategory.value = '"+ tagID +"' AND geotag.id = geocache.id) IS NULL) AND ";
                                } else if (value.equalsIgnoreCase("NULL") && (compare.equals("!=") || compare.equals("<>"))) {
                                    query += " ((SELECT geotagvalue.value FROM geotag INNER JOIN geotagcategory ON geotagcategory.key = geotag.ptrkat INNER JOIN geotagvalue ON geotagvalue.key = geotag.ptrvalue WHERE geotagcategory.value = '"+ tagID +"' AND geotag.id = geocache.id) IS NOT NULL) AND ";
                                } else if (value.contains("'")) {
                                    query += " ((SELECT geotagvalue.value FROM geotag INNER JOIN geotagcategory ON geotagcategory.key = geotag.ptrkat INNER JOIN geotagvalue ON geotagvalue.key = geotag.ptrvalue WHERE geotagcategory.value = '"+ tagID +"' AND geotag.id = geocache.id) "+ compare +" "+ value +") AND ";
                                } else if (!value.contains(",") && !value.contains(".")) {
                                    query += " (CAST((SELECT geotagvalue.value FROM geotag INNER JOIN geotagcategory ON geotagcategory.key = geotag.ptrkat INNER JOIN geotagvalue ON geotagvalue.key = geotag.ptrvalue WHERE geotagcategory.value = '"+ tagID +"' AND geotag.id = geocache.id) AS INT) "+ compare +" "+ value +") AND ";
                                } else {
                                    query += " (CAST((SELECT geotagvalue.value FROM geotag INNER JOIN geotagcategory ON geotagcategory.key = geotag.ptrkat INNER JOIN geotagvalue ON geotagvalue.key = geotag.ptrvalue WHERE geotagcategory.value = '"+ tagID +"' AND geotag.id = geocache.id) AS DOUBLE) "+ compare +" "+ value.replace(",", ".") +") AND ";
                                }
                            }
                        }
                    }
                } else {
                    // With the filter switched off, every status from 0 to 3 is kept.
                    query += " WHERE geocache.cachestatus IN (0,1,2,3) ";
                }
                //remove last AND
                query = query.replaceAll("\\s?AND\\s?$", "");

                // The trailing AND was cut first because this box clause supplies its own leading
                // AND; it is added under the same condition under which the boundaries are later
                // bound.
                if (detailCode == null && (Settings.radius != 0 || liveMapMode)) {
                    // coord_index entries must lie fully inside the box: by order of first
                    // appearance :minx, :maxx, :miny, :maxy take boundaries 0 to 3, so minx and
                    // maxx bracket latitude and miny and maxy bracket longitude.
                    query += " AND ( geocache.key IN (SELECT key FROM coord_index WHERE minx >= :minx AND maxx <= :maxx AND miny >= :miny AND maxy <= :maxy) ";
                    // With waypoint search on, a cache also qualifies when one of its waypoints
                    // lies inside the box, even if the cache itself is outside.
                    if (Settings.filter_searchInWaypoints)
                        query += "OR geocache.id IN (SELECT id FROM waypoint WHERE key IN (SELECT key FROM wpt_coord_index WHERE minx >= :minx AND maxx <= :maxx AND miny >= :miny AND maxy <= :maxy)) ";
                    query += " )";
                }
            } else if (dbType == 2) {
                // GSAK columns are renamed to the same aliases as the TaldeNo query, so only the
                // statements differ.
                query = "SELECT ";
                query += "Caches.CacheId AS c_key, Caches.Code AS c_code, Caches.Latitude AS c_latitude, Caches.Longitude AS c_longitude, Caches.Name AS c_name, ";
                query += "Caches.Difficulty AS c_difficulty, Caches.Terrain AS c_terrain, Caches.Container AS c_size, Caches.CacheType AS c_type, ";
                query += "Caches.Status AS c_status, Caches.Found AS c_found, Caches.PlacedBy AS c_author, ";
                // IsPremium fills the same c_pmo column that holds the PMO tag for TaldeNo; the
                // reader tells them apart by dbType.
                query += "Caches.IsPremium AS c_pmo ";
                if (attachAllData) {
                    query += ",Caches.FavPoints AS c_fps ";
                    query += ",Caches.Elevation AS c_elevation ";
                    // c_update is a constant empty string here, because this schema has no
                    // matching column.
                    query += ",Caches.Country AS c_country, Caches.State AS c_state, Caches.GcNote AS c_comment, CacheMemo.UserNote AS c_usernote, CacheMemo.Hints AS c_hint, '' AS c_update, Caches.PlacedDate AS c_hidden ";
                    // Both description flags are the constant 1, and the reader passes the GSAK
                    // descriptions as HTML.
                    query += ",CacheMemo.ShortDescription AS c_shortdescription, 1 c_shortdescflag, CacheMemo.LongDescription AS c_longdescription, 1 AS c_longdescflag ";
                }
                // The waypoint description and comment are empty strings here, so a GSAK waypoint
                // gets no owner note appended.
                query += ",Waypoints.cCode AS w_key, Waypoints.cParent AS w_parent, Waypoints.cLat AS w_latitude, Waypoints.cLon AS w_longitude, Waypoints.cName AS w_name, ";
                query += "Waypoints.cType AS w_type, '' AS w_description, Waypoints.cPrefix AS w_code, '' AS w_comment ";
                if (!attachAllData && loadHint) query += ",(SELECT CacheMemo.Hints FROM CacheMemo WHERE CacheMemo.Code = Caches.Code) AS c_hint ";
                // These three columns are always selected here, unlike the TaldeNo branch, so
                // col_corr is valid for every GSAK row.
                query += ",Caches.HasCorrected AS c_corrected, Caches.LatOriginal AS c_latitudeoriginal, Caches.LonOriginal AS c_longitudeoriginal ";
                query += "FROM Caches  ";
                if (attachAllData) query += "LEFT JOIN CacheMemo ON CacheMemo.Code = Caches.Code ";
                query += "LEFT JOIN Waypoints ON Waypoints.cParent = Caches.Code ";
                // Caches.Code is the cache code that GetDetail passes in.
                if (detailCode != null) {
                    query += " WHERE Caches.Code = ? ";
                } else if (Settings.filter_enabled) {
                    query += " WHERE ";
                    query += " Caches.Status IN (";
                    if (Settings.filter_cache_enabled) query += "'A',";
                    if (Settings.filter_cache_disabled) query += "'T',";
                    if (Settings.filter_cache_archived) query += "'X',";
                    if (Settings.filter_cache_unknown) query += "Caches.Status,";
                    // The filler closes the comma list, as in the TaldeNo branch. The "unknown"
                    // option adds Caches.Status itself, so it matches any non-null status.
                    query += "77413";
                    query += ") AND ";
                    if (Settings.filter_cache_found == 1) {
                        query += " Caches.Found != 0 AND ";
                    } else if (Settings.filter_cache_found == 2) {
                        query += " Caches.Found == 0 AND ";
                    }
                    if (Settings.filter_cache_owned == 1) {
                        query += " Caches.OwnerName == '" + String.valueOf(Settings.filter_cache_owned_nick).replace("'", "''") + "' AND ";
                    } else if (Settings.filter_cache_owned == 2) {
                        query += " Caches.OwnerName != '" + String.valueOf(Settings.filter_cache_owned_nick).replace("'", "''") + "' AND ";
                    }
                    // Here the computed filter reads the HasCorrected flag directly, with no
                    // waypoint subquery.
                    if (Settings.filter_cache_computed == 1) {
                        query += " Caches.HasCorrected != 0 AND ";
                    } else if (Settings.filter_cache_computed == 2) {
                        query += " Caches.HasCorrected == 0 AND ";
                    }
                    if (Settings.filter_cache_type) {
                        List<String> types = Utilities_GSAK.geocacheTypesFromFilter();
                        // The GSAK lists are checked against the TaldeNo counts, so a full
                        // selection means the same count in both branches.
                        if (!types.isEmpty() && types.size() != Utilities_TaldeNo.countTypes) {
                            query += " Caches.CacheType IN ('" + types.remove(0) + "'";
                            for (String type : types) query += ",'" + type + "'";
                            query += ") AND ";
                        }
                    }
                    if (Settings.filter_cache_size) {
                        List<String> sizes = Utilities_GSAK.geocacheSizesFromFilter();
                        if (!sizes.isEmpty() && sizes.size() != Utilities_TaldeNo.countSizes) {
                            query += "Caches.Container IN ('" + sizes.remove(0) + "'";
                            for (String size : sizes) query += ",'" + size + "'";
                            query += ") AND ";
                        }
                    }
                    if (Settings.filter_cache_terrain) {
                        List<String> terrains = Utilities_GSAK.geocacheTerrainsFromFilter();
                        if (!terrains.isEmpty() && terrains.size() != Utilities_TaldeNo.countTerr) {
                            query += "Caches.Terrain IN ('" + terrains.remove(0) + "'";
                            for (String terrain : terrains) query += ",'" + terrain + "'";
                            query += ") AND ";
                        }
                    }
                    if (Settings.filter_cache_difficulty) {
                        List<String> difficulties = Utilities_GSAK.geocacheDifficultiesFromFilter();
                        if (!difficulties.isEmpty() && difficulties.size() != Utilities_TaldeNo.countDiff) {
                            query += "Caches.Difficulty IN ('" + difficulties.remove(0) + "'";
                            for (String difficulty : difficulties) query += ",'" + difficulty + "'";
                            query += ") AND ";
                        }
                    }
                } else {
                    // With the filter off, the three letter statuses are kept.
                    query += " WHERE Caches.Status IN ('A','T','X') ";
                }
                //remove last AND
                query = query.replaceAll("\\s?AND\\s?$", "");
                if (detailCode == null && (Settings.radius != 0 || liveMapMode)) {
                    // Here :miny appears first, so the binding order is :miny, :maxy, :minx,
                    // :maxx. That maps boundaries[0..3] to bottom latitude, top latitude, left
                    // longitude and right longitude, the same meaning as in the TaldeNo branch. AND
                    // binds tighter than OR, so the box reads as "cache inside" OR "waypoint
                    // inside". The comparisons are strict, so points exactly on an edge are left
                    // out.
                    query += " AND ( CAST(Caches.Latitude AS REAL) > :miny AND CAST(Caches.Latitude AS REAL) < :maxy AND CAST(Caches.Longitude AS REAL) > :minx AND CAST(Caches.Longitude AS REAL) < :maxx ";
                    if (Settings.filter_searchInWaypoints)
                        query += "OR CAST(Waypoints.cLat AS REAL) > :miny AND CAST(Waypoints.cLat AS REAL) < :maxy AND CAST(Waypoints.cLon AS REAL) > :minx AND CAST(Waypoints.cLon AS REAL) < :maxx ";
                    query += " )";
                }
            } else {
                // dbType is only ever set to 1 or 2, so this line is reached only if that changes;
                // the outer catch turns the exception into the task result.
                throw new Exception("Incorrect database type");
            }
            // End of SQL building; the time from here to t2 becomes tSQL.
            long t1 = System.nanoTime();

            if (progressBar != null) publishProgress(localeContext.getString(R.string.loadingCaches));

            // a ted konecne spustime dotaz. Select z databaze.
            Cursor cursor;
            // Boundaries are bound only when the query holds the placeholders. That happens under
            // the same condition that added the box test above. For GetDetail they hold the code.
            if (Settings.radius == 0 && !liveMapMode && detailCode == null) {
                // This is exactly the case in which neither the box clause nor the detail "?" was
                // added, so no arguments may be passed.
                cursor = db.rawQuery(query, null);
            } else {
                // The array length must match the placeholders: four values for the map box, or
                // one code for a single-cache load.
                cursor = db.rawQuery(query, boundaries);
            }
            // getCount runs the query to the end, so most of the SQL time falls inside the tSQL
            // window.
            Log.d(TAG, "cursor_caches: " + cursor.getCount());
            // Checked after the expensive query so a cancel during it stops before row processing;
            // the cursor is closed on every return.
            if (isCancelled()) {
                if (!cursor.isClosed()) cursor.close();
                return null;
            }

            // Column indexes are looked up once by alias so the row loop can read by index.
            int col_code = cursor.getColumnIndex("c_code");
            int col_lat = cursor.getColumnIndex("c_latitude");
            int col_lon = cursor.getColumnIndex("c_longitude");
            // c_corrected exists only in the GSAK query, so this index is -1 for TaldeNo, where
            // the reader never reads it.
            int col_corr = cursor.getColumnIndex("c_corrected");
            int col_lat_orig = cursor.getColumnIndex("c_latitudeoriginal");
            int col_lon_orig = cursor.getColumnIndex("c_longitudeoriginal");
            int col_name = cursor.getColumnIndex("c_name");
            int col_diff = cursor.getColumnIndex("c_difficulty");
            int col_terr = cursor.getColumnIndex("c_terrain");
            int col_size = cursor.getColumnIndex("c_size");
            int col_type = cursor.getColumnIndex("c_type");
            int col_status = cursor.getColumnIndex("c_status");
            int col_found = cursor.getColumnIndex("c_found");
            int col_owner = cursor.getColumnIndex("c_author");
            int col_pmo = cursor.getColumnIndex("c_pmo");
            int col_fps = cursor.getColumnIndex("c_fps");
            int col_elevation = cursor.getColumnIndex("c_elevation");
            int col_country = cursor.getColumnIndex("c_country");
            int col_state = cursor.getColumnIndex("c_state");
            int col_comment = cursor.getColumnIndex("c_comment");
            int col_note = cursor.getColumnIndex("c_usernote");
            int col_hidden = cursor.getColumnIndex("c_hidden");
            int col_hint = cursor.getColumnIndex("c_hint");
            int col_sDescription = cursor.getColumnIndex("c_shortdescription");
            int col_sDescriptionFlag = cursor.getColumnIndex("c_shortdescflag");
            int col_lDescription = cursor.getColumnIndex("c_longdescription");
            int col_lDescriptionFlag = cursor.getColumnIndex("c_longdescflag");

            // The waypoint columns are present in both dialects; a null w_key marks a row without
            // a waypoint.
            int col_wpt_key = cursor.getColumnIndex("w_key");
            int col_wpt_parent = cursor.getColumnIndex("w_parent");
            int col_wpt_latitude = cursor.getColumnIndex("w_latitude");
            int col_wpt_longitude = cursor.getColumnIndex("w_longitude");
            int col_wpt_name = cursor.getColumnIndex("w_name");
            int col_wpt_type = cursor.getColumnIndex("w_type");
            int col_wpt_description = cursor.getColumnIndex("w_description");
            int col_wpt_code = cursor.getColumnIndex("w_code");
            int col_wpt_comment = cursor.getColumnIndex("w_comment");

            long t2 = System.nanoTime();
            if (progressBar != null) publishProgress(localeContext.getString(R.string.processingCaches));

            /* Zjistit pocet zaznamu */
            int totalCaches = cursor.getCount();
            // Counts rows, not caches, so the progress text shows rows read out of all rows.
            int processedCaches = 0;

            /* Vychozi promenne */
            double code_latitude = 0;
            // Displayed position of the cache currently being built; it is written when the cache
            // starts and read when the cache is stored, before the next cache overwrites it.
            double code_longitude = 0;

            float distance;

            List<GeocachingWaypoint> waypoints;
            // Each stored entry pairs the displayed position with the cache data, and the distance
            // is filled only if the limit is applied.
            List<CacheAndDistance> caches = new ArrayList<>();
            Log.d(TAG, localeContext.getString(R.string.processingCaches));
            // Begins as an empty object whose ID the first row compares against, so the first row
            // always starts a new cache.
            GeocachingData gcData = new GeocachingData();
            waypoints = new ArrayList<>();
            GeocachingWaypoint wp;
            // A new GeocachingData starts whenever c_code differs from the previous row's, and
            // consecutive rows with the same code only add waypoints or hints to it.
            while (cursor.moveToNext()) {
                // On a change of code the finished cache is stored first, together with its
                // collected waypoints, before the fields below are overwritten.
                if (!gcData.getCacheID().equals(cursor.getString(col_code))) {
                    // false only before the first cache has been read
                    if (!gcData.getCacheID().equals("")) {
                        if (waypoints.size() > 0) gcData.setWaypoints(waypoints);
                        caches.add(new CacheAndDistance(code_latitude, code_longitude, gcData, 0f));
                    }

                    // A new waypoint list is needed as well, or the next cache would reuse the
                    // stored cache's list.
                    gcData = new GeocachingData();
                    waypoints = new ArrayList<>();
                    gcData.setCacheID(cursor.getString(col_code));

                    // The stored coordinates become the "original" ones; the displayed point
                    // position is kept separately in code_latitude and code_longitude.
                    gcData.setLatOriginal(cursor.getDouble(col_lat));
                    gcData.setLonOriginal(cursor.getDouble(col_lon));
                    gcData.setName(cursor.getString(col_name));
                    gcData.setDifficulty(cursor.getFloat(col_diff));
                    gcData.setTerrain(cursor.getFloat(col_terr));
                    // Size, type, status and found flag are stored differently in each database,
                    // so each converter receives dbType.
                    gcData.setContainer(Utilities_Common.convertCacheSize(dbType, cursor.getString(col_size)));
                    gcData.setType(Utilities_Common.convertCacheType(dbType, cursor.getString(col_type)));
                    gcData.setAvailable(Utilities_Common.isAvailable(dbType, cursor.getString(col_status)));
                    gcData.setArchived(Utilities_Common.isArchived(dbType, cursor.getString(col_status)));
                    gcData.setFound(Utilities_Common.isFound(dbType, cursor.getInt(col_found)));
                    gcData.setOwner(cursor.getString(col_owner));
                    gcData.setPlacedBy(cursor.getString(col_owner));
                    // TaldeNo marks premium-only caches with the PMO tag value "X". GSAK uses
                    // IsPremium "1", which overrides the TaldeNo check.
                    boolean isPMO = false;
                    if (cursor.getString(col_pmo) != null) {
                        if (cursor.getString(col_pmo).equals("X")) isPMO = true;
                    }
                    // The TaldeNo check runs for every row, and for GSAK its result is thrown away
                    // and replaced.
                    if (dbType == 2) {
                        isPMO = false;
                        if (cursor.getString(col_pmo) != null) {
                            if (cursor.getString(col_pmo).equals("1")) isPMO = true;
                        }
                    }
                    gcData.setPremiumOnly(isPMO);
                    // For TaldeNo, the corrected position comes from the first Final Location
                    // waypoint with non-zero coordinates. It becomes the displayed point, while
                    // the stored cache coordinates stay as the original ones. col_lat_orig is -1
                    // when useCorrectedCoordinates is off, but the && checks that setting first.
                    if (Settings.useCorrectedCoordinates && dbType == 1 && cursor.getDouble(col_lat_orig) != 0) {
                        code_latitude = cursor.getDouble(col_lat_orig);
                        code_longitude = cursor.getDouble(col_lon_orig);
                        gcData.setLatOriginal(cursor.getDouble(col_lat));
                        gcData.setLonOriginal(cursor.getDouble(col_lon));
                        gcData.setComputed(true);
                    }
                    else {
                        // For GSAK the displayed point stays at Latitude/Longitude, which already
                        // holds the corrected position; the original coordinates from
                        // LatOriginal/LonOriginal are stored only when HasCorrected is "1".
                        if (dbType == 2) {
                            boolean corrected = cursor.getString(col_corr).equals("1");
                            if (corrected) {
                                gcData.setLatOriginal(cursor.getDouble(col_lat_orig));
                                gcData.setLonOriginal(cursor.getDouble(col_lon_orig));
                                gcData.setComputed(corrected);
                            }
                        }
                        code_latitude = cursor.getDouble(col_lat);
                        code_longitude = cursor.getDouble(col_lon);
                    }
                    // The rest of the cache setup runs only for the full load; it reads columns
                    // and extra tables that the light query does not have.
                    if (attachAllData) {
                        cursor.getDouble(col_elevation);
                        gcData.setCountry(cursor.getString(col_country));
                        gcData.setState(cursor.getString(col_state));

                        // The database comment comes first, then the user note, each followed by a
                        // blank line: "A" and "B" become "A\n\nB" after trimming, and with neither
                        // present no notes are set.
                        String cacheNotes = "";
                        if (cursor.getString(col_comment) != null) {
                            if (!cursor.getString(col_comment).equals(""))
                                cacheNotes += cursor.getString(col_comment) + "\n\n";
                        }
                        if (cursor.getString(col_note) != null) {
                            if (!cursor.getString(col_note).equals(""))
                                cacheNotes += cursor.getString(col_note) + "\n\n";
                        }
                        if (!cacheNotes.equals("")) gcData.setNotes(cacheNotes.trim());
                        // In the full load the hint is set once, when the cache starts; the light
                        // load sets it per row further down.
                        if (cursor.getString(col_hint) != null) gcData.setEncodedHints(cursor.getString(col_hint));
                        if (dbType == 1) {
                            // Descriptions are zlib-compressed blobs here and are decoded into a
                            // new 100000-byte buffer each time.
                            String shortDesc = Utilities_TaldeNo.decodeZlib(cursor.getBlob(col_sDescription), new byte[100000]);
                            // A flag of 1 marks HTML, and any other value marks plain text.
                            boolean shortDescHTML = cursor.getInt(col_sDescriptionFlag) == 1;
                            String longDesc = Utilities_TaldeNo.decodeZlib(cursor.getBlob(col_lDescription), new byte[100000]);
                            boolean longDescHTML = cursor.getInt(col_lDescriptionFlag) == 1;
                            // prehazeni obrazku z img tagu na lokalni server
                            if (Settings.useOfflineImages && imcFileFound) {
                                // Each image URL in the long description is rewritten to point at
                                // the local image server, using the stored file name. The URL is
                                // matched as plain text.
                                for (androidx.core.util.Pair<Integer, String> pair : Utilities.findOfflineImage(filePathIMC, gcData.getCacheID())) {
                                    longDesc = longDesc.replace(pair.second, "http://127.0.0.1:" + HTTPD.PORT + "/" + fileName.replaceAll("db3", "imc") + "/" + pair.first);
                                }
                            }
                            gcData.setDescriptions(shortDesc, shortDescHTML, longDesc, longDescHTML);
                        }
                        // GSAK descriptions are plain text columns and are always passed as HTML.
                        if (dbType == 2) {
                            gcData.setDescriptions(cursor.getString(col_sDescription), true, cursor.getString(col_lDescription), true);
                        }
                        // TaldeNo stores dates as YYYYMMDD, GSAK as YYYY-MM-DD. The same format
                        // object is reused below to parse the log dates.
                        SimpleDateFormat sdf = new SimpleDateFormat(dbType == 2 ? "yyyy-MM-dd" : "yyyyMMd", Locale.getDefault());
                        // A hidden date that does not parse is stored as 0.
                        try {
                            Date dt = sdf.parse(cursor.getString(col_hidden));
                            gcData.setDateHidden(dt.getTime());
                        } catch (ParseException e) {
                            gcData.setDateHidden(0);
                        }

                        // An empty, null or non-numeric favorites value throws
                        // NumberFormatException, and the count is simply left unset.
                        try {
                            gcData.setFavoritePoints(Integer.parseInt(cursor.getString(col_fps)));
                        } catch (NumberFormatException e) {
                        }

                        // nacist atributy a logy
                        if (dbType == 1) {
                            // This reads every tag of the cache, and the loop keeps only the rows
                            // whose category is "attribute".
                            Cursor c1 = db.rawQuery("SELECT gtv.value, gtc.value AS category "
                                    + "FROM geotag gt JOIN geotagvalue gtv ON gt.ptrvalue = gtv.key "
                                    + "JOIN geotagcategory gtc ON gtc.key = gt.ptrkat WHERE gt.id = ?",
                                    new String[]{gcData.getCacheID()});
                            List<GeocachingAttribute> attributes = new ArrayList<>();
                            while (c1.moveToNext()) {
                                // The tag value names the attribute; Utilities_TaldeNo turns it
                                // into the attribute ID and its positive or negative sense.
                                if (c1.getString(c1.getColumnIndex("category")).equals("attribute")) {
                                    attributes.add(new GeocachingAttribute(Utilities_TaldeNo.convertAttribute(c1.getString(c1.getColumnIndex("value"))), Utilities_TaldeNo.isAttributePositive(c1.getString(c1.getColumnIndex("value")))));
                                }
                            }
                            gcData.setAttributes(attributes);
                            c1.close();
                        }
                        if (dbType == 2) {
                            // Column 1 is the attribute ID, and column 2 is 1 for a positive
                            // attribute.
                            Cursor c1 = db.rawQuery("SELECT aCode, aId, aInc FROM Attributes WHERE aCode = ?",
                                    new String[]{gcData.getCacheID()});
                            List<GeocachingAttribute> attributes = new ArrayList<>();
                            while (c1.moveToNext()) {
                                boolean isPositive = c1.getInt(2) == 1;
                                attributes.add(new GeocachingAttribute(c1.getInt(1), isPositive));
                            }
                            gcData.setAttributes(attributes);
                            c1.close();
                        }
                        if (dbType == 1) {
                            // The log query text comes from Utilities.getLogsQuery; columns 0 to 3
                            // are read as type, finder, compressed text and date.
                            Cursor c1 = db.rawQuery(Utilities.getLogsQuery(gcData.getCacheID()), null);
                            List<GeocachingLog> logs = new ArrayList<>();
                            // One buffer serves every log of this cache.
                            final byte[] buf = new byte[100000];
                            while (c1.moveToNext()) {
                                GeocachingLog log = new GeocachingLog();
                                log.setType(Utilities_TaldeNo.convertLogType(c1.getString(0)));
                                log.setFinder(c1.getString(1));
                                // A log date that does not parse is stored as 0, unlike the GSAK
                                // branch below.
                                log.setLogText(Utilities_TaldeNo.decodeZlib(c1.getBlob(2), buf));
                                try {
                                    Date date = sdf.parse(c1.getString(3));
                                    log.setDate(date.getTime());
                                } catch (ParseException e) {
                                    log.setDate(0);
                                }
                                logs.add(log);
                            }
                            gcData.setLogs(logs);
                            c1.close();
                        }
                        if (dbType == 2) {
                            // GSAK logs are limited to Settings.logs_count, newest first. TaldeNo
                            // logs take whatever Utilities.getLogsQuery returns.
                            Cursor c1 = db.rawQuery(
                                    "SELECT lType,lBy,lText,lDate FROM LogsAll WHERE lParent = ? ORDER BY lDate DESC LIMIT ?",
                                    new String[]{gcData.getCacheID(), String.valueOf(Settings.logs_count)});
                            List<GeocachingLog> logs = new ArrayList<>();
                            while (c1.moveToNext()) {
                                GeocachingLog log = new GeocachingLog();
                                log.setType(Utilities_GSAK.convertLogType(c1.getString(0)));
                                log.setFinder(c1.getString(1));
                                log.setLogText(c1.getString(2));
                                // A ParseException here closes both cursors and reaches the
                                // outer catch, which records it and returns it as the task result.
                                Date date;
                                try {
                                    // DateFormat.parse reads only as much text as the pattern
                                    // needs, so the appended time suffix is ignored and the date
                                    // parses at local midnight.
                                    date = sdf.parse(c1.getString(3) + "T00:00:00Z");
                                } catch (ParseException e) {
                                    c1.close();
                                    cursor.close();
                                    throw e;
                                }
                                log.setDate(date.getTime());
                                logs.add(log);
                            }
                            gcData.setLogs(logs);
                            c1.close();
                        }
                    }

                }
                // Rows of a cache without waypoints have a NULL key from the LEFT JOIN and add
                // nothing here.
                if (!cursor.isNull(col_wpt_key)) { // wpt_key
                    double latitude = cursor.getDouble(col_wpt_latitude);
                    double longitude = cursor.getDouble(col_wpt_longitude);
                    String name = cursor.getString(col_wpt_name);
                    String type = cursor.getString(col_wpt_type);
                    String desc = cursor.getString(col_wpt_description);
                    String code = cursor.getString(col_wpt_code);
                    String comment = cursor.getString(col_wpt_comment);
                    // The owner's comment is appended to the description after a horizontal rule,
                    // under a localized bold label.
                    if (comment != null && !comment.equals("")) {
                        desc += " <hr><b>" + localeContext.getString(R.string.ownNote) + ":</b> " + comment;
                    }
                    wp = new GeocachingWaypoint();
                    wp.setLat(latitude);
                    wp.setLon(longitude);
                    wp.setName(name);
                    wp.setCode(code);
                    wp.setDesc(desc);
                    wp.setType(Utilities_Common.convertWaypointType(dbType, type));
                    waypoints.add(wp);
                }
                // In the light load the hint is read on every row of the cache, so the value of
                // its last row is the one kept.
                if (!attachAllData && loadHint) {
                    String hint = cursor.getString(col_hint);
                    if (hint != null) gcData.setEncodedHints(hint);
                }

                // Progress updates go out every 50 rows, and cancellation is checked after each
                // row, closing the cursor before returning.
                processedCaches++;
                if (progressBar != null && processedCaches % 50 == 0)
                    publishProgress(localeContext.getString(R.string.processingPoint) + " " + processedCaches + "/" + totalCaches);
                if (isCancelled()) {
                    cursor.close();
                    return null;
                }
            }
            // The last cache never meets a change of code inside the loop, so it is stored here;
            // an empty result stores nothing.
            if (!gcData.getCacheID().equals("")) {
                if (waypoints.size() > 0) gcData.setWaypoints(waypoints);
                caches.add(new CacheAndDistance(code_latitude, code_longitude, gcData, 0f));
            }


            cursor.close();
            Log.d(TAG, "caches: " + caches.size());

            if (isCancelled()) return null;


            // Start of the limit phase; tPREP covers the row processing up to here.
            long timeBeforeLimit = System.nanoTime();
            // A limit of 0 means no limit, and the following lines adjust it for each mode.
            int newLimit = Settings.limit;
            int realCount = caches.size();
            // The full load never keeps more than 10000 caches; a limit of 0 or anything above
            // that becomes 10000.
            if (attachAllData && (newLimit > 10000 || newLimit == 0)) newLimit = 10000;
            // Live map loads are capped the same way at 500.
            if (liveMapMode && (newLimit > 500 || newLimit == 0)) newLimit = 500;
            // A newLimit of 0 skips trimming: with 300 caches and a limit of 500, all are kept
            // without measuring distances.
            if (realCount <= newLimit) newLimit = 0;
            // Trimming keeps the caches nearest the map center: 12000 caches with limit 10000 are
            // measured, sorted and cut to the first 10000.
            if (newLimit != 0) {
                // vzdalenost bodu od stredu mapy
                if (progressBar != null)
                    publishProgress(localeContext.getString(R.string.countingDistances));
                for (CacheAndDistance cd : caches) {
                    Location p2 = new Location();
                    p2.setLatitude(cd.latitude);
                    p2.setLongitude(cd.longitude);
                    // Each cache's distance is the smallest over its displayed position and all
                    // its waypoints, so a cache whose waypoint lies near the center ranks as near.
                    distance = p2.distanceTo(mapCenter);

                    // pokud obsahuje waypointy, budu testovat i ty
                    for (GeocachingWaypoint wpt : cd.cache.getWaypoints()) {
                        Location p3 = new Location();
                        p3.setLatitude(wpt.getLat());
                        p3.setLongitude(wpt.getLon());
                        float distanceWpt = p3.distanceTo(mapCenter);
                        if (distanceWpt < distance) distance = distanceWpt;
                    }
                    // Written to the shared entry; until now each entry held the 0 given when it
                    // was created.
                    cd.distance = distance;
                }

                if (isCancelled()) return null;


                if (progressBar != null)
                    publishProgress(localeContext.getString(R.string.sortingPointsByDistance));

                Log.d(TAG, localeContext.getString(R.string.sortingPointsByDistance));
                // Sorting is ascending, so the nearest caches come first and survive the cut
                // below.
                Collections.sort(caches, new Comparator<CacheAndDistance>() {
                    @Override
                    public int compare(CacheAndDistance a, CacheAndDistance b) {
                        return a.distance.compareTo(b.distance);
                    }
                });

                if (isCancelled()) return null;


                // subList is a view of the sorted list, and from here on only the first newLimit
                // entries are iterated.
                caches = caches.subList(0, newLimit);
            }

            if (isCancelled()) return null;
            long timeBeforePack = System.nanoTime();
            if (progressBar != null)
                publishProgress(localeContext.getString(R.string.preparingDataForLocus));

            /* Smycka dle nacteneho dotazu */

            for (CacheAndDistance cacheAndDistance : caches) {
                /* Name prepare */
                Location point_coordinates = new Location();
                // The point is placed at the displayed position, which for a corrected cache is
                // the corrected one, not the original stored in gcData.
                point_coordinates.setLatitude(cacheAndDistance.latitude);
                point_coordinates.setLongitude(cacheAndDistance.longitude);
                String point_name = cacheAndDistance.cache.getName();
                // The cache data travels with the point, so Locus shows it as a geocache and not a
                // plain point.
                Point p = new Point(point_name, point_coordinates);
                p.setGcData(cacheAndDistance.cache);

                /* Pro statickou verzi pridat action tlacitko GetDetail */
                if (!attachAllData) {
                    // Light points carry a GetDetail action whose value is "code@fileName", from
                    // which the full cache can be reloaded from the same database.
                    p.setExtraOnDisplay(
                            "cz.taldeno.locusaddon",
                            "cz.taldeno.locusaddon.GetDetail",
                            "GCCODE@DB",
                            cacheAndDistance.cache.getCacheID() + "@" + fileName
                    );
                }

                /* Nastavuji prvek do DataPortu */
                packPoints.addPoint(p);

            }
            // All points are now in packPoints, which onPostExecute sends.
            Log.d(TAG, "packPoints: " + packPoints.getPoints().length);


            long timeAfterPack = System.nanoTime();
            if (progressBar != null)
                publishProgress(localeContext.getString(R.string.processingCompleted));
            // Query time: from the finished SQL text to the resolved column indexes.
            tSQL = (int) TimeUnit.NANOSECONDS.toMillis(t2 - t1);
            // Row processing time, up to the start of the limit phase.
            tPREP = (int) TimeUnit.NANOSECONDS.toMillis(timeBeforeLimit - t2);
            // Everything from the start of SQL building to the filled pack.
            tGG4L = (int) TimeUnit.NANOSECONDS.toMillis(timeAfterPack - timeBeforeSQL);
            Log.d(TAG, "Zpracovani dokonceno");
            Log.d(TAG, "Priprava SQL:     " + TimeUnit.NANOSECONDS.toMillis(t1 - timeBeforeSQL));
            Log.d(TAG, "Provedeni SQL:    " + tSQL);
            Log.d(TAG, "Priprava seznamu: " + tPREP);
            Log.d(TAG, "Uziti limitu:     " + TimeUnit.NANOSECONDS.toMillis(timeBeforePack - timeBeforeLimit));
            Log.d(TAG, "Priprava dat:     " + TimeUnit.NANOSECONDS.toMillis(timeAfterPack - timeBeforePack));
            Log.d(TAG, "Celk.zpracovani:  " + tGG4L);
            return null;
        } catch (Exception e) {
            Utilities.writeLastErrorToFile(context,e);
            return e;
        }
    }

    /**
     * One loaded cache with its displayed coordinates, which can differ from the cache's own, and
     * the distance used for sorting.
     */
    private class CacheAndDistance {
        private double latitude; // latitude
        private double longitude; // longitude
        /**
         * A boxed Float, so the comparator can call compareTo.
         */
        private Float distance; //Vzdalenost od stredu mapy
        private GeocachingData cache; //GeocachingData objekt kesse

        public CacheAndDistance(double latitude, double longitude, GeocachingData cache, Float distance) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.distance = distance;
            this.cache = cache;
        }
    }

    private class WaypointWithParent {
        private GeocachingWaypoint waypoint; // waypoint
        private String parent; // parent cache's code

        public WaypointWithParent(GeocachingWaypoint waypoint, String parent) {
            this.waypoint = waypoint;
            this.parent = parent;
        }
    }

    private class Pair {
        private Float distance; //Vzdalenost od stredu mapy
        private String gcCode;  //Code kesse

        public Pair(Float distance, String gcCode) {
            this.distance = distance;
            this.gcCode = gcCode;
        }
    }

    // called after completing execution of doInBackground method
    @Override
    protected void onPostExecute(Exception e) {
        super.onPostExecute(e);

        // On both paths the database is closed first, since every query has finished by the time
        // this runs.
        if (db != null) db.close();
        // A non-null result is the exception caught in doInBackground; no data is sent, and the
        // user sees a generic SQL error toast.
        if (e != null) {
            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }
            Variables.loadCaches_v2_running = false;
            Utilities.showErrorToast(context, localeContext.getString(R.string.errorInSqlQuery));

        } else {
            try {
                if (progressBar != null)
                    ((TextView) progressBar.findViewById(R.id.progressBar_Text)).setText(R.string.sendingDataToLocus);
                Log.d(TAG, "Odesilam data do Locusu");
                // A single-cache load hands the pack back to the GetDetail activity that started
                // it; this cast needs the context to be that activity.
                if (detailCode != null) {
                    ((GetDetail) context).returnCache(packPoints);
                } else if (!liveMapMode) {
                    boolean ok = false;
                    boolean reduced = false;

                    // The pack is written and sent, then the size of the written file is checked;
                    // the loop repeats only when it is too large and reducing is allowed.
                    while (!ok) {
                        // Each reducing pass keeps the first points and drops the last 100: 3000
                        // points become 2900 and are sent again.
                        if (reduced) {
                            int oldSize = packPoints.getPoints().length;
                            int newSize = oldSize - 100;
                            newSize = Math.abs(newSize);
                            Log.d(TAG, "Zmen\u0161en\u00ed packpoints z " + oldSize + " na " + newSize);
                            // a udelat novej
                            PackPoints tmp = new PackPoints("TaldeNoData");
                            // Points are copied in their current order, so after limit sorting the
                            // farthest caches are the ones dropped.
                            for (int a = 0; a < newSize; a++) {
                                tmp.addPoint(packPoints.getPoints()[a]);
                            }
                            packPoints = tmp;
                        }

                        List<PackPoints> packsFile = new ArrayList<>();
                        packsFile.add(packPoints);

                        LocusVersion activeVersion = LocusUtils.INSTANCE.getActiveVersion(context);
                        // The packs go through a file in the app cache directory, shared with
                        // Locus through a FileProvider URI; each pass overwrites the same file.
                        File file = new File(context.getCacheDir(), "data.gg4l");
                        Uri uri = FileProvider.getUriForFile(context, "cz.taldeno.locusaddon.fileprovider", file);
                        ActionDisplayVarious.ExtraAction extraAction;
                        // The import dialog takes precedence over centering, and with neither set,
                        // Locus only shows the data.
                        if (showImportDialog) {
                            extraAction = ActionDisplayVarious.ExtraAction.IMPORT;
                        } else if (Settings.centerScreenAfterImport) {
                            extraAction = ActionDisplayVarious.ExtraAction.CENTER;
                        } else {
                            extraAction = ActionDisplayVarious.ExtraAction.NONE;
                        }
                        boolean locusResponse = ActionDisplayPoints.INSTANCE.sendPacksFile(context, activeVersion, packsFile, file, uri, extraAction);
                        Log.d(TAG, "Odpoved Locusu: " + locusResponse);

                        long size = file.length();
                        Log.d(TAG, "Velikost souboru: " + size);
                        // 50 MiB, that is 52428800 bytes, measured on the file that sendPacksFile
                        // just wrote.
                        long limit = 50 * 1024 * 1024;
                        // Too large and not reducing only warns and ends the loop; reducing sets
                        // another pass.
                        if (size > limit) {
                            if (Settings.reduceLimitToFit) {
                                Log.d(TAG, "Zmensuji packPoint");
                                Utilities.showWarningToast(context, localeContext.getString(R.string.reducingPackPoints));
                                ok = false;
                                reduced = true;
                            } else {
                                Utilities.showWarningToast(context, localeContext.getString(R.string.packsFileTooLarge));
                                ok = true;
                            }
                        } else {
                            ok = true;
                            if (progressBar != null)
                                Utilities.showSuccessToast(context, localeContext.getString(R.string.dataSentToLocus));
                        }
                    }
                } else {
                    // Live map points are sent silently, with no file and no dialog.
                    boolean locusResponse = ActionDisplayPoints.INSTANCE.sendPackSilent(context, packPoints, false);
                    Log.d(TAG, "Odpoved Locusu: " + locusResponse);
                    // An empty pack is sent under each of the other two names, so only the pack
                    // from this load keeps its points.
                    if (Settings.liveMap_removePreviousPoints) {
                        // Variables.liveMap_lastPackPointID already holds the number of the pack
                        // just sent, because doInBackground advanced it.
                        for (int i = 1; i <= 3; i++) {
                            if (i != Variables.liveMap_lastPackPointID) {
                                String oldPackPointsName = "TaldeNoLiveMap|" + i;
                                Log.d(TAG, "Mazu PackPoint: " + oldPackPointsName);
                                PackPoints pp = new PackPoints(oldPackPointsName);
                                ActionDisplayPoints.INSTANCE.sendPackSilent(context, pp, false);
                            }
                        }
                    }
                }
                long t3 = System.nanoTime();

                Log.d(TAG, "Celkova doba:     " + TimeUnit.NANOSECONDS.toMillis(t3 - t0));
                // Shows query, processing, SQL-to-pack and total milliseconds, the total measured
                // from the constructor.
                if (Settings.testMode_on) {
                    if (Settings.testMode_showQueryTimes) {
                        Utilities.showDebugToast(context, String.format("%d / %d / %d / %d ms", tSQL, tPREP, tGG4L, TimeUnit.NANOSECONDS.toMillis(t3 - t0)));
                    }
                }

                // An empty result still completes normally and only adds a warning.
                if (packPoints.getPoints().length == 0)
                    Utilities.showWarningToast(context, localeContext.getString(R.string.noCachesFound));
                Variables.loadCaches_v2_running = false;
            } catch (OutOfMemoryError e2) {
                // Memory running out while building or sending is reported in a dialog, and the
                // finally block still clears the running flag.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.error)
                    .setMessage(R.string.out_of_memory)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            } catch (RequiredVersionMissingException e3) {
                Utilities.showErrorToast(context, "Error: " + e3.getLocalizedMessage());
            } catch (Exception e4) {
                Utilities.showErrorToast(context, "Error: " + e4.getLocalizedMessage());
            } finally {
                // Runs after every success and every caught error, so a failed send cannot leave
                // the flag set.
                Variables.loadCaches_v2_running = false;
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Runs instead of onPostExecute once the task is cancelled, so the database is closed and
        // the running flag cleared here.
        super.onCancelled();
        if (db != null) {
            if (db.isOpen()) {
                db.close();
            }
        }
        Variables.loadCaches_v2_running = false;
    }

    @Override
    protected void onProgressUpdate(String... text) {
        // Only the first string is shown; every publishProgress call passes a single localized
        // message.
        if (progressBar != null) ((TextView) progressBar.findViewById(R.id.progressBar_Text)).setText(text[0]);
    }

}
