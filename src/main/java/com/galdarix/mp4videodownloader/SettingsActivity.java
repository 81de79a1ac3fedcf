/*
 * Shows the preference screen built from R.xml.preferences and points it at a named preferences
 * file instead of the default one.
 */
package com.galdarix.mp4videodownloader;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: the save directory (pref_dir) and the start notification (pref_notification), kept in
 * the pref_appname preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource, because the preferences are bound to
        // whichever store is chosen at that moment; recyclerview reads the same store.
        getPreferenceManager().setSharedPreferencesName(getString(R.string.pref_appname));
        addPreferencesFromResource(R.xml.preferences);
    }
}
