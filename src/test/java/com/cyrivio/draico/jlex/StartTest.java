/*
 * Two launcher starts of the app under Robolectric. Both prepare the device, build the splash and
 * wait through the Device helpers for the list editor to start. The first delivers the expansion
 * files and checks the unpacked model and the ads flag. The second leaves the files out and binds
 * the downloader service, then checks three things: the splash shows the refusal, it still reaches
 * the editor, and nothing was unpacked.
 */
package com.cyrivio.draico.jlex;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.cyrivio.draico.common.CommonValues;
import com.google.android.vending.expansion.downloader.impl.myDownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start from the launcher, with the expansion files delivered by the store and without them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashUnpacksTheExpansionFilesAndOpensTheListEditor() throws Exception {
        Application app = Device.prepare();
        Device.deliverExpansionFiles(app);
        JL_Splash splash = Robolectric.buildActivity(JL_Splash.class).setup().get();
        JL_ListEditor editor = Device.runUntilStarted(splash, JL_ListEditor.class, 60);
        assertNotNull(editor);
        // Over 1,000,000 bytes, so a file that was only created or cut short fails the check.
        assertTrue(new File(CommonValues.BASE_RMODELS, "Tomoe.model").length() > 1000000);
        assertTrue(CommonValues.adsOn);
    }

    @Test
    public void withoutTheExpansionFilesTheDownloadIsRefusedAndTheSplashGoesOn() throws Exception {
        Application app = Device.prepare();
        Intent service = new Intent(app, myDownloaderService.class);
        // Robolectric connects bindService only for intents registered like this; the binder comes
        // from a service run through its lifecycle.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, new ComponentName(app, myDownloaderService.class),
                Robolectric.setupService(myDownloaderService.class).onBind(service));
        org.robolectric.android.controller.ActivityController<JL_Splash> splash = Robolectric.buildActivity(JL_Splash.class);
        java.util.ArrayList<String> texts = Device.textsUntilStarted(splash, R.id.splashtext, 60);
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.state_failed_unlicensed)));
        // Looks on the splash that the text collection already drove, with a limit of 5.
        assertNotNull(Device.runUntilStarted(splash.get(), JL_ListEditor.class, 5));
        assertFalse(new File(CommonValues.BASE_RMODELS, "Tomoe.model").exists());
    }
}
