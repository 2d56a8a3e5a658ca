/*
 * Calls the conversion and filter helpers directly, without an activity. Database type 1 takes
 * TaldeNo names and type 2 GSAK letters, and type 3 throws. Filter lists are built from Settings'
 * static switches, which the tests set directly or by field name through reflection. decodeZlib
 * and the attribute conversion are checked on edge inputs.
 */
package cz.taldeno.locusaddon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import locus.api.objects.geocaching.GeocachingData;
import locus.api.objects.geocaching.GeocachingLog;
import locus.api.objects.geocaching.GeocachingWaypoint;

/**
 * The rules of Utilities_TaldeNo and Utilities_GSAK, through Utilities_Common where LoadCaches
 * goes that way.
 */
public class UtilitiesTest {

    @Test
    public void cacheTypesOfBothDatabases() throws Exception {
        // TaldeNo names match regardless of case, so 'unknown cache' still gives mystery. Lost and
        // Found Event becomes community celebration, and null gives undefined.
        assertEquals(GeocachingData.CACHE_TYPE_TRADITIONAL, Utilities_Common.convertCacheType(1, "Traditional Cache"));
        assertEquals(GeocachingData.CACHE_TYPE_MYSTERY, Utilities_Common.convertCacheType(1, "unknown cache"));
        assertEquals(GeocachingData.CACHE_TYPE_COMMUNITY_CELEBRATION, Utilities_Common.convertCacheType(1, "Lost and Found Event Cache"));
        assertEquals(GeocachingData.CACHE_TYPE_UNDEFINED, Utilities_Common.convertCacheType(1, null));
        // Among the GSAK letters, R is Earth and J is giga event; an unlisted letter such as O
        // gives undefined.
        assertEquals(GeocachingData.CACHE_TYPE_EARTH, Utilities_Common.convertCacheType(2, "R"));
        assertEquals(GeocachingData.CACHE_TYPE_GIGA_EVENT, Utilities_Common.convertCacheType(2, "J"));
        assertEquals(GeocachingData.CACHE_TYPE_UNDEFINED, Utilities_Common.convertCacheType(2, "O"));
    }

    @Test
    public void sizesStatusAndFound() throws Exception {
        assertEquals(GeocachingData.CACHE_SIZE_MICRO, Utilities_Common.convertCacheSize(1, "Micro"));
        assertEquals(GeocachingData.CACHE_SIZE_OTHER, Utilities_Common.convertCacheSize(2, "other"));
        // GSAK's Virtual size counts as not chosen.
        assertEquals(GeocachingData.CACHE_SIZE_NOT_CHOSEN, Utilities_Common.convertCacheSize(2, "Virtual"));
        // TaldeNo status is numeric: 0 is available, 1 is not, and 2 is archived. GSAK uses the
        // letters A, T and X, and a null status is not archived.
        assertTrue(Utilities_Common.isAvailable(1, "0"));
        assertFalse(Utilities_Common.isAvailable(1, "1"));
        assertTrue(Utilities_Common.isArchived(1, "2"));
        assertTrue(Utilities_Common.isAvailable(2, "A"));
        assertFalse(Utilities_Common.isAvailable(2, "T"));
        assertTrue(Utilities_Common.isArchived(2, "X"));
        assertFalse(Utilities_Common.isArchived(2, null));
        // A nonzero found date such as 20200115 means found, and 0 means not found.
        assertTrue(Utilities_Common.isFound(1, 20200115));
        assertFalse(Utilities_Common.isFound(2, 0));
    }

    @Test
    public void waypointAndLogTypes() throws Exception {
        // A leading space and lower case still give final; an unrecognised GSAK kind becomes
        // reference.
        assertEquals(GeocachingWaypoint.CACHE_WAYPOINT_TYPE_FINAL, Utilities_Common.convertWaypointType(1, " final location"));
        assertEquals(GeocachingWaypoint.CACHE_WAYPOINT_TYPE_REFERENCE, Utilities_Common.convertWaypointType(2, "Something else"));
        assertEquals(GeocachingLog.CACHE_LOG_TYPE_NOT_FOUND, Utilities_TaldeNo.convertLogType("Didn't find it"));
        assertEquals(GeocachingLog.CACHE_LOG_TYPE_PERMANENTLY_ARCHIVED, Utilities_GSAK.convertLogType("permanently archived"));
        assertEquals(GeocachingLog.CACHE_LOG_TYPE_UNKNOWN, Utilities_GSAK.convertLogType("Other"));
    }

