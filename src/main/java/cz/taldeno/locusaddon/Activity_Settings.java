package cz.taldeno.locusaddon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import locus.api.android.ActionFiles;

/**
 * Settings screen that hosts SettingsFragment. onResume wires the path preferences, and
 * onActivityResult writes the picker results to the default SharedPreferences under
 * "path_databases" and "path_fileToSynchronize".
 */
public class Activity_Settings extends Activity_Base {

    /**
     * Assigned to this in onCreate. The listeners, the pickers and the toasts use it, and the
     * picker call casts it back to Activity_Settings.
     */
    Context       context;  // Context of the activity
    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Kept in a field so that onResume can look up preferences through the fragment.
        settingsFragment = new SettingsFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, settingsFragment)
                .commit();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); //enable back button in the top bar
        }

        context = this;

        // Set title
        setTitle(getString(R.string.pageSettings));

    }


    // ********************************************************************
    // * Sets content of the list preference
    // ********************************************************************

    protected static void setListPreferenceData(final Context context, ListPreference tListPreference, boolean removeAllEntries) {

        // With removeAllEntries the list is emptied and the file system is not read. Otherwise
        // both the entries and the values become bare .db3 file names from
        // Settings.path_databases, so the stored value is a name, not a full path.
        if (removeAllEntries) {
            // remove all current entries
            CharSequence[] entries = new CharSequence[0];
            CharSequence[] entryValues = new CharSequence[0];
            tListPreference.setEntries(entries);
            tListPreference.setEntryValues(entryValues);
        } else {
            // read all *.db3 files from given folder to list
            File[] files = new File[0];
            // Any exception raises a toast and leaves files as the empty array, which the check
            // below treats as having no databases.
            try {
                files = (new File(Settings.path_databases)).listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        // The match ignores case, so "Caches.DB3" is accepted as well as
                        // "caches.db3".
                        if (file.getName().toLowerCase().endsWith(".db3")) {
                            return true;
                        }
                        return false;
                    }
                });
            } catch (Exception e) {
                Utilities.showErrorToast(context, "Error: " + e.getLocalizedMessage());
            }

        // listFiles returns null when the folder does not exist or is not a directory. Both null
        // and empty results show a toast, and the list is cleared below.
        if (files == null || files.length == 0) {
            // folder is not set or contains no database files
            Utilities.showErrorToast(context, context.getString(R.string.folderNotSetOrEmpty));
        }

        if (files == null || files.length == 0) {
            // no database files, clear the list
            CharSequence[] entries = new CharSequence[0];
            CharSequence[] entryValues = new CharSequence[0];
            tListPreference.setEntries(entries);
            tListPreference.setEntryValues(entryValues);
        } else {

            // The order follows listFiles, which guarantees no order, so the first entry (used as
            // the default) can differ between devices.
            List<CharSequence> databases = new ArrayList<CharSequence>();

            for (File inFile : files) {
                databases.add(inFile.getName());
            }

            // show files in the list
            CharSequence[] entries = databases.toArray(new CharSequence[databases.size()]);
            // This is a separate array of the same names, so each shown label equals its saved
            // value.
            CharSequence[] entryValues = databases.toArray(new CharSequence[databases.size()]);
            tListPreference.setEntries(entries);
            // set first database as default if any
            if (databases.size() != 0 ) tListPreference.setDefaultValue(entryValues[0]);
            tListPreference.setEntryValues(entryValues);
        }

        }

    }



    /**
     * Runs after onActivityResult when returning from a picker. Settings is re-read and the
     * summaries are refreshed, so a newly chosen path shows at once. The listeners are set again
     * on each resume, replacing the earlier ones.
     */
    @Override
    protected void onResume()
    {

        super.onResume();

        // on change events of custom folder checkboxt
        final Preference databasesPathNormal = settingsFragment.findPreference("customDatabasesPath");
        Settings.readSharedPreferences(context); // read all data from shared preferences to Settings constants
        // newValue is cast to boolean, so "customDatabasesPath" must be a two-state preference.
        // Only switching it off acts; switching it on keeps the stored path until a folder is
        // picked.
        databasesPathNormal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // use predefined app-specific databases folder
                if (! (boolean) newValue) {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = settings.edit();
                    // Resets the stored path to the app-specific folder named by
                    // Variables.folder_databases.
                    editor.putString("path_databases", context.getExternalFilesDir(Variables.folder_databases).getPath());

                    // Apply the edits!
                    editor.apply();

                    // create databases folder if it does not exist
                    File dir = new File(context.getExternalFilesDir(Variables.folder_databases).getPath());
                    // success stays true when the folder already exists. The path is already saved
                    // before this point, so a failed mkdirs only adds a toast.
                    boolean success = true;
                    if (!dir.exists()) {
                        success = dir.mkdirs();
                    }
                    if ( !success ) {
                        Utilities.showErrorToast(context, getString(R.string.failedToCreateFolder));
                    }


                    // apply() updates the in-memory preferences at once, so this read already sees
                    // the new path that the summary shows.
                    Settings.readSharedPreferences(context); // read all data from shared preferences to Settings constants

                    // change databases_path summary in settings to updated value
                    final Preference databasesPathToSDCARD = settingsFragment.findPreference("path_databases");
                    databasesPathToSDCARD.setSummary(Settings.path_databases);
                }
                // Returning true lets the preference store its new checked state.
                return true;
            }
        });


        // set current path on summary
        final Preference databasesPathPref = settingsFragment.findPreference("path_databases");
        Settings.readSharedPreferences(context); // read all data from shared preferences to Settings constants
        // An empty path keeps the summary defined in the preferences XML.
        if (!Settings.path_databases.equals("")) {
            databasesPathPref.setSummary(Settings.path_databases);
        }
        // modify it while clicked on
        databasesPathPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Request code 5673 must match the branch in onActivityResult that saves
                    // "path_databases".
                    ActionFiles.INSTANCE.actionPickDir((Activity_Settings) context, 5673, getString(R.string.selectFolder));
                } catch (ActivityNotFoundException e) {
                    Utilities.showErrorToast(context, "Error: " + e.getLocalizedMessage());
                } catch (Exception e) {
                    Utilities.showErrorToast(context, "Error: " + e.getLocalizedMessage());
                }
                return true;
            }
        });  // end databasesPath summary onClick



        // set path to synchronize file summary
        final Preference fileToSynchronizePref = settingsFragment.findPreference("path_fileToSynchronize");
        Settings.readSharedPreferences(context); // read all data from shared preferences to Settings constants
        if (!Settings.path_fileToSynchronize.equals("")) {
            fileToSynchronizePref.setSummary(Settings.path_fileToSynchronize);
        }
        // modify content of file to synchronize summary
        fileToSynchronizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Storage Access Framework selection of file
                Intent intent= new Intent(Intent.ACTION_OPEN_DOCUMENT);

                // Limits the choice to documents that can be opened as a stream; any MIME type is
                // allowed.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*"); //not important

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // 6545 must match the branch in onActivityResult that saves
                // "path_fileToSynchronize".
                startActivityForResult( intent, 6545 );
                return true;

            }
        });  // end fileToSynchronizePref summary onClick

    } // end onResume


    // ********************************************************************
    // * Result from directory and file pickers
    // ********************************************************************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and null results leave the preferences unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5673) {
            // selected new database directory
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    String databases_path = data.getData().toString();
                    databases_path = databases_path.replace("file://", ""); // remove prefix
                    // this file only selects directory
                    if (!databases_path.endsWith("/")) {
                        databases_path = databases_path + "/";
                    }

                    // Save path to Shared Preferences
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("path_databases", databases_path);
                    // Apply the edits!
                    editor.apply();

                }

            }

        } else if (requestCode == 6545) {
            // fileToSynchronize selected
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri contentUri = data.getData();

                    // Persist read access permission
                    int takeFlags = data.getFlags()
                            & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    // Persisting the read grant lets the app open the document after a restart.
                    // takeFlags keeps only the read bit from the returned intent.
                    getContentResolver().takePersistableUriPermission(contentUri, takeFlags);

                    // Save path to Shared Preferences
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = settings.edit();
                    // Stores the full URI string, not a file path.
                    editor.putString("path_fileToSynchronize", contentUri.toString());
                    // Apply the edits!
                    editor.apply();

                    // copy the picked database into the databases folder
                    startActivity(new Intent(context, Activity_ImportDB.class).putExtra("uri", contentUri.toString()));

                }

            }

        } else if (requestCode == 9897) {
            // user selects drirectory with *.db3 data files
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // Handled the same way as request code 5673.
                    String databases_path = data.getData().toString();
                    databases_path = databases_path.replace("file://", ""); // remove prefix
                    // this file only selects directory
                    if (!databases_path.endsWith("/")) {
                        databases_path = databases_path + "/";
                    }

                    // save new database path to the Shared Preferences
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("path_databases", databases_path);
                    // Apply the edits!
                    editor.apply();

                }

            }

        }
    }






    // ********************************************************************
    // * Event on home (up) button (lower menu) pressed
    // ********************************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            // user pressed back arrow in the top bar
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    // ********************************************************************
    // * Event on back button pressed
    // ********************************************************************

    @Override
    public void onBackPressed() {

        // close settings
        finish();

    }


    // ********************************************************************
    // * Class for fragment
    // ********************************************************************

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

        public static SettingsFragment newInstance() {

            return new SettingsFragment();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }

        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
            // A nested PreferenceScreen is shown by swapping the screen inside this same fragment.
            preferenceFragmentCompat.setPreferenceScreen(preferenceScreen);
            return false;
        }

        @Override
        public Fragment getCallbackFragment() {
            return this;
        }
    }



}
