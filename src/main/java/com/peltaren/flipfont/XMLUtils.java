/*
 * Fills a font XML template by replacing placeholder tokens line by line, and reads the display
 * name back out of such XML. The name is escaped on the way in and unescaped on the way out.
 */
package com.peltaren.flipfont;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

public class XMLUtils
{
    private static String unescapeXml(String xml)
    {
        // &amp; is undone after &lt; and &gt;, so "&amp;lt;" ends as the text "&lt;", not "<".
        return xml
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&amp;", "&")
        .replace("&quot;", "\"")
        .replace("&apos;", "'");
    }

    /**
     * Each of the five special characters is replaced one character at a time, so input already
     * holding "&amp;" becomes "&amp;amp;" and comes back unchanged from unescapeXml.
     */
    private static String escapeXml(String unsafeCharacters)
    {
        StringBuilder out = new StringBuilder();
        for (char c : unsafeCharacters.toCharArray())
        {
            switch (c)
            {
                case '<': out.append("&lt;");break;
                case '>': out.append("&gt;");break;
                case '&': out.append("&amp;");break;
                case '"': out.append("&quot;");break;
                case '\'': out.append("&apos;");break;
                default: out.append(c);break;
            }
        }

        return out.toString();
    }

    public static void generateXml(String fontFileBasename, String displayName, InputStream template, OutputStream out)
    throws IOException
    {
        // Closing the writer and reader here also closes the caller's out and template streams.
        try (
        InputStreamReader templateReader = new InputStreamReader(template);
        BufferedReader templateBufferedReader = new BufferedReader(templateReader);
        PrintWriter outWriter = new PrintWriter(out);
        )
        {
            String line;
            while ((line = templateBufferedReader.readLine()) != null)
            {
                // The file name gets ".ttf" appended but, unlike the display name, is not escaped;
                // basename "Serif" yields "Serif.ttf".
                line = line.
                replace("___displayname___", escapeXml(displayName)).
                replace("___filename___", fontFileBasename + ".ttf");

                outWriter.println(line);
            }
        }
    }

    public static String getDisplayName(InputStream xml) throws IOException
    {
        try (
        InputStreamReader xmlReader = new InputStreamReader(xml);
        BufferedReader xmlBufferedReader = new BufferedReader(xmlReader);
        )
        {
            String line;
            while ((line = xmlBufferedReader.readLine()) != null)
            {
                // Only the first line mentioning displayname is used, and the value must sit on
                // that same line.
                if (line.contains("displayname"))
                {
                    // The value starts two characters past the first '=' and runs to the line's
                    // last quote, so displayname="A&amp;B" gives "A&B".
                    int x = line.indexOf("=");
                    int y = line.lastIndexOf("\"");

                    return unescapeXml(line.substring(x + 2, y));
                }
            }
        }
        // Reached only when no line contains displayname, including when the stream is empty.
        return null;
    }

}
