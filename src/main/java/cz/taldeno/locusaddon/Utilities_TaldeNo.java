/*
 * Translates rows of the GeoGet-schema database into Locus geocaching constants, inflates its
 * compressed text columns, and turns the static Settings filter switches into the literal values
 * the database stores. Lookups are table driven: fixed arrays whose index is the Locus value or
 * attribute id, and HashMaps filled once in static blocks and only read afterwards. The filter
 * builders all go through fromFilter, which pairs each switch with the value at the same index, so
 * each switch array and its value array must keep the same order and length.
 */
package cz.taldeno.locusaddon;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import locus.api.objects.geocaching.GeocachingData;
import locus.api.objects.geocaching.GeocachingLog;
import locus.api.objects.geocaching.GeocachingWaypoint;

/**
 * Conversions from a TaldeNo database (the GeoGet schema) to Locus representation, and the values
 * of the filter switches as that database stores them.
 */
public class Utilities_TaldeNo {

    // number of values in each filter group; a list of this size selects everything
    public static final int countTypes = 17;
    /**
     * Each count equals the length of the matching value array: 17 TYPES, 7 SIZES, and 9 RATINGS
     * for both terrain and difficulty.
     */
    public static final int countSizes = 7;
    public static final int countTerr = 9;
    public static final int countDiff = 9;

    // filter values in the order of typeSwitches()
    private static final String[] TYPES = {"Traditional Cache", "Multi-cache", "Earthcache", "Event Cache",
            "Mega-Event Cache", "Giga-Event Cache", "Cache In Trash Out Event", "Lost and Found Event Cache",
            "GPS Adventures Exhibit", "Virtual Cache", "Letterbox Hybrid", "Wherigo Cache", "Lab Cache",
            "Webcam Cache", "Groundspeak HQ", "Project APE Cache", "Unknown Cache"};
    // filter values in the order of sizeSwitches(); GSAK stores the same names
    private static final String[] SIZES = {"Micro", "Small", "Regular", "Large", "Virtual", "Other", "Not chosen"};
    // filter values of difficulty and terrain, 1, A = 1.5, 2, ... 5; GSAK stores the same numbers
    private static final String[] RATINGS = {"1", "1.5", "2", "2.5", "3", "3.5", "4", "4.5", "5"};

    /**
     * Keys are lower-case names, since convertCacheType lower-cases its input before the lookup;
     * several names share one Locus type, e.g. "unknown cache" and "mystery cache".
     */
    private static final Map<String, Integer> CACHE_TYPES = new HashMap<>();
    static {
        CACHE_TYPES.put("traditional cache", GeocachingData.CACHE_TYPE_TRADITIONAL);
        CACHE_TYPES.put("multi-cache", GeocachingData.CACHE_TYPE_MULTI);
        CACHE_TYPES.put("unknown cache", GeocachingData.CACHE_TYPE_MYSTERY);
        CACHE_TYPES.put("mystery cache", GeocachingData.CACHE_TYPE_MYSTERY);
        CACHE_TYPES.put("virtual cache", GeocachingData.CACHE_TYPE_VIRTUAL);
        CACHE_TYPES.put("earthcache", GeocachingData.CACHE_TYPE_EARTH);
        CACHE_TYPES.put("project ape cache", GeocachingData.CACHE_TYPE_PROJECT_APE);
        CACHE_TYPES.put("letterbox hybrid", GeocachingData.CACHE_TYPE_LETTERBOX);
        CACHE_TYPES.put("wherigo cache", GeocachingData.CACHE_TYPE_WHERIGO);
        CACHE_TYPES.put("event cache", GeocachingData.CACHE_TYPE_EVENT);
        CACHE_TYPES.put("mega-event cache", GeocachingData.CACHE_TYPE_MEGA_EVENT);
        CACHE_TYPES.put("cache in trash out event", GeocachingData.CACHE_TYPE_CACHE_IN_TRASH_OUT);
        CACHE_TYPES.put("gps adventures exhibit", GeocachingData.CACHE_TYPE_GPS_ADVENTURE);
        CACHE_TYPES.put("webcam cache", GeocachingData.CACHE_TYPE_WEBCAM);
        CACHE_TYPES.put("locationless (reverse) cache", GeocachingData.CACHE_TYPE_LOCATIONLESS);
        CACHE_TYPES.put("benchmark", GeocachingData.CACHE_TYPE_BENCHMARK);
        CACHE_TYPES.put("waymark", GeocachingData.CACHE_TYPE_WAYMARK);
        CACHE_TYPES.put("groundspeak hq", GeocachingData.CACHE_TYPE_GC_HQ);
        CACHE_TYPES.put("geocaching hq", GeocachingData.CACHE_TYPE_GC_HQ);
        CACHE_TYPES.put("lost and found event cache", GeocachingData.CACHE_TYPE_COMMUNITY_CELEBRATION);
        CACHE_TYPES.put("community celebration event", GeocachingData.CACHE_TYPE_COMMUNITY_CELEBRATION);
        CACHE_TYPES.put("groundspeak lost and found celebration", GeocachingData.CACHE_TYPE_GC_HQ_CELEBRATION);
        CACHE_TYPES.put("geocaching hq celebration", GeocachingData.CACHE_TYPE_GC_HQ_CELEBRATION);
        CACHE_TYPES.put("giga-event cache", GeocachingData.CACHE_TYPE_GIGA_EVENT);
        CACHE_TYPES.put("lab cache", GeocachingData.CACHE_TYPE_LAB_CACHE);
        CACHE_TYPES.put("groundspeak block party", GeocachingData.CACHE_TYPE_GC_HQ_BLOCK_PARTY);
        CACHE_TYPES.put("geocaching hq block party", GeocachingData.CACHE_TYPE_GC_HQ_BLOCK_PARTY);
    }

