/*
 * Hosts the settings screen in the window's content view.
 */
package com.peltaren.flipfont;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows SettingsFragment; its licenses entry replaces it with LicensesFragment.
 */
public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-null bundle means the fragment manager restores its fragments itself, so adding
        // one again would stack a second SettingsFragment.
        if (bundle == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