    /**
     * Any exception passes, so this shows only that type 3 is refused.
     */
    @Test(expected = Exception.class)
    public void anotherDatabaseTypeIsRefused() throws Exception {
        Utilities_Common.convertCacheType(3, "T");
    }

    @Test
    public void filterListsFollowTheSwitches() {
        // Settings' switches are static, so every type switch is set explicitly: three on and all
        // the others off.
        Settings.filter_cache_type_traditional = true;
        Settings.filter_cache_type_earth = true;
        Settings.filter_cache_type_unknown = true;
        for (String off : new String[]{"multi", "event", "megaevent", "gigaevent", "cito", "lf", "maze", "virtual",
                "letterboxhybrid", "wherigo", "lab", "webcam", "hq", "ape"}) setSwitch("filter_cache_type_" + off, false);
        // Both databases get the same selection, in the same order and in their own spelling:
        // TaldeNo names and GSAK letters.
        assertEquals(Arrays.asList("Traditional Cache", "Earthcache", "Unknown Cache"), Utilities_TaldeNo.geocacheTypesFromFilter());
        assertEquals(Arrays.asList("T", "R", "U"), Utilities_GSAK.geocacheTypesFromFilter());

        Settings.filter_cache_size_micro = false;
        // Turning micro off removes exactly one of the countSizes sizes from the GSAK list.
        assertEquals(Utilities_TaldeNo.countSizes - 1, Utilities_GSAK.geocacheSizesFromFilter().size());
        Settings.filter_cache_difficulty_A = false;
        // difficulty_A covers the value 1.5, so with it off that value is absent.
        assertFalse(Utilities_TaldeNo.geocacheDifficultiesFromFilter().contains("1.5"));
        // With all nine terrain switches on, 1 to 5 with A to D between them, the list holds
        // countTerr values.
        for (String on : new String[]{"1", "A", "2", "B", "3", "C", "4", "D", "5"}) setSwitch("filter_cache_terrain_" + on, true);
        assertEquals(Utilities_TaldeNo.countTerr, Utilities_GSAK.geocacheTerrainsFromFilter().size());
    }

    /**
     * Sets a static Settings switch by name; a missing field becomes a test failure rather than a
     * checked exception.
     */
    private static void setSwitch(String field, boolean on) {
        try {
            Settings.class.getField(field).setBoolean(null, on);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void decodeZlibReadsTextsLongerThanItsBuffer() throws Exception {
        // A non-ASCII phrase repeated 10000 times, far beyond the 1000-byte buffer, must decode
        // whole. Uncompressed bytes come back as they are, and null gives an empty string.
        String text = "příliš žluťoučký kůň ".repeat(10000);
        assertEquals(text, Utilities_TaldeNo.decodeZlib(Databases.zlib(text), new byte[1000]));
        assertEquals("plain text", Utilities_TaldeNo.decodeZlib("plain text".getBytes("UTF-8"), new byte[100]));
        assertEquals("", Utilities_TaldeNo.decodeZlib(null, new byte[100]));
    }

    @Test
    public void attributes() {
        // The -yes or -no ending gives the sign, and the rest gives the number. A path ending in
        // .gif is accepted as well, and an unknown name gives 0.
        assertEquals(1, Utilities_TaldeNo.convertAttribute("dogs-yes"));
        assertTrue(Utilities_TaldeNo.isAttributePositive("dogs-yes"));
        assertEquals(51, Utilities_TaldeNo.convertAttribute("s-tool-no"));
        assertFalse(Utilities_TaldeNo.isAttributePositive("s-tool-no"));
        assertEquals(72, Utilities_TaldeNo.convertAttribute("hqsolutionchecker-yes"));
        assertEquals(48, Utilities_TaldeNo.convertAttribute("/images/attributes/UV-yes.gif"));
        assertEquals(0, Utilities_TaldeNo.convertAttribute("nosuchattribute-yes"));
    }
}
