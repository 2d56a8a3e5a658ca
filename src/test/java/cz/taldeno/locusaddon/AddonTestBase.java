/*
 * Base for Robolectric tests that drive the add-on through a LocusMap object. Before each test it
 * clears the add-on's static state and gives the test a fresh temporary databases folder; after
 * it, any timer and HTTP server the add-on started are stopped. Subclasses write preferences with
 * prefs, then read what Locus received through received, cache, point and lastToast.
 */
package cz.taldeno.locusaddon;

import android.content.Context;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import locus.api.objects.geoData.Point;
import locus.api.objects.geocaching.GeocachingData;
import menion.android.locus.LocusMap;

/**
 * Locus Map (the stand-in) with the add-on installed, a databases folder, and the add-on's static
 * state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AddonTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    LocusMap locus;
    File folder;

    @Before
    public void setUpLocus() throws Exception {
        // These fields are static and survive between tests in one JVM; without resetting them a
        // test would see the previous test's loader, import, map position and toasts.
        Settings.ready = false;
        Variables.loadCaches = null;
        Variables.importFiles = null;
        Variables.loadCaches_v2_running = false;
        Variables.lastMapCenter = null;
        Variables.lastMapZoomLevel = 0;
        Variables.liveMap_forceUpdate = true;
        Variables.liveMap_lastPackPointID = 3;
        Utilities.toast = null;
        // FileProvider keeps the paths of the first test's files folder
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        locus = new LocusMap();
        folder = temp.newFolder("dbs");
        // 50.08, 14.42 are the coordinates Databases gives GC1AAA.
        locus.map(50.08, 14.42, 15);
    }

    @After
    public void stopAddon() {
        if (Variables.timer != null) Variables.timer.cancel();
        if (Variables.httpd != null) Variables.httpd.stop();
        // Cleared so the next test's check does not stop a server that is already stopped.
        Variables.httpd = null;
    }

    /** Stores preferences as key, value pairs, as the settings screen does. */
    void prefs(String... keyValues) {
        // Arguments go in key, value pairs; an odd count leaves the last key without a value and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) locus.set(keyValues[i], keyValues[i + 1]);
    }

    Context app() {
        return locus.app;
    }

    boolean prefBoolean(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(key, false);
    }

    /** The codes of the caches in the last ACTION_DISPLAY_DATA. */
    List<String> received() {
        List<String> codes = new ArrayList<>();
        for (Point p : locus.receivedPoints()) codes.add(p.getGcData().getCacheID());
        return codes;
    }

    GeocachingData cache(String code) {
        // The first point with that code, or null when Locus received none.
        for (Point p : locus.receivedPoints()) if (p.getGcData().getCacheID().equals(code)) return p.getGcData();
        return null;
    }

    Point point(String code) {
        for (Point p : locus.receivedPoints()) if (p.getGcData().getCacheID().equals(code)) return p;
        return null;
    }

    String lastToast() {
        List<String> toasts = locus.toasts();
        // null when no toast was shown.
        return toasts.isEmpty() ? null : toasts.get(toasts.size() - 1);
    }

    String string(int id) {
        return app().getString(id);
    }
}
