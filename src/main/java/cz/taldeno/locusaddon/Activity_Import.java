package cz.taldeno.locusaddon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import locus.api.android.ActionBasics;
import locus.api.android.features.periodicUpdates.UpdateContainer;
import locus.api.android.objects.LocusVersion;
import locus.api.android.utils.LocusUtils;
import locus.api.android.utils.exceptions.RequiredVersionMissingException;
import locus.api.objects.extra.Location;

/**
 * Lists the *.db3 files in the databases folder and, depending on Settings.mode, lets the user
 * view or import caches or switch the live map on or off. The whole screen is rebuilt in onResume,
 * so it picks up settings changed in other activities.
 */
public class Activity_Import extends Activity_Base {
    public static String TAG = "GG4L.Activity_Import";

    private Context context;
    /**
     * Static, so every instance shares it. It is refreshed in onCreate, after each permission
     * result and on every onResume.
     */
    private static boolean allPermissionsGranted;
    /**
     * Read from Locus Map in onResume and passed to every LoadCaches started here. It stays null
     * until the first successful read.
     */
    private Location mapCenter = null;
    private int zoomLevel = 0;
    ConstraintLayout progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // check permissions
        allPermissionsGranted = Permissions.allGranted(this);
        // The answer arrives in onRequestPermissionsResult, which checks again.
        if (!allPermissionsGranted)
            Permissions.request(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        allPermissionsGranted = Permissions.allGranted(this);
        // Keeps asking while any permission is still missing.
        if (!allPermissionsGranted)
            Permissions.request(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // someone has restricted permissions in App settings -> do nothing
        allPermissionsGranted = Permissions.allGranted(this);
        // With a permission missing, this method builds no layout and starts nothing until a later
        // onResume finds everything granted.
        if (!allPermissionsGranted)
            return;

        // get up-to-date settings
        Settings.readSharedPreferences(context);

        // databases path is not set -> information to user and finish activity
        if (Settings.path_databases == null || Settings.path_databases.equals("")) {
            // A null path and an empty path are treated the same: the activity closes instead of
            // listing a folder.
            Utilities.showErrorToast(context, getString(R.string.folderWithDbsNotSet));
            finish();
            return;
        }

        // get current map center location and zoom level of the map
        LocusVersion lv = LocusUtils.INSTANCE.getActiveVersion(context);
        ActionBasics.INSTANCE.getLocusInfo(context, lv);
        try {
            // If the Locus call throws RequiredVersionMissingException, the user is told and the
            // activity closes, as when no list can be built.
            UpdateContainer uc = ActionBasics.INSTANCE.getUpdateContainer(context, lv);
            mapCenter = uc.getLocMapCenter();
            zoomLevel = uc.getMapZoomLevel();
        } catch (RequiredVersionMissingException rvme) {
            rvme.printStackTrace();
            Utilities.showErrorToast(context, "Error: " + rvme.getLocalizedMessage());
            finish();
            return;
        }

        // get list of all database *.db3 files located on path databases path (Settings.path_databases)
        File databasesPath = new File(Settings.path_databases);
        // listFiles returns null when the path is not a readable directory; that case and an empty
        // result are both handled below. The match ignores case, so "Caches.DB3" is accepted.
        File[] databaseFiles = databasesPath.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().toLowerCase().endsWith(".db3");
            }
        });
        // there is no *.db3 files found -> information to user and finish activity
        if (databaseFiles == null || databaseFiles.length == 0) {
            Utilities.showErrorToast(context, getString(R.string.folderNotContainsAnyDbs));
            finish();
            return;
        }
        // sort the list of *.db3 files in alphabetical order
        Arrays.sort(databaseFiles);

        // databaseNames will contain all found *.db3 file names
        final List<String> databases = new ArrayList<>();
        // Names are added in the sorted file order, so the buttons below appear in that order too.
        for (File databaseFile : databaseFiles)
            databases.add(databaseFile.getName());

        // only one *.db3 file found
        // we use this information futher in code (typically when user clicks on bottons to set appropriate action, see below)
        final boolean onlyOneDatabaseExists = databaseFiles.length == 1;
        // Non-null only when exactly one file exists; every use of it below is guarded by
        // onlyOneDatabaseExists.
        final String singleDatabase = onlyOneDatabaseExists ? databases.get(0) : null; // if there is only one *.db3 ... then it contains its name here, if there is more *.db3 files then it contains null value

        // we need separate UI design for action import and view or live map
        if (Settings.mode == 0) {
            // Mode: Let user decide [2 buttons: import | view] + live map settings

            setContentView(R.layout.activity_import);
            // Mode 0 shows two buttons. progressBar must be assigned before any
            // OnClickListenerWithParameters runs, because that listener passes it to LoadCaches.
            progressBar = findViewById(R.id.CL_ProgressBar);

            // hide database filenames sroll view; we only like to show 2 buttons (import / view)
            findViewById(R.id.SV_Databases).setVisibility(View.GONE);

            // label title
            // we need it because when live map is on and this activity is shown to user and he likes to stop live map, he needs information about that
            if (Settings.liveMap_on)
                ((TextView) findViewById(R.id.TV_Text)).setText(R.string.turnOffLiveMap);
            else
                ((TextView) findViewById(R.id.TV_Text)).setText(R.string.turnOnLiveMap);

            // button settings = show settings activity
            findViewById(R.id.BTN_Settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In mode 0 the gear button opens Activity_Settings_Filter, while modes 1 and
                    // 3 open Activity_Settings.
                    context.startActivity(new Intent(context, Activity_Settings_Filter.class));
                }
            });

            // button view
            findViewById(R.id.LL_ViewCaches).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // there is only one *.db3 file; we can start import and view on this one
                    if (onlyOneDatabaseExists) {
                        // With a single file, the listener is called directly and no one-button
                        // list is shown. Viewing never attaches all data and never shows the
                        // import dialog.
                        new OnClickListenerWithParameters(singleDatabase, false, false, true).onClick(view);
                    }
                    // here is more children
                    else {
                        // hide buttons container + show database filenames scroll view
                        findViewById(R.id.LL_Buttons).setVisibility(View.GONE);
                        findViewById(R.id.SV_Databases).setVisibility(View.VISIBLE);

                        // all files on this path (Settings.path_databases) will be shown to user
                        // user can now import caches from selected *.db3 file
                        final LinearLayout container = findViewById(R.id.LL_Databases);
                        // Cleared first so a second tap on the button does not append another copy
                        // of every database button.
                        container.removeAllViews();
                        for (String database : databases) {
                            // Inflated without a parent, so the button gets its layout params only
                            // from addView below.
                            Button databaseButton = (Button)LayoutInflater.from(view.getContext()).inflate(R.layout.button_database, null);
                            databaseButton.setText(database);
                            databaseButton.setOnClickListener(new OnClickListenerWithParameters(database, false, false, true));
                            container.addView(databaseButton);
                        }
                    }
                }
            });

            // button import
            findViewById(R.id.LL_ImportCaches).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // there is only one *.db3 file; we can start import and view on this one
                    if (onlyOneDatabaseExists) {
                        // Differs from the view button only in passing Settings.importAllData and
                        // showing the import dialog.
                        new OnClickListenerWithParameters(singleDatabase, Settings.importAllData, true, true).onClick(view);
                    }
                    // here is more children
                    else {
                        // hide buttons container + show database filenames scroll view
                        findViewById(R.id.LL_Buttons).setVisibility(View.GONE);
                        findViewById(R.id.SV_Databases).setVisibility(View.VISIBLE);

                        // all files on this path (Settings.path_databases) will be shown to user
                        // user can now import caches from selected *.db3 file
                        final LinearLayout container = findViewById(R.id.LL_Databases);
                        container.removeAllViews();
                        for (String database : databases) {
                            Button databaseButton = (Button)LayoutInflater.from(view.getContext()).inflate(R.layout.button_database, null);
                            databaseButton.setText(database);
                            databaseButton.setOnClickListener(new OnClickListenerWithParameters(database, Settings.importAllData, true, true));
                            container.addView(databaseButton);
                        }
                    }
                }
            });

            // turns on/off live map
            findViewById(R.id.LL_LiveMap_Wrapper).setOnClickListener(new View.OnClickListener() {
                // Turning the live map off needs no database. Turning it on needs exactly one
                // chosen database.
                @Override
                public void onClick(View view) {

                    // user want turn off live map
                    if (Settings.liveMap_on) {
                        // set proper flag
                        Settings.liveMap_on = false;

                        // write the flag to preferences and apply them
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        // Written to preferences as well as set in memory, because onResume
                        // reloads Settings from preferences.
                        editor.putBoolean("liveMap_on", Settings.liveMap_on);
                        // apply() writes in the background, but the in-memory value is already
                        // current, so finish() need not wait for it.
                        editor.apply();

                        // little bit information to user
                        if (!Settings.liveMap_showLargeToast)
                            Utilities.showSuccessToast(context, getString(R.string.liveMapIsOff));
                        else
                            Utilities.showLiveMapOffToast(context);
                        // change title
                        ((TextView) findViewById(R.id.TV_Text)).setText(R.string.turnOnLiveMap);

                        // finish this activity = disk icon from Locus Map will disappear
                        finish();
                    }
                    // user likes to turn on live map and there is only one *.db3 file
                    else if (onlyOneDatabaseExists) {
                        // set proper flag
                        Settings.liveMap_on = true;
                        Settings.liveMap_database = singleDatabase;
                        Variables.liveMap_forceUpdate = true;

                        // write flags to preferences and apply them
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("liveMap_on", Settings.liveMap_on);
                        editor.putString("liveMap_database", Settings.liveMap_database);
                        editor.apply();

                        // little bit information to user
                        if (!Settings.liveMap_showLargeToast)
                            Utilities.showSuccessToast(context, getString(R.string.liveMapIsOn));
                        else
                            Utilities.showLiveMapOnToast(context);
                        // change title
                        ((TextView) findViewById(R.id.TV_Text)).setText(R.string.turnOffLiveMap);

                        // finish this activity = disk icon from Locus Map will disappear
                        finish();
                    }
                    // user likes to turn on live map, but there are more *.db3 files -> let him choose one
                    else {
                        // hide buttons container + show database filenames scroll view
                        findViewById(R.id.LL_Buttons).setVisibility(View.GONE);
                        findViewById(R.id.SV_Databases).setVisibility(View.VISIBLE);

                        // Same file list as for view and import, but a tap stores the file as the
                        // live map database instead of loading caches.
                        final LinearLayout container = findViewById(R.id.LL_Databases);
                        container.removeAllViews();
                        for (String database : databases) {
                            Button databaseButton = (Button)LayoutInflater.from(view.getContext()).inflate(R.layout.button_database, null);
                            databaseButton.setText(database);
                            databaseButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // set proper flag
                                    Settings.liveMap_on = true;
                                    // The enhanced-for variable is effectively final, so each
                                    // listener captures its own file name.
                                    Settings.liveMap_database = database;
                                    Variables.liveMap_forceUpdate = true;

                                    // write flags to preferences and apply them
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("liveMap_on", Settings.liveMap_on);
                                    editor.putString("liveMap_database", Settings.liveMap_database);
                                    editor.apply();

                                    // little bit information to user
                                    if (!Settings.liveMap_showLargeToast)
                                        Utilities.showSuccessToast(context, getString(R.string.liveMapIsOn));
                                    else
                                        Utilities.showLiveMapOnToast(context);
                                    // change title
                                    ((TextView) findViewById(R.id.TV_Text)).setText(R.string.turnOffLiveMap);

                                    // finish this activity = disk icon from Locus Map will disappear
                                    finish();
                                }
                            });
                            container.addView(databaseButton);
                        }
                    }
                }
            });


        } else if (Settings.mode == 1 || Settings.mode == 2) {
            // Mode: Import | Import and view

            // for Import mode the import dialog is shown and data are attached according to user settings
            // for View mode there is no matter
            boolean attachAllData = false;
            boolean showImportDialog = false;
            // Only mode 1 attaches data according to settings and shows the import dialog; mode 2
            // keeps both flags false.
            if (Settings.mode == 1) {
                attachAllData = Settings.importAllData;
                showImportDialog = true;
            }

            setContentView(R.layout.activity_import);

            // get reference to progressBar layout in this activity (where ProgressBar exists)
            progressBar = findViewById(R.id.CL_ProgressBar);

            // show databases filenames scroll view
            findViewById(R.id.SV_Databases).setVisibility(View.VISIBLE);
            // hide buttons container
            findViewById(R.id.LL_Buttons).setVisibility(View.GONE);

            // prepare container for buttons with filename
            final LinearLayout container = findViewById(R.id.LL_Databases);
            // Cleared so a repeated onResume does not add a second set of buttons.
            container.removeAllViews();

            // button settings = shows settings activity
            findViewById(R.id.BTN_Settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.startActivity(new Intent(context, Activity_Settings.class));
                }
            });

            // there is only one *.db3 file; we can start import and view on this
            if (onlyOneDatabaseExists) {

                // hide initial dialog
                findViewById(R.id.CL_Import_Dialog).setVisibility(View.GONE);

                // LoadCaches is still running
                if (Variables.loadCaches != null && Variables.loadCaches.getStatus() != AsyncTask.Status.FINISHED) {
                    // A load still running from an earlier start is cancelled and dropped, so
                    // Variables.loadCaches never refers to two live tasks.
                    Log.d(TAG, "LoadCaches cancel [import|show]");
                    Variables.loadCaches.cancel(true);
                    Variables.loadCaches = null;
                }

                // start importing process
                Variables.loadCaches = new LoadCaches(context, !Settings.invisibleMode ? progressBar : null, singleDatabase, attachAllData, showImportDialog, false, true, mapCenter, null, null);
                // This branch runs on every onResume while only one file exists, so returning to
                // this screen starts the load again without a tap.
                Log.d(TAG, "LoadCaches execute [import|show]");
                Variables.loadCaches.execute();

            } else {
                // more *.db3 files to be shown to user which one would like to import and view

                // iterate all files in databases folder and prepare button for them,
                // every button will contain information whether attach all data (only for import mode)
                // and whether show import dialog (only for import mode)
                for (String database : databases) {
                    Button dbButton = (Button) LayoutInflater.from(this).inflate(R.layout.button_database, null);
                    dbButton.setText(database);
                    // Each button carries the mode's flags, so the same listener class serves both
                    // import and view.
                    dbButton.setOnClickListener(new OnClickListenerWithParameters(database, attachAllData, showImportDialog, true));
                    container.addView(dbButton);
                }
            }
        }

        // live map
        else if (Settings.mode == 3) {

            // user wants to turn off live maps -> finish
            if (Settings.liveMap_on) {
                // set proper flag
                Settings.liveMap_on = false;

                // write the flag to preferences and apply them
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // With the live map on, mode 3 only clears the flag and closes; this branch sets
                // no layout.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("liveMap_on", Settings.liveMap_on);
                editor.apply();

                // little bit information to user
                if (!Settings.liveMap_showLargeToast)
                    Utilities.showSuccessToast(context, getString(R.string.liveMapIsOff));
                else
                    Utilities.showLiveMapOffToast(context);

                // finish this activity
                finish();
            }

            // user wants to turn on live maps and is placed where one database file
            else if (onlyOneDatabaseExists) {
                // set proper flag
                Settings.liveMap_on = true;
                Settings.liveMap_database = singleDatabase;
                Variables.liveMap_forceUpdate = true;

                // write flags to preferences and apply them
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("liveMap_on", Settings.liveMap_on);
                editor.putString("liveMap_database", Settings.liveMap_database);
                editor.apply();

                // little bit information to user
                if (!Settings.liveMap_showLargeToast)
                    Utilities.showSuccessToast(context, getString(R.string.liveMapIsOn));
                else
                    Utilities.showLiveMapOnToast(context);

                // finish this activity
                finish();
            }

            // user wants to turn on live maps, but *.db3 files count is > 1
            // we have to ask user which one to use
            else {
                // A layout is set only when a choice is needed. The other mode 3 branches finish
                // without showing anything.
                setContentView(R.layout.activity_import);

                // get reference to progressBar layout in this activity (where ProgressBar exists)
                progressBar = findViewById(R.id.CL_ProgressBar);

                // show databases filenames scroll view
                findViewById(R.id.SV_Databases).setVisibility(View.VISIBLE);
                // hide buttons container
                findViewById(R.id.LL_Buttons).setVisibility(View.GONE);

                // prepare container for buttons with filename
                final LinearLayout container = findViewById(R.id.LL_Databases);
                container.removeAllViews();

                // button settings = shows settings activity
                findViewById(R.id.BTN_Settings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(new Intent(context, Activity_Settings.class));
                    }
                });

                // iterate all files in databases folder and prepare button for them
                for (String database : databases) {
                    Button dbButton = (Button) LayoutInflater.from(context).inflate(R.layout.button_database, null);
                    dbButton.setText(database);
                    dbButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // set proper flag
                            Settings.liveMap_on = true;
                            Settings.liveMap_database = database;
                            Variables.liveMap_forceUpdate = true;

                            // write flags to preferences and apply them
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("liveMap_on", Settings.liveMap_on);
                            editor.putString("liveMap_database", Settings.liveMap_database);
                            editor.apply();

                            // little bit information to user
                            if (!Settings.liveMap_showLargeToast)
                                Utilities.showSuccessToast(context, getString(R.string.liveMapIsOn));
                            else
                                Utilities.showLiveMapOnToast(context);

                            // finish this activity
                            finish();
                        }
                    });
                    container.addView(dbButton);
                }
            }
        }

        // unsupported action, but we have to inform user
        else {
            // Any mode other than 0 to 3 ends here.
            Utilities.showErrorToast(context, getString(R.string.thatsWeird));
            finish();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Runs on every pause, including when the settings screen comes to the front, so a load
        // never outlives this screen being visible.
        super.onPause();

        // force update map (points could changed)
        Variables.liveMap_forceUpdate = true;

        // stop loading data from database, it shouldn't continue run on background
        if (Variables.loadCaches != null && Variables.loadCaches.getStatus() != AsyncTask.Status.FINISHED) {
            // The reference is kept, not cleared. Later code tests getStatus(), and cancelling a
            // task that has already ended has no effect.
            Log.d(TAG, "LoadCaches cancel [onPause]");
            Variables.loadCaches.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Repeats the onPause steps for the case where the activity is torn down.
        super.onDestroy();

        // force update map (points could changed)
        Variables.liveMap_forceUpdate = true;

        // stop loading data from database, it shouldn't continue run on background
        if (Variables.loadCaches != null && Variables.loadCaches.getStatus() != AsyncTask.Status.FINISHED) {
            Log.d(TAG, "LoadCaches cancel [onDestroy]");
            Variables.loadCaches.cancel(true);
        }
    }

    /**
     * Click handler that carries the load parameters, so one class serves the view button, the
     * import button and every file button.
     */
    public class OnClickListenerWithParameters implements View.OnClickListener {

        String fileName; // *.db3 database filename
        boolean attachAllData;
        boolean showImportDialog;
        /**
         * Passed through to LoadCaches; every caller in this class passes true.
         */
        boolean loadHint;

        public OnClickListenerWithParameters(String fileName, boolean attachAll, boolean showDialog, boolean loadHint) {
            super();
            this.fileName = fileName;
            this.attachAllData = attachAll;
            this.showImportDialog = showDialog;
            this.loadHint = loadHint;
        }

        /**
         * In invisible mode, null is passed instead of the progress overlay, so the load shows no
         * progress.
         */
        public void onClick(View v) {
            // The import dialog overlay is hidden before loading starts.
            findViewById(R.id.CL_Import_Dialog).setVisibility(View.GONE);

            // Both branches start a new LoadCaches with the same arguments. Only the v2 branch
            // first cancels and clears a task that is still running.
            if (Variables.loadCaches_v2_running) {
                // LoadCaches v2 is still running
                if (Variables.loadCaches != null && Variables.loadCaches.getStatus() != AsyncTask.Status.FINISHED) {
                    Log.d(TAG, "LoadCaches cancel [onClick]");
                    Variables.loadCaches.cancel(true);
                    Variables.loadCaches = null;
                }

                // start importing process
                Variables.loadCaches = new LoadCaches(context, !Settings.invisibleMode ? progressBar : null, fileName, attachAllData, showImportDialog, false, loadHint, mapCenter, null, null);
                Variables.loadCaches.execute();
            }

            // LoadCaches v2 is not running
            else {
                // start importing process
                Variables.loadCaches = new LoadCaches(context, !Settings.invisibleMode ? progressBar : null, fileName, attachAllData, showImportDialog, false, loadHint, mapCenter, null, null);
                Variables.loadCaches.execute();
            }
            // Logged after either branch has started the task.
            Log.d(TAG, "LoadCaches execute [onClick]");
        }
    }
}
