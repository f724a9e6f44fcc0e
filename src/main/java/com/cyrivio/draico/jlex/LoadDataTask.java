/*
 * Loads app data off the main thread while the splash screen shows progress. doInBackground reads
 * settings, profiles and revision data, then lists metadata, through SFiles, posting a message
 * before and after; their results are not kept here. onProgressUpdate runs on the main thread,
 * adds an indeterminate ProgressBar to the splash shell on first use and shows each message in the
 * splash text.
 */
package com.cyrivio.draico.jlex;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.ProgressBar;

import com.cyrivio.draico.common.SFiles;

public class LoadDataTask extends AsyncTask<Void, Pair<String, Boolean>, Void> {

    private JL_Splash splash;
    private Context mContext;

    public LoadDataTask(Context context, JL_Splash splActivity) {
        super();

        this.splash = splActivity;
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        publishProgress(new Pair<>(mContext.getString(R.string.loading_data), true));
        SFiles.getSettings();
        SFiles.getProfiles();
        SFiles.getRevision();
        // data has been loaded, now let's load the lists metadata
        SFiles.getListsMetaData(mContext);
        publishProgress(new Pair<>(mContext.getString(R.string.finished), true));
        return null;
    }

    @Override
    protected void onProgressUpdate(Pair<String, Boolean>... values) {
        super.onProgressUpdate(values);
        // Only updates flagged true are shown; both updates posted by doInBackground carry true.
        if(values[0].second) {
            // The bar is created once and stored on the splash, so later updates reuse it.
            if(splash != null && splash.pb == null) {
                splash.pb = new ProgressBar(splash);
                splash.shell.addView(splash.pb);
            }

            if(splash != null && splash.pb != null) {
                splash.pb.setIndeterminate(true);
                splash.splashtext.setText(values[0].first);
            }
        }
    }
}
