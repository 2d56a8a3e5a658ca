/*
 * Maps GSAK column values to Locus constants and turns the filter switches into GSAK's one-letter
 * type codes. Most conversions delegate to Utilities_TaldeNo, since GSAK stores those values under
 * the same names. Only cache type, status and the type filter differ, because GSAK keeps them as
 * single letters.
 */
package cz.taldeno.locusaddon;

import java.util.List;

import locus.api.objects.geocaching.GeocachingData;

/**
 * Conversions from a GSAK database to Locus representation, and the values of the filter switches
 * as GSAK stores them. Sizes, ratings, waypoint and log types are stored under the same names as
 * in a TaldeNo database.
 */
public class Utilities_GSAK {

    // the one-letter CacheType values, in the order of Utilities_TaldeNo.typeSwitches()
    private static final String[] TYPES = {"T", "M", "R", "E", "Z", "J", "C", "F", "X", "V", "B", "I", "Q", "W", "H", "A", "U"};

    public static int convertCacheSize(String sizeString) {
        return Utilities_TaldeNo.convertCacheSize(sizeString);
    }

    /**
     * Matching is exact after trimming, so a lowercase "t" falls to undefined.
     */
    public static int convertCacheType(String typeString) {
        if (typeString == null) return GeocachingData.CACHE_TYPE_UNDEFINED;
        switch (typeString.trim()) {
            case "T": return GeocachingData.CACHE_TYPE_TRADITIONAL;
            case "M": return GeocachingData.CACHE_TYPE_MULTI;
            case "U": return GeocachingData.CACHE_TYPE_MYSTERY;
            case "V": return GeocachingData.CACHE_TYPE_VIRTUAL;
            case "R": return GeocachingData.CACHE_TYPE_EARTH;
            case "A": return GeocachingData.CACHE_TYPE_PROJECT_APE;
            case "B": return GeocachingData.CACHE_TYPE_LETTERBOX;
            case "I": return GeocachingData.CACHE_TYPE_WHERIGO;
            case "E": return GeocachingData.CACHE_TYPE_EVENT;
            case "Z": return GeocachingData.CACHE_TYPE_MEGA_EVENT;
            case "C": return GeocachingData.CACHE_TYPE_CACHE_IN_TRASH_OUT;
            case "X": return GeocachingData.CACHE_TYPE_GPS_ADVENTURE;
            case "W": return GeocachingData.CACHE_TYPE_WEBCAM;
            // L, G, Y, D and P convert here but are absent from TYPES, so the type filter can
            // never select them.
            case "L": return GeocachingData.CACHE_TYPE_LOCATIONLESS;
            case "G": return GeocachingData.CACHE_TYPE_BENCHMARK;
            case "Y": return GeocachingData.CACHE_TYPE_WAYMARK;
            case "H": return GeocachingData.CACHE_TYPE_GC_HQ;
            case "F": return GeocachingData.CACHE_TYPE_COMMUNITY_CELEBRATION;
            case "D": return GeocachingData.CACHE_TYPE_GC_HQ_CELEBRATION;
            case "J": return GeocachingData.CACHE_TYPE_GIGA_EVENT;
            case "Q": return GeocachingData.CACHE_TYPE_LAB_CACHE;
            case "P": return GeocachingData.CACHE_TYPE_GC_HQ_BLOCK_PARTY;
            // O = other, and anything else
            default: return GeocachingData.CACHE_TYPE_UNDEFINED;
        }
    }

    // Status: A = available, T = temporarily disabled, X = archived
    public static boolean isAvailable(String availableString) {
        // A temporarily disabled cache, "T", and null give false here and in isArchived; only the
        // two letters shown count.
        return "A".equals(availableString);
    }

    public static boolean isArchived(String availableString) {
        return "X".equals(availableString);
    }

    /**
     * Found is stored as 0 / 1.
     */
    public static boolean isFound(Integer value) {
        // Delegated, so null and 0 mean not found and any other number, e.g. 1, means found.
        return Utilities_TaldeNo.isFound(value);
    }

    public static String convertWaypointType(String wpTypeSymbolic) {
        return Utilities_TaldeNo.convertWaypointType(wpTypeSymbolic);
    }

    /**
     * Log names are matched case-insensitively after trimming; an unknown name gives
     * CACHE_LOG_TYPE_UNKNOWN.
     */
    public static int convertLogType(String logType) {
        return Utilities_TaldeNo.convertLogType(logType);
    }

    public static List<String> geocacheTypesFromFilter() {
        // Pairs switch i of typeSwitches() with letter i of TYPES: with only the traditional and
        // unknown switches on, the list is ["T", "U"].
        return Utilities_TaldeNo.fromFilter(Utilities_TaldeNo.typeSwitches(), TYPES);
    }

    /**
     * Sizes and both ratings are stored as in TaldeNo, so the same value lists serve.
     */
    public static List<String> geocacheSizesFromFilter() {
        return Utilities_TaldeNo.geocacheSizesFromFilter();
    }

    public static List<String> geocacheDifficultiesFromFilter() {
        return Utilities_TaldeNo.geocacheDifficultiesFromFilter();
    }

    public static List<String> geocacheTerrainsFromFilter() {
        return Utilities_TaldeNo.geocacheTerrainsFromFilter();
    }
}
