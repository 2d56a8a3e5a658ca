/*
 * Static helpers used across the add-on: coloured and custom toasts, locale switching, reading
 * offline image rows, building the logs SQL, parse checks, moving a coordinate, and writing an
 * exception to a file. Every toast method goes through the one static toast field, cancelling the
 * previous toast before creating the next, so only the latest stays on screen. Several helpers
 * read Settings fields at call time (databaseReadWrite, the test mode options, logs_count), so
 * Settings.readSharedPreferences should have run first.
 */
package cz.taldeno.locusaddon;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import locus.api.objects.extra.Location;

public class Utilities {
    private static String TAG = "GG4L.Utilities";

    /**
     * Last toast shown by any method here, kept so the next call can cancel it; null until the
     * first toast.
     */
    public static Toast toast;
    /**
     * The context must be an Activity, since it is cast to Activity for its inflater and view
     * lookup; any other Context throws ClassCastException. Shows a custom layout, centred
     * vertically, for the long duration.
     */
    public static void showLiveMapOffToast(Context context){
        if (toast!=null) toast.cancel();

        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_livemap_off, ((Activity)context).findViewById(R.id.LL_LiveMap_Off));

        toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);

        toast.show();
    }

    /**
     * Replaces the JVM default locale and the activity's resource configuration, so later string
     * lookups through these resources use languageToLoad; views already inflated keep their text.
     */
    public static void setLocale(Activity activity, String languageToLoad) {
        Locale locale = new Locale(languageToLoad);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Same steps as showLiveMapOffToast, with the live-map-on layout and root id.
     */
    public static void showLiveMapOnToast(Context context){
        if (toast!=null) toast.cancel();

        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_livemap_on, ((Activity)context).findViewById(R.id.LL_LiveMap_On));

        toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);

        toast.show();
    }

    /**
     * Text toast with a fixed background colour and white text. From Android 11 getView() returns
     * null for toasts made by makeText, so the recolouring runs only on Q and below, and later
     * versions show the system style.
     */
    public static void showSuccessToast(Context context, String message){
        if (toast!=null) toast.cancel();
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            View view = toast.getView();
            view.setBackgroundColor(Color.parseColor("#1EA20C"));
            TextView messageElement = view.findViewById(android.R.id.message);
            messageElement.setTextColor(Color.WHITE);
        }

        toast.show();
    }

    /**
     * Same as showSuccessToast apart from the background colour.
     */
    public static void showWarningToast(Context context, String message){
        if (toast!=null) toast.cancel();
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            View view = toast.getView();
            view.setBackgroundColor(Color.parseColor("#F5A500"));
            TextView messageElement = view.findViewById(android.R.id.message);
            messageElement.setTextColor(Color.WHITE);
        }

        toast.show();
    }

    /**
     * Same as showSuccessToast apart from the background colour.
     */
    public static void showErrorToast(Context context, String message){
        if (toast!=null) toast.cancel();
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            View view = toast.getView();
            view.setBackgroundColor(Color.parseColor("#AC0F00"));
            TextView messageElement = view.findViewById(android.R.id.message);
            messageElement.setTextColor(Color.WHITE);
        }

        toast.show();
    }

    /**
     * Differs from the other text toasts only in colour and in the short duration.
     */
    public static void showDebugToast(Context context, String message){
        if (toast!=null) toast.cancel();
        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            View view = toast.getView();
            view.setBackgroundColor(Color.parseColor("#c2c2c2"));
            TextView messageElement = view.findViewById(android.R.id.message);
            messageElement.setTextColor(Color.WHITE);
        }

        toast.show();
    }

    /**
     * Returns (images.key, images.url) pairs for rows whose imgindex.id equals gcWaypoint; an
     * empty list means no match or a failure, which is only logged.
     */
    public static List<Pair<Integer, String>> findOfflineImage(String databaseFile, String gcWaypoint) {
        List<Pair<Integer, String>> offlineImagesList = new ArrayList<>();
        try {
            // open flags: 2 = read-write, 1 = read-only
            SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFile, null, (Settings.databaseReadWrite ? 2 : 1));
            // The LEFT JOIN acts as an inner join, because the WHERE on imgindex.id drops rows
            // that have no match.
            Cursor cursor = db.rawQuery("SELECT images.key, images.url FROM images LEFT JOIN imgindex ON imgindex.ptrkey = images.[key] WHERE imgindex.id = ?", new String[]{gcWaypoint});
            while (cursor.moveToNext()) {
                int fileId = cursor.getInt(0);
                String fileUri = cursor.getString(1);
                offlineImagesList.add(new Pair<>(fileId, fileUri));
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return offlineImagesList;
    }

    /**
     * Picks the SQL template and fills its three placeholders as text, so the result is a complete
     * query with no bound parameters.
     */
    public static String getLogsQuery(String gcCode) {
        String query = Variables.queryLogsDefault;
        if (Settings.testMode_on && Settings.testMode_logsQuery == 1) {
            query = Variables.queryLogsNalano;
        } else if(Settings.testMode_on && Settings.testMode_logsQuery == 2){
            query = Variables.queryLogsTarmara;
        }

        String friends = (Settings.testMode_logsQuery_friends == null) ? "" : Settings.testMode_logsQuery_friends.replace("'","");
        // Turns "a;b" into a','b, which the outer quotes below make 'a','b'; an empty setting
        // gives ''.
        friends = TextUtils.join("','", friends.split(";"));

        // escape quotes so the code stays inside its SQL string literal
        String safeGcCode = (gcCode == null) ? null : gcCode.replace("'", "''");

        // gcCode "GC'1" becomes 'GC''1', and a null gcCode becomes 'null'. replaceAll reads each
        // placeholder as a regex and interprets $ and \ in the replacement instead of copying
        // them, so those characters in gcCode or friends alter the output.
        return query.replaceAll(":GCCODE", "'" + safeGcCode + "'")
                .replaceAll(":LIMIT", String.valueOf(Settings.logs_count))
                .replaceAll(":FRIENDS", "'" + friends + "'");
    }

    /**
     * True when s is a decimal int within int range; null, spaces around the digits or
     * "2147483648" give false.
     */
    public static boolean tryParseInt(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Accepts anything Float.parseFloat does, including surrounding whitespace, exponents such as
     * "1e3", and "NaN".
     */
    public static boolean tryParseFloat(String s) {
        try {
            Float.parseFloat(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    /**
     * Destination on a sphere of radius 6371 km from a start point, a distance and a bearing
     * clockwise from north. Example: from (0,0), 111.19 km at bearing 90 is about 1° of arc, so
     * newLat = asin(0) = 0 and newLon = atan2(sin 1°, cos 1°) = 1°, giving (0, 1).
     */
    public static Location movePoint(Location latLong, double distanceInKm, double bearingInDegrees) {

        final double EARTH_RADIUS = 6371;   // Approx Earth's radius in KM
        double distanceKmRadius = distanceInKm / EARTH_RADIUS;
        double bearingRadians = Math.toRadians(bearingInDegrees);

        double sourceLat = Math.toRadians(latLong.getLatitude());
        double sourceLong = Math.toRadians(latLong.getLongitude());

        double newLat = Math.asin(Math.sin(sourceLat) * Math.cos(distanceKmRadius) +
                Math.cos(sourceLat) * Math.sin(distanceKmRadius) * Math.cos(bearingRadians));

        double newLon = sourceLong + Math.atan2(Math.sin(bearingRadians)
                * Math.sin(distanceKmRadius) * Math.cos(sourceLat), Math.cos(distanceKmRadius)
                - Math.sin(sourceLat) * Math.sin(newLat));

        // Longitude is not wrapped, so a point pushed east past 180° comes out as, for example,
        // 180.5 rather than -179.5.
        return new Location(Math.toDegrees(newLat), Math.toDegrees(newLon));
    }

    /**
     * Overwrites lastError.txt in the app's external files folder Errors with the local time in
     * ISO-8601 form with offset, the exception message and its stack trace as one bracketed line;
     * I/O failures are printed, not thrown.
     */
    public static void writeLastErrorToFile(Context context, Exception e){
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.getDefault());
        String text = formatter.format(currentTime) + "\n\n";
        text += e.getMessage() + "\n\n";
        text += Arrays.toString(e.getStackTrace());

        File file = new File(context.getExternalFilesDir("Errors").getPath(), "lastError.txt");
        if(file.exists()){
            file.delete();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
        }
        // If the file could not be opened, nothing is written.
        if (fos == null) {
            return;
        }

        // Write the string to the file
        try {
            // getBytes uses the platform default charset.
            fos.write(text.getBytes());
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }



}
