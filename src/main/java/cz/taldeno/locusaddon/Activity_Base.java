package cz.taldeno.locusaddon;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the add-on's screens: each one is shown in the language saved under "language".
 */
public class Activity_Base extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.updateBaseContextLocale(newBase));
    }
}
