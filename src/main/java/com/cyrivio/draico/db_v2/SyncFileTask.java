/*
 * Brings the Dropbox listing and the local index in mDbxFileSystem into agreement. The constructor
 * picks a mode from whether the app is running and which UI object was passed. onPreExecute shows
 * an indeterminate state, and doInBackground pages through the listing under the shared lock while
 * updating the index. For the UI modes, onPostExecute starts a download task first, a polling
 * thread waits for it, and Handler messages start the upload task and later mark this task
 * finished.
 */
package com.cyrivio.draico.db_v2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.widget.ProgressBar;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.jlex.JL_Splash;
import com.cyrivio.draico.jlex.R;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reconciles Dropbox with the local index in mDbxFileSystem. A null cursor lists everything from
 * the root; otherwise only changes since the cursor are listed. TYPE_RUNNING_SYNC and
 * TYPE_SERVICE_SYNC download, upload and delete inline. TYPE_SPLASH and TYPE_PROGRESS_DIALOG only
 * collect the work and return it as a Pair of downloads and upload paths, which onPostExecute
 * runs as chained tasks.
 */
public class SyncFileTask extends DbTask<Void,Float,Pair<ArrayList<mDbxFile>,ArrayList<String>>> {
    private String TAG = "SyncFileTask";

    /**
     * Message codes for the Handler in onPostExecute; the polling thread always sends
     * DOWNLOAD_FINISHED before UPLOAD_FINISHED.
     */
    private final int DOWNLOAD_FINISHED = 0;

    /**
     * Null means a full listing from the root; the scan for local-only files after the listing
     * runs only while this is still null.
     */
    private String mCursor;
    private final int UPLOAD_FINISHED = 1;
    /**
     * Created in onPostExecute only for a non-empty list; a null field tells the polling thread
     * that its phase has nothing to wait for.
     */
    private DownloadFileTask dft;
    private UploadFileTask uft;

    /**
     * Order matters: when the app is not running, TYPE_SERVICE_SYNC wins whatever UI objects are
     * given. Otherwise only a splash gives TYPE_SPLASH, only a dialog gives TYPE_PROGRESS_DIALOG
     * with the dialog's owner activity, and both or neither give TYPE_RUNNING_SYNC.
     */
    public SyncFileTask(Context context, String cursor, JL_Splash splActivity, ProgressDialog dlg){
        super(context);
        mCursor = cursor;
        splash = splActivity;
        dialogue = dlg;
        if(!CommonValues.appIsRunning)type = TYPE_SERVICE_SYNC;
        else if(dialogue==null && splash!=null){
            type = TYPE_SPLASH;
            mActivity = splash;
        }else if(dialogue!=null && splash==null){
            type = TYPE_PROGRESS_DIALOG;
            mActivity = dialogue.getOwnerActivity();
        }else type = TYPE_RUNNING_SYNC;
    }