    // log type names; the index of a name is its Locus CACHE_LOG_TYPE_* value (FOUND 0 ... PERMANENTLY_ARCHIVED 18)
    private static final String[] LOG_TYPES = {"Found it", "Didn't find it", "Write note", "Needs Maintenance",
            "Owner Maintenance", "Publish Listing", "Enable Listing", "Temporarily Disable Listing",
            "Update Coordinates", "Announcement", "Will Attend", "Attended", "Post Reviewer Note",
            "Needs Archived", "Webcam Photo Taken", "Retract Listing", "Archive", "Unarchive",
            "Permanently Archived"};

    /**
     * Lookup table for convertWaypointType; the returned string is the library constant itself,
     * not the database spelling.
     */
    private static final String[] WAYPOINT_TYPES = {GeocachingWaypoint.CACHE_WAYPOINT_TYPE_FINAL,
            GeocachingWaypoint.CACHE_WAYPOINT_TYPE_PARKING, GeocachingWaypoint.CACHE_WAYPOINT_TYPE_PHYSICAL_STAGE,
            GeocachingWaypoint.CACHE_WAYPOINT_TYPE_QUESTION, GeocachingWaypoint.CACHE_WAYPOINT_TYPE_REFERENCE,
            GeocachingWaypoint.CACHE_WAYPOINT_TYPE_STAGES, GeocachingWaypoint.CACHE_WAYPOINT_TYPE_TRAILHEAD,
            GeocachingWaypoint.CACHE_WAYPOINT_TYPE_VIRTUAL_STAGE};

    // gc.com attribute image names; the index of a name is its attribute id
    private static final String[] ATTRIBUTES = {null, "dogs", "fee", "rappelling", "boat", "scuba", "kids",
            "onehour", "scenic", "hiking", "climbing", "wading", "swimming", "available", "night", "winter", null,
            "poisonoak", "snakes", "ticks", "mine", "cliff", "hunting", "danger", "wheelchair", "parking", "public",
            "water", "restrooms", "phone", "picnic", "camping", "bicycles", "motorcycles", "quads", "jeeps",
            "snowmobiles", "horses", "campfires", "thorn", "stealth", "stroller", "firstaid", "cow", "flashlight",
            "landf", "rv", "field_puzzle", "uv", "snowshoes", "skiis", "s-tool", "nightcache", "parkngrab",
            "abandonedbuilding", "hike_short", "hike_med", "hike_long", "fuel", "food", "wirelessbeacon",
            "partnership", "seasonal", "touristok", "treeclimbing", "frontyard", "teamwork", "geotour", null,
            "bonus", "power", "challenge", "checker"};

    /**
     * Names that are not in ATTRIBUTES but stand for one of its ids; each target holds the short
     * name at that index, e.g. 72 is "checker" and 51 is "s-tool".
     */
    private static final Map<String, Integer> ATTRIBUTE_ALIASES = new HashMap<>();
    static {
        ATTRIBUTE_ALIASES.put("hqsolutionchecker", 72);
        ATTRIBUTE_ALIASES.put("bonuscache", 69);
        ATTRIBUTE_ALIASES.put("powertrail", 70);
        ATTRIBUTE_ALIASES.put("challengecache", 71);
        ATTRIBUTE_ALIASES.put("dangerousanimals", 18);
        ATTRIBUTE_ALIASES.put("s_tool", 51);
    }

