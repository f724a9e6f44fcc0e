package com.cyrivio.draico.jlex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyrivio.draico.db_v2.SyncFileTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.cyrivio.draico.jlex.WordListsTest.app;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Changes while the app runs: from the server through the long poll, and from the app to the server. */
/** A saved list is uploaded, and offline it is queued for the next sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncUploadTest {

    @After
    public void unlink() throws Exception {
        Cloud.reset();
    }

    @Test
    public void aSavedListIsUploadedAndOfflineItIsQueuedForTheNextSync() throws Exception {
        JL_ListEditor editor = SyncChangesTest.running("n4_nouns_1.xlsx", "n4_nouns_1");
        SyncChangesTest.addEntry(editor);
        assertTrue(Device.idleUntil(() -> SyncChangesTest.sameOnServer("n4_nouns_1.xlsx"), 20));

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SyncChangesTest.addEntry(editor);
        Device.idleUntil(() -> false, 3);
        assertFalse(SyncChangesTest.sameOnServer("n4_nouns_1.xlsx"));
        assertTrue(new File(app().getApplicationInfo().dataDir, "upload_queue").isFile());
        shadowOf(cm).setActiveNetworkInfo(online);
        // The next start's sync sends the queue.
        Cloud.restart();
        SyncFileTask sync = new SyncFileTask(app(), null, null, null);
        sync.execute();
        assertTrue(Device.idleUntil(() -> SyncChangesTest.sameOnServer("n4_nouns_1.xlsx"), 30));
    }
}
