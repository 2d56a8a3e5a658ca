/*
 * Holds the add-on's configuration as public static fields that the rest of the program reads
 * directly, and fills them from the default SharedPreferences. readSharedPreferences must run with
 * a Context before the fields reflect what the user stored; until then they keep the initializers
 * below and ready stays false. Numeric options are stored as strings and parsed to int, and three
 * filter counters recover from bad values by deleting their key. One rule turns live map off in
 * modes 1 and 2 and writes that back. The language key can also be read and written on its own
 * through getSavedLanguage and saveLanguage.
 */
package cz.taldeno.locusaddon;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * All members are static, so every caller shares one copy of each value and any assignment is seen
 * program-wide.
 */
public class Settings {

    /**
     * Copy of the language preference, empty when none is stored; saveLanguage writes the
     * preference but does not update this field.
     */
    public static String language = "";
    /**
     * Set true only as the last step of readSharedPreferences, so it stays false if that method
     * has not run or threw before the end, for example on a non-numeric mode string.
     */
    public static boolean ready = false;
    /**
     * No initializer, so it is 0 until read; it is parsed from the string preference mode (default
     * "0"), and values 1 and 2 make readSharedPreferences force liveMap_on off.
     */
    public static int mode;
    public static boolean customDatabasesPath = true;
    public static String path_databases = "";
    public static boolean databaseReadWrite = false;
    public static String path_fileToSynchronize = "";
    public static boolean importAllData = true; //used to control, if all data should be imported
    public static boolean centerScreenAfterImport = false;
    public static boolean invisibleMode = false;
    public static boolean useOfflineImages = false;
    public static boolean useCorrectedCoordinates = false;
    /**
     * Stored as a string preference and parsed with Integer.parseInt; default 5.
     */
    public static int radius = 5;
    /**
     * Stored as a string preference and parsed like radius; default 2500.
     */
    public static int limit = 2500;
    public static boolean reduceLimitToFit = true;
    /**
     * Starts at 15, but readSharedPreferences falls back to "10" when the key is absent, so after
     * reading, an unset preference gives 10; getLogsQuery puts this number in place of :LIMIT.
     */
    public static int logs_count = 15;
    /**
     * Cleared by readSharedPreferences in modes 1 and 2 and by TurnOffLiveMap; both also write
     * false back to the preference.
     */
    public static boolean liveMap_on = false;
    public static String liveMap_database = "";
    public static boolean liveMap_showIcon = true;
    public static boolean liveMap_loadHint = false;
    public static boolean liveMap_enlargeScreen = false;
    /**
     * This field and the next are not loaded by readSharedPreferences, so they keep their initial
     * values unless other code assigns them.
     */
    public static boolean liveMap_showLargeToast = true;
    public static boolean liveMap_removePreviousPoints = true;

    public static boolean testMode_on = false;
    public static boolean testMode_showQueryTimes = false;
    /**
     * Chooses the logs query template in getLogsQuery while testMode_on is true: 1 and 2 select
     * alternates, any other value keeps the default.
     */
    public static int testMode_logsQuery = 0;
    /**
     * Semicolon-separated list; getLogsQuery strips single quotes and turns it into a quoted SQL
     * list for :FRIENDS.
     */
    public static String testMode_logsQuery_friends = "";

    //filters
    public static boolean filter_enabled = true;
    public static boolean filter_cache_enabled = true;
    public static boolean filter_cache_disabled = true;
    public static boolean filter_cache_archived = true;
    public static boolean filter_cache_unknown = true;
    public static String filter_cache_owned_nick = "";
    /**
     * This and the next two are read from string preferences inside try blocks; a value that fails
     * to parse leaves the field unchanged and deletes the stored key.
     */
    public static int filter_cache_found = 0;
    public static int filter_cache_owned = 0;
    public static int filter_cache_computed = 0;
    public static boolean filter_searchInWaypoints = true;
    /**
     * Group flag that defaults to false both here and when read, while each per-type flag under it
     * defaults to true; each field maps to a preference key of the same name.
     */
    public static boolean filter_cache_type = false;
    public static boolean filter_cache_type_traditional = true;
    public static boolean filter_cache_type_multi = true;
    public static boolean filter_cache_type_earth = true;
    public static boolean filter_cache_type_event = true;
    public static boolean filter_cache_type_megaevent = true;
    public static boolean filter_cache_type_gigaevent = true;
    public static boolean filter_cache_type_cito = true;
    public static boolean filter_cache_type_lf = true;
    public static boolean filter_cache_type_maze = true;
    public static boolean filter_cache_type_virtual = true;
    public static boolean filter_cache_type_letterboxhybrid = true;
    public static boolean filter_cache_type_wherigo = true;
    public static boolean filter_cache_type_lab = true;
    public static boolean filter_cache_type_webcam = true;
    public static boolean filter_cache_type_hq = true;
    public static boolean filter_cache_type_ape = true;
    public static boolean filter_cache_type_unknown = true;

