/*
 * Stand-in for the Play APK-expansion zip_file library: reads the entries of an expansion file by name,
 * handed on to java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final ZipFile zip;

    public ZipResourceFile(String zipFileName) throws IOException {
        zip = new ZipFile(zipFileName);
    }

    /**
     * The uncompressed bytes of the entry, or null when there is no such entry. available() gives the whole
     * remaining length, as for a stored entry.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = zip.getEntry(assetPath);
        if (entry == null) return null;
        try (InputStream in = zip.getInputStream(entry)) {
            return new ByteArrayInputStream(in.readAllBytes());
        }
    }
}
