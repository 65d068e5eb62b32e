/*
 * Reads a font file's name with FontBox, first parsing it as TrueType and, if that yields no name,
 * as OpenType. Each attempt opens the file anew and closes it, and an IOException is logged and
 * becomes null, so loadFontName returns null only when neither parse produces a name.
 */
package com.peltaren.flipfont;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;

public class FontUtils {

    public static String getTTFFontName(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            TrueTypeFont ttf = new TTFParser().parseEmbedded(fis);
            return ttf.getName();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getOTFFontName(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            TrueTypeFont otf = new OTFParser().parseEmbedded(fis);
            return otf.getName();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String loadFontName(File file) {
        String name = getTTFFontName(file);
        if(name != null) {
            return name;
        }
        return getOTFFontName(file);
    }

}
