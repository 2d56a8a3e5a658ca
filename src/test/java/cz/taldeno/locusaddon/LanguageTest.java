/*
 * Checks that a language stored in the settings overrides the system's language in the app object,
 * after a rotation, and in the screen texts, title and toasts. It also checks that with nothing
 * stored the system language stays. onCreate is called by hand after the setting is written so
 * that it takes effect.
 */
package cz.taldeno.locusaddon;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/**
 * The language saved in the settings, applied by App at start and by every screen and message.
 */
public class LanguageTest extends AddonTestBase {

    @Test
    public void czechSavedMakesAppScreensAndToastsCzech() throws Exception {
        prefs("language", "cs");
        locus.app.onCreate();
        assertEquals("TaldeNo pro Locus", locus.app.getString(R.string.app_name));
        // turning the device gives the app the system's configuration, in English
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals("en", locus.app.getResources().getConfiguration().locale.getLanguage());
        // Handing the app the system's English configuration must not undo the stored Czech.
        locus.app.onConfigurationChanged(locus.app.getResources().getConfiguration());
        assertEquals("TaldeNo pro Locus", locus.app.getString(R.string.app_name));

        Databases.taldeno(folder, "praha.db3");
        prefs("path_databases", folder.getPath(), "mode", "0", "radius", "5");
        Activity activity = locus.open();
        assertEquals("[Zobrazit keše]", menion.android.locus.LocusMap.texts(activity).get(0));
        assertEquals("TaldeNo pro Locus", activity.getTitle().toString());
        locus.tap("LL_ImportCaches");
        assertEquals("Data byla odeslána do Locusu.", lastToast());
        // Resets the process-wide default locale so that later tests start in English.
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    public void nothingSavedKeepsTheSystemLanguage() {
        locus.app.onCreate();
        Activity activity = locus.open();
        // With nothing stored there is also no folder, so the start message shows in English.
        assertEquals("The folder with databases is not set. Set it in the add-on's settings.", lastToast());
        assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
