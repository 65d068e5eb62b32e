/*
 * Shows the license preference screen and opens a license text in a scrolling dialog when an entry
 * is clicked. onCreatePreferences registers this fragment as the click listener on the apache20
 * category and on each preference inside it, and onPreferenceClick picks the asset file from the
 * clicked preference's parent key.
 */
package com.peltaren.flipfont;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import java.io.IOException;

public class LicensesFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
	private final String KEY_APACHE20 = "apache20";
	private Commands commands;

	@Override
	public void onCreatePreferences(Bundle bundle, String s) {
		commands = new Commands(getContext());
		setPreferencesFromResource(R.xml.licenses, s);
		PreferenceCategory apache20 = findPreference(KEY_APACHE20);
		apache20.setOnPreferenceClickListener(this);
		for(int i = 0; i < apache20.getPreferenceCount(); i++) {
			apache20.getPreference(i).setOnPreferenceClickListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.license);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		try {
			// For a preference inside the apache20 category the parent key is apache20, so the
			// asset read is licenses/apache20.txt.
			String license = commands.getTextFromAssets("licenses/" + preference.getParent().getKey() + ".txt");
			TextView textView = new TextView(getContext());
			textView.setText(license);
			ScrollView scrollView = new ScrollView(getContext());
			scrollView.addView(textView);
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setView(scrollView);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
		} catch (IOException e) {
			e.printStackTrace();
			// Returning false on an unreadable asset reports the click as not handled, and no
			// dialog appears.
			return false;
		}
		return true;
	}
}
