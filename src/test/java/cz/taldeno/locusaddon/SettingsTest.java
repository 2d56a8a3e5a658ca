/*
 * Checks the settings and filter screens the way a user reaches them. It covers the defaults of
 * both preference files, picking the database folder and switching to the app's own folder. It
 * also covers copying a picked database in through Activity_ImportDB and the group switches on the
 * filter screen. fragment returns the first fragment of the activity on top, the preference screen
 * the taps act on.
 */
package cz.taldeno.locusaddon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The settings and filter screens, opened from Android's app list and from the gear.
 */
public class SettingsTest extends AddonTestBase {

    private SharedPreferences sp() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private PreferenceFragmentCompat fragment() {
        return (PreferenceFragmentCompat) ((Activity_Base) locus.top()).getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void theDefaultsAreStoredInTheTypesSettingsReads() {
        // Writes both files' defaults, then reads them into Settings' typed fields: radius 5,
        // limit 2500 and 10 logs, with filter values alongside.
        PreferenceManager.setDefaultValues(app(), R.xml.preferences, true);
        PreferenceManager.setDefaultValues(app(), R.xml.preferences_filter, true);
        Settings.readSharedPreferences(app());
        assertEquals(5, Settings.radius);
        assertEquals(2500, Settings.limit);
        assertEquals(10, Settings.logs_count);
        assertTrue(Settings.customDatabasesPath);
        assertTrue(Settings.filter_cache_size_not_chosen);
        assertFalse(Settings.filter_cache_type);
        assertEquals(0, Settings.filter_cache_found);
    }

    @Test
    public void theFolderComesFromLocusPickerAndAnEditedRadiusIsUsedByTheNextLoad() throws Exception {
        Databases.taldeno(folder, "praha.db3");
        prefs("mode", "1");
        locus.openFromAppList();
        // locus.folder is what the folder picker answers with; the stored path and the summary
        // both gain a trailing slash.
        locus.folder = folder;
        locus.tap("path_databases");
        assertEquals(folder.getPath() + "/", sp().getString("path_databases", ""));
        assertEquals(folder.getPath() + "/", fragment().findPreference("path_databases").getSummary().toString());

        ((EditTextPreference) fragment().findPreference("radius")).setText("0");
        locus.open();
        assertEquals(Arrays.asList("GC1AAA", "GC2BBB", "GC3CCC"), received());
    }

    @Test
    public void switchingTheOwnFolderOffUsesTheAppsDatabasesFolder() {
        prefs("path_databases", folder.getPath());
        locus.openFromAppList();
        // Turning the own folder off stores the app's external databases folder as the path and
        // creates that folder.
        locus.tap("customDatabasesPath");
        File own = app().getExternalFilesDir(Variables.folder_databases);
        assertFalse(sp().getBoolean("customDatabasesPath", true));
        assertEquals(own.getPath(), sp().getString("path_databases", ""));
        assertTrue(own.isDirectory());
    }

    @Test
    public void aPickedDatabaseIsCopiedIntoTheFolder() throws Exception {
        // The picked file lies outside the folder. A three-byte stale gsak.db3 already sits
        // inside, so overwriting can be seen.
        File picked = Databases.gsak(temp.newFolder("downloads"), "gsak.db3");
        Files.write(new File(folder, "gsak.db3").toPath(), "old".getBytes());
        prefs("path_databases", folder.getPath());
        locus.openFromAppList();
        // locus.document is what the document picker answers with.
        locus.document = picked;
        locus.tap("path_fileToSynchronize");
        assertEquals(string(R.string.importWasSuccessful), lastToast());
        // The copy is byte-identical, the settings screen is back on top, and the stored source is
        // a content URI.
        assertTrue(Arrays.equals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(folder, "gsak.db3").toPath())));
        assertTrue(locus.top() instanceof Activity_Settings);
        assertTrue(sp().getString("path_fileToSynchronize", "").startsWith("content://"));
    }

    @Test
    public void aDatabaseGivenAsAFileIsCopiedAndAFailedCopySaysSo() throws Exception {
        File picked = Databases.gsak(temp.newFolder("downloads"), "gsak.db3");
        prefs("path_databases", folder.getPath());
        // Activity_ImportDB is built directly here, so Settings is read by hand first to know the
        // target folder.
        Settings.readSharedPreferences(app());
        // not a URI: no copy starts, and the screen can still be left
        Robolectric.buildActivity(Activity_ImportDB.class, new Intent().putExtra("uri", picked.getPath())).setup().pause().stop().destroy();

        // A file URI copies successfully; settle lets the copy finish before the toast is read.
        Robolectric.buildActivity(Activity_ImportDB.class, new Intent().putExtra("uri", Uri.fromFile(picked).toString())).setup();
        locus.settle();
        assertEquals(string(R.string.importWasSuccessful), lastToast());
        assertEquals(picked.length(), new File(folder, "gsak.db3").length());

        // Pointing the folder at a subfolder that does not exist makes the same copy fail with its
        // own message.
        prefs("path_databases", folder.getPath() + "/gone");
        Settings.readSharedPreferences(app());
        Robolectric.buildActivity(Activity_ImportDB.class, new Intent().putExtra("uri", Uri.fromFile(picked).toString())).setup();
        locus.settle();
        assertEquals(string(R.string.importFailed), lastToast());
    }

    @Test
    public void eachGroupsSelectAllSetsItsMembers() {
        locus.openFromAppList();
        locus.tap("filters");
        assertTrue(locus.top() instanceof Activity_Settings_Filter);
        for (String member : new String[]{"type_ape", "size_not_chosen", "difficulty_D", "terrain_5"}) {
            // The group is the text before the first underscore: type_ape gives type, so the tap
            // hits filter_cache_type_switch.
            String group = member.substring(0, member.indexOf('_'));
            locus.tap("filter_cache_" + group + "_switch");
            // The first tap turns every member off, both in storage and on the screen. The default
            // of true in getBoolean makes a missing key fail the check.
            assertFalse(member, sp().getBoolean("filter_cache_" + member, true));
            assertFalse(member, ((SwitchPreferenceCompat) fragment().findPreference("filter_cache_" + member)).isChecked());
        }
        // A second tap on the size switch turns its members back on, as two other sizes show.
        locus.tap("filter_cache_size_switch");
        assertTrue(sp().getBoolean("filter_cache_size_virtual", false));
        assertTrue(((SwitchPreferenceCompat) fragment().findPreference("filter_cache_size_other")).isChecked());
    }
}
