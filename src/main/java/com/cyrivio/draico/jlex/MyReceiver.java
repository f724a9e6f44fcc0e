/*
 * Runs a background check when a broadcast arrives while the app is not open. It syncs files,
 * counts the items due for revision, and then posts, replaces or cancels a single notification
 * about them. A partial wake lock is held from the start of the sync until the count is done. The
 * worker thread releases it when it finishes or when the app starts meanwhile. The counting thread
 * polls the task started in syncFiles until it reports finished, so syncFiles must run before
 * countRevisionItems.
 */
package com.cyrivio.draico.jlex;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.db_v2.SyncFileTask;
import com.cyrivio.draico.db_v2.mDbxFileSystem;
import com.cyrivio.draico.metadata.RevisionMetadata;

public class MyReceiver extends BroadcastReceiver {

    /**
     * On Android 8 and later, the notification is posted on this channel, which is deleted and
     * recreated with low importance on each post.
     */
    private final static String CHANNEL_ID = "jlex_notification";
    private final static String TAG = "MyReceiver";

    /**
     * Set in onReceive and cleared by releaseWakelock, so a second release finds null and does
     * nothing.
     */
    private PowerManager.WakeLock wl;

    /**
     * Multiplied by 60000 ms, this gives a 600000 ms cap, after which the system drops the lock
     * even if it was never released.
     */
    private int WAKELOCK_TIMEOUT = 10; // in minutes

    private SyncFileTask syncFileTask;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fills the shared context only once, using the application context rather than the
        // short-lived receiver context.
        if (SFiles.context == null) SFiles.context = context.getApplicationContext();

        if (intent.getAction() != null) {
            // After a reboot, nothing is done unless the alarm service exists and notifications
            // are enabled in settings; any other action goes straight to the check.
            if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                if (am == null || !RSettings.enableNotifications(context)) return;
            }
        }

        // The whole check is skipped while the app is running.
        if (!CommonValues.appIsRunning) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Checking revision list");
                wl.acquire(60000 * WAKELOCK_TIMEOUT);

                syncFiles(context);
                countRevisionItems(context);
            }
        }
    }

    private void syncFiles(final Context context) {
        if (CommonValues.appIsRunning) { releaseWakelock(); return; }

        syncFileTask = new SyncFileTask(context, null, null, null);
        syncFileTask.execute();
    }

    /**
     * False until the task exists and reports finished.
     */
    private boolean synchronizationFinished() {
        return (syncFileTask != null) && syncFileTask.isFinished();
    }

    private void countRevisionItems(final Context context) {
        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait for the sync to finish, giving up if the app gets started meanwhile
                while (!synchronizationFinished()) {
                    if (CommonValues.appIsRunning) {
                        releaseWakelock();
                        return;
                    }
                    else
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        }
                }

                RevisionMetadata rm = new RevisionMetadata(context,
                        CommonValues.REVISIONLIST);

                int num = rm.countRevisionItems(context);

                NotificationManager nm = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (nm == null) {
                    Log.e(TAG, "NotificationManager is null!");
                    releaseWakelock();
                }
                else {
                    if (num != 0) {
                        String vrnt;
                        // Chooses among three plural strings by the count's last digits. A value
                        // of 11–19 in the last two digits takes words_to_revise, a final 1 takes
                        // word_to_revise, and a final 2–4 takes words_to_revise_2. For example, 21
                        // gives word_to_revise, 23 gives words_to_revise_2, and 12 and 25 give
                        // words_to_revise.
                        if (num % 100 > 10 && num % 100 < 20)
                            vrnt = context.getResources().
                                    getString(R.string.words_to_revise);
                        else if (num % 10 == 1)
                            vrnt = context.getResources().
                                    getString(R.string.word_to_revise);
                        else if (num % 10 > 1 && num % 10 < 5)
                            vrnt = context.getResources().
                                    getString(R.string.words_to_revise_2);
                        else
                            vrnt = context.getResources().
                                    getString(R.string.words_to_revise);

                        Notification.Builder nb = new Notification.Builder(context);

                        nb.setContentText(context.getResources().getString(R.string.you_have)
                                + num + vrnt);

                        // Tapping opens the splash screen with a FromNotification extra;
                        // FLAG_UPDATE_CURRENT replaces the extras of any earlier pending intent
                        // with request code 0.
                        Intent intent = new Intent(context, JL_Splash.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("FromNotification", true);

                        PendingIntent pi = PendingIntent.getActivity(context, 0,
                                intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        nb.setContentIntent(pi).setAutoCancel(true);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            nb.setSmallIcon(R.drawable.jl_sihlouette).setColor(Color.RED);
                        else nb.setSmallIcon(R.mipmap.ic_launcher);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            nm.deleteNotificationChannel(CHANNEL_ID);
                            CharSequence name = context.getString(R.string.app_name);
                            int importance = NotificationManager.IMPORTANCE_LOW;

                            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                                    name, importance);

                            nm.createNotificationChannel(mChannel);

                            nb.setChannelId(CHANNEL_ID);

                            // The fixed id 4117 makes each post replace the previous one, and a
                            // zero count cancels it below.
                            nm.notify(4117, nb.build());
                        }
                        else {
                            nb.setContentTitle(context.getResources().getString(R.string.app_name));
                            nm.notify(4117, nb.getNotification());
                        }
                    } else nm.cancel(4117);

                    mDbxFileSystem.clear();

                    releaseWakelock();
                }
            }
        });

        trd.start();
    }

    private void releaseWakelock() {
        if (wl != null) {
            wl.release();
            wl = null;
        }
    }
}
