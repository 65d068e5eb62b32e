package com.peltaren.flipfont;

/**
 * One added font: its key, the millisecond string that names its XML and font files, and the
 * name shown in the list.
 */
public class FontFile {
    private final String fileName;
    private final String displayName;

    public FontFile(String fileName, String displayName) {
        this.fileName = fileName;
        this.displayName = displayName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
