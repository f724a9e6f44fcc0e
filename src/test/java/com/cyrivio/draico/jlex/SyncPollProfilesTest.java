package com.cyrivio.draico.jlex;


import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.cyrivio.draico.jlex.WordListsTest.app;
import static org.junit.Assert.assertTrue;

/** Changes while the app runs: from the server through the long poll, and from the app to the server. */
/** Profiles changed on the server while the app runs reach the profile editor through the long poll. */
@RunWith(RobolectricTestRunner.class)
public class SyncPollProfilesTest {

    @After
    public void unlink() throws Exception {
        Cloud.reset();
    }

    @Test
    public void profilesChangedOnTheServerAreReloadedInTheProfileEditor() throws Exception {
        SyncChangesTest.running("n4_nouns_1.xlsx", "n4_nouns_1");
        LSettings editor = org.robolectric.Robolectric.buildActivity(LSettings.class).setup().get();
        String name = SFiles.getProfiles().get(0).getProfileName();
        // The other device's profiles: the first one renamed.
        SFiles.getProfiles().get(0).setProfileName("Remote");
        SFiles.saveProfiles();
        byte[] remote = java.nio.file.Files.readAllBytes(new File(CommonValues.PROFILES).toPath());
        SFiles.getProfiles().get(0).setProfileName(name);
        SFiles.saveProfiles();
        boolean seen = false;
        for (int i = 0; i < 4 && !seen; i++) {
            Cloud.otherDevice().files().uploadBuilder("/Settings/profiles.jlex").withMode(com.dropbox.core.v2.files.WriteMode.OVERWRITE)
                    .withClientModified(new java.util.Date(System.currentTimeMillis() + 60000 * (i + 1))).uploadAndFinish(new java.io.ByteArrayInputStream(remote));
            seen = Device.idleUntil(() -> "Remote".equals(((android.widget.Spinner) editor.findViewById(R.id.prof_list)).getAdapter().getItem(0)), 15);
        }
        assertTrue(seen);
    }
}
