package com.cyrivio.draico.jlex;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;
import com.cyrivio.draico.db_v2.SyncFileTask;
import com.cyrivio.draico.db_v2.mDbxFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;

import static com.cyrivio.draico.jlex.WordListsTest.app;
import static com.cyrivio.draico.jlex.WordListsTest.lef;
import static com.cyrivio.draico.jlex.WordListsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changes while the app runs: from the server through the long poll, and from the app to the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncChangesTest {

    @After
    public void unlink() throws Exception {
        Cloud.reset();
    }

    /** The start's sync, run as the app runs it once it is up, then the main screen on the given list. */
    static JL_ListEditor running(String current, String... onServer) throws Exception {
        SyncStartTest.device();
        Cloud.account(onServer);
        Cloud.link();
        CommonValues.appIsRunning = true;
        SyncFileTask sync = new SyncFileTask(app(), null, null, null);
        sync.execute();
        Device.idleUntil(sync::isFinished, 20);
        JL_ListEditor editor = Device.editor(null);
        // The user picks the current list in the chooser.
        ListView lists = ShadowDialog.getLatestDialog().findViewById(R.id.listoflists);
        for (int i = 0; i < lists.getAdapter().getCount(); i++)
            if (((com.cyrivio.draico.metadata.ListMetadata) lists.getAdapter().getItem(i)).getFileName().equals(current))
                lists.performItemClick(null, i, 0);
        rows(editor);
        return editor;
    }

    static boolean sameOnServer(String list) {
        File server = Cloud.onServer("Lists/" + list);
        return server.isFile() && mDbxFile.calculateNewHash(server.getPath()).equals(mDbxFile.calculateNewHash(CommonValues.BASE_LISTS + list));
    }

    static void addEntry(JL_ListEditor editor) throws Exception {
        Ui.contextMenu((ListView) editor.findViewById(R.id.listview), 0, app().getString(R.string.add_entry));
        ((EditText) editor.findViewById(R.id.kn_tf)).setText("いし");
        ((EditText) editor.findViewById(R.id.mn_tf)).setText("stone");
        editor.findViewById(R.id.save_entry).performClick();
    }

    @Test
    public void aListChangedOnTheServerReachesTheTableThroughTheLongPoll() throws Exception {
        JL_ListEditor editor = running("n4_nouns_1.xlsx", "n4_nouns_1");
        assertEquals(5, lef(editor).sa.getCount());
        // The start's own uploads settle and the app's pollers wait on the server again.
        Device.idleUntil(() -> false, 4);
        try (FileInputStream in = new FileInputStream("src/main/res/raw/n5_verbs.xlsx")) {
            Cloud.otherDevice().files().uploadBuilder("/Lists/n4_nouns_1.xlsx").withMode(com.dropbox.core.v2.files.WriteMode.OVERWRITE)
                    .withClientModified(new java.util.Date(System.currentTimeMillis() + 60000)).uploadAndFinish(in);
        }
        assertTrue(Device.idleUntil(() -> lef(editor).sa != null && lef(editor).sa.getCount() == 3, 30));
    }

    @Test
    public void profilesChangedOnTheServerAreReloadedInTheProfileEditor() throws Exception {
        running("n4_nouns_1.xlsx", "n4_nouns_1");
        LSettings editor = org.robolectric.Robolectric.buildActivity(LSettings.class).setup().get();
        String name = SFiles.getProfiles().get(0).getProfileName();
        // The other device's profiles: the first one renamed.
        SFiles.getProfiles().get(0).setProfileName("Remote");
        SFiles.saveProfiles();
        byte[] remote = java.nio.file.Files.readAllBytes(new File(CommonValues.PROFILES).toPath());
        SFiles.getProfiles().get(0).setProfileName(name);
        SFiles.saveProfiles();
        Device.idleUntil(() -> false, 4);
        Cloud.otherDevice().files().uploadBuilder("/Settings/profiles.jlex").withMode(com.dropbox.core.v2.files.WriteMode.OVERWRITE)
                .withClientModified(new java.util.Date(System.currentTimeMillis() + 60000)).uploadAndFinish(new java.io.ByteArrayInputStream(remote));
        assertTrue(Device.idleUntil(() -> "Remote".equals(((android.widget.Spinner) editor.findViewById(R.id.prof_list)).getAdapter().getItem(0)), 30));
    }

    @Test
    public void aSavedListIsUploadedAndOfflineItIsQueuedForTheNextSync() throws Exception {
        JL_ListEditor editor = running("n4_nouns_1.xlsx", "n4_nouns_1");
        addEntry(editor);
        assertTrue(Device.idleUntil(() -> sameOnServer("n4_nouns_1.xlsx"), 20));

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        addEntry(editor);
        Device.idleUntil(() -> false, 3);
        assertFalse(sameOnServer("n4_nouns_1.xlsx"));
        assertTrue(new File(app().getApplicationInfo().dataDir, "upload_queue").isFile());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The next start's sync sends the queue.
        Cloud.restart();
        SyncFileTask sync = new SyncFileTask(app(), null, null, null);
        sync.execute();
        assertTrue(Device.idleUntil(() -> sameOnServer("n4_nouns_1.xlsx"), 30));
    }

    @Test
    public void aListDeletedInTheChooserIsDeletedOnTheServer() throws Exception {
        JL_ListEditor editor = running("n4_nouns_1.xlsx", "n4_nouns_1", "n3_part_1");
        editor.openFile();
        ListView lists = ShadowDialog.getLatestDialog().findViewById(R.id.listoflists);
        int pos = ((com.cyrivio.draico.metadata.ListMetadata) lists.getAdapter().getItem(0)).getFileName().equals("n3_part_1.xlsx") ? 0 : 1;
        Ui.contextMenu(lists, pos, app().getString(R.string.delete_list));
        Ui.answer(app().getString(R.string.yes));
        assertTrue(Device.idleUntil(() -> !Cloud.onServer("Lists/n3_part_1.xlsx").exists(), 10));
    }

    @Test
    public void theBundledListsUnpackedOnTheFirstRunAreUploaded() throws Exception {
        JL_ListEditor editor = running("n4_nouns_1.xlsx", "n4_nouns_1");
        Unpacker.showUnpackDialog(editor);
        ShadowDialog.getLatestDialog().findViewById(R.id.kana).performClick();
        assertTrue(Device.idleUntil(() -> sameOnServer("hiragana_eng.xlsx") && sameOnServer("katakana_eng.xlsx"), 20));
    }
}
