/*
 * Keeps one remote Dropbox file in step with a local copy, judging changes by content hash and
 * then by modification time. Instances built from metadata register themselves with mDbxFileSystem
 * when the metadata has a revision, while path-only instances hold just the remote path. Downloads
 * write to a ".tmp" sibling and then replace the local file, and uploads overwrite the remote file
 * and stamp it with the local modified time. When offline, the work is handed to mDbxFileSystem's
 * upload queue and update flag. One static listener is shared by all instances, and while it is
 * set a background thread long-polls the account root and starts SyncFileTask runs.
 */
package com.cyrivio.draico.db_v2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.util.LangUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderGetLatestCursorResult;
import com.dropbox.core.v2.files.ListFolderLongpollResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class mDbxFile implements Comparable {

    private static String TAG = "mDbxFile";
    /**
     * Lowercase lookup table for hex: index 0 to 15 gives that nibble's character.
     */
    final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    /**
     * Last known remote metadata; null for path-only instances, in which case most getters return
     * null.
     */
    private FileMetadata metadata;
    private String DBPath;
    /**
     * Set only by the metadata constructor, so path-only instances have no context for the
     * instance download and upload methods.
     */
    private Context mContext;
    /**
     * Static, so it is shared by every instance; while it is non-null the polling thread started
     * by addDbxListener keeps running.
     */
    private static dbxFolderListener db_listener=null;

    public mDbxFile(String dbPath){
        DBPath = dbPath;
    }

    /**
     * Metadata that is not a FileMetadata, such as a folder, leaves every field null and registers
     * nothing.
     */
    public mDbxFile(Context context, Metadata md){
        if(md instanceof FileMetadata) {
            mContext = context;
            metadata = (FileMetadata) md;
            if (metadata.getRev() != null)
                mDbxFileSystem.addFile(this);
        }
    }

    public Date getLocalModified(){
        // Milliseconds are dropped so the value matches client-modified times, which uploads set
        // through the same truncation; 12:00:00.750 becomes 12:00:00.000.
        return LangUtil.truncateMillis(new Date(new File(getLCLPath()).lastModified()));
    }

    /**
     * Equal hashes end the check. Otherwise a newer local copy is uploaded only when
     * uploadOldFiles is set, and a newer remote copy only raises a listener event, leaving the
     * download to the listener. Equal times with different hashes do nothing.
     */
    public void checkUpdates(FileMetadata newMd, boolean saveOldDbxFiles, boolean uploadOldFiles) {
        String newHash = newMd.getContentHash();
        // Requires newMd to carry a non-null content hash, since equals is called on it.
        if(newHash.equals(calculateNewHash(getLCLPath())))
            Log.d(TAG, "Hash equals current!");
        else {
            Date localModified = getLocalModified();
            if (localModified.after(newMd.getClientModified())) {
                if (uploadOldFiles) {
                    Log.d(TAG, "Uploading: " + newMd.getName());
                    upload(saveOldDbxFiles);
                }
            }
            else if (newMd.getClientModified().after(localModified)) {
                Log.d(TAG, "Update ready for: " + newMd.getName());
                triggerListenerEvent(saveOldDbxFiles);
            }
        }
    }

    public String calculateNewHash(){
        return calculateNewHash(getLCLPath());
    }

    /**
     * Streams the file in 1024-byte chunks through DropboxContentHasher. A read or open error is
     * logged and the digest of whatever bytes were read before it is returned.
     */
    public static String calculateNewHash(String lclPath) {
        MessageDigest hasher = new DropboxContentHasher();
        byte[] buf = new byte[1024];
        InputStream in = null;
        try {
            in = new FileInputStream(lclPath);
            while (true) {
                int n = in.read(buf);
                if (n < 0) break;
                hasher.update(buf, 0, n);
            }
        } catch (IOException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
        }
        finally {
            if(in!=null){
                try {
                    in.close();
                }
                catch(Exception exc){
                    Log.e(TAG, Log.getStackTraceString(exc));
                }
            }
        }
        byte[] rawHash = hasher.digest();
        return hex(rawHash);
    }

    /**
     * Each byte becomes two lowercase characters, high nibble first, so the output is twice the
     * input length; an empty array gives "".
     */
    public static String hex(byte[] data) {
        char[] buf = new char[data.length * 2];
        int i = 0;
        for (byte b : data) {
            // The mask stops sign extension of the byte: for 0xA5 (-91), 0xA0 >>> 4 is 10, giving
            // 'a', and the next line gives '5'.
            buf[i++] = HEX_DIGITS[(b & 0xF0) >>> 4];
            buf[i++] = HEX_DIGITS[b & 0x0F];
        }
        return new String(buf);
    }

    /**
     * Does nothing without a listener; the event carries this file and its remote id.
     */
    public void triggerListenerEvent(boolean saveOldDbxFiles){
        if(db_listener !=null)
            db_listener.dbxEventOccurred(new dbxFileChangedEvent(this, getId()), saveOldDbxFiles);
    }

    /**
     * Negative when the local copy is older than newMd's client time, zero when equal to the
     * second, positive when newer.
     */
    public int compareLocalToClientModified(FileMetadata newMd){
        return getLocalModified().compareTo(newMd.getClientModified());
    }

    /**
     * Returns a new registered instance on success, and null when there is no client, the device
     * is offline (an update is then scheduled), the path is not on the server, or the transfer
     * throws.
     */
    public static mDbxFile download(Context context, String dbPath) {
        mDbxFile dbxFile = null;
        DbxClientV2 mDBClient = DBClientFactory.getClient(context);
        if (mDBClient != null) {
            if(!mDbxFileSystem.isNetworkConnected(context)) {
                mDbxFileSystem.scheduleUpdate(true);
                return null;
            }
            if (!mDbxFileSystem.existsOnServer(context, dbPath))
                return null;
            // Writing to a temporary file first means the existing local copy is replaced only
            // after the whole transfer has finished.
            File f = new File(convertToLCLPath(context, dbPath) + ".tmp");
            try {
                OutputStream os = new FileOutputStream(f);
                FileMetadata mdata = mDBClient.files().download(dbPath).download(os);
                os.flush();
                os.close();
                if (mdata != null) {
                    //rename after downloading is finished
                    File ff = new File(convertToLCLPath(context, dbPath));
                    // The old copy is removed before the temporary file is renamed into its place.
                    ff.delete();
                    f.renameTo(ff);
                    dbxFile = new mDbxFile(context, mdata);
                }
                else
                    f.delete();
            } catch (Exception exc) {
                Log.e(TAG, Log.getStackTraceString(exc));
            }
        }
        return dbxFile;
    }

    /**
     * Same temporary-file scheme as the static version, but it updates this instance's metadata in
     * place. An exception also schedules an update, and saveOldDbxFiles decides whether the file
     * system's metadata is persisted.
     */
    public void download(boolean saveOldDbxFiles) {
        Log.d(TAG, "Downloading "+getDBPath());
        DbxClientV2 mDBClient = DBClientFactory.getClient(mContext);
        if (mDBClient != null){
            if(!mDbxFileSystem.isNetworkConnected(mContext)) {
                mDbxFileSystem.scheduleUpdate(true);
                return;
            }
            if (!mDbxFileSystem.existsOnServer(mContext, getDBPath()))
                return;
            File f = new File(getLCLPath()+".tmp");
            try {
                OutputStream os = new FileOutputStream(f);
                FileMetadata mdata = mDBClient.files().download(getDBPath()).download(os);
                os.flush();
                os.close();
                if(mdata!=null){
                    File ff = new File(getLCLPath());
                    ff.delete();
                    f.renameTo(ff);
                    metadata = mdata;
                    if(saveOldDbxFiles)
                        mDbxFileSystem.saveMetadata();
                }
                else
                    f.delete();
            }
            catch(Exception exc){
                mDbxFileSystem.scheduleUpdate(true);
                Log.e(TAG, Log.getStackTraceString(exc));
            }
        }
    }

    /**
     * Takes a local path and derives the remote path with convertToDBPath. Being offline or a
     * failed transfer queues the path and schedules an update; a missing local file only logs and
     * returns null.
     */
    public static mDbxFile upload(Context context, String path){
        mDbxFile dbxFile = null;
        DbxClientV2 mDBClient = DBClientFactory.getClient(context);
        if (mDBClient != null){
            if(!mDbxFileSystem.isNetworkConnected(context)) {
                Log.d(TAG, "No network connection...");
                mDbxFileSystem.addUploadItem(context, path);
                mDbxFileSystem.scheduleUpdate(true);
                return null;
            }
            File f = new File(path);
            if(f.isFile()) {
                InputStream is = null;
                try{
                    is = new FileInputStream(f);
                    // OVERWRITE replaces the remote file regardless of its revision. The truncated
                    // local time becomes the client time, so an unchanged file later compares
                    // equal in checkUpdates.
                    FileMetadata mdata = mDBClient.files().uploadBuilder(convertToDBPath(path))
                        .withClientModified(LangUtil.truncateMillis(new Date(f.lastModified())))
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(is);
                    is.close();
                    dbxFile = new mDbxFile(context, mdata);
                }
                catch(Exception exc){
                    Log.e(TAG, Log.getStackTraceString(exc));
                    mDbxFileSystem.addUploadItem(context, path);
                    mDbxFileSystem.scheduleUpdate(true);
                }
                finally{
                    if(is!=null){
                        try {
                            is.close();
                        }
                        catch (Exception exc){
                            Log.e(TAG, Log.getStackTraceString(exc));
                        }
                    }
                }
            }
            else{
                Log.d(TAG, "no such file to upload...");
            }
        }
        return dbxFile;
    }

    /**
     * Only DbxException failures are queued for retry here; other exceptions are caught without
     * logging. A local path that is not a file does nothing.
     */
    public void upload(boolean saveOldDbxFiles){
        DbxClientV2 mDBClient = DBClientFactory.getClient(mContext);
        if (mDBClient != null){
            if(!mDbxFileSystem.isNetworkConnected(mContext)) {
                addUploadItem();
                mDbxFileSystem.scheduleUpdate(true);
                return;
            }
            InputStream is = null;
            File f = new File(getLCLPath());
            if(f.isFile()) {
                try{
                    is = new FileInputStream(f);
                    FileMetadata mdata = mDBClient.files().uploadBuilder(getDBPath())
                        .withClientModified(LangUtil.truncateMillis(new Date(f.lastModified())))
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(is);
                    is.close();
                    if(mdata!=null){
                        metadata = mdata;
                        if(saveOldDbxFiles)
                            mDbxFileSystem.saveMetadata();
                    }
                }
                catch(Exception exc){
                    if(exc instanceof DbxException){
                        addUploadItem();
                        mDbxFileSystem.scheduleUpdate(true);
                    }
                }
                finally{
                    if(is!=null){
                        try {
                            is.close();
                        }
                        catch (Exception exc){
                            Log.e(TAG, Log.getStackTraceString(exc));
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues the local path; the static upload converts it back to a remote path.
     */
    private void addUploadItem(){
        mDbxFileSystem.addUploadItem(mContext, getLCLPath());
    }

    /**
     * Recursive and including deleted entries, so the cursor covers every change below path; "" is
     * the account root. DbxException is left to the caller.
     */
    private static String getLatestCursor(DbxClientV2 dbxClient, String path) throws DbxException {
        ListFolderGetLatestCursorResult result = dbxClient.files().listFolderGetLatestCursorBuilder(path)
            .withIncludeDeleted(true)
            .withIncludeMediaInfo(false)
            .withRecursive(true)
            .start();
        return result.getCursor();
    }

    public dbxFolderListener getDbListener(Context context){
        return db_listener;
    }

    /**
     * Only the first listener takes effect; calls made while one is set are ignored. The thread
     * uses this instance's mContext for the whole of its life.
     */
    public void addDbxListener(dbxFolderListener listener){
        if(db_listener == null) {
            db_listener = listener;
            Thread trd = new Thread(new Runnable() {
                public void run() {
                    // The loop ends when removeDbxFileChangedListener clears the field or when no
                    // long-poll client is available.
                    while(db_listener !=null) {
                        // While offline it flags an update and retries every 10 seconds.
                        if(!mDbxFileSystem.isNetworkConnected(mContext)){
                            mDbxFileSystem.scheduleUpdate(true);
                            try{
                                Thread.sleep(10000);
                            }
                            catch(Exception exc){
                                Log.e(TAG, Log.getStackTraceString(exc));
                            }
                        }
                        else {
                            if(DBClientFactory.getLongPollClient(mContext)==null)
                                break;
                            try {
                                // A pending update clears the flag, flushes the upload queue and
                                // runs a full sync with a null cursor. It then waits in 100 ms
                                // steps until that task finishes or is cancelled, so two syncs
                                // from this loop never overlap.
                                if(mDbxFileSystem.needsUpdate()) {
                                    mDbxFileSystem.scheduleUpdate(false);
                                    mDbxFileSystem.uploadQueue(mContext);

                                    SyncFileTask sft = new SyncFileTask(mContext, null, null, null);
                                    sft.execute();
                                    while (sft.getStatus() != AsyncTask.Status.FINISHED && !sft.isCancelled())
                                        Thread.sleep(100);
                                }
                                else{
                                    // A fresh cursor is taken on each pass, and the long poll
                                    // waits up to 120 seconds for changes under the root.
                                    String cursor = getLatestCursor(DBClientFactory.getLongPollClient(mContext), "");
                                    ListFolderLongpollResult longpollResult = DBClientFactory.getLongPollClient(mContext).files().listFolderLongpoll(cursor, TimeUnit.MINUTES.toSeconds(2));
                                    // The listener is checked again because it may have been
                                    // removed during the wait. The sync started here is not
                                    // awaited.
                                    if (db_listener != null && longpollResult!=null && longpollResult.getChanges()) {
                                        Log.e(TAG, "Longpoll result positive for folder ");
                                        SyncFileTask sft = new SyncFileTask(mContext, cursor, null, null);
                                        sft.execute();
                                    }
                                    // A server backoff is honoured before the next poll; a backoff
                                    // of 60 sleeps 60,000 ms.
                                    if (longpollResult!=null && longpollResult.getBackoff() != null) {
                                        try {
                                            Thread.sleep(TimeUnit.SECONDS.toMillis(longpollResult.getBackoff()));
                                        } catch (InterruptedException e) {
                                            System.exit(0);
                                        }
                                    }
                                }
                            } catch (Exception exc) {
                                // Network I/O errors, such as a long poll timing out, are logged
                                // at debug level; the loop goes on after any exception.
                                if (exc instanceof NetworkIOException ) {
                                    Log.d(TAG, "Read time out!");
                                } else {
                                    Log.e(TAG, Log.getStackTraceString(exc));
                                }
                            }
                        }
                    }
                }
            });
            trd.start();
        }
    }

    /**
     * Returns null when there is no client or on DbxException. The cast assumes the remote path is
     * a file, and a ClassCastException from folder metadata is not caught.
     */
    public FileMetadata getUpdatedMetadata(Context context){
        FileMetadata updatedMetadata = null;
        DbxClientV2 dbc = DBClientFactory.getClient(context);
        try{
            if (dbc != null) updatedMetadata = (FileMetadata) dbc.files().getMetadata(getDBPath());
        }
        catch(DbxException exc){
            Log.e(TAG, Log.getStackTraceString(exc));
        }
        return updatedMetadata;
    }

    /**
     * The polling thread stops at its next loop check once this is null.
     */
    public void removeDbxFileChangedListener(){
        db_listener = null;
    }

    // strips the local prefix up to /data/Jlex
    public static String convertToDBPath(String str){
        // Any path ending in "/flag" maps to "/flag" whatever its directory. The greedy pattern
        // strips up to the last "/data/" followed by J, L in either case and "ex";
        // "/storage/emulated/0/data/Jlex/notes/a.txt" gives "/notes/a.txt".
        if(str.endsWith("/flag"))
            return "/flag";
        return str.replaceAll("^.*/data/[Jj][Ll]ex","");
    }

    /**
     * The inverse of convertToDBPath: "/flag" goes to the app's private data directory, and
     * "/notes/a.txt" goes to external storage plus "/data/Jlex/notes/a.txt".
     */
    public static String convertToLCLPath(Context context, String dbPath){
        if(dbPath.endsWith("/flag"))
            return context.getApplicationInfo().dataDir+"/flag";
        return Environment.getExternalStorageDirectory()+"/data/Jlex"+dbPath;
    }

    public String getName(){
        return metadata!=null?metadata.getName():null;
    }

    /**
     * Built from the display path, so it is null for path-only instances.
     */
    public String getLCLPath(){
        return metadata!=null?convertToLCLPath(mContext, metadata.getPathDisplay()):null;
    }

    /**
     * The only getter that works without metadata, falling back to the path given to the
     * constructor.
     */
    public String getDBPath(){
        return metadata==null?DBPath:metadata.getPathDisplay();
    }

    public Date getClientModified(){
        return metadata!=null?metadata.getClientModified():null;
    }

    public Date getServerModified(){
        return metadata!=null?metadata.getServerModified():null;
    }

    public String getRevision(){
        return metadata!=null?metadata.getRev():null;
    }

    public String getId(){
        return metadata!=null?metadata.getId():null;
    }

    public String getContentHash(){
        return metadata!=null?metadata.getContentHash():null;
    }

    public FileMetadata getMetadata(){
        return metadata;
    }

    /**
     * Gives the parent folder with leading and trailing slashes: "/notes/a.txt" gives "/notes/". A
     * top-level file such as "/a.txt" gives an empty string, because nothing is added to an empty
     * result.
     */
    public String getFolderName(){
        if(metadata==null)
            return null;
        String folderName = metadata.getPathDisplay();
        if(folderName.contains("/")){
            folderName = folderName.substring(0, folderName.lastIndexOf('/'));
        }
        if(folderName.length()>0){
            if(folderName.charAt(0)!='/')
                folderName = "/"+folderName;
            if(folderName.charAt(folderName.length()-1)!='/')
                folderName = folderName+"/";
        }
        return folderName;
    }

    /**
     * Same rules as the instance version for any Metadata; a null argument gives null.
     */
    public static String getFolderName(Metadata md){
        if(md==null)
            return null;
        String folderName = md.getPathDisplay();
        if(folderName.contains("/")){
            folderName = folderName.substring(0, folderName.lastIndexOf('/'));
        }
        if(folderName.length()>0){
            if(folderName.charAt(0)!='/')
                folderName = "/"+folderName;
            if(folderName.charAt(folderName.length()-1)!='/')
                folderName = folderName+"/";
        }
        return folderName;
    }

    /**
     * Orders by remote path ignoring case; any other type throws IllegalStateException.
     */
    public int compareTo(@NonNull Object object) {
        if(!(object instanceof mDbxFile))
            throw new IllegalStateException("Cannot compare a mDbxFile to another class object!");

        return getDBPath().compareToIgnoreCase(((mDbxFile)object).getDBPath());
    }

    public boolean equals(Object o){
        // Equality and hashCode both use the exact remote path, so two instances for the same path
        // count as one entry in hash-based collections.
        return o instanceof mDbxFile && getDBPath().equals(((mDbxFile)o).getDBPath());
    }

    public int hashCode() {
        return getDBPath().hashCode();
    }
}
