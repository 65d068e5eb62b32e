/*
 * Writes a ZIP archive in which every entry is stored uncompressed, with each entry's data padded
 * to start at a 4-byte offset. Callers either add files from disk, walking directories recursively
 * and naming entries by their path under basePath, or copy the file entries of another ZIP stream.
 * Both routes end in addFileToZipImpl, which advances the shared position counter. close must be
 * called to write the archive's central directory.
 */
package com.peltaren.flipfont;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipArchiver implements AutoCloseable
{
    private final String basePath;
    private final ZipOutputStream zos;
    private final FileOutputStream fos;
    /**
     * Byte offset where the next local file header will start. It counts header, name, extra field
     * and data, which matches the output because stored entries are written without data
     * descriptors.
     */
    private long position = 0;

    public ZipArchiver(String zipPath, String basePath)
    throws IOException
    {
        this.basePath = new File(basePath).getCanonicalPath();
        fos = new FileOutputStream(zipPath);
        zos = new ZipOutputStream(fos);
    }

    public void addFile(File file)
    throws IOException
    {
        if (file.isDirectory())
        {
            File[] directoryListing = Objects.requireNonNull(file.listFiles());
            for (File subdirFile : directoryListing)
            {
                addFile(subdirFile);
            }
        }
        else
        {
            addFileToZip(file);
        }
    }

    public void addFilesFromZip(InputStream zis)
    throws IOException
    {
        try (
        ZipInputStream zipInputStream = new ZipInputStream(zis);
        )
        {
            while (true)
            {
                ZipEntry entry = zipInputStream.getNextEntry();

                if (entry == null) { break; }

                if (entry.isDirectory()) { continue; }

                // The source entry's header must give its size and CRC, because a stored entry
                // needs both before its data. An entry with no extra field has none to keep.
                byte[] extra = entry.getExtra() != null ? entry.getExtra() : new byte[0];
                addFileToZipImpl(zipInputStream, entry.getName(), entry.getSize(), entry.getCrc(), extra);
            }
        }
    }

    private String getRelativePath(File file)
    throws IOException
    {
        String filePath = file.getCanonicalPath();

        // The file must lie strictly below basePath: with base /data/f, /data/f/a/b.ttf becomes
        // a/b.ttf, while /data/fx/c.ttf or the base itself throws.
        if (!filePath.startsWith(basePath + "/"))
        {
            throw new IOException();
        }

        return filePath.substring(basePath.length() + 1);
    }

    private long calculateCrc(File file)
    throws IOException
    {
        long crcValue;
        // The whole file is read once here just to get the CRC, since a stored entry needs it
        // before its data is written; the copy then reads the file a second time.
        try (CheckedInputStream cis = new CheckedInputStream(new FileInputStream(file), new CRC32()))
        {
            byte[] buffer = new byte[1024];

            while(cis.read(buffer) != -1){}

            crcValue = cis.getChecksum().getValue();
        }

        return crcValue;
    }

    private void addFileToZip(File file)
    throws IOException
    {
        try (
        FileInputStream fis = new FileInputStream(file);
        )
        {
            addFileToZipImpl(fis, getRelativePath(file), file.length(), calculateCrc(file), new byte[0]);
        }
    }

    // Stores the entry uncompressed and pads its extra field so that
    // the entry data starts on a 4-byte boundary within the archive
    private void addFileToZipImpl(InputStream is, String zipEntryName, long expectedSize, long expectedCRC, byte[] entryExtra)
    throws IOException
    {
        int length;
        byte[] buffer = new byte[1024];

        ZipEntry entry = new ZipEntry(zipEntryName);

        entry.setMethod(ZipEntry.STORED);

        entry.setSize(expectedSize);
        entry.setCrc(expectedCRC);

        long fileNameLength = zipEntryName.getBytes(StandardCharsets.UTF_8).length;

        long extraFieldLength = entryExtra.length;

        // LOCHDR is the size of the fixed part of a local file header
        long skipped = position + ZipEntry.LOCHDR + fileNameLength;
        // Example: position 0, LOCHDR 30 and an 11-byte name give skipped 41. With no extra bytes,
        // 41 % 4 is 1, so padding is 3 and the data starts at offset 44.
        int padding = (4 - ((int) (skipped + extraFieldLength) % 4)) % 4;
        extraFieldLength += padding;

        // because of padding
        byte[] newExtra = new byte[(int) extraFieldLength];

        // The source extra bytes come first, and the padding bytes after them stay zero.
        System.arraycopy(entryExtra, 0, newExtra, 0, entryExtra.length);
        entry.setExtra(newExtra);

        zos.putNextEntry(entry);

        while((length = is.read(buffer)) != -1)
        {
            zos.write(buffer, 0, length);
        }

        // For stored entries ZipOutputStream checks the written byte count and CRC against the
        // values set above and throws a ZipException if they differ.
        zos.closeEntry();

        position += ZipEntry.LOCHDR + fileNameLength + extraFieldLength + expectedSize;
    }

    @Override
    public void close()
    throws Exception
    {
        if (zos != null)
        {
            // Closing zos writes the central directory and also closes fos beneath it.
            zos.close();
        }

        if (fos != null)
        {
            fos.close();
        }
    }
}