    /**
     * Case and surrounding spaces are ignored, so " Large " gives CACHE_SIZE_LARGE; "Virtual"
     * falls to the default, not chosen.
     */
    public static int convertCacheSize(String sizeString) {
        if (sizeString == null) return GeocachingData.CACHE_SIZE_NOT_CHOSEN;
        switch (sizeString.trim().toLowerCase(Locale.ROOT)) {
            case "micro": return GeocachingData.CACHE_SIZE_MICRO;
            case "small": return GeocachingData.CACHE_SIZE_SMALL;
            case "regular": return GeocachingData.CACHE_SIZE_REGULAR;
            case "large": return GeocachingData.CACHE_SIZE_LARGE;
            case "huge":
            case "very large": return GeocachingData.CACHE_SIZE_HUGE;
            case "other": return GeocachingData.CACHE_SIZE_OTHER;
            // Not chosen, Virtual, Unknown and anything else
            default: return GeocachingData.CACHE_SIZE_NOT_CHOSEN;
        }
    }

    public static int convertCacheType(String typeString) {
        if (typeString == null) return GeocachingData.CACHE_TYPE_UNDEFINED;
        // Known names go through the map; any other trimmed name, in its original case, is left to
        // the Locus library's own name lookup.
        Integer type = CACHE_TYPES.get(typeString.trim().toLowerCase(Locale.ROOT));
        return type != null ? type : GeocachingData.Companion.getTypeAsInt(typeString.trim());
    }

    // cachestatus: 0 = available, 1 = disabled, 2 = archived
    public static boolean isAvailable(String availableString) {
        // cachestatus is compared as text, so the column must be read as the string "0" or "2"; a
        // disabled cache, "1", and null give false in both methods.
        return "0".equals(availableString);
    }

    public static boolean isArchived(String availableString) {
        return "2".equals(availableString);
    }

    /**
     * dtfound holds the date found as YYYYMMDD, 0 when not found.
     */
    public static boolean isFound(Integer value) {
        // The null check comes first so a null Integer is never unboxed, which would throw
        // NullPointerException; 20210505 gives true.
        return value != null && value != 0;
    }

    public static String convertWaypointType(String wpTypeSymbolic) {
        if (wpTypeSymbolic != null) {
            for (String type : WAYPOINT_TYPES) {
                // Case-insensitive and trimmed; anything unmatched, and null, becomes a reference
                // waypoint.
                if (type.equalsIgnoreCase(wpTypeSymbolic.trim())) return type;
            }
        }
        return GeocachingWaypoint.CACHE_WAYPOINT_TYPE_REFERENCE;
    }

    public static int convertLogType(String logType) {
        if (logType != null) {
            for (int i = 0; i < LOG_TYPES.length; i++) {
                // Index i is returned as the log type, so "found it" gives 0 and " Write note "
                // gives 2; the order of LOG_TYPES must not change.
                if (LOG_TYPES[i].equalsIgnoreCase(logType.trim())) return i;
            }
        }
        return GeocachingLog.CACHE_LOG_TYPE_UNKNOWN;
    }

