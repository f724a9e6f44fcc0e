/*
 * Start-time sync against the local server replacement, checked through the texts the splash shows
 * and the files on both sides. device() and local() shape the phone's folders, Cloud.account seeds
 * the server, and start() drives a fresh splash to the main screen. One test syncs both ways, then
 * carries a remote delete into a second start. Another starts offline, and a third runs the
 * reminder's receiver with the app not running and expects the same download.
 */
package com.cyrivio.draico.jlex;

import android.app.Application;
import android.content.Intent;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.db_v2.mDbxFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sync at the start, and the reminder's sync, against the replacement of the Dropbox server. */
@RunWith(RobolectricTestRunner.class)
public class SyncStartTest {

    @After
    public void unlink() throws Exception {
        Cloud.reset();
    }

    /** A device that already has its data folders, so that the start needs no expansion files. */
    static Application device() throws Exception {
        Application app = Device.prepare();
        Cloud.reset();
        // With these folders present the splash finds its data and needs no expansion files.
        new File(CommonValues.BASE_RMODELS).mkdirs();
        new File(CommonValues.BASE_DICTS).mkdirs();
        new File(CommonValues.BASE_LISTS).mkdirs();
        return app;
    }

    static void local(String list) throws Exception {
        Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        // Files.copy throws FileAlreadyExistsException if the list is already there, so each list
        // can be copied only once per test.
        try (java.io.InputStream in = app.getResources().openRawResource(app.getResources().getIdentifier(list, "raw", app.getPackageName()))) {
            Files.copy(in, new File(CommonValues.BASE_LISTS, list + ".xlsx").toPath());
        }
    }

    /** Starts the app from the launcher and notes each text the splash shows until the main screen. */
    static ArrayList<String> start() throws Exception {
        org.robolectric.android.controller.ActivityController<JL_Splash> splash = Robolectric.buildActivity(JL_Splash.class);
        ArrayList<String> texts = Device.textsUntilStarted(splash, R.id.splashtext, 60);
        // Takes the main screen's intent off the queue of started activities.
        shadowOf(splash.get()).getNextStartedActivity();
        return texts;
    }

    @Test
    public void theStartDownloadsUploadsAndDeletesWhatChanged() throws Exception {
        Application app = device();
        // Server: n4_nouns_1 and n3_part_1; phone: n3_part_2 and n4_nouns_1. Expected: n3_part_1
        // comes down, n3_part_2 goes up, and n4_nouns_1 takes the server's copy.
        Cloud.account("n4_nouns_1", "n3_part_1");
        local("n3_part_2");
        // Both sides have n4_nouns_1; the server's copy is newer.
        local("n4_nouns_1");
        // 86400000 ms is one day, so the phone's copy is older than the server's.
        new File(CommonValues.BASE_LISTS, "n4_nouns_1.xlsx").setLastModified(System.currentTimeMillis() - 86400000);
        Files.write(Cloud.onServer("Lists/n4_nouns_1.xlsx").toPath(), Files.readAllBytes(new File("src/main/res/raw/n5_verbs.xlsx").toPath()));
        Cloud.server.stop();
        // The server is restarted over the same folder and token after its files were written
        // directly on disk.
        Cloud.server = new dropbox.LocalDropbox(Cloud.folder, Cloud.TOKEN);
        Cloud.link();
        ArrayList<String> texts = start();
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.syncing_files)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.downloading_data)));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.uploading_data)));
        assertTrue(new File(CommonValues.BASE_LISTS, "n3_part_1.xlsx").isFile());
        assertTrue(Cloud.onServer("Lists/n3_part_2.xlsx").isFile());
        // Equal hashes show that the server's n5_verbs content replaced the phone's copy.
        assertEquals(mDbxFile.calculateNewHash(Cloud.onServer("Lists/n4_nouns_1.xlsx").getPath()),
                mDbxFile.calculateNewHash(CommonValues.BASE_LISTS + "n4_nouns_1.xlsx"));

        // Another device deletes a list; the next start deletes it here too.
        Cloud.otherDevice().files().delete("/Lists/n3_part_1.xlsx");
        SFiles.clearAllData();
        // Local state in SFiles and mDbxFileSystem is cleared so the second start does not reuse
        // what the first one loaded.
        com.cyrivio.draico.db_v2.mDbxFileSystem.clear();
        start();
        assertFalse(new File(CommonValues.BASE_LISTS, "n3_part_1.xlsx").exists());
    }

    @Test
    public void withoutATokenOrAServerTheSplashGoesOn() throws Exception {
        Application app = device();
        local("n3_part_2");
        // Without a link the start must still finish.
        assertNotNull(start());
        // Offline: the server can't be reached.
        Cloud.account();
        Cloud.link();
        Cloud.server.stop();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A linked, empty account with its server stopped and no active network.
        shadowOf(cm).setActiveNetworkInfo(null);
        ArrayList<String> texts = start();
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.no_internet_connection)));
    }

    @Test
    public void theRemindersSyncIsTheSameSync() throws Exception {
        Application app = device();
        Cloud.account("n3_part_1");
        Cloud.link();
        // False as when the reminder fires with the app closed; the expected download is the same
        // as the start's.
        CommonValues.appIsRunning = false;
        new MyReceiver().onReceive(app, new Intent(app, MyReceiver.class).setAction("CheckRevision"));
        assertTrue(Device.idleUntil(() -> new File(CommonValues.BASE_LISTS, "n3_part_1.xlsx").isFile(), 20));
    }
}
