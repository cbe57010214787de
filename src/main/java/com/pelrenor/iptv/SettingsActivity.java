package com.pelrenor.iptv;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

public class SettingsActivity extends AppCompatActivity{

    // Counter that skips the change callback fired while the screen is first set up
    private static int skippedChanges;
    /**
     * Set by any change that MainActivity must apply, live or VOD; being static it survives across
     * instances of the screen until MainActivity reads and clears it.
     */
    protected static boolean isModified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on every creation so the first change callback of the new screen is skipped again.
        skippedChanges = 0;

        // The fragment replaces the whole content view, so this activity inflates no layout of its
        // own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // After a change, MainActivity is brought back with CLEAR_TOP instead of finishing,
            // which clears the activities above it.
            if(isModified) {
                startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));

            }else{
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Log.i("mytag", "modified " + isModified);
        // Unlike the up button, back waits 1500 ms after the toast before relaunching, and this
        // activity is not finished here.
        if(isModified) {
            Toast.makeText(this, "Applying new settings. Please Wait", Toast.LENGTH_SHORT).show();
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SettingsActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }, 1500);

        }else{
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Builds the lock lists from the category lists held in TheApp, so they must already be loaded
     * when this screen opens.
     */
    public static class SettingsFragment extends PreferenceFragment{

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.pref_general);

            MultiSelectListPreference multiSelectListPreferenceLive = (MultiSelectListPreference) findPreference(getString(R.string.key_category_lock));

            // finish() does not stop this method; it goes on building the list and needs
            // globalCategoryFullList to be non-null.
            if(TheApp.globalChannelList.size() == 0){
                Toast.makeText(getActivity(), "No Data Available", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }


            // Values are category ids as strings and entries are their names, index-aligned so the
            // i-th label maps to the i-th id.
            String values[] = new String[TheApp.globalCategoryFullList.size()];
            String entries[] = new String[TheApp.globalCategoryFullList.size()];

            Category category;
            for (int i=0; i < TheApp.globalCategoryFullList.size(); i++){

                category = TheApp.globalCategoryFullList.get(i);
                entries[i] = category.getCategoryName();
                values[i] = String.valueOf(category.getCategoryId());

            }

            multiSelectListPreferenceLive.setEntries(entries);
            multiSelectListPreferenceLive.setEntryValues(values);
            multiSelectListPreferenceLive.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // The first call to this listener does not set isModified. skippedChanges is
                    // shared with the language listener, so whichever of them fires first uses up
                    // the skip.
                    if(skippedChanges == 0){
                        skippedChanges++;
                    }else{
                        isModified = true;
                    }
                    return true;
                }
            });

            MultiSelectListPreference multiSelectListPreferenceVod = (MultiSelectListPreference) findPreference(getString(R.string.key_vod_category_lock));

            // Same as above: finishing does not return, so globalMovieCategoryFullList is still
            // read.
            if(TheApp.globalMovieList.size() == 0){
                Toast.makeText(getActivity(), "No Data Available", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }

            String valuesVod[] = new String[TheApp.globalMovieCategoryFullList.size()];
            String entriesVod[] = new String[TheApp.globalMovieCategoryFullList.size()];

            for (int i=0; i < TheApp.globalMovieCategoryFullList.size(); i++){
                category = TheApp.globalMovieCategoryFullList.get(i);
                entriesVod[i] = category.getCategoryName();
                valuesVod[i] = String.valueOf(category.getCategoryId());

            }

            multiSelectListPreferenceVod.setEntries(entriesVod);
            multiSelectListPreferenceVod.setEntryValues(valuesVod);
            multiSelectListPreferenceVod.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // No callback fires for this list while the screen is set up, so every call
                    // is a change.
                    isModified = true;
                    return true;
                }
            });

            Preference preferenceTabSettings = findPreference(getString(R.string.key_tab_order));
            Preference preferenceTabSettingsVod = findPreference(getString(R.string.key_vod_tab_order));

            // Tab reordering relies on dragging, so on devices without a touchscreen both entries
            // are removed from the screen.
            if (!(getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))) {
                getPreferenceScreen().removePreference(preferenceTabSettings);
                getPreferenceScreen().removePreference(preferenceTabSettingsVod);
            }
            else{
                preferenceTabSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), TabOrderingActivity.class);
                        intent.putExtra("live", 1);
                        // Request code 98 is for live tabs and 99 for VOD tabs, matched in
                        // onActivityResult below.
                        startActivityForResult(intent, 98);
                        // Returning false leaves the click to the preference's default handling as
                        // well.
                        return false;
                    }
                });

                preferenceTabSettingsVod.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity(), TabOrderingActivity.class);
                        intent.putExtra("live", 0);
                        startActivityForResult(intent, 99);
                        return false;
                    }
                });
            }

            // Each bind call below runs the summary listener once at once, and the language bind
            // is what uses up the skip at start-up.
            bindPreferenceSummaryToValue(findPreference(getString(R.string.key_default_player)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.key_default_language)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.key_time_format)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.key_default_stream_format)));

        }

        /**
         * A preference value change listener that updates the preference's summary
         * to reflect its new value.
         */
        Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String stringValue = value.toString();

                // The language is applied only after the first call, so the start-up bind does not
                // reset the locale or mark the settings changed.
                if (preference.getKey().equals(getString(R.string.key_default_language))) {
                    if (skippedChanges == 0){
                        skippedChanges++;
                    }else{
                        LocaleHelper.setLocale(getActivity(), value.toString());
                        isModified = true;
                    }
                }

                if (preference instanceof ListPreference) {
                    // For list preferences, look up the correct display value in
                    // the preference's 'entries' list (since they have separate labels/values).
                    ListPreference listPreference = (ListPreference) preference;
                    int prefIndex = listPreference.findIndexOfValue(stringValue);
                    // A stored value missing from the entries, such as an empty string, clears the
                    // summary rather than showing a raw value.
                    if (prefIndex >= 0) {
                        preference.setSummary(listPreference.getEntries()[prefIndex]);
                    } else {
                        preference.setSummary(null);
                    }

                } else {
                    // For all other preferences, set the summary to the value's
                    // simple string representation.
                    preference.setSummary(stringValue);
                }

                return true;
            }
        };

        /**
         * Binds a preference's summary to its value. More specifically, when the
         * preference's value is changed, its summary (line of text below the
         * preference title) is updated to reflect the value. The summary is also
         * immediately updated upon calling this method. The exact display format is
         * dependent on the type of preference.
         *
         * @see #sBindPreferenceSummaryToValueListener
         */
        private void bindPreferenceSummaryToValue(Preference preference) {
            // Set the listener to watch for value changes.
            preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

            // Trigger the listener immediately with the preference's
            // current value.
            if (preference instanceof CheckBoxPreference) {
                // Checkbox values are stored as booleans, so reading them with getString would
                // throw a ClassCastException.
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        PreferenceManager
                                .getDefaultSharedPreferences(preference.getContext())
                                .getBoolean(preference.getKey(), false));

            }
            else {
                // Missing string values default to "", which gives the listener an empty summary.
                sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                        PreferenceManager
                                .getDefaultSharedPreferences(preference.getContext())
                                .getString(preference.getKey(), ""));

            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Both tab-ordering results set isModified, including VOD ordering, since only
            // isModified triggers the MainActivity relaunch.
            if(requestCode == 98 && resultCode == RESULT_OK){
                isModified = true;
            }else if(requestCode == 99 && resultCode == RESULT_OK){
                isModified = true;
            }
        }
    }


}
