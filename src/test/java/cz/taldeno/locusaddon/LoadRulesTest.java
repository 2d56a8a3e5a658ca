/*
 * Checks which caches an import from praha.db3 returns under each filter, area, limit and log
 * setting. The @Before method creates the database and sets mode 1 with radius 0, which returns
 * all three caches when filters are off. Each load call adds settings on top of those stored
 * before, opens the add-on once and returns the received codes. Settings accumulate, so each
 * assertion depends on those above it in the same test.
 */
package cz.taldeno.locusaddon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import locus.api.objects.geocaching.GeocachingLog;

/**
 * The rules the loading rests on: filters, area, limit and logs, each through an import from
 * Locus's menu (mode 1).
 */
public class LoadRulesTest extends AddonTestBase {

    private File db;

    @Before
    public void database() throws Exception {
        db = Databases.taldeno(folder, "praha.db3");
        prefs("path_databases", folder.getPath(), "mode", "1", "radius", "0");
    }

    private List<String> load(String... keyValues) {
        // Comparing the display count before and after proves that this open sent exactly one
        // result. On failure, the message shows the toasts that explain why.
        int sends = locus.displays.size();
        prefs(keyValues);
        locus.open();
        assertEquals("sent to Locus, toasts " + locus.toasts(), sends + 1, locus.displays.size());
        return received();
    }

    @Test
    public void statusFoundOwnedAndComputedFilters() {
        // With filter_cache_disabled off, GC2BBB drops out; turning filtering off as a whole
        // brings it back.
        assertEquals(asList("GC1AAA", "GC3CCC"), load("filter_cache_disabled", "false"));
        assertEquals(asList("GC1AAA", "GC2BBB", "GC3CCC"), load("filter_enabled", "false"));
        // Values 1 and 2 of found, owned and computed keep the caches that are or are not, and 0
        // ignores the filter. GC2BBB is the found cache, and GC1AAA is both owned by alice and
        // computed.
        assertEquals(asList("GC2BBB"), load("filter_enabled", "true", "filter_cache_disabled", "true", "filter_cache_found", "1"));
        assertEquals(asList("GC1AAA", "GC3CCC"), load("filter_cache_found", "2"));
        assertEquals(asList("GC1AAA"), load("filter_cache_found", "0", "filter_cache_owned", "1", "filter_cache_owned_nick", "alice"));
        assertEquals(asList("GC2BBB", "GC3CCC"), load("filter_cache_owned", "2"));
        assertEquals(asList("GC1AAA"), load("filter_cache_owned", "0", "filter_cache_computed", "1"));
        assertEquals(asList("GC2BBB", "GC3CCC"), load("filter_cache_computed", "2"));
    }

    @Test
    public void typeSizeDifficultyAndTerrainFilters() throws Exception {
        assertEquals(asList("GC1AAA", "GC2BBB", "GC3CCC"), load("filter_cache_type", "true"));
        // Each exclusion points to one cache. GC1AAA is the traditional, GC3CCC the micro, GC2BBB
        // has difficulty 3 and GC3CCC terrain 4.
        assertEquals(asList("GC2BBB", "GC3CCC"), load("filter_cache_type_traditional", "false"));
        assertEquals(asList("GC2BBB"), load("filter_cache_size", "true", "filter_cache_size_micro", "false"));
        assertEquals(asList("GC1AAA", "GC3CCC"), load("filter_cache_type", "false", "filter_cache_size", "false",
                "filter_cache_difficulty", "true", "filter_cache_difficulty_3", "false"));
        assertEquals(asList("GC1AAA", "GC2BBB"), load("filter_cache_difficulty", "false", "filter_cache_terrain", "true", "filter_cache_terrain_4", "false"));

        // GSAK keeps its types as letters
        db.delete();
        Databases.gsak(folder, "gsak.db3");
        // Earlier switches still stand here. Type on with unknown off keeps GC5EEE and drops
        // GC4DDD, the mystery cache seen in ImportTest.
        assertEquals(asList("GC5EEE"), load("filter_cache_terrain", "false", "filter_cache_type", "true", "filter_cache_type_traditional", "true", "filter_cache_type_unknown", "false"));
    }

