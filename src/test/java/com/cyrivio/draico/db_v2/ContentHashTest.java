/*
 * Checks the content hash that mDbxFile.calculateNewHash computes for a file on disk, against
 * fixed strings and against a block-by-block SHA-256 built here. Also checks that
 * mDbxFileSystem.getMDataFromJson reads back the text form of FileMetadata, and refuses text that
 * lacks a revision.
 */
package com.cyrivio.draico.db_v2;

import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.v2.files.FileMetadata;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/** The content hash that sync compares with the server's, and the saved metadata that sync reads back. */
public class ContentHashTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * TemporaryFolder gives each call a new file and removes it after the test.
     */
    private String hashOf(byte[] data) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return mDbxFile.calculateNewHash(f.getPath());
    }

    @Test
    public void hashesMatchDropboxsKnownValues() throws Exception {
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", hashOf(new byte[0]));
        assertEquals("4f8b42c22dd3729b519ba6f68d2da7cc5b2d606d05daed5ad5128cc03e6c6358", hashOf("abc".getBytes("UTF-8")));
    }

    @Test
    public void aFileOverOneBlockHashesEachBlock() throws Exception {
        // 4 MiB plus 3 bytes makes two blocks: 4,194,304 bytes and 3 bytes.
        byte[] data = new byte[4 * 1024 * 1024 + 3];
        Arrays.fill(data, (byte) 7);
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] first = sha.digest(Arrays.copyOf(data, 4 * 1024 * 1024));
        byte[] second = sha.digest(Arrays.copyOfRange(data, 4 * 1024 * 1024, data.length));
        // digest() resets the MessageDigest, so the same instance then hashes the two block
        // digests joined. The hex of that hash is the expected value.
        sha.update(first);
        sha.update(second);
        assertEquals(mDbxFile.hex(sha.digest()), hashOf(data));
    }

    @Test
    public void savedMetadataReadsBackAsTheSameFile() throws Exception {
        FileMetadata md = FileMetadata.newBuilder("a.xlsx", "id:abc", new Date(1577934245000L), new Date(1577934300000L), "015a1b2c3d4e5f601", 3)
                .withPathLower("/lists/a.xlsx").withPathDisplay("/Lists/a.xlsx").withContentHash(hashOf("abc".getBytes("UTF-8"))).build();
        // Passes only if every field, the hash of "abc" included, survives the round trip through
        // toStringMultiline.
        assertEquals(md, mDbxFileSystem.getMDataFromJson(md.toStringMultiline()));
    }

    @Test(expected = JsonReadException.class)
    public void metadataWithoutARevisionIsRefused() throws Exception {
        // The JSON has a name, an id and a size but no revision or dates, and the read must throw.
        mDbxFileSystem.getMDataFromJson("{\".tag\":\"file\",\"name\":\"a.xlsx\",\"id\":\"id:1\",\"size\":3}");
    }
}
