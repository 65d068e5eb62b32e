/*
 * Robolectric tests of the font list: importing through the document picker or by path, rejecting
 * non-fonts, renaming and deleting. Each test checks the files left under files/flipfonts through
 * Commands on the same application, so the number of files in the xml folder is the number of
 * fonts.
 */
package com.peltaren.flipfont;

import static com.peltaren.flipfont.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FontListTest {
    private final Commands commands = new Commands(RuntimeEnvironment.getApplication());

    /**
     * A .ttf name with text inside, so rejecting it can't rest on the extension.
     */
    private File notFont() throws IOException {
        File file = File.createTempFile("notfont", ".ttf");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("This is not a font.\n");
        }
        return file;
    }

    private static Intent documents(File... files) {
        // The first Uri creates the ClipData and the rest are added as items, so at least one file
        // is needed; the data Uri stays unset.
        ClipData clipData = ClipData.newRawUri("fonts", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clipData.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent result = new Intent();
        result.setClipData(clipData);
        return result;
    }

    /**
     * Asserts that exactly one font exists, then turns its XML name back into the key.
     */
    private String onlyKey() {
        String[] xmls = commands.getXmlDirPath().list();
        assertEquals(1, xmls.length);
        return xmls[0].replace(".xml", "");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstStartUnpacksTheTemplateAndLaterStartsListTheFonts() {
        assertFalse(commands.getXmlDirPath().exists());
        MainActivity activity = start();
        assertTrue(commands.getXmlDirPath().isDirectory());
        assertTrue(commands.getFilePath("flipfonts/template.apk").isFile());
        assertTrue(rows(activity).isEmpty());
        pickFonts(activity, document(TTF));

        // A second activity reads the fonts back from disk, not from the first one's memory.
        MainActivity again = start();
        assertEquals("[DejaVuSans]", rows(again).toString());
        ListView listView = again.findViewById(R.id.listView1);
        TextView row = (TextView) listView.getAdapter().getView(0, null, listView);
        // In NATIVE graphics mode the row can carry a typeface built from the imported file, so it
        // differs from the default.
        assertNotEquals(Typeface.DEFAULT, row.getTypeface());
    }

    @Test
    public void importsOneTtfOrOtfFont() {
        MainActivity activity = start();
        Intent request = pickFonts(activity, document(TTF));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        String key = onlyKey();
        assertEquals("DejaVuSans", commands.getDisplayName(key));
        // The copy under the key's .ttf name has the source's size.
        assertEquals(TTF.length(), commands.getFontPath(key).length());

        pickFonts(activity, document(OTF));
        assertEquals("[DejaVuSans, FreeSans]", rows(activity).toString());
        // Each import writes its own XML, so the two keys don't collide.
        assertEquals(2, commands.getXmlDirPath().list().length);
    }

    @Test
    public void aFileThatIsNoFontIsRejected() throws IOException {
        MainActivity activity = start();
        pickFonts(activity, document(notFont()));
        // The rejection is reported by a toast and leaves no XML behind.
        assertEquals(activity.getString(R.string.not_font), ShadowToast.getTextOfLatestToast());
        assertTrue(rows(activity).isEmpty());
        assertEquals(0, commands.getXmlDirPath().list().length);
    }

    @Test
    public void importsSeveralFontsAtOnce() {
        MainActivity activity = start();
        pickFonts(activity, documents(TTF, OTF));
        assertEquals("[DejaVuSans, FreeSans]", rows(activity).toString());
        assertEquals(2, commands.getXmlDirPath().list().length);
    }

    @Test
    public void severalFontsStopAtTheFirstThatIsNoFont() throws IOException {
        MainActivity activity = start();
        // The non-font in the middle ends the import: the font before it is kept, the one after it
        // isn't added.
        pickFonts(activity, documents(TTF, notFont(), OTF));
        assertEquals("[DejaVuSans]", rows(activity).toString());
        assertEquals(1, commands.getXmlDirPath().list().length);
    }

    @Test
    public void renameRewritesTheXmlAndKeepsThePlace() {
        MainActivity activity = start();
        pickFonts(activity, documents(TTF, OTF));
        ListView listView = activity.findViewById(R.id.listView1);
        // Position 1 is the second row; its click opens the rename dialog filled with the current
        // name.
        listView.performItemClick(null, 1, 1);
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText1);
        assertEquals("FreeSans", name.getText().toString());
        // The & checks that the name survives being written into the XML and read back.
        name.setText("Free & Easy");
        clickOk();
        finishTask();
        assertEquals("[DejaVuSans, Free & Easy]", rows(activity).toString());

        // OK with the first row's name unchanged must still dismiss the rename dialog, the latest
        // one.
        listView.performItemClick(null, 0, 0);
        clickOk();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A fresh start shows the new name, so it was saved to disk, not only to the list.
        assertTrue(rows(start()).contains("Free & Easy"));
    }

    @Test
    public void deleteRemovesTheRowAndItsFiles() throws InterruptedException {
        MainActivity activity = start();
        pickFonts(activity, document(TTF));
        String key = onlyKey();
        ListView listView = activity.findViewById(R.id.listView1);
        // The listener is called directly with no view, since the row view isn't needed to start a
        // delete.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        clickOk();
        // The list lays out anew while the task runs, once it has deleted the files.
        for (int i = 0; i < 600 && commands.getFontPath(key).exists(); i++) {
            // Polls up to 600 times 10 ms until the font file is gone, the sign that the task has
            // deleted it.
            Thread.sleep(10);
        }
        // One pixel more height makes the bounds change, so the ListView really lays out again and
        // picks up the emptied adapter.
        listView.layout(0, 0, listView.getWidth(), listView.getHeight() + 1);
        finishTask();
        assertTrue(rows(activity).isEmpty());
        assertFalse(commands.getXmlPath(key).exists());
        assertFalse(commands.getFontPath(key).exists());
    }

    @Test
    public void aFontByPathNeedsADisplayName() {
        MainActivity activity = start();
        // A result with a path extra instead of a Uri goes, under request code 1, to the by-path
        // import, which asks for a display name.
        Intent result = new Intent().putExtra("path", TTF.getPath());
        activity.onActivityResult(1, Activity.RESULT_OK, result);
        // OK with the name field left empty is refused with a toast and adds nothing.
        clickOk();
        assertEquals(activity.getString(R.string.input_diplayName), ShadowToast.getTextOfLatestToast());
        assertEquals(0, commands.getXmlDirPath().list().length);

        // The same result again reopens the dialog for a second try.
        activity.onActivityResult(1, Activity.RESULT_OK, result);
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText1);
        name.setText("My Sans");
        clickOk();
        finishTask();
        assertEquals("[My Sans]", rows(activity).toString());
        assertEquals(TTF.length(), commands.getFontPath(onlyKey()).length());
    }
}