    @Test
    public void tagFiltersWithEachOperatorAndNull() {
        // The tag switch is stored once, and each load then replaces only the rule text.
        prefs("filter_cache_tags", "true");
        // GC1AAA satisfies every rule that keeps it; a comma is accepted as the decimal mark in
        // 349,5.
        assertEquals(asList("GC1AAA"), load("filter_cache_tags_values", "Elevation>300"));
        assertEquals(Collections.emptyList(), load("filter_cache_tags_values", "Elevation<300"));
        assertEquals(asList("GC1AAA"), load("filter_cache_tags_values", "Elevation>=350;favorites<=12"));
        assertEquals(asList("GC1AAA"), load("filter_cache_tags_values", "favorites==12|Elevation>349,5"));
        assertEquals(Collections.emptyList(), load("filter_cache_tags_values", "favorites!=12"));
        // NULL checks whether the tag is missing. ==NULL keeps GC1AAA and GC3CCC, while <>NULL and
        // the quoted 'X' keep GC2BBB.
        assertEquals(asList("GC1AAA", "GC3CCC"), load("filter_cache_tags_values", "PMO==NULL"));
        assertEquals(asList("GC2BBB"), load("filter_cache_tags_values", "PMO<>NULL"));
        assertEquals(asList("GC2BBB"), load("filter_cache_tags_values", "PMO=='X'"));
    }

    @Test
    public void radiusAreaWaypointsAndTheLimitKeepingTheNearest() throws Exception {
        // Radius 5 leaves out GC3CCC until one of its waypoints is placed inside the area, so
        // waypoints count toward the area.
        assertEquals(asList("GC1AAA", "GC2BBB"), load("radius", "5"));
        Databases.waypoint(db, 3, "GC3CCC", 50.081, 14.422, "ST", "Physical Stage", "");
        assertEquals(asList("GC1AAA", "GC2BBB", "GC3CCC"), load("radius", "5"));
        // limit 1 keeps the cache nearest the map centre: GC1AAA at the default view, GC3CCC after
        // the map moves to 50.5, 14.9.
        assertEquals(asList("GC1AAA"), load("radius", "0", "limit", "1"));
        locus.map(50.5, 14.9, 15);
        assertEquals(asList("GC3CCC"), load("limit", "1"));
    }

    @Test
    public void logsQueriesOfTestMode() throws Exception {
        // Two newer Found it logs, 102 and 103, join GC1AAA's existing ones.
        Databases.log(db, "GC1AAA", "20230101", "Found it", 102);
        Databases.log(db, "GC1AAA", "20230202", "Found it", 103);
        assertEquals(asList("log 103", "log 102", "log 101"), logs("logs_count", "3"));
        // Test mode swaps in other log queries. Log 99 appears only with finder99 named, and log
        // 100 only with finder100; turning test mode off restores the plain newest-first list.
        assertEquals(asList("log 103", "log 101", "log 99"), logs("testMode_on", "true", "testMode_logsQuery", "1", "testMode_logsQuery_friends", "finder99"));
        assertEquals(asList("log 103", "log 102", "log 100"), logs("testMode_logsQuery", "2", "testMode_logsQuery_friends", "finder100"));
        assertEquals(asList("log 103", "log 102", "log 101"), logs("testMode_on", "false"));
    }

    /**
     * Loads with the given settings, then lists GC1AAA's log texts in the order received.
     */
    private List<String> logs(String... keyValues) {
        load(keyValues);
        List<String> texts = new ArrayList<>();
        for (GeocachingLog log : cache("GC1AAA").getLogs()) texts.add(log.getLogText());
        return texts;
    }
}
