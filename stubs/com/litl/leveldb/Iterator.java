/*
 * Stand-in for the key iterator of litl's LevelDB binding for Android, handed on to org.iq80.leveldb: walks the
 * keys in order from the one that seek() reaches.
 */
package com.litl.leveldb;

import org.iq80.leveldb.DBIterator;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public class Iterator implements Closeable {
    private final DBIterator it;
    private Map.Entry<byte[], byte[]> cur;

    Iterator(DBIterator it) {
        this.it = it;
    }

    public void seek(byte[] key) {
        it.seek(key);
        next();
    }

    public boolean isValid() {
        return cur != null;
    }

    public void next() {
        cur = it.hasNext() ? it.next() : null;
    }

    public byte[] getKey() {
        return cur.getKey();
    }

    @Override
    public void close() {
        try {
            it.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
