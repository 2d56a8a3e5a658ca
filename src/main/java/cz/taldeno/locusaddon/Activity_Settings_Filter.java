/*
 * Shows the filter settings screen: the activity puts a preference fragment built from the
 * preferences_filter XML into R.id.settings, and the up arrow and the back button both just finish
 * it. While it is resumed, the fragment listens for changes to the default shared preferences.
 * When one of four "select all" switches (type, difficulty, terrain, size) changes, it copies that
 * switch's new value to every key of its group. It then sets the matching switch widgets, so
 * stored values and the screen stay in step.
 */
package cz.taldeno.locusaddon;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.List;

public class Activity_Settings_Filter extends Activity_Base {

    /**
     * Set to this activity in onCreate; it must not be read before onCreate has run.
     */
    Context       context;  // Context of the activity
    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        // replace() removes any fragment already in R.id.settings before adding this one, so the
        // container holds a single settings fragment.
        settingsFragment = new Activity_Settings_Filter.SettingsFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, settingsFragment)
                .commit();

        // getSupportActionBar() can be null when the theme has no action bar, so the up arrow is
        // enabled only when a bar exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); //enable back button in the top bar
        }

        context = this;

        // Set title
        setTitle(getString(R.string.pageSettingsFilter));

    }



    // ********************************************************************
    // * Event on home (up) button (lower menu) pressed
    // ********************************************************************

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity instead of navigating to a parent, so it behaves
        // like back; returning true consumes the event, and other items go to the superclass.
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
        // close filter settings
        this.finish();
    }


    // ********************************************************************
    // * Class for fragment
    // ********************************************************************

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
            SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Factory for the fragment; onCreate builds it with new directly, so both give the same
         * empty fragment.
         */
        public static Activity_Settings_Filter.SettingsFragment newInstance() {

            return new Activity_Settings_Filter.SettingsFragment();
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey is null for the top screen or the key of a nested screen, which then becomes
            // the root of the inflated hierarchy.
            setPreferencesFromResource(R.xml.preferences_filter, rootKey);
        }

        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
            // A nested screen opens in this same fragment by swapping its preference screen, not
            // by pushing a new fragment.
            preferenceFragmentCompat.setPreferenceScreen(preferenceScreen);
            return false;
        }

        @Override
        public Fragment getCallbackFragment() {
            // Returning this makes the fragment itself the target of the start-screen callback
            // above.
            return this;
        }


        // ********************************************************************
        // * Event on change of preference of checkboxes
        // ********************************************************************

        @Override
        public void onResume() {
            super.onResume();
            // Registering in onResume and unregistering in onPause keeps the listener active only
            // while the screen is visible; the two calls must stay paired, or the listener stays
            // registered after the fragment is gone.
            PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            // Unregistered before super.onPause(), so no change event arrives while the fragment
            // is pausing.
            PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // The listener reacts only to the four group switches; every other key, including the
            // child keys written below, matches no branch and is ignored, so writing the children
            // does not loop back here.
            if (key.equals("filter_cache_type_switch"))  {
                // user clicked on "select all" cache types
                boolean checkAll = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(key, true);
                // Seventeen cache type keys; each must exist as a SwitchPreferenceCompat in
                // preferences_filter, because findPreference would return null for a missing key
                // and setChecked would then throw.
                List<String> keys = new ArrayList<String>();
                keys.add("filter_cache_type_event");
                keys.add("filter_cache_type_megaevent");
                keys.add("filter_cache_type_gigaevent");

                keys.add("filter_cache_type_cito");
                keys.add("filter_cache_type_lf");
                keys.add("filter_cache_type_maze");
                keys.add("filter_cache_type_traditional");
                keys.add("filter_cache_type_multi");
                keys.add("filter_cache_type_unknown");
                keys.add("filter_cache_type_earth");
                keys.add("filter_cache_type_virtual");
                keys.add("filter_cache_type_letterboxhybrid");
                keys.add("filter_cache_type_wherigo");
                keys.add("filter_cache_type_lab");
                keys.add("filter_cache_type_webcam");
                keys.add("filter_cache_type_hq");
                keys.add("filter_cache_type_ape");
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                // Each key gets both the stored value and the visible switch state. For example,
                // turning filter_cache_type_switch off gives checkAll false, so all 17 type keys
                // are stored false and their 17 switches are unchecked.
                for (String key_i : keys) {
                    editor.putBoolean(key_i, checkAll);
                    SwitchPreferenceCompat mBox = findPreference(key_i);
                    mBox.setChecked(checkAll);
                }
                // The edits go out as one asynchronous apply after the loop, not one write per
                // key.
                editor.apply();  // Apply the edits!
            } else if (key.equals("filter_cache_difficulty_switch"))  {
                // user clicked on "select all" cache difficulty
                boolean checkAll = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(key, true);
                // Nine difficulty keys, digits 1 to 5 with letters A to D between them; all get
                // the same value, so the order only sets the write order.
                List<String> keys = new ArrayList<String>();
                keys.add("filter_cache_difficulty_1");
                keys.add("filter_cache_difficulty_A");
                keys.add("filter_cache_difficulty_2");
                keys.add("filter_cache_difficulty_B");
                keys.add("filter_cache_difficulty_3");
                keys.add("filter_cache_difficulty_C");
                keys.add("filter_cache_difficulty_4");
                keys.add("filter_cache_difficulty_D");
                keys.add("filter_cache_difficulty_5");
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                for (String key_i : keys) {
                    editor.putBoolean(key_i, checkAll);
                    SwitchPreferenceCompat mBox = findPreference(key_i);
                    mBox.setChecked(checkAll);
                }
                editor.apply();  // Apply the edits!
            } else if (key.equals("filter_cache_terrain_switch"))  {
                // user clicked on "select all" cache terrain
                boolean checkAll = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(key, true);
                // Nine terrain keys, built the same way as the difficulty list, and handled by the
                // same loop.
                List<String> keys = new ArrayList<String>();
                keys.add("filter_cache_terrain_1");
                keys.add("filter_cache_terrain_A");
                keys.add("filter_cache_terrain_2");
                keys.add("filter_cache_terrain_B");
                keys.add("filter_cache_terrain_3");
                keys.add("filter_cache_terrain_C");
                keys.add("filter_cache_terrain_4");
                keys.add("filter_cache_terrain_D");
                keys.add("filter_cache_terrain_5");
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                for (String key_i : keys) {
                    editor.putBoolean(key_i, checkAll);
                    SwitchPreferenceCompat mBox = findPreference(key_i);
                    mBox.setChecked(checkAll);
                }
                editor.apply();  // Apply the edits!
            } else if (key.equals("filter_cache_size_switch"))  {
                // user clicked on "select all" cache size
                boolean checkAll = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(key, true);
                // Seven size keys, including filter_cache_size_not_chosen, which follows the group
                // switch like the others.
                List<String> keys = new ArrayList<String>();
                keys.add("filter_cache_size_micro");
                keys.add("filter_cache_size_small");
                keys.add("filter_cache_size_regular");
                keys.add("filter_cache_size_large");
                keys.add("filter_cache_size_virtual");
                keys.add("filter_cache_size_other");
                keys.add("filter_cache_size_not_chosen");
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = sharedPref.edit();
                for (String key_i : keys) {
                    editor.putBoolean(key_i, checkAll);
                    SwitchPreferenceCompat mBox = findPreference(key_i);
                    mBox.setChecked(checkAll);
                }
                editor.apply();  // Apply the edits!
            }

        }


    }



}
