/*
 * Applies the language stored under "language" in the default shared preferences when the
 * application starts. It applies that locale again after later configuration changes, which would
 * otherwise bring back the system language.
 */
package cz.taldeno.locusaddon;

import android.app.Application;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public class App extends Application {

    /**
     * Null until changeLang applies a language; while it is null, onConfigurationChanged leaves
     * the configuration as the system sent it.
     */
    private Locale locale = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (locale != null) {
            Locale.setDefault(locale);
            // A copy of newConfig is edited, so the configuration object passed in stays
            // unchanged.
            Configuration config = new Configuration(newConfig);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        final String prefLang = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "");

        changeLang(prefLang);
    }

    public void changeLang(String lang) {

        Configuration conf = getBaseContext().getResources().getConfiguration();

        // An empty value (no language chosen) or one equal to the current language returns early,
        // so the locale field stays null; for example, "de" on a device already in German changes
        // nothing.
        if ("".equals(lang) || conf.locale.getLanguage().equals(lang))
            return;

        // Also set as the JVM default locale, so locale-dependent formatting follows the chosen
        // language. Kept in the field, so that onConfigurationChanged applies it again.
        locale = new Locale(lang);
        Locale.setDefault(locale);

        conf = getApplicationContext().getResources().getConfiguration();

        conf.setLocale(locale);
        conf.setLayoutDirection(locale);
        getApplicationContext().createConfigurationContext(conf);

        getApplicationContext().getResources().updateConfiguration(conf, getApplicationContext().getResources().getDisplayMetrics());
    }


    /**
     * Returns the stored preference, not the locale in use, and "" when none is set.
     */
    public String getLang () {

        return PreferenceManager.getDefaultSharedPreferences(this).getString("language", "");

    }
}