    /**
     * Every .xlsx path passes, and a .jlex path passes only if its last name is exactly
     * revision.jlex or profiles.jlex after a separator. For example, "/Settings/profiles.jlex"
     * passes, while "/Settings/other.jlex" fails; matching is case-sensitive.
     */
    private boolean filterFilePath(String path) {
        if(path.endsWith(".xlsx"))return true;
        else if(path.endsWith(".jlex")){
            String[] listNames = {"revision.jlex","profiles.jlex"};
            for(String str:listNames){
                if(path.endsWith(File.separator+str)){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        // UI work happens only when a client exists; the service and running modes match no case.
        if(DBClientFactory.getClient(mContext)!=null) {
            switch (type) {
                case TYPE_SPLASH:
                    // The splash progress bar is created and added to the layout on first use, so
                    // later tasks reuse the same bar.
                    if (splash.pb == null) {
                        splash.pb = new ProgressBar(splash);
                        splash.shell.addView(splash.pb);
                    }
                    splash.pb.setIndeterminate(true);
                    splash.splashtext.setText(R.string.syncing_files);
                    break;
                case TYPE_PROGRESS_DIALOG:
                    dialogue.setIndeterminate(true);
                    dialogue.setMessage(mActivity.getResources().getString(R.string.syncing_files));
                    dialogue.setCancelable(false);
                    if (!dialogue.isShowing()) dialogue.show();
                    break;
            }
        }
    }

    /**
     * Returns null when there is no client, no initialized index, an error, a cancel, or nothing
     * to transfer; onPostExecute treats a null result as done.
     */
    @Override
    protected Pair<ArrayList<mDbxFile>,ArrayList<String>> doInBackground(Void... params) {
        DbxClientV2 dbc = tryToInitMdbxFileSystem();
        if(dbc!=null && mDbxFileSystem.isInitialized()) {

            // All index changes below happen while holding lock, so they are serialized with other
            // code synchronizing on the same object.
            synchronized (lock) {
                ArrayList<mDbxFile> downloads = new ArrayList<>();
                ArrayList<String> uploads = new ArrayList<>();

                // The first page is requested up to 30 times back to back; each DbxException is
                // logged and retried, and a cancel stops the retries.
                int cnt = 0;
                boolean err;
                ListFolderResult lfr = null;
                do{
                    err = false;
                    cnt++;
                    try {
                        // A null cursor gives a recursive listing including deleted entries, so
                        // that removals reach the device; otherwise only changes since the cursor
                        // are listed.
                        if(mCursor==null)lfr = dbc.files().listFolderBuilder("").withRecursive(true).withIncludeDeleted(true).start();
                        else lfr = dbc.files().listFolderContinue(mCursor);
                    } catch (DbxException e) {
                        Log.e("SyncException",Log.getStackTraceString(e));
                        err = true;
                    }
                }while (err && cnt<30 && !isCancelled());
                if(isCancelled())return null;
                // When all tries failed, the UI modes show a network error, posted to the UI
                // thread because this runs in the background.
                if(err){
                    switch (type){
                        case TYPE_SPLASH:
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    splash.splashtext.setText(R.string.network_error);
                                }
                            });
                            break;
                        case TYPE_PROGRESS_DIALOG:
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogue.setMessage(mActivity.getResources().getString(R.string.network_error));
                                }
                            });
                            break;
                    }

                    return null;
                }

                List<Metadata> list = lfr.getEntries();

                Log.d(TAG,"List has " + list.size() + " elements.");
                Log.d(TAG,"Has more: " + lfr.getHasMore());

