/*
 * Serves as the base for AsyncTask jobs against Dropbox. It holds the context, the optional
 * splash, activity and dialog, and a type code that subclasses set to choose which progress UI is
 * driven. tryToInitMdbxFileSystem gets the shared client and initializes mDbxFileSystem once a
 * client exists. Progress values arrive as fractions from 0 to 1 and are scaled to 0..1000.
 * Subclasses raise the finished flag when their work completes.
 */
package com.cyrivio.draico.db_v2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.cyrivio.draico.jlex.JL_Splash;
import com.dropbox.core.v2.DbxClientV2;

/**
 * The type field decides which progress UI onProgressUpdate drives. Only TYPE_SPLASH and
 * TYPE_PROGRESS_DIALOG show progress; other types update nothing.
 */
abstract class DbTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected final int TYPE_RUNNING_SYNC = 0;
    protected final int TYPE_SERVICE_SYNC = 1;
    protected final int TYPE_SPLASH = 2;
    protected final int TYPE_PROGRESS_DIALOG = 3;
    protected int type;

    protected static final Integer lock = 111;
    protected Context mContext;
    protected JL_Splash splash;
    protected Activity mActivity;
    protected ProgressDialog dialogue;
    protected String mComment;

    private boolean finished = false;

    public DbTask(Context context)
    {
        mContext = context;
    }

    protected DbxClientV2 tryToInitMdbxFileSystem()
    {
        DbxClientV2 dbc = DBClientFactory.getClient(mContext);
        // mDbxFileSystem is initialized only when a client exists and it is not yet initialized.
        // The client is returned even when it is null, so callers must check it.
        if (dbc!=null && !mDbxFileSystem.isInitialized())
        {
            mDbxFileSystem.init(mContext);
        }
        return dbc;
    }

    @Override
    protected void onProgressUpdate(Progress... values)
    { super.onProgressUpdate(values);
        // Each value must be a Float fraction. For example, 0.25 becomes 250, which matches the
        // maximum of 1000 that subclasses set.
        int progress = (int) ( 1000 * ((Float) values[0]));
        switch (type)
        {
            case TYPE_SPLASH:
                // Clearing indeterminate lets the bar show the set value instead of spinning.
                splash.pb.setIndeterminate(false);
                splash.pb.setProgress(progress);
                break;
            case TYPE_PROGRESS_DIALOG:
                dialogue.setIndeterminate(false);
                dialogue.setProgress(progress);
                break;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
