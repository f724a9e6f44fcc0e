package com.cyrivio.draico.db_v2;

import java.util.EventObject;

/**
 * File changed event class
 */
public class dbxFileChangedEvent extends EventObject {
    /**
     * Identifier of the changed file; SyncFileTask passes the source file's getId.
     */
    String fileID;

    /**
     * Constructor
     *
     * @param source The source object
     * @param fileID the file ID
     */
    dbxFileChangedEvent(Object source, String fileID) {

        super(source);
        this.fileID = fileID;
    }
}
