/*
 * Packs a temporary folder with compressFolder's last argument false, unpacks the zip into the
 * same archives folder and checks that sub/a.txt lies directly under it, with no folder of the
 * source's name in between.
 */
package com.cyrivio.draico.zip;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/** A folder packed without its own name comes back, unpacked, as its contents. */
public class JL_ZipperTest {

    @Test
    public void aFolderCompressedWithoutItsNameUnpacksToItsContents() throws Exception {
        File source = Files.createTempDirectory("Lists").toFile();
        new File(source, "sub").mkdir();
        Files.write(new File(source, "sub/a.txt").toPath(), "words".getBytes());
        File archives = Files.createTempDirectory("archives").toFile();
        // The zip is still named after the source folder, as the next step expects.
        JL_Zipper.compressFolder(source, archives, false);
        JL_Zipper.decompressFolder(new File(archives, source.getName() + ".zip"), archives);
        assertEquals("words", new String(Files.readAllBytes(new File(archives, "sub/a.txt").toPath())));
    }
}
