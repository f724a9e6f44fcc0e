/*
 * Downloads a list of mDbxFile entries from Dropbox and reports progress weighted by byte size to
 * the splash bar, to a progress dialog, or to nothing. The constructor picks the mode,
 * onPreExecute prepares the chosen UI with a maximum of 1000, and doInBackground totals the sizes,
 * then downloads the files in list order while publishing the cumulative fraction. Metadata is
 * saved and the finished flag set only when every file has been downloaded.
 */
package com.cyrivio.draico.db_v2;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.cyrivio.draico.jlex.JL_Splash;
import com.cyrivio.draico.jlex.R;
import com.dropbox.core.v2.DbxClientV2;

import java.util.List;

public class DownloadFileTask extends DbTask<List<mDbxFile>, Float, Void>
{

    public DownloadFileTask(Context context, JL_Splash splActivity, ProgressDialog dlg) {
        super(context);
        splash = splActivity;
        dialogue=dlg;
        // If both a splash and a dialog are given, the dialog mode wins and the splash gets no
        // updates.
        if (splash==null && dialogue==null) type=TYPE_RUNNING_SYNC;
        else if (dialogue==null)
        {
            type=TYPE_SPLASH;
            mActivity = splash;
        }
        else
        {
            type=TYPE_PROGRESS_DIALOG;
            mActivity = dialogue.getOwnerActivity();
        }
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        switch (type)
        {
            case TYPE_SPLASH:
                if (splash.pb==null)
                {
                    // A bar is created and added to splash.shell only when the splash has none
                    // yet.
                    splash.pb = new ProgressBar(splash);
                    splash.shell.addView(splash.pb);
                }
                splash.pb.setIndeterminate(false);
                splash.pb.setMax(1000);
                splash.pb.setProgress(0);
                splash.splashtext.setText(R.string.downloading_data);
                break;
            case TYPE_PROGRESS_DIALOG:
                dialogue.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialogue.setIndeterminate(false);
                dialogue.setMax(1000);
                dialogue.setProgress(0);
                dialogue.setMessage(mContext.getResources().getString(R.string.downloading_data));
                // The dialog is shown only if the caller has not already shown it.
                if (!dialogue.isShowing()) dialogue.show();
                break;
        }
    }

    @Override
    protected Void doInBackground(List<mDbxFile>... params)
    {
        DbxClientV2 dbc = tryToInitMdbxFileSystem();
        // This early return leaves the task unfinished when there is no client or the file system
        // did not initialize.
        if (dbc==null || !mDbxFileSystem.isInitialized())
        {
            return null;
        }
        long total = 0;
        long current=0;
        List<mDbxFile> list = params[0];
        // The first pass only totals sizes so that progress can be weighted by bytes. Cancellation
        // is checked on each entry.
        for (mDbxFile f: list)
        {
            if (isCancelled()) return null;
            total +=f.getMetadata().getSize();
        }
        // A zero total, from an empty list or files of size zero, would divide by zero below. The
        // task is marked finished without downloading anything or saving metadata.
        if (total==0)
        {
            setFinished(true);
            return null;
        }
        for (mDbxFile f: list)
        {
            if (isCancelled()) return null;
            // The size is added before the download, so each published value counts that file as
            // done. For example, sizes 100 and 300 publish 0.25 and then 1.0, shown as 250 and
            // 1000.
            current +=f.getMetadata().getSize();
            // Passes false for the same flag that MdbxListener forwards as saveOldDbxFiles.
            f.download(false);
            publishProgress(((float) current/total));
        }
        // A cancel during the loop returns before this step, so the metadata of a partial run is
        // not saved.
        mDbxFileSystem.saveMetadata();

        setFinished(true);
        return null;
    }

    @Override
    protected void onProgressUpdate(Float... values)
    {
        // The super call runs DbTask's version, which also clears indeterminate and sets the same
        // value.
        super.onProgressUpdate(values);
        int progress = (int) ( 1000*values[0]);
        switch (type)
        {
            case TYPE_SPLASH:
                splash.pb.setProgress(progress);
                break;
            case TYPE_PROGRESS_DIALOG:
                dialogue.setProgress(progress);
                break;
        }
    }
}
