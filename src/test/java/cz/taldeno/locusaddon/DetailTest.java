/*
 * Checks that pressing the detail button in Locus on a cache first shown without full data gets
 * the full cache back from GetDetail, for a TaldeNo and a GSAK database, and that a code missing
 * from the file ends with no result.
 */
package cz.taldeno.locusaddon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import locus.api.objects.geoData.Point;
import locus.api.objects.geocaching.GeocachingData;

/**
 * A cache's detail button in Locus, pressed on a viewed cache: GetDetail gives back the full cache.
 */
public class DetailTest extends AddonTestBase {

    private Point detail(String code) {
        prefs("path_databases", folder.getPath(), "mode", "2", "radius", "5");
        locus.open();
        // A viewed cache carries no logs, so logs after the detail prove the full load.
        assertTrue(point(code).getGcData().getLogs().isEmpty());
        return locus.detail(code);
    }

    @Test
    public void taldeNoCacheComesBackWithAllData() throws Exception {
        Databases.taldeno(folder, "praha.db3");
        GeocachingData gc = detail("GC1AAA").getGcData();
        assertEquals("GC1AAA", gc.getCacheID());
        assertEquals(3, gc.getLogs().size());
        // Two attributes come from the dogs-yes and night-no tags; the three logs and two
        // waypoints are all those Databases inserts for GC1AAA.
        assertEquals(2, gc.getAttributes().size());
        assertEquals(2, gc.getWaypoints().size());
        assertEquals("Short", gc.getDescriptions()[0]);
        assertEquals("under the stone", gc.getEncodedHints());
    }

    @Test
    public void gsakCacheComesBackWithAllData() throws Exception {
        Databases.gsak(folder, "gsak.db3");
        GeocachingData gc = detail("GC4DDD").getGcData();
        assertEquals(2, gc.getLogs().size());
        // Index 1 holds the long description, index 0 the short one, as in the TaldeNo test.
        assertEquals("<p>Long</p>", gc.getDescriptions()[1]);
        assertEquals(1, gc.getWaypoints().size());
        assertEquals(2, gc.getAttributes().size());
    }

    @Test
    public void aCodeThatIsNotInTheFileEndsAsAnEmptyLoad() throws Exception {
        Databases.taldeno(folder, "praha.db3");
        prefs("path_databases", folder.getPath());
        Activity activity = Robolectric.buildActivity(GetDetail.class,
                new Intent().putExtra("GCCODE@DB", "GC9ZZZ@praha.db3")).setup().get();
        locus.settle();
        assertTrue(activity.isFinishing());
        // GetDetail sets a result only for a non-empty pack, so the activity finishes cancelled
        // and with no result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
        assertEquals(string(R.string.noCachesFound), lastToast());
    }
}
