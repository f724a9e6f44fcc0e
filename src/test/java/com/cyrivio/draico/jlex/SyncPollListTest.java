package com.cyrivio.draico.jlex;



import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;

import static com.cyrivio.draico.jlex.WordListsTest.app;
import static com.cyrivio.draico.jlex.WordListsTest.lef;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Changes while the app runs: from the server through the long poll, and from the app to the server. */
/** A list changed on the server while the app runs reaches it through the long poll (a class of its own: the app's pollers outlive a test). */
@RunWith(RobolectricTestRunner.class)
public class SyncPollListTest {

    @After
    public void unlink() throws Exception {
        Cloud.reset();
    }

    @Test
    public void aListChangedOnTheServerReachesTheTableThroughTheLongPoll() throws Exception {
        JL_ListEditor editor = SyncChangesTest.running("n4_nouns_1.xlsx", "n4_nouns_1");
        assertEquals(5, lef(editor).sa.getCount());
        // The app takes a fresh cursor before each poll, so a change made while it is between polls waits for the
        // next one: the other device saves its change again until it is seen.
        boolean seen = false;
        for (int i = 0; i < 4 && !seen; i++) {
            try (FileInputStream in = new FileInputStream("src/main/res/raw/n5_verbs.xlsx")) {
                Cloud.otherDevice().files().uploadBuilder("/Lists/n4_nouns_1.xlsx").withMode(com.dropbox.core.v2.files.WriteMode.OVERWRITE)
                        .withClientModified(new java.util.Date(System.currentTimeMillis() + 60000 * (i + 1))).uploadAndFinish(in);
            }
            seen = Device.idleUntil(() -> lef(editor).sa != null && lef(editor).sa.getCount() == 3, 15);
        }
        assertTrue(seen);
    }
}
