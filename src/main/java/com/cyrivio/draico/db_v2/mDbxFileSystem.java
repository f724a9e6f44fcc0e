/*
 * Keeps a process-wide registry of mDbxFile objects, held in a TreeSet and looked up by Dropbox
 * path, together with a queue of local paths waiting to be uploaded. init resets the registry,
 * rebuilds entries from the metadata strings that saveMetadata wrote to the app data folder, makes
 * sure the Lists and Settings folders exist on the server, and then runs uploadQueue.
 * addUploadItem records a path with the current time, writes the whole queue to the upload_queue
 * file and sets the needs-update flag. uploadQueue later uploads the unregistered paths and checks
 * the registered ones against the server. Registry changes go through static synchronized methods
 * plus a shared lock, while getFile, getFiles, getFilesInFolder and contains read the set without
 * either.
 */
package com.cyrivio.draico.db_v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import com.cyrivio.draico.jlex.R;
import com.cyrivio.draico.jlex.jl_dict.StrOps;
import com.dropbox.core.DbxException;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class mDbxFileSystem {

    private static final String TAG = "mDbxFileSystem";

    /**
     * Created on the first call of getMainDbListener and dropped by clear; every file uploaded
     * from the queue gets this same listener instance.
     */
    private static MdbxListener dbListener;
    /**
     * Null until the first addFile and again after clear, so every reader checks for null first.
     * Lookups build a probe mDbxFile from a path and take a subSet whose two inclusive bounds are
     * that probe, which yields the stored entry comparing equal to it, if there is one.
     */
    private static TreeSet<mDbxFile> files;
    /**
     * Maps a local path to the time it was queued; queuing a path again keeps one entry with the
     * newer time. It is loaded lazily from the upload_queue file.
     */
    private static Map<String, Date> filesToUpload;

    /**
     * Set when work could not be done at once (an item was queued, the device was offline, or a
     * run failed); only scheduleUpdate changes it.
     */
    private static boolean needupdate = false;
    private static final Object lock = new Object();
    private static boolean initialized = false;
    private static String OLD_METADATA;
    private static SharedPreferences sp;

    public static myJsonReader jsonReader;

    public static void init(Context context) {
        clear(); // clears any existing files

        DbxClientV2 dbc = DBClientFactory.getClient(context);

        if (dbc != null) {
            // The metadata file path is only set here, once a client exists, and saveMetadata and
            // deleteMetadata both rely on it.
            OLD_METADATA = context.getApplicationInfo().dataDir + "/old_metadata";
            sp = context.getSharedPreferences(context.getResources().getString(R.string.JLEX_SETTINGS), Context.MODE_PRIVATE);

            File f = new File(OLD_METADATA);
            // With no saved metadata, setup ends at this point: there is no folder check and no
            // queue run in this case.
            if (!f.isFile()) {
                initialized = true;
            } else { // file exists
                try {
                    InputStream is = new FileInputStream(f);
                    BufferedInputStream bs = new BufferedInputStream(is);
                    ObjectInputStream fis = new ObjectInputStream(bs);

                    // The file holds the list that saveMetadata writes, one JSON string per
                    // registered file, which is read back through getMDataFromJson.
                    ArrayList<String> list = (ArrayList<String>) fis.readObject();
                    if (list == null) {
                        return;
                    }
                    for (String str : list) {
                        Metadata md = getMDataFromJson(str);
                        new mDbxFile(context, md);
                    }
                    is.close();
                    fis.close();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }


                // Create /Lists and /Settings if they don't exist
                try {
                    // A search with an empty path covers the whole account; no matches for the
                    // name means the folder is created under the root.
                    String str = dbc.files().search("", "Lists").toString();
                    if (new JSONObject(str).getJSONArray("matches").length() == 0) {
                        dbc.files().createFolder("/Lists");
                    }

                    str = dbc.files().search("", "Settings").toString();
                    if (new JSONObject(str).getJSONArray("matches").length() == 0) {
                        dbc.files().createFolder("/Settings");
                    }

                } catch (DbxException | JSONException e) {
                    Log.e("UplTask", Log.getStackTraceString(e));
                }

                // check if anything is scheduled for upload
                uploadQueue(context);

                initialized = true;
            }
        }
    }

    public static void saveMetadata() {
        mDbxFile[] arr = getFiles();
        // With nothing registered, the file on disk is left as it was rather than emptied.
        if (arr == null || arr.length <= 0) {
            return;
        } else {
            ArrayList<String> oldFiles = new ArrayList<>();
            for (mDbxFile fl : arr) {
                // The toStringMultiline output is the JSON that init parses back through
                // getMDataFromJson.
                oldFiles.add(fl.getMetadata().toStringMultiline());
            }
            try {
                OutputStream os = new FileOutputStream(new File(OLD_METADATA));
                ObjectOutputStream oos = new ObjectOutputStream(os);
                oos.writeObject(oldFiles);
                oos.close();
                os.close();
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    public static void deleteMetadata() {
        File f = new File(OLD_METADATA);
        f.delete();
    }

    public static dbxFolderListener getMainDbListener(Context context) {
        if (dbListener == null) {
            dbListener = new MdbxListener(context);
        }
        return dbListener;
    }

    /**
     * A null file, or one without a revision, is ignored. For a path that is already present, f
     * downloads only when its client-modified time is later than the stored entry's: a stored
     * 10:00 against f at 10:05 calls f.download(false), while an f from 09:00 replaces the entry
     * with no download.
     */
    public static synchronized void addFile(mDbxFile f) {
        if (files == null) {
            files = new TreeSet<>();
        }
        synchronized (lock) {
            if (f != null && f.getRevision() != null) {
                Set<mDbxFile> set = files.subSet(new mDbxFile(f.getDBPath()), true, new mDbxFile(f.getDBPath()), true);
                if (set.size() > 0) {
                    mDbxFile oldFile = set.toArray(new mDbxFile[set.size()])[0];
                    if (f.getClientModified().after(oldFile.getClientModified())) {
                        f.download(false);
                    }
                    // Java locks are reentrant, so removeFile can take the method lock and lock
                    // again while addFile already holds both.
                    removeFile(oldFile);
                }
                files.add(f);
            }
        }
    }

    /**
     * Presence is tested by path, but f itself is passed to remove and is the object whose
     * listener gets detached.
     */
    public static synchronized void removeFile(mDbxFile f) {
        if (files != null) {
            synchronized (lock) {
                Set<mDbxFile> set = files.subSet(new mDbxFile(f.getDBPath()), true, new mDbxFile(f.getDBPath()), true);
                if (set.size() > 0) {
                    files.remove(f);
                    f.removeDbxFileChangedListener();
                }
            }
        }
    }

    /**
     * Unlike the overload above, the stored entry found for the path is the one removed and
     * detached, so a path string is enough.
     */
    public static synchronized void removeFile(String dbPath) {
        if (files != null) {
            synchronized (lock) {
                Set<mDbxFile> set = files.subSet(new mDbxFile(dbPath), true, new mDbxFile(dbPath), true);
                if (set.size() > 0) {
                    mDbxFile oldFile = set.toArray(new mDbxFile[set.size()])[0];
                    files.remove(oldFile);
                    oldFile.removeDbxFileChangedListener();
                }
            }
        }
    }

    /**
     * Gives null when the registry is empty or nothing matches; it reads without the lock.
     */
    public static mDbxFile getFile(String dbPath) {
        mDbxFile file = null;
        if (files != null) {
            Set<mDbxFile> set = files.subSet(new mDbxFile(dbPath), true, new mDbxFile(dbPath), true);
            if (set.size() > 0) {
                file = set.toArray(new mDbxFile[set.size()])[0];
            }
        }
        return file;
    }

    public static mDbxFile[] getFiles() {
        // Gives a new array in set order, so later registry changes leave it as it is, and null
        // rather than an empty array before any file is added.
        return files != null ? files.toArray(new mDbxFile[files.size()]) : null;
    }

    /**
     * Adds a leading and trailing slash ("Lists" becomes "/Lists/"). It then returns the entries
     * from that string up to, but not including, the next string of the same length from StrOps.
     * These are the paths that start with the folder, subfolders included. A null folder, or no
     * registered file, gives null.
     */
    public static mDbxFile[] getFilesInFolder(String folder) {
        mDbxFile[] files;
        // The local array shadows the static field, so the registry has to be named as
        // mDbxFileSystem.files.
        if (folder == null || mDbxFileSystem.files == null) {
            files = null;
        } else {
            // An empty folder name skips the slash fixing and goes to StrOps unchanged.
            if (folder.length() > 0) {
                // correcting slashes
                if (folder.charAt(0) != '/') { // first slash missing
                    folder = "/" + folder;
                }
                if (folder.charAt(folder.length() - 1) != '/') { // last slash missing
                    folder = folder + "/";
                }
            }
            SortedSet<mDbxFile> set = mDbxFileSystem.files.subSet(new mDbxFile(folder), true, new mDbxFile(StrOps.createLexicographicallyNextStringOfTheSameLenght(folder)), false);
            files = set.toArray(new mDbxFile[set.size()]);
        }
        return files;
    }

    /**
     * Does nothing when the registry is already null, so the listener, the initialized flag and
     * the client link are reset only while files exist. init calls this before it fetches its
     * client.
     */
    public static synchronized void clear() {
        if (files != null) {
            files.clear();
            files = null;
            dbListener = null;
            initialized = false;
            DBClientFactory.unlink();
        }
    }

    public static boolean contains(String dbPath) {
        boolean found = false;
        if (files != null) {
            Set<mDbxFile> set = files.subSet(new mDbxFile(dbPath), true, new mDbxFile(dbPath), true);
            found = set.size() > 0;
        }
        return found;
    }

    public static boolean needsUpdate() {
        return needupdate;
    }

    public static void scheduleUpdate(boolean value) {
        needupdate = value;
    }

    /**
     * The cast fails whenever the reader returns metadata that is not a FileMetadata.
     */
    public static FileMetadata getMDataFromJson(String s) throws JsonReadException { // retrieve the metadata for a dropbox file, from a JSON string
        if (jsonReader == null) {
            jsonReader = new myJsonReader();
        }
        return (FileMetadata) jsonReader.readFully(s);
    }


    /**
     * The queue is loaded from disk first so that existing entries survive. A failed load is
     * logged and an empty map is used instead, and the save below then writes that map over the
     * file. Nothing is uploaded here.
     */
    public static void addUploadItem(Context context, String path) {
        Date date = Calendar.getInstance().getTime();

        if (filesToUpload == null) {
            try {
                loadQueue(context);
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            if (filesToUpload == null) {
                filesToUpload = new HashMap<>();
            }
        }

        filesToUpload.put(path, date);
        saveUploadQueue(context);
        scheduleUpdate(true);
    }

    public static void addUploadItem(Context context, File file) {
        addUploadItem(context, file.getPath());
    }

    /**
     * Writes the whole map over the file; any error is only logged.
     */
    private static void saveUploadQueue(Context context) {
        try {
            String uplqueue = context.getApplicationInfo().dataDir + "/upload_queue";
            OutputStream os = new FileOutputStream(uplqueue);
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(filesToUpload);
            oos.close();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Only the file is removed; the map already held in memory is kept.
     */
    public static void resetUploadQueue(Context context) {
        File f = new File(context.getApplicationInfo().dataDir + "/upload_queue");
        f.delete();
    }

    /**
     * A missing file leaves filesToUpload unchanged, so it can still be null after this returns.
     */
    public static void loadQueue(Context context) throws IOException, ClassNotFoundException {
        String uplqueue = context.getApplicationInfo().dataDir + "/upload_queue";
        File f = new File(uplqueue);
        if (f.isFile()) {
            FileInputStream fis = new FileInputStream(f);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ObjectInputStream ois = new ObjectInputStream(bis);
            filesToUpload = (HashMap<String, Date>) ois.readObject();
            fis.close();
            ois.close();
        }
    }

    /**
     * Returns true only when the queue was processed with no exception, and offline it only flags
     * an update. A path that is already registered stays queued and is checked against the server
     * metadata. An unregistered path is uploaded and then leaves the queue, and the result gets the
     * main listener.
     */
    public static boolean uploadQueue(Context context) {
        boolean result = false;

        if (!isNetworkConnected(context)) {
            scheduleUpdate(true);
        } else {
            // A failed load returns false without setting the update flag.
            if (filesToUpload == null) {
                try {
                    loadQueue(context);
                } catch (Exception e) {
                    Log.e("LoadingQueue", Log.getStackTraceString(e));
                    return result;
                }
            }
            if (filesToUpload != null) {
                try {
                    Set<String> keys = filesToUpload.keySet();
                    Iterator<String> it = keys.iterator();
                    while (it.hasNext()) {

                        String key = it.next();

                        File f = new File(key);
                        // The local path is converted to its Dropbox form to find the registered
                        // entry.
                        mDbxFile dbf = getFile(mDbxFile.convertToDBPath(key));
                        if (dbf != null) {
                            // Registered files stay in the queue; checkUpdates is called only when
                            // fresh server metadata could be fetched.
                            FileMetadata updatedMetadata = dbf.getUpdatedMetadata(context);
                            if (updatedMetadata != null) {
                                dbf.checkUpdates(updatedMetadata, false, true);
                            }
                            continue;
                        } else {
                            dbf = mDbxFile.upload(context, f.getPath());
                            // A path leaves the queue once uploaded, or when its file is gone; a
                            // failed upload stays queued. Removing through the iterator keeps the
                            // loop over the key set valid.
                            if (dbf != null || !f.isFile()) it.remove();
                            if (dbf != null) {
                                dbf.addDbxListener(getMainDbListener(context));
                            }
                        }
                    }
                    // Queue and registry are written only after the whole loop. An exception skips
                    // both writes, so removals already made in memory reach the file only at the
                    // next save.
                    saveUploadQueue(context);
                    saveMetadata();

                    result = true;
                } catch (Exception exc) {
                    scheduleUpdate(true);
                    Log.e("UPLQueue", Log.getStackTraceString(exc));
                }
            }
        }
        return result;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts, whether or not it is connected at that moment.
        return cm.getActiveNetworkInfo() != null;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean existsOnServer(Context context, String dbPath) throws IllegalStateException {
        // Offline, this throws instead of answering.
        if (!isNetworkConnected(context)) {
            throw new IllegalStateException("No network connection!");
        } else {
            try {
                Metadata md = DBClientFactory.getClient(context).files().getMetadata(dbPath);
                // A path deleted on the server gives false. Any DbxException, including one for a
                // path the server does not know, is logged and also gives false.
                return !(md instanceof DeletedMetadata);
            } catch (DbxException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
        return false; // if we got here there was an exception
    }
}