                // Handles one page per pass, then either stops or fetches the next page with the
                // current result's cursor.
                for(;;) {
                    if(isCancelled())break;
                    for (Metadata metadata : list) {
                        // Entries failing the filter are dropped from the index by display path
                        // and skipped.
                        if(!filterFilePath(metadata.getPathDisplay())){
                            mDbxFileSystem.removeFile(metadata.getPathDisplay());
                            Log.d(TAG,"Skipping path: "+metadata.getPathDisplay());
                            continue;
                        }
                        Log.d(TAG,"Checking path: " + metadata.getPathDisplay());

                        // The index is keyed by lower-case path, while the local file is built
                        // from the display path.
                        mDbxFile dbf = mDbxFileSystem.getFile(metadata.getPathLower());
                        File lclf = new File(mDbxFile.convertToLCLPath(mContext,metadata.getPathDisplay()));
                        // With no index entry, a new mDbxFile is downloaded now or queued. With an
                        // entry, a missing local copy means a download. Otherwise the non-UI modes
                        // let checkUpdates decide, and the UI modes compare times and hashes.
                        if(metadata instanceof FileMetadata){
                            if(dbf==null){
                                Log.d(TAG,"No such file here: " + metadata.getName());
                                dbf = new mDbxFile(mContext,metadata);
                                // Only the types without UI download here; the UI types defer to
                                // DownloadFileTask.
                                if(type==TYPE_RUNNING_SYNC||type==TYPE_SERVICE_SYNC) {
                                    Log.d(TAG, "Downloading: " + metadata.getName());
                                    dbf.download(false);
                                    // After an inline download, the lists metadata, if loaded,
                                    // re-checks its files and is saved.
                                    if(SFiles.getListsMetaData(mContext)!=null){
                                        SFiles.getListsMetaData(mContext).checkFiles(mContext);
                                        SFiles.saveListsMetadata(mContext,SFiles.getListsMetaData(mContext));
                                    }
                                }
                                else {
                                    Log.d(TAG, "Adding to downloads: " + metadata.getName());
                                    downloads.add(dbf);
                                }
                            }else{
                                if(type==TYPE_RUNNING_SYNC || type==TYPE_SERVICE_SYNC){
                                    if(!lclf.isFile()){
                                        dbf.download(false);
                                    }else {
                                        Log.d(TAG,"Checking updates for: " + metadata.getName());
                                        dbf.checkUpdates((FileMetadata)metadata,false,false);
                                    }
                                }else{
                                    Log.d(TAG,"Comparing metadata: " + metadata.getName());
                                    if(!lclf.isFile()){
                                        downloads.add(dbf);
                                    }else {
                                        // A positive result queues the local path for upload, a
                                        // negative one queues a download, and zero does nothing.
                                        // In both directions nothing is queued when the recomputed
                                        // local hash equals the Dropbox content hash.
                                        int comparison = dbf.compareLocalToClientModified((FileMetadata) metadata);
                                        if (comparison > 0) {
                                            if (!dbf.calculateNewHash().equals(((FileMetadata) metadata).getContentHash())) {
                                                Log.d(TAG, "Adding to uploads: " + metadata.getName());
                                                uploads.add(dbf.getLCLPath());
                                            }
                                        } else if (comparison < 0) {
                                            if (!dbf.calculateNewHash().equals(((FileMetadata) metadata).getContentHash())) {
                                                Log.d(TAG, "Adding to downloads: " + metadata.getName());
                                                downloads.add(dbf);
                                            }
                                        }
                                    }
                                }
                            }
                        }else if(metadata instanceof DeletedMetadata){
                            Log.d(TAG,"Deleted file: "+metadata.getName());
                            if(dbf!=null){
                                // TYPE_RUNNING_SYNC deletes through the file's own listener.
                                // Other types delete the local file and drop the entry directly.
                                if(type==TYPE_RUNNING_SYNC) {
                                    Log.d(TAG, "deleting through listener: " + metadata.getName());
                                    dbf.getDbListener(mContext).dbxEventOccurred(new dbxFileChangedEvent(dbf, dbf.getId()), false);
                                }else{
                                    Log.d(TAG, "Deleting file: " + metadata.getName());
                                    File f = new File(dbf.getLCLPath());
                                    if(f.isFile())f.delete();
                                    mDbxFileSystem.removeFile(dbf);
                                }
                                // Clearing dbf keeps the step below from attaching a listener to
                                // the removed entry.
                                dbf = null;
                            }
                        }
                        // Only entries with a revision get the main listener, and only while the
                        // app is running, so service syncs attach none.
                        if(dbf!=null && dbf.getRevision()!=null  && CommonValues.appIsRunning)dbf.addDbxListener(mDbxFileSystem.getMainDbListener(mContext));
                    }
                    if(!lfr.getHasMore()){
                        break;
                    }else{
                        // The stored cursor advances only when the task began from one; a full
                        // listing leaves mCursor null so the local-only scan still runs.
                        if(mCursor!=null){
                            mCursor = lfr.getCursor();
                        }
                        try {
                            lfr = dbc.files().listFolderContinue(lfr.getCursor());
                            list = lfr.getEntries();
                        } catch (DbxException e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                            break;
                        }
                    }
                }

