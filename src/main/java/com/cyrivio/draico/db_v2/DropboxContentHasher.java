/*
 * Implements a MessageDigest with two SHA-256 digests: one for the current block and one over the
 * finished block hashes in order. Updates fill the block up to BLOCK_SIZE. A full block is folded
 * into the overall digest only when more input arrives, or in engineDigest, which also folds a
 * partial last block.
 */
package com.cyrivio.draico.db_v2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Dropbox's content hash: the input is cut into blocks of 4 MiB, each block is hashed with SHA-256, and the
 * digest is the SHA-256 of those block hashes one after another.
 */
public class DropboxContentHasher extends MessageDigest {
    static final int BLOCK_SIZE = 4 * 1024 * 1024;
    private final MessageDigest overall = sha256();
    private final MessageDigest block = sha256();
    private int blockPos;

    public DropboxContentHasher() {
        super("Dropbox-Content-Hash");
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    protected void engineUpdate(byte input) {
        engineUpdate(new byte[] { input }, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        // A full block is flushed only here, when more input arrives. Input that ends exactly on a
        // block boundary is therefore flushed in engineDigest instead. For example, 4 MiB + 1 byte
        // flushes the first block only when the extra byte comes in.
        while (len > 0) {
            if (blockPos == BLOCK_SIZE) {
                overall.update(block.digest());
                blockPos = 0;
            }
            int n = Math.min(len, BLOCK_SIZE - blockPos);
            block.update(input, offset, n);
            blockPos += n;
            offset += n;
            len -= n;
        }
    }

    @Override
    protected byte[] engineDigest() {
        // With no input at all, no block hash is added, so the result is the SHA-256 of nothing.
        // Both digest() calls reset their digests, ready for the next use.
        if (blockPos > 0) overall.update(block.digest());
        blockPos = 0;
        return overall.digest();
    }

    @Override
    protected void engineReset() {
        block.reset();
        overall.reset();
        blockPos = 0;
    }

    @Override
    protected int engineGetDigestLength() {
        return 32;
    }
}
