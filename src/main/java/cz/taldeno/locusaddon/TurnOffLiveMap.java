/*
 * Activity with no screen of its own: on creation it switches live map off in Settings and in
 * stored preferences, removes the notification through NotificationHelper, and finishes at once.
 */
package cz.taldeno.locusaddon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

public class TurnOffLiveMap extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saving too keeps a later readSharedPreferences from restoring it.
        Settings.liveMap_on = false;
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        e.putBoolean("liveMap_on", Settings.liveMap_on);
        e.apply();

        NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
        notificationHelper.removeNotification();

        this.finish();
    }
}