                //NOTE Check local files that are not on Dropbox yet
                if(!isCancelled() && mCursor==null){
                    String[] paths = {"/Lists/","/Settings/"};
                    for(String pth:paths) {
                        if(isCancelled())return null;
                        File fldr = new File(Environment.getExternalStorageDirectory() + "/data/Jlex" + pth);
                        File[] files = fldr.listFiles();
                        // listFiles gives null for a missing or unreadable folder, which is
                        // skipped.
                        if (files != null) {
                            for (File f : files) {
                                if (!filterFilePath(f.getPath())) {
                                    Log.d("SYNC", "Skipping " + f.getName());
                                    continue;
                                }
                                // Index membership is tested on the local path converted to its
                                // Dropbox form.
                                if (f.isFile() && !mDbxFileSystem.contains(mDbxFile.convertToDBPath(f.getPath()))) {
                                    if (type == TYPE_RUNNING_SYNC || type == TYPE_SERVICE_SYNC) {
                                        // The non-UI modes upload at once; a null result gets no
                                        // listener.
                                        mDbxFile dbf = mDbxFile.upload(mContext, f.getPath());
                                        if(dbf!=null && CommonValues.appIsRunning)dbf.addDbxListener(mDbxFileSystem.getMainDbListener(mContext));
                                    } else {
                                        Log.d("SYNC", "Adding upload: " + f.getName());
                                        uploads.add(f.getPath());
                                    }
                                }
                            }
                        }
                    }
                }
                if(isCancelled())return null;
                // The non-UI modes never fill either list, so they always save here. With work
                // queued, the lists are returned without saving.
                if (downloads.size() == 0 && uploads.size() == 0) {
                    mDbxFileSystem.saveMetadata();
                    return null;
                } else return new Pair<>(downloads,uploads);
            }
        }else{
            Log.d(TAG,"mDbxFileSystem not initialized!");
        }
        return null;
    }

    /**
     * A null result shows full progress and either a no-connection or a finished message, closes
     * the dialog and marks the task finished. Without a client or an initialized index, the task
     * is only marked finished.
     */
    @Override
    protected void onPostExecute(Pair<ArrayList<mDbxFile>,ArrayList<String>> result){
        super.onPostExecute(result);
        if(isCancelled())return;
        if(DBClientFactory.getClient(mContext)!=null && mDbxFileSystem.isInitialized()){
            if (result == null) {
                switch (type) {
                    case TYPE_SPLASH:
                        splash.pb.setIndeterminate(false);
                        splash.pb.setProgress(1000);
                        if(!mDbxFileSystem.isNetworkConnected(mContext))splash.splashtext.setText(R.string.no_internet_connection);
                        else splash.splashtext.setText(R.string.finished);
                        break;
                    case TYPE_PROGRESS_DIALOG:
                        dialogue.setIndeterminate(false);
                        dialogue.setProgress(1000);
                        if(!mDbxFileSystem.isNetworkConnected(mContext))dialogue.setMessage(mContext.getResources().getString(R.string.no_internet_connection));
                        else dialogue.setMessage(mContext.getResources().getString(R.string.finished));
                        dialogue.dismiss();
                        break;
                }
                setFinished(true);
            } else {
                // The types without UI transfer inline and never fill the lists, so a non-null
                // result only comes from TYPE_SPLASH and TYPE_PROGRESS_DIALOG.
                if (type==TYPE_SPLASH||type==TYPE_PROGRESS_DIALOG) {
                    // Each chained task is made only for a non-empty list, so an empty side leaves
                    // its field null and its phase is skipped.
                    if(result.first!=null && result.first.size()>0)dft = new DownloadFileTask(mContext,splash,dialogue);
                    if(result.second!=null && result.second.size()>0)uft = new UploadFileTask(mContext,splash,dialogue,"Uploading after syncing...");
                    // Built in onPostExecute on the UI thread, so its messages run there.
                    // DOWNLOAD_FINISHED starts any upload task, and UPLOAD_FINISHED shows the
                    // finished state and marks this task finished.
                    final Handler handler = new Handler(){
                        @Override
                        public void handleMessage(Message msg){
                            switch (msg.what){
                                case DOWNLOAD_FINISHED:
                                    if(uft!=null&& result.second!=null)uft.execute(result.second);
                                    break;
                                case UPLOAD_FINISHED:
                                    switch(type){
                                        case TYPE_SPLASH:splash.splashtext.setText(mActivity.getResources().getText(R.string.finished));
                                            splash.pb.setProgress(1000);
                                            break;
                                        case TYPE_PROGRESS_DIALOG:dialogue.setMessage(mActivity.getResources().getString(R.string.finished));
                                            dialogue.setProgress(1000);
                                            dialogue.dismiss();
                                            break;
                                    }
                                    setFinished(true);
                                    break;
                            }
                        }
                    };
                    // Uploads start only from the Handler once downloads are done, so the two
                    // never overlap.
                    if(dft!=null && result.first!=null) dft.execute(result.first);

                    // Polls every 100 ms off the UI thread. For example, with only uploads dft is
                    // null, so DOWNLOAD_FINISHED is sent at once and the uploads start.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (dft != null && !dft.isFinished()) {
                                if (!isCancelled()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                        Log.e(TAG, Log.getStackTraceString(e));
                                    }
                                } else {
                                    // When this task is cancelled, the chained tasks are asked to
                                    // stop without interruption and no message follows, so
                                    // setFinished is not reached.
                                    dft.cancel(false);
                                    if (uft != null) uft.cancel(false);
                                    return;
                                }
                            }
                            handler.sendEmptyMessage(DOWNLOAD_FINISHED);
                            // The wait also ends if the upload task is cancelled; with no uploads,
                            // UPLOAD_FINISHED follows DOWNLOAD_FINISHED at once.
                            while (uft != null && !uft.isFinished() && !uft.isCancelled()) {
                                if (!isCancelled()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                        Log.e(TAG, Log.getStackTraceString(e));
                                    }
                                } else {
                                    uft.cancel(false);
                                    return;
                                }
                            }

                            handler.sendEmptyMessage(UPLOAD_FINISHED);
                        }
                    });
                    thread.start();
                }
            }
        }else setFinished(true);
    }
}
