/*
 * Robolectric tests of MainActivity's buttons and menu: the font settings button, the help dialog,
 * and the settings screen with its version and licenses fragments. Robolectric only records
 * started activities, so settings are opened by building SettingsActivity from the intent
 * MainActivity started.
 */
package com.peltaren.flipfont;

import static com.peltaren.flipfont.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Test
    public void fontSettingsButtonOpensTheFontSettingsOrElseTheDisplaySettings() throws Exception {
        MainActivity activity = start();
        // By default Robolectric doesn't check that a started activity exists, so the first
        // choice, the flipfont list, is what gets recorded.
        activity.findViewById(R.id.button1).performClick();
        assertEquals("com.android.settings.flipfont.FontListProgressActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Now only the display settings exist.
        ComponentName display = new ComponentName("com.android.settings", "com.android.settings.DisplaySettings");
        // Registers only the display settings activity, with its action and the default category,
        // so it alone resolves.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(display);
        IntentFilter filter = new IntentFilter(Settings.ACTION_DISPLAY_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(display, filter);
        // From here starting an activity that doesn't resolve fails, as on a device without the
        // flipfont settings.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.button1).performClick();
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void helpShowsTheHelpText() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        // The help dialog's view is the TextView itself.
        TextView help = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(help.getText().toString().contains("long-press it to delete it"));
    }

    private SettingsActivity openSettings() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static PreferenceFragmentCompat shown(SettingsActivity settings) {
        // Idles first so a pending fragment transaction, such as the one onCreate or the licenses
        // click commits, has run before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsShowTheVersionName() {
        SettingsActivity settings = openSettings();
        PreferenceFragmentCompat fragment = shown(settings);
        assertTrue(fragment instanceof SettingsFragment);
        assertEquals("1.0", fragment.findPreference("version").getSummary());
    }

    @Test
    public void licensesShowTheApacheLicense() {
        SettingsActivity settings = openSettings();
        // The licenses entry puts LicensesFragment in the same container, so shown finds it by the
        // same id.
        shown(settings).findPreference("license").performClick();
        PreferenceFragmentCompat licenses = shown(settings);
        assertTrue(licenses instanceof LicensesFragment);
        PreferenceCategory apache20 = licenses.findPreference("apache20");
        // Index 2 is the category's third preference; its click opens a dialog whose scroll view
        // holds the license text.
        apache20.getPreference(2).performClick();
        ScrollView scrollView = (ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String text = ((TextView) scrollView.getChildAt(0)).getText().toString();
        // The expected text keeps the header's indentation, so the license is shown as written,
        // not reflowed.
        assertTrue(text.contains("Apache License\n                           Version 2.0, January 2004"));
    }
}
