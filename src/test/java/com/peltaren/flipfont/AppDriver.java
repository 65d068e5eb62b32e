/*
 * Test helpers that start MainActivity under Robolectric, hand it picked documents as activity
 * results, press dialog buttons and read back the list rows. Both start and pickFonts end in
 * finishTask, so a test sees LoadFontTask's work done before it asserts.
 */
package com.peltaren.flipfont;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Drives MainActivity as a user and the system pickers would, for the tests. */
class AppDriver {
    /**
     * Real font files on the machine that runs the tests; the imports read them from these paths.
     */
    static final File TTF = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
    static final File OTF = new File("/usr/share/fonts/opentype/freefont/FreeSans.otf");

    /** Creates MainActivity and lets its start-up task finish. */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishTask();
        return activity;
    }

    /** Waits until LoadFontTask's spinner, the latest dialog, is dismissed. */
    static void finishTask() {
        // Relies on the spinner being the latest dialog when this is called; a dialog opened later
        // would be waited on instead.
        Dialog spinner = ShadowDialog.getLatestDialog();
        // At most 600 rounds of 50 ms, about 30 seconds: sleeping lets the background thread work,
        // then idling the main looper runs what it posted, such as the dismiss.
        for (int i = 0; i < 600 && spinner.isShowing(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (spinner.isShowing()) {
            throw new AssertionError("the task did not finish");
        }
    }

    /** Taps "+" and hands the picked documents back as ClipData, or one as the data Uri. */
    static Intent pickFonts(MainActivity activity, Intent result) {
        activity.findViewById(R.id.fab).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Delivers the result as if the picker had returned, which runs MainActivity's result
        // handling.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        finishTask();
        return request;
    }

    static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> rows(MainActivity activity) {
        ListView listView = activity.findViewById(R.id.listView1);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Each row view is built afresh from the adapter, so this reads the adapter's data
            // rather than what the ListView has laid out.
            TextView row = (TextView) listView.getAdapter().getView(i, null, listView);
            rows.add(row.getText().toString());
        }
        return rows;
    }

    static Intent document(File file) {
        // A file Uri stands for the picked document; a single pick comes back as the data Uri.
        return new Intent().setData(Uri.fromFile(file));
    }
}
