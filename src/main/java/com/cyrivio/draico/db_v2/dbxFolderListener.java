package com.cyrivio.draico.db_v2;

import java.util.EventListener;

/**
 * Listener interface
 */
public interface dbxFolderListener extends EventListener {
    /**
     * The dbxEventOccurred method receives a dbxFileChangedEvent
     *
     * @param e the event
     */
    void dbxEventOccurred(final dbxFileChangedEvent e,boolean calledFromDropboxFile);

}
