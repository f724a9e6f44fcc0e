/*
 * Handles change events for single synced files. It fetches the file's current Dropbox metadata,
 * deleted entries included, and downloads the file when the server's client-modified time is newer
 * than the local one. After a download it refreshes local state and sends broadcasts chosen by
 * folder and file name. For a deleted entry it removes the local copy and the mDbxFileSystem
 * entry, re-checks list metadata, and asks for a metadata save with an empty current file when the
 * deleted file was the current list. Any exception is printed and swallowed, so the caller never
 * sees a failure.
 */
package com.cyrivio.draico.db_v2;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.Exercises;
import com.cyrivio.draico.metadata.ListMetadata;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.Date;

public class MdbxListener implements dbxFolderListener {
    private static String TAG = "MdbxListener";
    private Context mContext;
    public MdbxListener(Context ctxt)
    {
        mContext=ctxt;
    }
    @Override
    public void dbxEventOccurred(dbxFileChangedEvent evt, boolean saveOldDbxFiles)
    {
        //State changed for a file
        mDbxFile mdbf = (mDbxFile)evt.getSource();
        // Every event is logged at error level, whatever its outcome.
        Log.e(TAG, "DB event for "+mdbf.getName());
        try
        {
            DbxClientV2 dbc =DBClientFactory.getClient(mContext);
            // withIncludeDeleted(true) makes a removed file come back as DeletedMetadata instead
            // of a lookup error, which is how the deleted branch below is reached.
            Metadata newMD = dbc.files().getMetadataBuilder(mdbf.getDBPath()).withIncludeDeleted(true).start();
            if (newMD instanceof  FileMetadata)
            {
                Date clMod = ((FileMetadata) newMD).getClientModified();
                Date locMod = mdbf.getClientModified();
                // Only a strictly newer server time triggers a download; equal times leave the
                // local copy as it is.
                if (clMod.after(locMod))
                {
                    mdbf.download(saveOldDbxFiles);
                    String folder = mdbf.getFolderName();
                    Intent intent;
                    // Folder names must match exactly, including both slashes. Files in any other
                    // folder are only downloaded.
                    switch (folder)
                    {
                        case "/Lists/":
                            // The list files are re-scanned and persisted before the changed list
                            // is looked up, so the lookup sees the new file.
                            if (SFiles.getListsMetaData(mContext)!=null)
                            {
                                SFiles.getListsMetaData(mContext).checkFiles(mContext);
                                SFiles.saveListsMetadata(mContext, SFiles.getListsMetaData(mContext));
                            }
                            ListMetadata lm = SFiles.getListsMetaData(mContext).getList(mdbf.getLCLPath());
                            // A table rebuild is requested only for an active list, and never
                            // while CommonValues.mode is 2.
                            if (lm != null && lm.isActive() && (CommonValues.mode.intValue()!=2))
                            {
                                Log.d(TAG, "Active list changed!");
                                // Running exercises are stopped before the table is recreated.
                                if (Exercises.learning)
                                {
                                    Log.e(TAG, "Stopping exercises because of "+mdbf.getName()+"...");
                                    intent = new Intent("finish_exercises");
                                    mContext.sendBroadcast(intent);
                                }
                                intent = new Intent("createTable");
                                mContext.sendBroadcast(intent);
                            }
                            break;
                        case "/Settings/":
                            String name = mdbf.getName();
                            // Any other settings file name leaves action at -1; no case below
                            // matches, so only the download happens.
                            int action=-1;
                            switch (name)
                            {
                                case "revision.jlex":
                                    action = 1;
                                    break;
                                case "revision.xlsx":
                                    action = 0;
                                    break;
                                case "profiles.jlex":
                                    action = 2;
                                    break;
                            }
                            switch(action)
                            {
                                case 0:
                                    if (SFiles.getListsMetaData(mContext)!=null)
                                    {
                                        SFiles.getListsMetaData(mContext).checkFiles(mContext);
                                        SFiles.saveListsMetadata(mContext, SFiles.getListsMetaData(mContext));
                                    }
                                    // Exercises stop when mode is 2, or when mode is 0 with
                                    // hybridMode set.
                                    if ((CommonValues.mode.intValue() == 2) || ((CommonValues.mode.intValue() == 0) && (SFiles.getSettings().hybridMode)))
                                    {
                                        if (Exercises.learning)
                                        {
                                            Log.e(TAG, "Stopping exercises because of revision.xlsx...");
                                            intent = new Intent("finish_exercises");
                                            mContext.sendBroadcast(intent);
                                        }
                                    }
                                    break;
                                case 1:
                                    // A failed revision load is only printed, and
                                    // load_revision_settings is still broadcast.
                                    try
                                    {
                                        SFiles.loadRevision(mContext);
                                    }
                                    catch(Exception exc)
                                    {
                                        exc.printStackTrace();
                                    }
                                    if ((CommonValues.mode.intValue()==2) || ((CommonValues.mode.intValue() == 0) && (SFiles.getSettings().hybridMode)))
                                    {
                                        if (Exercises.learning)
                                        {
                                            Log.e(TAG, "Stopping exercises because of revision.jlex...");
                                            intent = new Intent("finish_exercises");
                                            mContext.sendBroadcast(intent);
                                        }
                                    }
                                    intent = new Intent("load_revision_settings");
                                    mContext.sendBroadcast(intent);
                                    break;
                                case 2:
                                    try
                                    {
                                        SFiles.loadProfiles(mContext);
                                    }
                                    catch(Exception exc)
                                    {
                                        exc.printStackTrace();
                                    }
                                    // A profiles change stops running exercises in every mode.
                                    if (Exercises.learning)
                                    {
                                        Log.e(TAG, "Stopping exercises because of profiles.jlex...");
                                        intent = new Intent("finish_exercises");
                                        mContext.sendBroadcast(intent);
                                    }
                                    intent = new Intent("load_profiles_editor");
                                    mContext.sendBroadcast(intent);
                                    intent = new Intent("load_common_settings");
                                    mContext.sendBroadcast(intent);
                                    break;
                            }
                    }
                }
            }
            else if (newMD instanceof DeletedMetadata)
            {
                //Delete this file locally (on device) too
                File f = new File(mdbf.getLCLPath());
                // The result of the delete is ignored; the entry is removed from mDbxFileSystem
                // either way.
                f.delete();
                mDbxFileSystem.removeFile(mdbf);

                //Notify the metadata manager
                if (SFiles.getListsMetaData(mContext)!=null)
                {
                    SFiles.getListsMetaData(mContext).checkFiles(mContext);
                    SFiles.saveListsMetadata(mContext, SFiles.getListsMetaData(mContext));
                }
                // Only the file name is compared with curListFileName, not the full path.
                if (mdbf.getName().equals(SFiles.getSettings().curListFileName))
                {
                    Intent intent;
                    if (Exercises.learning)
                    {
                        intent = new Intent("finish_exercises");
                        mContext.sendBroadcast(intent);
                    }
                    intent = new Intent("saveMetadata");
                    // An empty newCurFile extra leaves no current list file.
                    intent.putExtra("newCurFile","");
                    mContext.sendBroadcast(intent);
                }
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }
}