    /**
     * Inflates a zlib-compressed UTF-8 text (descriptions and log texts). buf is only the working
     * buffer: longer texts are read in several passes. Data that are not zlib are returned as text.
     */
    public static String decodeZlib(byte[] data, byte[] buf) {
        // Null and empty input give an empty string without creating an Inflater.
        if (data == null || data.length == 0) return "";
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Each pass fills at most buf.length bytes and copies them out; with a 65536-byte
            // buffer a text of about 150000 bytes takes three passes.
            while (!inflater.finished()) {
                int count = inflater.inflate(buf);
                // Without this break a truncated stream, or one needing a preset dictionary, would
                // return 0 forever while finished() stays false; the bytes inflated so far are
                // kept.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buf, 0, count);
            }
        } catch (DataFormatException e) {
            // The whole input, not the partial output, is decoded as UTF-8.
            return new String(data, StandardCharsets.UTF_8);
        } finally {
            // end() frees the native zlib memory on every path, including the early return from
            // the catch.
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Attribute id of a tag value such as "dogs-yes" or "hqsolutionchecker-no"; 0 when unknown.
     */
    public static int convertAttribute(String value) {
        if (value == null) return 0;
        // Trace for "img/dogs-yes.gif": the image suffix is cut, then everything up to the last
        // "/", giving "dogs-yes".
        String name = value.trim().replaceAll("(?i)\\.(gif|png)$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        // Only a "-" after the first character starts the yes/no suffix: "dogs-yes" becomes
        // "dogs", and "s-tool-no" becomes "s-tool" (id 51).
        if (name.lastIndexOf('-') > 0) name = name.substring(0, name.lastIndexOf('-'));
        name = name.toLowerCase(Locale.ROOT);
        // Starts at 1 because 0 means unknown; the null gaps at 16 and 68 never equal a name.
        for (int id = 1; id < ATTRIBUTES.length; id++) {
            if (name.equals(ATTRIBUTES[id])) return id;
        }
        // Aliases are tried only after the array, then a bare number is taken as the id itself, so
        // "14-no" gives 14.
        if (ATTRIBUTE_ALIASES.containsKey(name)) return ATTRIBUTE_ALIASES.get(name);
        if (name.matches("\\d+")) return Integer.parseInt(name);
        return 0;
    }

    public static boolean isAttributePositive(String value) {
        // Only a trailing "-yes" counts, in any case; "night-no", a bare name and null are all
        // negative.
        return value != null && value.trim().toLowerCase(Locale.ROOT).endsWith("-yes");
    }

    public static List<String> geocacheTypesFromFilter() {
        return fromFilter(typeSwitches(), TYPES);
    }

    public static List<String> geocacheSizesFromFilter() {
        // Switch order must match SIZES: micro, small, regular, large, virtual, other, not chosen.
        return fromFilter(new boolean[]{Settings.filter_cache_size_micro, Settings.filter_cache_size_small,
                Settings.filter_cache_size_regular, Settings.filter_cache_size_large, Settings.filter_cache_size_virtual,
                Settings.filter_cache_size_other, Settings.filter_cache_size_not_chosen}, SIZES);
    }

    public static List<String> geocacheDifficultiesFromFilter() {
        // The letters A to D are the half steps between the whole numbers, matching RATINGS, so
        // difficulty_B selects "2.5".
        return fromFilter(new boolean[]{Settings.filter_cache_difficulty_1, Settings.filter_cache_difficulty_A,
                Settings.filter_cache_difficulty_2, Settings.filter_cache_difficulty_B, Settings.filter_cache_difficulty_3,
                Settings.filter_cache_difficulty_C, Settings.filter_cache_difficulty_4, Settings.filter_cache_difficulty_D,
                Settings.filter_cache_difficulty_5}, RATINGS);
    }

    public static List<String> geocacheTerrainsFromFilter() {
        return fromFilter(new boolean[]{Settings.filter_cache_terrain_1, Settings.filter_cache_terrain_A,
                Settings.filter_cache_terrain_2, Settings.filter_cache_terrain_B, Settings.filter_cache_terrain_3,
                Settings.filter_cache_terrain_C, Settings.filter_cache_terrain_4, Settings.filter_cache_terrain_D,
                Settings.filter_cache_terrain_5}, RATINGS);
    }

    // the type switches, in the order of the type values of both databases
    static boolean[] typeSwitches() {
        // Shared by both databases: Utilities_GSAK pairs this same array with its letters, so
        // reordering here means reordering both TYPES arrays.
        return new boolean[]{Settings.filter_cache_type_traditional, Settings.filter_cache_type_multi,
                Settings.filter_cache_type_earth, Settings.filter_cache_type_event, Settings.filter_cache_type_megaevent,
                Settings.filter_cache_type_gigaevent, Settings.filter_cache_type_cito, Settings.filter_cache_type_lf,
                Settings.filter_cache_type_maze, Settings.filter_cache_type_virtual,
                Settings.filter_cache_type_letterboxhybrid, Settings.filter_cache_type_wherigo,
                Settings.filter_cache_type_lab, Settings.filter_cache_type_webcam, Settings.filter_cache_type_hq,
                Settings.filter_cache_type_ape, Settings.filter_cache_type_unknown};
    }

    // the values whose switch is on
    static List<String> fromFilter(boolean[] switches, String[] values) {
        List<String> list = new ArrayList<>();
        // Loops over values, so switches needs at least values.length entries; no switch on gives
        // an empty list, and all on gives a list of the group's full count.
        for (int i = 0; i < values.length; i++) {
            if (switches[i]) list.add(values[i]);
        }
        return list;
    }
}
