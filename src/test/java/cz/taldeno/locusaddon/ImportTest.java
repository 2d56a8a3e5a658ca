/*
 * Checks what mode 1 (import) and mode 2 (view) send to Locus from a TaldeNo and a GSAK database,
 * and how mode 0's buttons lead to either. Each test builds a database, stores the settings and
 * opens the add-on through locus. It then reads the first recorded display call and the received
 * caches by code. Import carries logs, attributes, waypoints and corrected coordinates, while view
 * sends bare points with an on-display extra.
 */
package cz.taldeno.locusaddon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import locus.api.objects.geoData.Point;
import locus.api.objects.geocaching.GeocachingData;
import locus.api.objects.geocaching.GeocachingLog;
import locus.api.objects.geocaching.GeocachingWaypoint;
import menion.android.locus.LocusMap;

/**
 * Importing and viewing caches, started from Locus's menu.
 */
public class ImportTest extends AddonTestBase {

    /**
     * Formats in the default time zone, so the assertions compare calendar days rather than exact
     * instants.
     */
    private static String day(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
    }

    @Test
    public void importFromTaldeNoWithFullData() throws Exception {
        Databases.taldeno(folder, "praha.db3");
        // Radius 5 keeps GC1AAA and GC2BBB, while radius 0 gives all three caches in other tests.
        // logs_count 2 keeps two logs, and useCorrectedCoordinates moves the point onto the
        // corrected position.
        prefs("path_databases", folder.getPath(), "mode", "1", "radius", "5", "logs_count", "2", "useCorrectedCoordinates", "true");
        locus.open();

        // displays records each send to Locus in order; this first one must be an import, not a
        // plain display.
        LocusMap.Display display = locus.displays.get(0);
        assertTrue(display.callImport);
        assertEquals(Arrays.asList("GC1AAA", "GC2BBB"), received());
        GeocachingData gc = cache("GC1AAA");
        assertEquals("Short", gc.getDescriptions()[0]);
        // The exact length of 150036 characters shows that the long description arrives whole.
        assertEquals(150036, gc.getDescriptions()[1].length());
        assertEquals("under the stone", gc.getEncodedHints());
        // The user's comment and the cache note are joined with a blank line, the same way GSAK's
        // two notes are joined below.
        assertEquals("my comment\n\na cache note", gc.getNotes());
        assertEquals("2020-01-15", day(gc.getDateHidden()));
        List<GeocachingLog> logs = gc.getLogs();
        assertEquals(2, logs.size());
        // Logs come newest first, so with two kept, the first is the not-found log from
        // 2022-02-02.
        assertEquals(GeocachingLog.CACHE_LOG_TYPE_NOT_FOUND, logs.get(0).getType());
        assertEquals("2022-02-02", day(logs.get(0).getDate()));
        assertEquals("log 101", logs.get(0).getLogText());
        assertEquals(2, gc.getAttributes().size());
        assertTrue(gc.getAttributes().get(0).isPositive());
        assertEquals(14, gc.getAttributes().get(1).getIdReal());
        assertEquals(2, gc.getWaypoints().size());
        // Waypoint order is not asserted, so each is told apart by its code. PK is the parking
        // with the user's own note at the end; the other is the final.
        for (GeocachingWaypoint w : gc.getWaypoints()) {
            if (w.getCode().equals("PK")) {
                assertEquals(GeocachingWaypoint.CACHE_WAYPOINT_TYPE_PARKING, w.getType());
                assertTrue(w.getDesc().endsWith("my own note"));
            } else {
                assertEquals(GeocachingWaypoint.CACHE_WAYPOINT_TYPE_FINAL, w.getType());
                assertEquals("description", w.getDesc());
            }
        }
        // the corrected coordinates are the final waypoint's
        assertTrue(gc.isComputed());
        // The point sits at the corrected latitude 50.07, while getLatOriginal keeps the listed
        // 50.08.
        assertEquals(50.07, point("GC1AAA").getLocation().getLatitude(), 1e-9);
        assertEquals(50.08, gc.getLatOriginal(), 1e-9);
        assertTrue(cache("GC2BBB").isPremiumOnly());
        assertTrue(cache("GC2BBB").isFound());
        // Imported points carry no on-display extra; only view mode adds one.
        assertNull(point("GC1AAA").getExtraOnDisplay());
        assertEquals(string(R.string.dataSentToLocus), lastToast());
    }

