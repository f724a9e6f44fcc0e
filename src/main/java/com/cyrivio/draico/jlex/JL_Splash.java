/*
 * Runs the launch sequence before the list editor opens. It asks for storage permissions, creates
 * folders on external storage, fetches expansion files if needed, then unzips, syncs and loads
 * data. A worker thread started in the first onResume drives these steps. It posts codes to
 * messageHandler, which starts each step on the main thread, and it polls the step's task every
 * 100 ms until that task finishes. The static flags timePassed and synchronizationFinished are
 * shared by a 3-second timer, the handler and onDestroy. JL_ListEditor starts only once both flags
 * are true, and the download client stub is connected in onResume and disconnected in onStop.
 */
package com.cyrivio.draico.jlex;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrivio.draico.common.CommonOps;
import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.db_v2.SyncFileTask;
import com.cyrivio.draico.db_v2.mDbxFileSystem;
import com.cyrivio.draico.zip.UnzipTask;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.myDownloaderService;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.io.File;

/**
 * Implementing IDownloaderClient lets the expansion-file download service report its state changes
 * and its connection back to this activity.
 */
public class JL_Splash extends Activity implements IDownloaderClient
{
    private static final String TAG = "JL_Splash";

    /**
     * Set only in the task-root branch of onCreate; the worker thread and the handler use it to
     * reach this instance.
     */
    private JL_Splash mActivity;
    /**
     * Created in the first onResume on the main thread, so every message the worker thread sends
     * is handled on the main thread, where the tasks are executed.
     */
    private Handler messageHandler;

    private UnzipTask unzipTask;
    private SyncFileTask syncFileTask;
    private LoadDataTask loadDataTask;

    /**
     * Minimum time the splash stays up, in milliseconds; data that loads sooner still waits for
     * this timer.
     */
    final int SPLASH_DISPLAY_DURATION = 3000; // 3 seconds

    /**
     * True only when the launching intent carries FromNotification and was not replayed from the
     * recent-apps list.
     */
    public static boolean fromNotification;

    /**
     * Volatile because it is written on the main thread (handler, downloadObb,
     * onDownloadStateChanged) and read by the polling worker thread.
     */
    private volatile boolean downloadFinished = false;

    public LinearLayout shell;
    public TextView splashtext;
    public ProgressBar pb;

    /**
     * These flags are static, so they outlive an instance; onCreate resets them for each new
     * splash.
     */
    private static boolean timePassed;
    private static boolean synchronizationFinished;
    private static boolean activityStopped;
    private static boolean firstOnResume;

    /**
     * Written by the permission callback on the main thread and polled by the worker thread;
     * written after result, so the worker sees the matching result once it sees this true.
     */
    private volatile boolean resultReceived = false;

    /**
     * Connection returned by CommonOps.billingCheck; onDestroy unbinds it when it is not null.
     */
    private ServiceConnection scon;

    //LICENSING

    private static SharedPreferences sharedPrefs;

