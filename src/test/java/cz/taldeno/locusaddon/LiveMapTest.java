/*
 * Exercises mode 3, which switches the live map on and off, and the updates that follow. liveMapOn
 * prepares praha.db3 and opens mode 3. locus.update plays Locus's periodic update, and silent
 * lists the cache codes in each silently sent pack. A new area goes to the next of three pack
 * names, TaldeNoLiveMap|1 to |3, in turn; the earlier pack is found empty once another is sent.
 * The notification and its turn-off action are checked too, as is the local server that serves
 * images from an .imc file.
 */
package cz.taldeno.locusaddon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import locus.api.android.objects.PackPoints;
import locus.api.objects.geoData.Point;

/**
 * The live map: on and off from Locus's menu, its periodic updates and notification, and the
 * offline images.
 */
public class LiveMapTest extends AddonTestBase {

    /**
     * The extra pairs are stored in a second prefs call, so they add to or override the base
     * settings before the screen opens.
     */
    private void liveMapOn(String... keyValues) throws Exception {
        Databases.taldeno(folder, "praha.db3");
        prefs("path_databases", folder.getPath(), "mode", "3");
        prefs(keyValues);
        locus.open();
    }

    /**
     * A pack that was never sent yields an empty list, so assertions can compare it with asList().
     */
    private List<String> silent(String pack) {
        List<String> codes = new ArrayList<>();
        PackPoints points = locus.silent.get(pack);
        if (points != null) for (Point p : points.getPoints()) codes.add(p.getGcData().getCacheID());
        return codes;
    }

    /**
     * Counts the notifications posted, as recorded by Robolectric's shadow of the notification
     * manager.
     */
    private int notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    @Test
    public void modeThreeSwitchesItOnAndOffAndModeZeroShowsTheState() throws Exception {
        liveMapOn();
        // Mode 3 leaves no screen on top; the new state is shown only as a toast.
        assertTrue(locus.top() == null);
        assertEquals("[" + string(R.string.liveMapIsOn) + "]", lastToast());
        assertTrue(prefBoolean("liveMap_on"));
        // With a single database, it is stored for the live map without asking.
        assertEquals("praha.db3", PreferenceManager.getDefaultSharedPreferences(app()).getString("liveMap_database", ""));

        prefs("mode", "0");
        Activity activity = locus.open();
        // While the live map is on, the mode-0 screen's button offers to turn it off.
        assertEquals(string(R.string.turnOffLiveMap), ((TextView) activity.findViewById(R.id.TV_Text)).getText().toString());
        locus.tap("LL_LiveMap_Wrapper");
        assertEquals("[" + string(R.string.liveMapIsOff) + "]", lastToast());
        assertFalse(prefBoolean("liveMap_on"));

        // With two databases present, switching on asks which one to use, and the chosen gsak.db3
        // is stored.
        Databases.gsak(folder, "gsak.db3");
        locus.open();
        locus.tap("LL_LiveMap_Wrapper");
        locus.tap("gsak.db3");
        assertTrue(prefBoolean("liveMap_on"));
        assertEquals("gsak.db3", PreferenceManager.getDefaultSharedPreferences(app()).getString("liveMap_database", ""));
    }

