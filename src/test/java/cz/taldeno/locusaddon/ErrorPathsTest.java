/*
 * Drives the add-on from Locus's menu into each failure it reports. Each test fills the temporary
 * folder, stores the settings and opens or taps through locus. It then checks the last toast and
 * whether the activity finishes or anything reached Locus.
 */
package cz.taldeno.locusaddon;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * The error paths the add-on has, each reached from Locus's menu.
 */
public class ErrorPathsTest extends AddonTestBase {

    @Test
    public void aFolderWithoutDatabases() throws Exception {
        // A folder holding only a non-database file counts as holding no databases.
        Files.write(new File(folder, "notes.txt").toPath(), "no database".getBytes());
        prefs("path_databases", folder.getPath(), "mode", "1");
        Activity activity = locus.open();
        assertEquals(string(R.string.folderNotContainsAnyDbs), lastToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnknownMode() throws Exception {
        Databases.gsak(folder, "gsak.db3");
        // Mode 7 lies outside the modes 0 to 3 used elsewhere, so even with a valid database the
        // add-on must toast and close.
        prefs("path_databases", folder.getPath(), "mode", "7");
        Activity activity = locus.open();
        assertEquals(string(R.string.thatsWeird), lastToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileThatIsNotADatabaseOrIsGone() throws Exception {
        // The repeated text makes a 290-byte file, 29 characters times 10, that carries the .db3
        // name but cannot be opened.
        Files.write(new File(folder, "broken.db3").toPath(), "this is not a database at all".repeat(10).getBytes());
        Databases.gsak(folder, "gsak.db3");
        prefs("path_databases", folder.getPath(), "mode", "1", "radius", "0");
        locus.open();
        locus.tap("broken.db3");
        assertEquals(string(R.string.unableToOpenDb), lastToast());
        assertTrue(locus.displays.isEmpty());

        // The list is built when the screen opens, so deleting gsak.db3 afterwards makes the tap
        // reach a file that is gone.
        locus.open();
        new File(folder, "gsak.db3").delete();
        locus.tap("gsak.db3");
        assertEquals(string(R.string.dbNotFound), lastToast());
        assertTrue(locus.displays.isEmpty());
    }

    @Test
    public void aMalformedTagFilterIsSkippedAndTheOtherFiltersStay() throws Exception {
        Databases.taldeno(folder, "praha.db3");
        // The rule Elevation has no comparison. PMO!=NULL still applies and leaves GC2BBB, the
        // same single cache that PMO<>NULL selects in LoadRulesTest.
        prefs("path_databases", folder.getPath(), "mode", "1", "radius", "0",
                "filter_cache_tags", "true", "filter_cache_tags_values", "Elevation;PMO!=NULL");
        locus.open();
        // The list of toasts is searched because the bad-rule warning is not the last toast.
        assertTrue(locus.toasts().contains(string(R.string.incorrectTagSettings)));
        assertEquals(asList("GC2BBB"), received());
    }
}
