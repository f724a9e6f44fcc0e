package com.cyrivio.draico.jlex;

import android.app.Application;

import com.cyrivio.draico.common.CommonValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashUnpacksTheExpansionFilesAndOpensTheListEditor() throws Exception {
        Application app = Device.prepare();
        Device.deliverExpansionFiles(app);
        JL_Splash splash = Robolectric.buildActivity(JL_Splash.class).setup().get();
        JL_ListEditor editor = Device.runUntilStarted(splash, JL_ListEditor.class, 60);
        assertNotNull(editor);
        assertTrue(new File(CommonValues.BASE_RMODELS, "Tomoe.model").length() > 1000000);
        assertTrue(CommonValues.adsOn);
    }
}
