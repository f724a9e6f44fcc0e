/*
 * Base class for word lists stored in files: it holds the file path, the CRC32 of the file as last
 * read or written, and a needUpdate flag meaning in-memory changes are waiting to be saved.
 * updateFromXLSX compares the stored CRC with a fresh one from disk and rereads only when they
 * differ. Subclasses supply reading, saving and the core Collection operations, and guard changes
 * with one lock shared through ListsMetadata. Equality and ordering depend on the path alone.
 */
package com.cyrivio.draico.metadata;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.CRC32;

public abstract class Metadata implements Serializable, Comparable<Metadata>, Collection<Entry> {

    /**
     * Stays null when the file was absent at construction or the empty constructor was used.
     * getOldCRC then gives -1, as getFileCRC does for a missing file.
     */
    private Long crc;

    protected String path;
    /**
     * Set by mutators and setPath, and cleared after a successful read or save.
     */
    protected boolean needUpdate = false;

    /**
     * Reads only when path names a regular file. readFromXLSX runs before the subclass's own field
     * initializers, which run afterwards and can overwrite what it set.
     */
    public Metadata(Context context, String path){
        this.path = path;

        File f = new File(path);
        if (f.isFile()) {
            crc = getFileCRC(f);
            readFromXLSX(context);
        }
    }

    /**
     * Reads without checking the file; a successful read in ListMetadata then replaces the given
     * CRC with the file's current one.
     */
    public Metadata(Context context, String fl_path, Long preread_crc) {
        path = fl_path;

        crc = preread_crc;
        readFromXLSX(context);
    }

    /**
     * Touches no file and leaves crc null.
     */
    public Metadata(String path, boolean empty) { this.path = path; }

    public void setPath(String new_path) {
        path = new_path;
        needUpdate = true;
    }

    public String getPath() {
        return path;
    }

    public abstract void readFromXLSX(Context context);
    /**
     * Returns whether a reread was attempted; with no stored CRC and a missing file both sides are
     * -1, so nothing is read.
     */
    public boolean updateFromXLSX(Context context) {
        boolean updated;
        if ((updated = getNewCRC() != getOldCRC()))
            readFromXLSX(context);
        return updated;
    }
    public abstract void saveToXLSX(Context context);
    public abstract String getName(Context context);
    public abstract Object indexById(String id);
    /**
     * Returns the text after the last separator, or the whole path when there is none, since
     * lastIndexOf gives -1.
     */
    public String getFileName() { return path.substring(path.lastIndexOf(File.separator)+1); }

    public void setNeedUpdate(boolean nmd) { needUpdate = nmd; }

    public boolean needsUpdate() {
        return needUpdate;
    }

    public static long getFileCRC(String fileName){ return getFileCRC(new File(fileName)); }

    /**
     * Feeds the file byte by byte through a buffer. It returns -1 when the file cannot be opened,
     * and the CRC of the bytes read so far after a read error. CRC32 values lie in 0 to 2^32-1, so
     * -1 never matches a real checksum.
     */
    public static long getFileCRC(File fl){
        FileInputStream fis;
        try { fis = new FileInputStream(fl); } catch (FileNotFoundException e){ Log.e("TAG", Log.getStackTraceString(e)); return -1; }
        BufferedInputStream bi = new BufferedInputStream(fis);
        CRC32 crc32 = new CRC32();

        try {
            int cnt;
            while ((cnt = bi.read()) != -1)
                crc32.update(cnt);
            bi.close();
        } catch (IOException e) { Log.e("TAG", Log.getStackTraceString(e)); }

        return crc32.getValue();
    }

    public long getOldCRC(){ return crc != null ? crc : -1; }
    public long getNewCRC(){ return getFileCRC(path); }

    public void updateCRC(Long crc) { this.crc = crc; }
    public void updateCRC(){ this.crc = getNewCRC(); }

    /**
     * One lock for all instances, so operations on different lists also wait for each other.
     */
    protected static Object lock(){ return ListsMetadata.getLock(); }

    // ================================================================================================================================
    //                                          Comparable, equivalence
    // ================================================================================================================================

    public int compareTo(@NonNull Metadata o) {
        // Orders lists by comparing their path strings.
        return o instanceof Metadata ? this.getPath().compareTo(o.getPath()) : 0;
    }

    public boolean equals(Object obj){
        return obj instanceof Metadata ? getPath().equals(((Metadata)obj).getPath()) : super.equals(obj);
    }

    // ================================================================================================================================
    //                                                    Collections compatible
    // ================================================================================================================================

    abstract public int size();
    abstract public boolean isEmpty();
    abstract public boolean contains(Object o);

    @NonNull
    abstract public Iterator<Entry> iterator();

    @NonNull
    public Object[] toArray(){ throw new UnsupportedOperationException("UNSUPPORTED OPERATION!"); }
    public <T> T[] toArray(@NonNull T[] a){ throw new UnsupportedOperationException("UNSUPPORTED OPERATION!"); }

    /**
     * Stops at the first element not contained; an empty collection gives true.
     */
    public boolean containsAll(@NonNull Collection<?> c) {
        boolean coll = true;
        for (Object o : c)
            if (!contains(o)){
                coll = false;
                break;
            }
        return coll;
    }

    abstract public boolean add(Entry entry);
    /**
     * Tries every element even after a failure and returns true only if every add succeeded.
     */
    public boolean addAll(@NonNull Collection<? extends Entry> e) {
        boolean success = true;
        for (Entry ent : e)
            if (!add(ent))
                success = false;
        return success;
    }

    public boolean retainAll(@NonNull Collection<?> c) { throw new UnsupportedOperationException("UNSUPPORTED OPERATION!"); }

    abstract public boolean remove(Object o);
    /**
     * Tries every element even after a failure and returns true only if every remove succeeded.
     */
    public boolean removeAll(@NonNull Collection<?> c) {
        boolean success = true;
        for (Object o : c)
            if (!remove(o))
                success = false;
        return success;
    }
    public void clear(){ throw new UnsupportedOperationException("UNSUPPORTED OPERATION!"); }
}
