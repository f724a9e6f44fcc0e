/*
 * Uploads a list of local paths to Dropbox, or queues them when there is no network connection.
 * The constructor picks a mode from the UI objects given, and onPreExecute sets a 0 to 1000 scale.
 * When connected, doInBackground uploads under the shared lock and publishes the share of bytes
 * done. It then saves the index and marks the task finished, which the sync task's polling thread
 * waits for.
 */
package com.cyrivio.draico.db_v2;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.cyrivio.draico.jlex.JL_Splash;
import com.cyrivio.draico.jlex.R;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.util.List;

public class UploadFileTask extends DbTask<List<String>,Float,Void>{
    private static String TAG = "UploadFileTask";

    public UploadFileTask(Context context,JL_Splash splActivity, ProgressDialog dlg, String comment){
        super(context);
        splash = splActivity;
        dialogue = dlg;
        // Type follows which UI was passed. There is no app-running check, so TYPE_SERVICE_SYNC
        // never occurs here.
        if(splash==null && dialogue==null)type = TYPE_RUNNING_SYNC;
        else if(dialogue==null){
            type = TYPE_SPLASH;
            mActivity = splash;
        }else{
            type = TYPE_PROGRESS_DIALOG;
            mActivity = dialogue.getOwnerActivity();
        }
        mComment = comment;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        switch (type) {
            case TYPE_SPLASH:
                if(splash.pb==null){
                    splash.pb = new ProgressBar(splash);
                    splash.shell.addView(splash.pb);
                }
                splash.pb.setIndeterminate(false);
                splash.pb.setMax(1000);
                splash.pb.setProgress(0);
                splash.splashtext.setText(R.string.uploading_data);
                break;
            case TYPE_PROGRESS_DIALOG:
                dialogue.setIndeterminate(false);
                dialogue.setMax(1000);
                dialogue.setProgress(0);
                dialogue.setMessage(mContext.getResources().getString(R.string.uploading_data));
                if (!dialogue.isShowing()) dialogue.show();
                break;
        }
    }

    @Override
    protected Void doInBackground(List<String>... params) {
        DbxClientV2 dbc = tryToInitMdbxFileSystem();
        if(dbc!=null && mDbxFileSystem.isInitialized()) {
            // When offline, each path is only queued and an update scheduled; this path returns
            // without marking the task finished.
            if(!mDbxFileSystem.isNetworkConnected(mContext)){
                // No connection: queue the uploads for later
                for(String path:params[0]){
                    if(isCancelled())return null;
                    mDbxFileSystem.addUploadItem(mContext,path);
                }
                mDbxFileSystem.scheduleUpdate(true);
                return null;
            }
            synchronized (lock) {
                List<String> list = params[0];
                // Progress is by bytes, with each file's length added before it uploads. For
                // example, files of 100, 300 and 600 bytes publish 0.1, 0.4 and 1.0, and a total
                // of zero publishes 1.
                long total = 0;
                long uploaded = 0;
                for (String path : list) {
                    if(isCancelled())return null;
                    total += new File(path).length();
                }
                for (String path : list) {
                    if(isCancelled())return null;
                    File f = new File(path);
                    uploaded += f.length();
                    mDbxFile dbf = mDbxFileSystem.getFile(mDbxFile.convertToDBPath(f.getPath()));
                    // An indexed file re-uploads through its entry and gets the main listener
                    // outside TYPE_RUNNING_SYNC. A new file that returns null is skipped with no
                    // progress update.
                    if(dbf!=null){
                        dbf.upload(false);
                        if(type!=TYPE_RUNNING_SYNC)dbf.addDbxListener(mDbxFileSystem.getMainDbListener(mContext));
                    }else{
                        dbf = mDbxFile.upload(mContext,f.getPath());
                        if(dbf==null)continue;
                        dbf.addDbxListener(mDbxFileSystem.getMainDbListener(mContext));
                    }
                    publishProgress(total > 0 ? (float) uploaded / total : 1f);
                }
                mDbxFileSystem.saveMetadata();
                setFinished(true);
            }
        }
        return null;
    }
}