    /**
     * Passed to the LicenseChecker in checkLicense together with the policy built from SALT.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private LicenseChecker mChecker;
    private IStub mDownloaderClientStub;
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback
    {
        public void allow(int reason)
        {
            if (isFinishing())
                return;
        }

        public void dontAllow(int reason)
        {
            if (isFinishing())
                return;

            if (reason == 0x123)
            {
                // POSSIBLE NO INTERNET CONNECTION
            }
        }

        public void applicationError(int errorCode) {

        }
    }

    MyLicenseCheckerCallback mLicenseCheckerCallback;


    ///////////////////////////////////////////////////////

    @Override
    protected void onNewIntent(Intent i){
        // Copies the extras of an intent delivered to the existing instance into the current
        // intent, so later getIntent() calls see them; an intent without extras leaves it
        // unchanged.
        super.onNewIntent(i);
        Bundle b = i.getExtras();

        if(b != null)
            setIntent(getIntent().putExtras(b));
    }

    /**
     * Below API 23 permissions are granted at install and this returns true. On 23 and up it
     * returns false if either storage permission is missing, and it requests both; the answer
     * arrives in onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        boolean result = true;

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_WRITE_STORAGE);
            }
        }

        return result;
    }

    /**
     * Request code that links the request in checkPermissions to the case in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    /**
     * Only the permission callback writes this field; the locals named result in checkPermissions
     * and initProgFolders shadow it.
     */
    private boolean result;
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // Only the first entry is checked, which is WRITE_EXTERNAL_STORAGE, the first
                // permission requested. For grants {GRANTED, DENIED} the result is true; an empty
                // array, as from an interrupted request, gives false.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    result = true;
                } else {
                    result = false;
                }

                resultReceived = true;
                return;
            }
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by CommonOps.updateBaseCotextLocale becomes this activity's base
        // context, so its resource lookups go through that context.
        super.attachBaseContext(CommonOps.updateBaseCotextLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (SFiles.context == null)
            SFiles.context = getApplicationContext();

        // A splash opened inside a task that already has activities finishes at once; finishing in
        // onCreate sends the activity to onDestroy without onResume, so the pipeline never starts.
        if(!isTaskRoot()) {
            finish();
        } else {
            mActivity = this;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(4117);
            RSettings.enableNotifications(this);

            sharedPrefs = this.getSharedPreferences(getResources().getString(R.string.JLEX_SETTINGS), Context.MODE_PRIVATE);

            //LICENSING
            checkLicense();

            CommonValues.appIsRunning = true;
            scon = CommonOps.billingCheck(this);
            Context context = getApplicationContext();
            CommonOps.updateBaseCotextLocale(context);

            // A relaunch from recent apps replays the old intent with its extras, so
            // FromNotification is honoured only when that history flag is absent.
            if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
                    && getIntent().getBooleanExtra("FromNotification", false)) {
                fromNotification = true;
            }
            else {
                fromNotification = false;
            }

            setContentView(R.layout.activity_jl_splash);
            shell = (LinearLayout) findViewById(R.id.splash_shell);
            splashtext = (TextView) findViewById(R.id.splashtext);
            // The static flags are reset here because an earlier splash in the same process may
            // have left them set.
            synchronizationFinished = false;
            timePassed = false;
            firstOnResume = true;
            activityStopped = false;
            // Whichever finishes second, this timer or DATA_LOADED, launches the editor. Both run
            // on the main thread, so only one sees both flags true. With data loaded at 1.2 s the
            // timer launches at 3 s; with data loaded at 5 s the DATA_LOADED case launches.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    timePassed = true;
                    if (synchronizationFinished && !activityStopped) {
                        launchEditor();
                    }
                }
            }, SPLASH_DISPLAY_DURATION);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CommonOps.updateBaseCotextLocale(getApplicationContext());
    }

    /**
     * Message codes arrive in this order: PERMISSIONS_GRANTED, OBB_DOWNLOADED,
     * INIT_FOLDERS_FINISHED (sent after the unzip), SYNC_FINISHED, DATA_LOADED.
     */
    private final int PERMISSIONS_GRANTED = 0;
    private final int INIT_FOLDERS_FINISHED = 1;
    private final int SYNC_FINISHED = 2;
    private final int OBB_DOWNLOADED = 3;
    private final int DATA_LOADED = 4;

    protected void onResume() {
        super.onResume();

        // Starts the pipeline once per instance; later resumes only reconnect the download client.
        if(firstOnResume){
            firstOnResume = false;
            // Each task is created fresh for this instance; each one is executed once, from the
            // handler.
            unzipTask = new UnzipTask(getApplicationContext(), this);
            loadDataTask = new LoadDataTask(getApplicationContext(), this);
            syncFileTask = new SyncFileTask(getApplicationContext(), null, this, null);
            messageHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case PERMISSIONS_GRANTED:
                            // initProgFolders returns true when RModels or Dicts is missing, and
                            // only then is a download attempted. downloadObb leaves the stub null
                            // when nothing needs downloading, so connect is skipped in that case.
                            if (initProgFolders()) {
                                downloadObb();
                                if (mDownloaderClientStub != null)
                                    mDownloaderClientStub.connect(mActivity);
                            }
                            else
                                downloadFinished = true;
                            break;
                        case INIT_FOLDERS_FINISHED:
                            if (syncFileTask != null)
                                syncFileTask.execute();
                            break;
                        case SYNC_FINISHED:
                            if(loadDataTask != null)
                                loadDataTask.execute();
                            break;
                        case OBB_DOWNLOADED:
                            if(unzipTask != null)
                                unzipTask.execute();
                            break;
                        case DATA_LOADED:
                            synchronizationFinished = true;
                            Log.d(TAG, "timePassed = " + timePassed + "; synchronizationFinished = " + synchronizationFinished);
                            if (timePassed && !activityStopped) {
                                launchEditor();
                            }
                            break;
                    }
                }
            };

            // Runs each step in order off the main thread and waits by polling, so the main thread
            // stays free for the handler, the timer and the download callbacks.
            Thread trd = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!checkPermissions()) {
                            // Blocks until the user answers the permission dialog; a refusal
                            // finishes the splash and ends the thread.
                            while (!resultReceived) {
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    Log.e("SLEEP", Log.getStackTraceString(e));
                                }
                            }

                            if (!result) {
                                mActivity.finish();
                                return;
                            }
                        }

                        CommonOps.dumpLogs("App");

                        messageHandler.sendEmptyMessage(PERMISSIONS_GRANTED);

                        // Also stops waiting once the activity is destroyed, so the thread does
                        // not poll forever.
                        while (!downloadFinished && !isDestroyed())
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                Log.e(TAG, Log.getStackTraceString(e));
                            }
                        // A splash destroyed before the download finished ends here.
                        if (!downloadFinished) return;

                        // OBB_DOWNLOADED is sent whenever downloadFinished is true. That includes
                        // the skipped download and the failure or network-pause states set in
                        // onDownloadStateChanged, so unzip runs in those cases too.
                        messageHandler.sendEmptyMessage(OBB_DOWNLOADED);

                        // A task cancelled by onDestroy ends the thread here; the task fields are
                        // cleared so the handler does not run later steps.
                        while (unzipTask.getStatus() != AsyncTask.Status.FINISHED) {
                            if (unzipTask.isCancelled()) {
                                unzipTask = null;
                                syncFileTask = null;
                                loadDataTask = null;
                                return;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                Log.e(TAG, Log.getStackTraceString(e));
                            }
                        }

                        messageHandler.sendEmptyMessage(INIT_FOLDERS_FINISHED);

                        // The sync task reports completion through its own isFinished rather than
                        // through the AsyncTask status that the other two tasks are checked with.
                        while (!syncFileTask.isFinished()) {
                            if (syncFileTask.isCancelled()) {
                                unzipTask = null;
                                syncFileTask = null;
                                loadDataTask = null;
                                return;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                Log.e(TAG, Log.getStackTraceString(e));
                            }
                        }

                        messageHandler.sendEmptyMessage(SYNC_FINISHED);

                        while (loadDataTask.getStatus() != AsyncTask.Status.FINISHED) {
                            if (loadDataTask.isCancelled()) {
                                unzipTask = null;
                                syncFileTask = null;
                                loadDataTask = null;
                                return;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                Log.e(TAG, Log.getStackTraceString(e));
                            }
                        }

                        messageHandler.sendEmptyMessage(DATA_LOADED);
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
            });
            trd.start();
        } else if (mDownloaderClientStub != null) {
            // onStop disconnected the download's client; it is connected again on return.
            mDownloaderClientStub.connect(this);
        }
    }

    /**
     * Called only on the main thread, from the timer or the DATA_LOADED case; finishing the splash
     * keeps it out of the back stack.
     */
    public void launchEditor() {
        Intent list = new Intent(getApplicationContext(), JL_ListEditor.class);
        startActivity(list);
        finish();
    }

    /**
     * Shows message as a long toast in the given context.
     */
    public static void showToast(String message, Context ctxt)
    {
        Toast error;
        error = Toast.makeText(ctxt, message, Toast.LENGTH_LONG);
        error.show();

    }

    @Override
    protected void onStop()
    {
        // Stops the download service from reporting to a stopped activity; onResume connects
        // again.
        if (mDownloaderClientStub != null)
            mDownloaderClientStub.disconnect(this);

        super.onStop();
    }

    protected void onDestroy () {
        // If the editor was not launched (timer or data load still pending), the run is torn down.
        // The tasks are cancelled without interruption, which makes the polling thread return at
        // its next isCancelled check. The shared state is cleared and the flags are reset.
        if (!(timePassed && synchronizationFinished)) {
            if(syncFileTask != null)
                syncFileTask.cancel(false);
            if(unzipTask != null)
                unzipTask.cancel(false);
            if(loadDataTask != null)
                loadDataTask.cancel(false);
            mDbxFileSystem.clear();
            CommonValues.appIsRunning = false;
            timePassed = false;
            synchronizationFinished = false;
        }

        // Stops a pending timer from launching the editor after this instance is gone.
        activityStopped = true;

        if(mChecker != null)
            mChecker.onDestroy();
        if (scon != null)
            unbindService(scon);
        shell = null;
        pb = null;
        splashtext = null;
        super.onDestroy();
    }

    //LICENSING
    private void checkLicense()
    {
        String deviceId =
                System.getProperty("os.version") +
                Build.PRODUCT +
                Build.DEVICE +
                Build.MODEL;

        // Construct the LicenseChecker with a policy.
        mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(
                SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);

        mLicenseCheckerCallback = new MyLicenseCheckerCallback();
        // Starts an asynchronous check; the result comes back through the callback methods.
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    /**
     * Creates data, data/Jlex, Settings and Lists one level at a time, parent before child,
     * because mkdir makes a single directory. Returns true if RModels or Dicts is absent; for
     * example, RModels present and Dicts missing gives true.
     */
    private boolean initProgFolders() {
        boolean result = false;
        File data = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data");
        if (!data.exists())
            data.mkdir();

        File storage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Jlex");
        if (!storage.exists())
            storage.mkdir();

        File settings = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Jlex/Settings");
        if (!settings.exists())
            settings.mkdir();

        File lists = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Jlex/Lists");
        if (!lists.exists())
            lists.mkdir();

        File recModels = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Jlex/RModels");
        if (!recModels.exists())
            result = true;

        File dicts = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/Jlex/Dicts");
        if (!dicts.exists())
            result = true;

        return result;
    }

    /**
     * If the expansion files are missing or have the wrong size, asks the downloader to start. Its
     * notification reopens this activity single-top, which is delivered through onNewIntent. When
     * the library reports NO_DOWNLOAD_REQUIRED, or the files are already there, the wait ends at
     * once; otherwise a stub is created for the handler to connect.
     */
    private void downloadObb() {
        if (!expansionFilesDelivered()) {
            Intent intentToLaunchThisActivityFromNotification =
                    new Intent(JL_Splash.this, JL_Splash.class);
            intentToLaunchThisActivityFromNotification.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Build PendingIntent used to open this activity from
            // Notification
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    JL_Splash.this,
                    0, intentToLaunchThisActivityFromNotification,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Request to start the download
            try {
                int startResult = DownloaderClientMarshaller
                        .startDownloadServiceIfRequired(this,
                                pendingIntent, myDownloaderService.class);

                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    mDownloaderClientStub = DownloaderClientMarshaller
                            .CreateStub(this,
                                    myDownloaderService.class);
                } else
                    downloadFinished = true;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else
            downloadFinished = true;
    }

    /**
     * Proxy to the download service, set in onServiceConnected.
     */
    IDownloaderService mRemoteService;

    /**
     * One expected expansion file: its version code, its exact size in bytes, and whether it is
     * the main file (true) or the patch file (false).
     */
    private class XAPKFile {
        public int version;
        public long fileSize;
        public boolean isBase;

        XAPKFile(long fileSize, int version, boolean isBase) {
            this.version = version;
            this.fileSize = fileSize;
            this.isBase = isBase;
        }
    }

    /**
     * Returns false at the first listed file that is missing or whose size differs from the listed
     * size; true only if both files are present.
     */
    boolean expansionFilesDelivered() {
        /*
         * Here is where you place the data that the validator will use to determine
         * if the file was delivered correctly. This is encoded in the source code
         * so the application can easily determine whether the file has been
         * properly delivered without having to talk to the server.
         */
        XAPKFile[] xAPKS = {
                new XAPKFile(
                        35903622L,
                        30,
                        true
                ),
                new XAPKFile(
                        50331039L,
                        84,
                        false
                )
        };

        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.isBase, xf.version);
            if (!Helpers.doesFileExist(this, fileName, xf.fileSize, true)){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {

    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service's messenger in a proxy and gives the service the stub's messenger, so
        // state updates reach this activity.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // The progress bar is created and added to the layout on the first state change only.
        if(pb == null) {
            pb = new ProgressBar(this);
            shell.addView(pb);
        }
        splashtext.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        switch (newState) {
            // Completion and each of these failure or network-pause states end the worker thread's
            // wait; other states, such as downloading, leave it waiting.
            case IDownloaderClient.STATE_COMPLETED:
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                downloadFinished = true;
                break;
        }
    }
}