    /**
     * Same layout as the type group: a group flag defaulting to false followed by per-value flags
     * defaulting to true.
     */
    public static boolean filter_cache_size = false;
    public static boolean filter_cache_size_micro = true;
    public static boolean filter_cache_size_small = true;
    public static boolean filter_cache_size_regular = true;
    public static boolean filter_cache_size_large = true;
    public static boolean filter_cache_size_virtual = true;
    public static boolean filter_cache_size_other = true;
    public static boolean filter_cache_size_not_chosen = true;

    /**
     * The digit and letter flags alternate in this order, each read from the key of the same name
     * with default true.
     */
    public static boolean filter_cache_difficulty = false;
    public static boolean filter_cache_difficulty_1 = true;
    public static boolean filter_cache_difficulty_A = true;
    public static boolean filter_cache_difficulty_2 = true;
    public static boolean filter_cache_difficulty_B = true;
    public static boolean filter_cache_difficulty_3 = true;
    public static boolean filter_cache_difficulty_C = true;
    public static boolean filter_cache_difficulty_4 = true;
    public static boolean filter_cache_difficulty_D = true;
    public static boolean filter_cache_difficulty_5 = true;

    /**
     * Mirrors the difficulty group key for key, with terrain in place of difficulty.
     */
    public static boolean filter_cache_terrain = false;
    public static boolean filter_cache_terrain_1 = true;
    public static boolean filter_cache_terrain_A = true;
    public static boolean filter_cache_terrain_2 = true;
    public static boolean filter_cache_terrain_B = true;
    public static boolean filter_cache_terrain_3 = true;
    public static boolean filter_cache_terrain_C = true;
    public static boolean filter_cache_terrain_4 = true;
    public static boolean filter_cache_terrain_D = true;
    public static boolean filter_cache_terrain_5 = true;

    public static boolean filter_cache_tags = false;
    /**
     * Read as a plain string, empty by default.
     */
    public static String filter_cache_tags_values = "";