    @Test
    public void updatesSendTheCachesOfANewAreaSilentlyInTurn() throws Exception {
        liveMapOn("liveMap_loadHint", "true");
        locus.update();
        assertEquals(asList("GC1AAA", "GC2BBB"), silent("TaldeNoLiveMap|1"));
        assertEquals(asList(), silent("TaldeNoLiveMap|2"));
        assertEquals(asList(), silent("TaldeNoLiveMap|3"));
        // liveMap_loadHint makes the hint travel with the silent data.
        assertEquals("under the stone", locus.silent.get("TaldeNoLiveMap|1").getPoints()[0].getGcData().getEncodedHints());
        // Live updates go only into silent packs, never through the regular receive path.
        assertTrue(locus.receivedPoints().isEmpty());

        PackPoints sent = locus.silent.get("TaldeNoLiveMap|1");
        locus.update();
        // An unchanged view is not sent again: the very same pack object stays.
        assertTrue(sent == locus.silent.get("TaldeNoLiveMap|1"));

        locus.map(50.5, 14.9, 15);
        locus.update();
        assertEquals(asList("GC3CCC"), silent("TaldeNoLiveMap|2"));
        assertEquals(asList(), silent("TaldeNoLiveMap|1"));

        // zoomed out, the area is cut to the box around the centre
        locus.map(50.3, 14.66, 8);
        locus.update();
        // Pack 3 is used and stays empty, because the cut box holds none of the caches.
        assertEquals(asList(), silent("TaldeNoLiveMap|3"));

        // GC1AAA lies beyond the view's edge, within the enlarged area
        locus.map(50.08, 14.38, 15);
        locus.update();
        assertEquals(asList(), silent("TaldeNoLiveMap|1"));
        prefs("liveMap_enlargeScreen", "true");
        // Both steps are needed because the view has not moved, and an unchanged view is not sent
        // again. Clearing Settings.ready lets the new switch be read.
        Settings.ready = false;
        Variables.liveMap_forceUpdate = true;
        locus.update();
        assertEquals(asList("GC1AAA"), silent("TaldeNoLiveMap|2"));
    }

    @Test
    public void theNotificationShowsWhileUpdatesComeAndItsActionTurnsTheLiveMapOff() throws Exception {
        liveMapOn();
        locus.update();
        assertEquals(1, notifications());
        // After 3.3 s without updates the notification must be gone, so it only stays while
        // updates keep coming.
        Thread.sleep(3300);
        locus.settle();
        assertEquals(0, notifications());

        locus.update();
        assertEquals(1, notifications());
        // The TURNOFF action both clears liveMap_on and removes the notification.
        locus.tapNotification("TURNOFF");
        assertFalse(prefBoolean("liveMap_on"));
        assertEquals(0, notifications());
    }

    @Test
    public void offlineImagesAreServedFromTheImcDatabase() throws Exception {
        // The fresh folder gets praha.imc next to the praha.db3 that liveMapOn adds. In it, images
        // maps a key to a URL and data, and imgindex ties a cache code to that key.
        folder = temp.newFolder("db3");
        File imc = new File(folder, "praha.imc");
        Databases.exec(imc, "CREATE TABLE images(key INTEGER PRIMARY KEY, url TEXT, data BLOB)");
        Databases.exec(imc, "CREATE TABLE imgindex(id TEXT, ptrkey INTEGER)");
        Databases.exec(imc, "INSERT INTO images VALUES(7, 'http://img.example/1.jpg', ?)", (Object) new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0});
        Databases.exec(imc, "INSERT INTO imgindex VALUES('GC1AAA', 7)");
        liveMapOn("useOfflineImages", "true");
        prefs("mode", "1", "radius", "5");
        locus.open();
        assertTrue(cache("GC1AAA").getDescriptions()[1].startsWith("<img src=\"http://127.0.0.1:57743/praha.imc/7\">"));

        prefs("mode", "3", "liveMap_on", "true");
        locus.update();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTPD.PORT + "/praha.imc/7").openConnection();
        // Key 7 returns all ten stored bytes as image/png. An unknown key or an unknown .imc file
        // both give 404.
        assertEquals(200, c.getResponseCode());
        assertEquals("image/png", c.getContentType());
        assertEquals(10, c.getInputStream().readAllBytes().length);
        c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTPD.PORT + "/praha.imc/8").openConnection();
        assertEquals(404, c.getResponseCode());
        c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTPD.PORT + "/other.imc/7").openConnection();
        assertEquals(404, c.getResponseCode());
        // another host cannot reach the server
        assertThrows(java.net.ConnectException.class, new URL("http://127.0.0.2:" + HTTPD.PORT + "/praha.imc/7").openConnection()::getInputStream);

        // Without the .imc file, the import warns and keeps the image's original URL.
        imc.delete();
        prefs("mode", "1");
        locus.open();
        assertTrue(locus.toasts().contains(string(R.string.fileImcNotFound)));
        assertTrue(cache("GC1AAA").getDescriptions()[1].startsWith("<img src=\"http://img.example/1.jpg\">"));
    }
}
