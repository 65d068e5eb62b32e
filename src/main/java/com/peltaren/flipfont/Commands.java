package com.peltaren.flipfont;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's files: the font package tree under files/flipfonts (assets/xml/KEY.xml and
 * assets/fonts/KEY.ttf beside the unpacked template.apk), the external cache, and the assets.
 */
public class Commands {
    private final Context context;

    public Commands(Context context) {
        this.context = context;
    }

    public File getFilePath(String path) {
        return new File(context.getFilesDir(), path);
    }

    public File getXmlDirPath() {
        return getFilePath("flipfonts/assets/xml");
    }

    public File getXmlPath(String fileName) {
        return new File(getXmlDirPath(), fileName + ".xml");
    }

    /**
     * The ".ttf" name is the one XMLUtils.generateXml writes into the XML, for OTF fonts too.
     */
    public File getFontPath(String fileName) {
        return getFilePath("flipfonts/assets/fonts/" + fileName + ".ttf");
    }

    public File getExCachePath(String fileName) {
        return new File(context.getExternalCacheDir(), fileName);
    }

    /**
     * Unpacks template.apk from the assets and makes the font folders. The xml folder comes last,
     * because MainActivity takes it as the sign that this has been done.
     */
    public void loadTemplate() {
        getFilePath("flipfonts/assets/fonts").mkdirs();
        try {
            if (copyFileFromIs(context.getAssets().open("template.apk"), getFilePath("flipfonts/template.apk"))) {
                getXmlDirPath().mkdirs();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void generateXml(String fileName, String displayName) {
        try {
            XMLUtils.generateXml(fileName, displayName, context.getAssets().open("template.xml"),
                    new FileOutputStream(getXmlPath(fileName)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when the font's XML can't be read or names no display name.
     */
    public String getDisplayName(String fileName) {
        try {
            return XMLUtils.getDisplayName(new FileInputStream(getXmlPath(fileName)));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean copyFile(File src, File dst) {
        try {
            return copyFileFromIs(new FileInputStream(src), dst);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean copyFileFromIs(InputStream is, File dst) {
        try {
            return copyFileFromIsToOs(is, new FileOutputStream(dst));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies everything and closes both streams. False when reading or writing fails.
     */
    public boolean copyFileFromIsToOs(InputStream is, OutputStream os) {
        try (InputStream in = is; OutputStream out = os) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public byte[] readAsset(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!copyFileFromIsToOs(context.getAssets().open(path), out)) {
            throw new IOException("can't read " + path);
        }
        return out.toByteArray();
    }

    public String getTextFromAssets(String path) throws IOException {
        return new String(readAsset(path), StandardCharsets.UTF_8);
    }

    /**
     * Shows the help text from the assets, read as HTML.
     */
    public void setHtmlToTextView(TextView textView) {
        try {
            textView.setText(HtmlCompat.fromHtml(getTextFromAssets("help.html"), HtmlCompat.FROM_HTML_MODE_LEGACY));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getAppVersionName() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