    /**
     * Copies the stored preferences into the fields above, with each key equal to the field name
     * and each default equal to the initializer except for logs_count. Writes made here use
     * apply(), which updates the in-memory values at once and saves to disk later.
     */
    public static void readSharedPreferences(Context ctx){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Settings.language = sp.getString("language", "");
        // This parse is not guarded, nor are those of radius, limit, logs_count and
        // testMode_logsQuery: a stored string such as "abc" throws NumberFormatException out of
        // the method and ready stays false.
        Settings.mode = Integer.parseInt(sp.getString("mode", "0"));
        Settings.customDatabasesPath = sp.getBoolean("customDatabasesPath", true);
        Settings.path_databases = sp.getString("path_databases", "");
        Settings.databaseReadWrite = sp.getBoolean("databaseReadWrite", false);
        Settings.path_fileToSynchronize = sp.getString("path_fileToSynchronize", "");
        Settings.importAllData = sp.getBoolean("importAllData", true);
        Settings.centerScreenAfterImport = sp.getBoolean("centerScreenAfterImport", false);
        Settings.invisibleMode = sp.getBoolean("invisibleMode", false);
        Settings.useOfflineImages = sp.getBoolean("useOfflineImages", false);
        Settings.useCorrectedCoordinates = sp.getBoolean("useCorrectedCoordinates", false);
        Settings.radius = Integer.parseInt(sp.getString("radius", "5"));
        Settings.limit = Integer.parseInt(sp.getString("limit", "2500"));
        Settings.reduceLimitToFit = sp.getBoolean("reduceLimitToFit", true);
        Settings.logs_count = Integer.parseInt(sp.getString("logs_count", "10"));
        Settings.liveMap_on = sp.getBoolean("liveMap_on", false);
        Settings.liveMap_database = sp.getString("liveMap_database", "");
        Settings.liveMap_showIcon = sp.getBoolean("liveMap_showIcon", true);
        Settings.liveMap_loadHint= sp.getBoolean("liveMap_loadHint", false);
        Settings.liveMap_enlargeScreen= sp.getBoolean("liveMap_enlargeScreen", false);
        Settings.testMode_on = sp.getBoolean("testMode_on", false);
        Settings.testMode_showQueryTimes = sp.getBoolean("testMode_showQueryTimes",false);
        Settings.testMode_logsQuery = Integer.parseInt(sp.getString("testMode_logsQuery", "0"));
        Settings.testMode_logsQuery_friends = sp.getString("testMode_logsQuery_friends", "");

        Settings.filter_enabled = sp.getBoolean("filter_enabled", true);
        Settings.filter_cache_enabled = sp.getBoolean("filter_cache_enabled", true);
        Settings.filter_cache_disabled = sp.getBoolean("filter_cache_disabled", true);
        Settings.filter_cache_archived = sp.getBoolean("filter_cache_archived", true);
        Settings.filter_cache_unknown = sp.getBoolean("filter_cache_unknown", true);

        // Unlike the parses above, these three recover: on a bad value such as "x" the key is
        // removed so a later read falls back to "0", while the field keeps whatever it held before
        // (0 on first run). catch(Exception) also covers a key saved under another type, for which
        // getString throws ClassCastException.
        try {
            Settings.filter_cache_found = Integer.parseInt(sp.getString("filter_cache_found", "0"));
        } catch(Exception e){
            SharedPreferences.Editor e2 = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            e2.remove("filter_cache_found");
            e2.apply();
        }
        try {
            Settings.filter_cache_owned = Integer.parseInt(sp.getString("filter_cache_owned", "0"));
        } catch(Exception e){
            SharedPreferences.Editor e2 = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            e2.remove("filter_cache_owned");
            e2.apply();
        }
        try {
            Settings.filter_cache_computed = Integer.parseInt(sp.getString("filter_cache_computed", "0"));
        } catch(Exception e){
            SharedPreferences.Editor e2 = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            e2.remove("filter_cache_computed");
            e2.apply();
        }
        Settings.filter_cache_owned_nick = sp.getString("filter_cache_owned_nick", "");
        Settings.filter_cache_type = sp.getBoolean("filter_cache_type", false);
        Settings.filter_cache_type_event = sp.getBoolean("filter_cache_type_event", true);
        Settings.filter_cache_type_megaevent = sp.getBoolean("filter_cache_type_megaevent", true);
        Settings.filter_cache_type_gigaevent = sp.getBoolean("filter_cache_type_gigaevent", true);
        Settings.filter_cache_type_cito = sp.getBoolean("filter_cache_type_cito", true);
        Settings.filter_cache_type_lf = sp.getBoolean("filter_cache_type_lf", true);
        Settings.filter_cache_type_maze = sp.getBoolean("filter_cache_type_maze", true);

        Settings.filter_cache_type_traditional = sp.getBoolean("filter_cache_type_traditional", true);
        Settings.filter_cache_type_multi = sp.getBoolean("filter_cache_type_multi", true);
        Settings.filter_cache_type_unknown = sp.getBoolean("filter_cache_type_unknown", true);
        Settings.filter_cache_type_earth = sp.getBoolean("filter_cache_type_earth", true);
        Settings.filter_cache_type_virtual = sp.getBoolean("filter_cache_type_virtual", true);
        Settings.filter_cache_type_letterboxhybrid = sp.getBoolean("filter_cache_type_letterboxhybrid", true);
        Settings.filter_cache_type_wherigo = sp.getBoolean("filter_cache_type_wherigo", true);
        Settings.filter_cache_type_lab = sp.getBoolean("filter_cache_type_lab", true);
        Settings.filter_cache_type_webcam = sp.getBoolean("filter_cache_type_webcam", true);
        Settings.filter_cache_type_hq = sp.getBoolean("filter_cache_type_hq", true);
        Settings.filter_cache_type_ape = sp.getBoolean("filter_cache_type_ape", true);

        Settings.filter_cache_size = sp.getBoolean("filter_cache_size", false);
        Settings.filter_cache_size_micro = sp.getBoolean("filter_cache_size_micro", true);
        Settings.filter_cache_size_small = sp.getBoolean("filter_cache_size_small", true);
        Settings.filter_cache_size_regular = sp.getBoolean("filter_cache_size_regular", true);
        Settings.filter_cache_size_large = sp.getBoolean("filter_cache_size_large", true);
        Settings.filter_cache_size_virtual = sp.getBoolean("filter_cache_size_virtual", true);
        Settings.filter_cache_size_other = sp.getBoolean("filter_cache_size_other", true);
        Settings.filter_cache_size_not_chosen = sp.getBoolean("filter_cache_size_not_chosen", true);

        Settings.filter_cache_difficulty = sp.getBoolean("filter_cache_difficulty", false);
        Settings.filter_cache_difficulty_1 = sp.getBoolean("filter_cache_difficulty_1", true);
        Settings.filter_cache_difficulty_A = sp.getBoolean("filter_cache_difficulty_A", true);
        Settings.filter_cache_difficulty_2 = sp.getBoolean("filter_cache_difficulty_2", true);
        Settings.filter_cache_difficulty_B = sp.getBoolean("filter_cache_difficulty_B", true);
        Settings.filter_cache_difficulty_3 = sp.getBoolean("filter_cache_difficulty_3", true);
        Settings.filter_cache_difficulty_C = sp.getBoolean("filter_cache_difficulty_C", true);
        Settings.filter_cache_difficulty_4 = sp.getBoolean("filter_cache_difficulty_4", true);
        Settings.filter_cache_difficulty_D = sp.getBoolean("filter_cache_difficulty_D", true);
        Settings.filter_cache_difficulty_5 = sp.getBoolean("filter_cache_difficulty_5", true);

        Settings.filter_cache_terrain = sp.getBoolean("filter_cache_terrain", false);
        Settings.filter_cache_terrain_1 = sp.getBoolean("filter_cache_terrain_1", true);
        Settings.filter_cache_terrain_A = sp.getBoolean("filter_cache_terrain_A", true);
        Settings.filter_cache_terrain_2 = sp.getBoolean("filter_cache_terrain_2", true);
        Settings.filter_cache_terrain_B = sp.getBoolean("filter_cache_terrain_B", true);
        Settings.filter_cache_terrain_3 = sp.getBoolean("filter_cache_terrain_3", true);
        Settings.filter_cache_terrain_C = sp.getBoolean("filter_cache_terrain_C", true);
        Settings.filter_cache_terrain_4 = sp.getBoolean("filter_cache_terrain_4", true);
        Settings.filter_cache_terrain_D = sp.getBoolean("filter_cache_terrain_D", true);
        Settings.filter_cache_terrain_5 = sp.getBoolean("filter_cache_terrain_5", true);

        Settings.filter_cache_tags = sp.getBoolean("filter_cache_tags", false);
        Settings.filter_cache_tags_values = sp.getString("filter_cache_tags_values", "");

        // Runs after both mode and liveMap_on are read, so it tests the stored values; the field
        // is cleared and false is saved so the next read does not restore it.
        if((Settings.mode == 1 || Settings.mode == 2) && Settings.liveMap_on){
            Settings.liveMap_on = false;
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            e.putBoolean("liveMap_on", Settings.liveMap_on);
            e.apply();
        }

        Settings.ready = true;
    }

    /**
     * Reads the key straight from storage instead of Settings.language, so it works before
     * readSharedPreferences has run; returns "" when nothing is saved.
     */
    public static String getSavedLanguage(Context ctx){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sp.getString("language", "");
    }

    /**
     * Saves with apply(), so the disk write happens later and a failure is not reported; the
     * return value is always true, and Settings.language stays unchanged until the next
     * readSharedPreferences.
     */
    public static boolean saveLanguage(Context ctx, String language){
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        e.putString("language", language);
        e.apply();
        return true;
    }



}
