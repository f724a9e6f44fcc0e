package com.cyrivio.draico.jlex;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertNotNull;

/**
 * The start: the app as a device runs it after installing it from the store, from the launcher to the main
 * screen, with a screenshot of each screen under target/screens. Run with mvn -B test -Dtest=StartApp; with
 * -Ddropbox=FOLDER the account on the replacement Dropbox server that serves FOLDER is linked first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = Device.prepare();
        Device.deliverExpansionFiles(app);
        if (System.getProperty("dropbox") != null) {
            // The account as the sign-in links it: its token, and the server's address.
            String token = "token-of-a-linked-account";
            dropbox.LocalDropbox server = new dropbox.LocalDropbox(new java.io.File(System.getProperty("dropbox")), token);
            app.getSharedPreferences(app.getString(R.string.JLEX_SETTINGS), 0).edit().putString("access-token", token)
                    .putString(com.cyrivio.draico.db_v2.DBClientFactory.BASE_URL, server.url()).commit();
        }
        JL_Splash splash = Robolectric.buildActivity(JL_Splash.class).setup().get();
        Device.idleUntil(() -> false, 1);
        screenshot(splash.getWindow().getDecorView(), "1-splash");
        JL_ListEditor editor = Device.runUntilStarted(splash, JL_ListEditor.class, 120);
        assertNotNull(editor);
        Device.idleUntil(() -> false, 2);
        screenshot(editor.getWindow().getDecorView(), "2-main-screen");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            screenshot(dialog.getWindow().getDecorView(), "3-dialog");
    }

    static void screenshot(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
