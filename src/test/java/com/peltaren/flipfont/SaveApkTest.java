/*
 * Robolectric tests of saving the font package. With fonts added, the save button leads through an
 * OK dialog to the create-document picker, and the chosen file receives a signed package; without
 * fonts nothing is started. The last test checks that the FileProvider authority covers the
 * external cache file ApkGenerator writes.
 */
package com.peltaren.flipfont;

import static com.peltaren.flipfont.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.android.apksig.ApkVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class SaveApkTest {
    private final Commands commands = new Commands(RuntimeEnvironment.getApplication());

    @Test
    public void savesASignedPackageWithEveryFont() throws Exception {
        MainActivity activity = start();
        pickFonts(activity, document(TTF));
        pickFonts(activity, document(OTF));
        activity.findViewById(R.id.button2).performClick();
        // OK on the dialog opens the picker for where to save.
        clickOk();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        File saved = File.createTempFile("saved", ".apk");
        // A temp file's Uri serves as the picked destination; finishTask then waits for the
        // package to be built and written.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, document(saved));
        finishTask();

        assertEquals(activity.getString(R.string.apk_saved_successfully), ShadowToast.getTextOfLatestToast());
        // apksig checks the signature of the saved copy, so it was written whole.
        assertTrue(new ApkVerifier.Builder(saved).build().verify().isVerified());
        try (ZipFile zip = new ZipFile(saved)) {
            assertNotNull(zip.getEntry("AndroidManifest.xml"));
            // Every key on disk must appear in the package as its assets/xml and assets/fonts
            // entries, with the same display name and size.
            for (String key : commands.getXmlDirPath().list()) {
                key = key.replace(".xml", "");
                String name = XMLUtils.getDisplayName(zip.getInputStream(zip.getEntry("assets/xml/" + key + ".xml")));
                assertEquals(commands.getDisplayName(key), name);
                // getSize is the entry's uncompressed size, so it equals the font file's length.
                assertEquals(commands.getFontPath(key).length(), zip.getEntry("assets/fonts/" + key + ".ttf").getSize());
            }
        }
    }

    @Test
    public void savingNeedsAFont() {
        MainActivity activity = start();
        activity.findViewById(R.id.button2).performClick();
        assertEquals(activity.getString(R.string.please_add_font), ShadowToast.getTextOfLatestToast());
        // Without fonts the toast is the only response and no picker is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theInstallProviderServesTheBuiltPackage() {
        File apk = commands.getExCachePath("flipfonts.apk");
        // getUriForFile fails when the file's directory isn't among the provider's paths, so
        // getting a Uri back is the check; the file need not exist.
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.peltaren.flipfont.provider", apk);
        assertEquals("com.peltaren.flipfont.provider", uri.getAuthority());
    }
}
