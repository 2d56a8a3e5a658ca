package cz.taldeno.locusaddon;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import locus.api.android.ActionBasics;
import locus.api.android.features.periodicUpdates.UpdateContainer;
import locus.api.android.objects.LocusVersion;
import locus.api.android.utils.LocusUtils;
import locus.api.android.utils.exceptions.RequiredVersionMissingException;
import locus.api.objects.extra.Location;

public class Receiver_PeriodicUpdate extends BroadcastReceiver {
    private static final String TAG = "GG4L.Receiver_PU";

    float MAX_DIAGONAL_DISTANCE = 100000;

    float DISTANCE_LIMIT_DIVIDER = 2.5f;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (intent.getAction() == null) {
            return;
        }

        // get active Locus version
        final LocusVersion lv = LocusUtils.INSTANCE.getActiveVersion(context);

        if (!Settings.ready) {
            Settings.readSharedPreferences(context);
        }

        if (Settings.useOfflineImages && Variables.httpd == null) {
            try {
                Variables.httpd = new HTTPD();
                Variables.httpd.start();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // not started: the next update tries again
                Variables.httpd = null;
            }
        }

        // notification
        boolean notificationShown = isNotificationVisible(context);

        // if notification is shown and live map is off, hide notification
        if (notificationShown && !Settings.liveMap_on) {
            NotificationHelper nh = new NotificationHelper(context);
            nh.removeNotification();
        }

        // if notification is not shown and live map is on with the icon enabled, show notification
        else if (!notificationShown && Settings.liveMap_on && Settings.liveMap_showIcon) {
            // update locale according to preferences
            Context localeContext = LocaleHelper.updateBaseContextLocale(context);

            // show notification if it's not
            NotificationHelper nh = new NotificationHelper(context);
            nh.createNotification(localeContext.getString(R.string.liveMapIsOn), null);

            notificationShown = isNotificationVisible(context);
        }

        // set timer which will stop httpd, hide notification and force the next update, if the update from Locus will not arrive
        // if the update from Locus will arrive, than this timer will be canceled
        if (Variables.timer != null) {
            Variables.timer.cancel();
        }

        if (Variables.timerTask != null) {
            Variables.timerTask.cancel();
        }

        Variables.timer = new Timer();

        Variables.timerTask = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "3 sekundy bez aktualizace z Locusu");

                Variables.liveMap_forceUpdate = true;

                // stop httpd
                if (Variables.httpd != null) {
                    Variables.httpd.stop();
                    Variables.httpd = null;
                }

                // remove notification if visible
                if (isNotificationVisible(context)) {
                    NotificationHelper nh = new NotificationHelper(context);
                    nh.removeNotification();
                }
            }
        };

        Variables.timer.schedule(Variables.timerTask, 3000);

        // load caches only in modes 0 and 3, the modes that have a live map
        if (Settings.mode == 0 || Settings.mode == 3) {}
        else {
            return;
        }

        // only download map if live map is on
        if (!Settings.liveMap_on) {
            return;
        }

        // container
        UpdateContainer updateContainer;

        // try to get the update
        try {
            updateContainer = ActionBasics.INSTANCE.getUpdateContainer(context, lv);
        } catch (RequiredVersionMissingException e) {
            e.printStackTrace();

            return;
        }

        // if something goes wrong
        if (updateContainer == null) {
            return;
        }

        // if user is touching the map
        if (updateContainer.isUserTouching()) {
            return;
        }

        // if map is not visible on the screen
        if (!updateContainer.isMapVisible()) {
            return;
        }

        // current map area and zoom level
        Location topLeft = updateContainer.getMapTopLeft();
        Location center = updateContainer.getLocMapCenter();
        Location bottomRight = updateContainer.getMapBottomRight();
        int zoomLevel = updateContainer.getMapZoomLevel();

        // do we really need to download map ?
        if (!isNewMapCenter(center, Variables.lastMapCenter, topLeft)) {
            // is the zoom level equal ?
            if (zoomLevel == Variables.lastMapZoomLevel) {
                // do not download the map
                if (Variables.liveMap_forceUpdate == false) {
                    return;
                }
            }
        }

        Log.d(TAG, "loadCaches_v2");

        // save current coordinates and zoom level
        Variables.lastMapCenter = center;
        Variables.lastMapZoomLevel = zoomLevel;
        Variables.liveMap_forceUpdate = false;

        // limit map area around the center (zoomLevel <= 13)
        if (zoomLevel <= 13) {
            double offset = 0.071428575f;

            topLeft = new Location(center.getLatitude() + offset, center.getLongitude() - offset);
            bottomRight = new Location(center.getLatitude() - offset, center.getLongitude() + offset);
        }

        // cancel the unfinished task before starting a new one
        if (Variables.loadCaches_v2_running) {
            if (Variables.loadCaches != null && Variables.loadCaches.getStatus() != AsyncTask.Status.FINISHED) {
                Log.d(TAG, "LoadCaches cancel");

                Variables.loadCaches.cancel(true);
            }

            Log.d(TAG, "LoadCaches");

            Variables.loadCaches = new LoadCaches(context, null, Settings.liveMap_database, false, false, true, Settings.liveMap_loadHint, center, topLeft, bottomRight);
            Variables.loadCaches.execute();
        }

        // otherwise just start a new task
        else {
            Variables.loadCaches = new LoadCaches(context, null, Settings.liveMap_database, false, false, true, Settings.liveMap_loadHint, center, topLeft, bottomRight);
            Variables.loadCaches.execute();
        }
    }

    private boolean isNewMapCenter(Location location, Location lastLocation, Location topLeftMapLocation) {
        if (lastLocation == null) {
            return true;
        }

        if (lastLocation.distanceTo(location) > computeNotificationLimit(location, topLeftMapLocation)) {
            return true;
        } else {
            return false;
        }
    }

    private float computeNotificationLimit(Location location, Location topLeftMapLocation) {
        return topLeftMapLocation.distanceTo(location) / DISTANCE_LIMIT_DIVIDER;
    }

    private boolean isNotificationVisible(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            if (notification.getId() == NotificationHelper.NOTIFICATION_ID) {
                return true;
            }
        }

        return false;
    }
}
