package cz.taldeno.locusaddon;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context whose resources are in the language saved under "language".
 */
public class LocaleHelper {

    /**
     * With no saved language the given context is returned, so the system language stays.
     */
    public static Context updateBaseContextLocale(Context context) {
        String language = Settings.getSavedLanguage(context);
        if (language == null || language.equals(""))
            return context;

        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }
}
