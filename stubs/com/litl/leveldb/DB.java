/*
 * Stand-in for litl's LevelDB binding for Android (com.litl.leveldb), which no registry serves: the same calls,
 * handed on to the pure Java LevelDB of org.iq80.leveldb. As in the binding, the calls on one DB don't interleave,
 * and a closed DB answers with IllegalStateException.
 */
package com.litl.leveldb;

import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class DB implements Closeable {
    private final File path;
    private org.iq80.leveldb.DB db;

    /** Only keeps the folder; open() opens it, making it when it is missing. */
    public DB(File path) {
        this.path = path;
    }

    public synchronized void open() {
        try {
            db = Iq80DBFactory.factory.open(path, new Options().createIfMissing(true));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (db != null) db.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            db = null;
        }
    }

    public synchronized void put(byte[] key, byte[] value) {
        opened().put(key, value);
    }

    /** The value of the key, or null when the key is absent. */
    public synchronized byte[] get(byte[] key) {
        return opened().get(key);
    }

    public synchronized Iterator iterator() {
        return new Iterator(opened().iterator());
    }

    private org.iq80.leveldb.DB opened() {
        if (db == null) throw new IllegalStateException("DB is not open");
        return db;
    }
}
