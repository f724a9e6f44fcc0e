/*
 * Runs off the UI thread to unpack model files, dictionaries and indexes when their folders are
 * missing, on the first run, or when the preference keyed by the app's version name is true or
 * absent. Each stage publishes a message that onProgressUpdate shows on the splash screen. After
 * all stages the first-time flag is saved as false.
 */
package com.cyrivio.draico.zip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.util.Pair;
import android.widget.ProgressBar;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.jlex.JL_Splash;
import com.cyrivio.draico.jlex.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * The type parameters are: no input, progress as a message with a show flag, and no result.
 */
public class UnzipTask extends AsyncTask<Void,Pair<String,Boolean>, Void> {

    /**
     * Only these names are deleted before dictionaries are unpacked again; other files in the
     * dictionary folder stay.
     */
    private static final String[] dictFiles = {"JMDict_ja_en.bmp","JMdict_ja_en.dsl","JMDict_ja_ru.bmp","JMdict_ja_ru.dsl",
            "warodai.bmp","warodai.dsl"};
    private final String FIRST_TIME = "first time";
    private JL_Splash splash;
    private Context mContext;
    private boolean firstTime;
    private SharedPreferences sp;
    private String versionName;
    private boolean newVer;

    public UnzipTask(Context context, JL_Splash splActivity){
        splash = splActivity;
        mContext = context;
        sp = context.getSharedPreferences(context.getString(R.string.JLEX_SETTINGS), Context.MODE_PRIVATE);
        // Defaults to true, so an install with no saved settings counts as a first run.
        firstTime = sp.getBoolean(FIRST_TIME, true);
        try {
            // If the lookup fails, the error is logged and versionName stays null.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }catch (Exception e){Log.e("TAG", Log.getStackTraceString(e));}
        newVer=sp.getBoolean(versionName,true);
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/data/Jlex/RModels");
        ArrayList<String> arr = new ArrayList<String>();
        arr.add("KanjiVG-26.04.2016.model");
        arr.add("Tomoe.model");

        // A missing models folder always triggers unpacking. mkdir creates only the last folder,
        // so its parent must already exist.
        if (!f.exists()){
            f.mkdir();
            publishProgress(new Pair<>(mContext.getString(R.string.unpacking_models),true));
            JL_Zipper.unzipModels(mContext, arr);
        }
        else if (firstTime || newVer){
            publishProgress(new Pair<>(mContext.getString(R.string.unpacking_models),true));
            JL_Zipper.unzipModels(mContext,arr);
        }

        File dictsDir = new File(CommonValues.BASE_DICTS);
        // The folder is created before the cleanup so that listFiles has a folder to read.
        if(!dictsDir.exists()||firstTime||newVer) {
            dictsDir.mkdirs();
            removeOldDictionaryFiles();
            publishProgress(new Pair<>(mContext.getString(R.string.unpacking_dictionaries),true));
            JL_Zipper.unzipDicts(mContext);
            publishProgress(new Pair<>(mContext.getString(R.string.finished),true));
        }
        File indexesDir = new File(CommonValues.BASE_INDEXES);
        if (!indexesDir.exists()||firstTime||newVer){
            indexesDir.mkdirs();
            removeOldIndexes();
            publishProgress(new Pair<>(mContext.getString(R.string.unpacking_indexes),true));
            JL_Zipper.unzipIndexes(mContext);
            publishProgress(new Pair<>(mContext.getString(R.string.finished),true));
        }
        // Saved only after every stage, so a run cut short repeats the unpacking the next time.
        sp.edit().putBoolean(FIRST_TIME,false).apply();
        return null;
        }

        private void removeOldDictionaryFiles(){
            File dicts = new File(CommonValues.BASE_DICTS);
            for (File f:dicts.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean b=false;
                    for(String s:dictFiles){
                        if (name.equals(s)){b=true; break;}
                    }
                    return  b;
                }
            }))
            {if (f.isFile()){f.delete();}}

        }

        /**
         * Deletes every entry in the index folder. File.delete does not remove a subfolder that
         * still has contents.
         */
        private void removeOldIndexes(){
            File inds = new File(CommonValues.BASE_INDEXES);
            for (File f:inds.listFiles()){
                f.delete();
            }
        }

    @Override
    protected void onProgressUpdate(Pair<String,Boolean>... values){
        super.onProgressUpdate(values);
        if(values[0].second) {
            // Creates the spinner once and adds it to the splash layout. The next check then also
            // covers a spinner that was just made.
            if (splash!=null && splash.pb==null) {
                    splash.pb=new ProgressBar(splash);
                splash.shell.addView(splash.pb);
            }
            if (splash !=null&&splash.pb!=null){
                splash.pb.setIndeterminate(true);
                splash.splashtext.setText(values[0].first);
            }


        }
    }
}
