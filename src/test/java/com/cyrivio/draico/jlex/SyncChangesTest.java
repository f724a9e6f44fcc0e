/*
 * Edits made in the running app have to reach the server replacement. running() is the shared
 * setup, also used by the poll and upload tests. It builds a device with its data folders, an
 * account holding the named lists and a link, waits for the start's sync to end, then opens the
 * main screen with the given list picked in the chooser. sameOnServer compares contents by hash,
 * addEntry changes the current list through the UI, and Cloud.reset runs after each test.
 */
package com.cyrivio.draico.jlex;

import android.widget.EditText;
import android.widget.ListView;

import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.db_v2.SyncFileTask;
import com.cyrivio.draico.db_v2.mDbxFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.cyrivio.draico.jlex.WordListsTest.app;
import static com.cyrivio.draico.jlex.WordListsTest.rows;
import static org.junit.Assert.assertTrue;

/** Changes made in the app reach the server: a list deleted in the chooser, the bundled lists unpacked. */
@RunWith(RobolectricTestRunner.class)
public class SyncChangesTest {

    @After
    public void unlink() throws Exception {
        // JUnit runs @After even when the test throws, so a failed test still resets the cloud.
        Cloud.reset();
    }

    /** The start's sync, run as the app runs it once it is up, then the main screen on the given list. */
    static JL_ListEditor running(String current, String... onServer) throws Exception {
        SyncStartTest.device();
        Cloud.account(onServer);
        Cloud.link();
        // True here as in the running app; the reminder's test in SyncStartTest sets it false.
        CommonValues.appIsRunning = true;
        // No cursor and no dialog: the full sync the start runs, unlike the cursor sync at the end
        // of this class.
        SyncFileTask sync = new SyncFileTask(app(), null, null, null);
        sync.execute();
        Device.idleUntil(sync::isFinished, 20);
        JL_ListEditor editor = Device.editor(null);
        // The user picks the current list in the chooser.
        ListView lists = ShadowDialog.getLatestDialog().findViewById(R.id.listoflists);
        // File names carry the extension, so current is given as "n4_nouns_1.xlsx" while the
        // account names are bare; with no match nothing is clicked and rows then waits out its
        // limit.
        for (int i = 0; i < lists.getAdapter().getCount(); i++)
            if (((com.cyrivio.draico.metadata.ListMetadata) lists.getAdapter().getItem(i)).getFileName().equals(current))
                lists.performItemClick(null, i, 0);
        rows(editor);
        return editor;
    }

    static boolean sameOnServer(String list) {
        File server = Cloud.onServer("Lists/" + list);
        // False when the server lacks the file; the local path is joined by plain concatenation,
        // so BASE_LISTS must end with a separator.
        return server.isFile() && mDbxFile.calculateNewHash(server.getPath()).equals(mDbxFile.calculateNewHash(CommonValues.BASE_LISTS + list));
    }

    static void addEntry(JL_ListEditor editor) throws Exception {
        // Adds one entry to the current list through row 0's menu, so its bytes no longer match
        // the server's until an upload.
        Ui.contextMenu((ListView) editor.findViewById(R.id.listview), 0, app().getString(R.string.add_entry));
        ((EditText) editor.findViewById(R.id.kn_tf)).setText("いし");
        ((EditText) editor.findViewById(R.id.mn_tf)).setText("stone");
        editor.findViewById(R.id.save_entry).performClick();
    }

    @Test
    public void aListDeletedInTheChooserIsDeletedOnTheServer() throws Exception {
        JL_ListEditor editor = running("n4_nouns_1.xlsx", "n4_nouns_1", "n3_part_1");
        editor.openFile();
        ListView lists = ShadowDialog.getLatestDialog().findViewById(R.id.listoflists);
        // With two lists the chooser's order is not fixed by the test, so n3_part_1 is at position
        // 0 or 1.
        int pos = ((com.cyrivio.draico.metadata.ListMetadata) lists.getAdapter().getItem(0)).getFileName().equals("n3_part_1.xlsx") ? 0 : 1;
        Ui.contextMenu(lists, pos, app().getString(R.string.delete_list));
        Ui.answer(app().getString(R.string.yes));
        // The deletion reaches the server asynchronously, so the test waits for the file to
        // vanish.
        assertTrue(Device.idleUntil(() -> !Cloud.onServer("Lists/n3_part_1.xlsx").exists(), 10));
    }

    @Test
    public void theBundledListsUnpackedOnTheFirstRunAreUploaded() throws Exception {
        JL_ListEditor editor = running("n4_nouns_1.xlsx", "n4_nouns_1");
        Unpacker.showUnpackDialog(editor);
        ShadowDialog.getLatestDialog().findViewById(R.id.kana).performClick();
        assertTrue(Device.idleUntil(() -> sameOnServer("hiragana_eng.xlsx") && sameOnServer("katakana_eng.xlsx"), 20));
    }

    @Test
    public void aSyncFromASavedCursorWithItsDialogFetchesWhatChangedSince() throws Exception {
        SyncStartTest.device();
        Cloud.account("n4_nouns_1");
        Cloud.link();
        // The cursor is taken before the other device uploads, so that upload is the only change
        // since it.
        String cursor = Cloud.otherDevice().files().listFolderGetLatestCursorBuilder("").withRecursive(true).withIncludeDeleted(true).start().getCursor();
        try (java.io.FileInputStream in = new java.io.FileInputStream("src/main/res/raw/n5_verbs.xlsx")) {
            Cloud.otherDevice().files().uploadBuilder("/Lists/n5_verbs.xlsx").uploadAndFinish(in);
        }
        CommonValues.appIsRunning = true;
        android.app.Activity screen = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(screen);
        dialog.setOwnerActivity(screen);
        SyncFileTask sync = new SyncFileTask(app(), cursor, null, dialog);
        sync.execute();
        assertTrue(Device.idleUntil(() -> new File(CommonValues.BASE_LISTS, "n5_verbs.xlsx").isFile(), 20));
    }
}