    @Test
    public void importFromGsakReadsItsDates() throws Exception {
        Databases.gsak(folder, "gsak.db3");
        prefs("path_databases", folder.getPath(), "mode", "1", "radius", "5");
        locus.open();

        assertEquals(Arrays.asList("GC4DDD", "GC5EEE"), received());
        GeocachingData gc = cache("GC4DDD");
        // GSAK dates come out as the same calendar days. The hidden date is 2020-01-15, and the
        // logs are 2022-05-06 then 2021-03-04, newest first.
        assertEquals("2020-01-15", day(gc.getDateHidden()));
        assertEquals(GeocachingLog.CACHE_LOG_TYPE_WRITE_NOTE, gc.getLogs().get(0).getType());
        assertEquals("2022-05-06", day(gc.getLogs().get(0).getDate()));
        assertEquals("2021-03-04", day(gc.getLogs().get(1).getDate()));
        assertEquals("<p>Long</p>", gc.getDescriptions()[1]);
        assertEquals("look up", gc.getEncodedHints());
        assertEquals("gc note\n\nuser note", gc.getNotes());
        assertEquals(GeocachingData.CACHE_TYPE_MYSTERY, gc.getType());
        assertTrue(gc.isComputed());
        // Here the numbers run the other way: the original is 50.07 and the shown point 50.085.
        assertEquals(50.07, gc.getLatOriginal(), 1e-9);
        assertEquals(50.085, point("GC4DDD").getLocation().getLatitude(), 1e-9);
        assertFalse(cache("GC5EEE").isAvailable());
        assertTrue(locus.displays.get(0).callImport);
    }

    @Test
    public void viewSendsBasicDataWithADetailButtonAndCentres() throws Exception {
        Databases.taldeno(folder, "praha.db3");
        // Mode 2 views rather than imports; centerScreenAfterImport asks Locus to centre on what
        // was sent.
        prefs("path_databases", folder.getPath(), "mode", "2", "radius", "5", "centerScreenAfterImport", "true");
        locus.open();

        LocusMap.Display display = locus.displays.get(0);
        assertFalse(display.callImport);
        assertTrue(display.center);
        Point p = point("GC1AAA");
        assertEquals("TAG_EXTRA_ON_DISPLAY;cz.taldeno.locusaddon;cz.taldeno.locusaddon.GetDetail;GCCODE@DB;GC1AAA@praha.db3;", p.getExtraOnDisplay());
        // View mode keeps the data basic, with no logs and a hidden date left at 0.
        assertEquals(Collections.emptyList(), p.getGcData().getLogs());
        assertEquals(0, p.getGcData().getDateHidden());
    }

    @Test
    public void modeZeroOffersViewImportAndTheDatabasesAndItsGearOpensTheFilters() throws Exception {
        Databases.taldeno(folder, "praha.db3");
        Databases.gsak(folder, "gsak.db3");
        // Mode 0 shows the button screen and sends nothing until a choice is made.
        prefs("path_databases", folder.getPath(), "mode", "0", "radius", "5");
        Activity activity = locus.open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LL_Buttons).getVisibility());
        assertTrue(locus.displays.isEmpty());
        locus.tap("BTN_Settings");
        assertTrue(locus.top() instanceof Activity_Settings_Filter);
        // Once the filter screen is finished and settled, the button screen is on top again for
        // the next tap.
        locus.top().finish();
        locus.settle();

        locus.tap("LL_ImportCaches");
        // With two databases, the import button lists them alphabetically, followed by the app
        // name.
        assertEquals(Arrays.asList("[gsak.db3]", "[praha.db3]", "[" + string(R.string.app_name) + "]"), LocusMap.texts(activity));
        locus.tap("praha.db3");
        assertTrue(locus.displays.get(0).callImport);
        assertEquals(Arrays.asList("GC1AAA", "GC2BBB"), received());
    }

    @Test
    public void modeZeroViewWithOneDatabaseLoadsAtOnce() throws Exception {
        // With only one database, the view button loads at once without a chooser, unlike the
        // two-database case above.
        Databases.gsak(folder, "gsak.db3");
        prefs("path_databases", folder.getPath(), "mode", "0", "radius", "5");
        locus.open();
        locus.tap("LL_ViewCaches");
        assertFalse(locus.displays.get(0).callImport);
        assertTrue(point("GC4DDD").getExtraOnDisplay().contains("GC4DDD@gsak.db3"));
        assertEquals(Arrays.asList("GC4DDD", "GC5EEE"), received());
    }
}
