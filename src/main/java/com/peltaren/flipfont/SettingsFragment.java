/*
 * Shows the preference screen loaded from the preferences XML resource and fills the version
 * entry's summary with the app's version name. It also sets the activity title each time the
 * fragment resumes.
 */
package com.peltaren.flipfont;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat
{
    private final String KEY_VERSION = "version";
    Commands commands;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        commands = new Commands(getContext());

        Preference versionPreference = findPreference(KEY_VERSION);

        // The lookup returns null if the resource has no preference with this key, and then no
        // summary is set.
        if (versionPreference != null)
        {
            versionPreference.setSummary(commands.getAppVersionName());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        getActivity().setTitle(R.string.settings);
    }
}
