package com.cyrivio.draico.jlex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.cyrivio.draico.common.CommonValues;
import com.cyrivio.draico.common.SFiles;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device and the store give the app under Robolectric: the storage permissions as the user grants them,
 * the billing service's binder, the expansion files as the store delivers them, and a main looper that runs while
 * the app's own threads work.
 */
public class Device {
    public static final String MODEL = "/usr/share/tegaki/models/zinnia/handwriting-ja.model";
    static final long MAIN_SIZE = 35903622L, PATCH_SIZE = 50331039L;

    /**
     * A device as after installing the app: its external storage empty (the same folder for all the tests of a
     * class, since the app keeps its paths in statics), the app's state of an earlier test dropped, the
     * permissions granted and the billing service bound.
     */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(CommonValues.BASE).getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        delete(new File(root, "data"));
        delete(new File(root, "Android"));
        SFiles.clearAllData();
        SFiles.context = app;
        // The language of an earlier test goes with its settings: the device speaks English.
        android.content.res.Configuration english = new android.content.res.Configuration(app.getResources().getConfiguration());
        english.setLocale(java.util.Locale.US);
        android.content.res.Resources.getSystem().updateConfiguration(english, null);
        app.getResources().updateConfiguration(english, null);
        java.util.Locale.setDefault(java.util.Locale.US);
        CommonValues.mode = null;
        ListEditorFragment.unpacking = true;
        ListEditorFragment.askrevision = true;
        ListEditorFragment.askedrevision = false;
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.setupService(InAppBillingService.class).onBind(billing));
        return app;
    }

    static void delete(File f) {
        File[] files = f.listFiles();
        if (files != null)
            for (File c : files) delete(c);
        f.delete();
    }

    public static File obbDir(Application app) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
    }

    /** Puts the two expansion files, packed once from the data that ships with the app, into the app's obb folder. */
    public static void deliverExpansionFiles(Application app) throws IOException {
        File cache = new File("target/obb");
        File main = new File(cache, "main.30." + app.getPackageName() + ".obb");
        File patch = new File(cache, "patch.84." + app.getPackageName() + ".obb");
        if (!main.isFile() || main.length() != MAIN_SIZE) {
            cache.mkdirs();
            pack(main, MAIN_SIZE, new String[]{"KanjiVG-26.04.2016.model", "Tomoe.model"}, new File[]{new File(MODEL), new File(MODEL)});
            pack(patch, PATCH_SIZE, new String[]{"Dicts.zip", "Indexes.zip"}, new File[]{zipFolder(new File("src/main/dicts"), "Dicts/"), zipFolder(null, "Indexes/")});
        }
        File dir = obbDir(app);
        dir.mkdirs();
        Files.copy(main.toPath(), new File(dir, main.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(patch.toPath(), new File(dir, patch.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** A zip of the folder's files under the given prefix (only the prefix's folder when there is none). */
    private static File zipFolder(File folder, String prefix) throws IOException {
        File zip = File.createTempFile("jlex", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(prefix));
            File[] files = folder == null ? null : folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    out.putNextEntry(new ZipEntry(prefix + f.getName()));
                    Files.copy(f.toPath(), out);
                }
            }
        }
        return zip;
    }

    /** A zip of the files under the given names, padded to exactly the size with a stored entry. */
    private static void pack(File target, long size, String[] names, File[] files) throws IOException {
        long padding = 0;
        for (int pass = 0; pass < 3; pass++) {
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
                for (int i = 0; i < names.length; i++) {
                    out.putNextEntry(new ZipEntry(names[i]));
                    Files.copy(files[i].toPath(), out);
                }
                byte[] zeros = new byte[(int) padding];
                CRC32 crc = new CRC32();
                crc.update(zeros);
                ZipEntry pad = new ZipEntry("padding");
                pad.setMethod(ZipEntry.STORED);
                pad.setSize(padding);
                pad.setCrc(crc.getValue());
                out.putNextEntry(pad);
                out.write(zeros);
            }
            if (target.length() == size) return;
            padding += size - target.length();
        }
        throw new IOException("cannot pad " + target + " to " + size);
    }

    /** Runs the main looper, with the app's threads working beside it, until the activity class is started. */
    public static <T extends Activity> T runUntilStarted(Activity from, Class<T> cls, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && cls.getName().equals(next.getComponent().getClassName()))
                return Robolectric.buildActivity(cls, next).setup().get();
            Thread.sleep(20);
        }
        return null;
    }

    /**
     * The main screen as it opens once the app has run before: the version notice seen and the bundled lists
     * declined, the bundled lists given (when asked) as the first run would have unpacked them.
     */
    public static JL_ListEditor openEditor(String... bundledLists) throws Exception {
        Application app = prepare();
        File lists = new File(CommonValues.BASE_LISTS);
        lists.mkdirs();
        for (String name : bundledLists) {
            try (java.io.InputStream in = app.getResources().openRawResource(app.getResources().getIdentifier(name, "raw", app.getPackageName()))) {
                Files.copy(in, new File(lists, name + ".xlsx").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return editor(bundledLists.length > 0 ? bundledLists[0] + ".xlsx" : null);
    }

    /** The main screen on the lists already in the Lists folder, the given one current. */
    public static JL_ListEditor editor(String current) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        app.getSharedPreferences(app.getString(R.string.JLEX_SETTINGS), 0).edit()
                .putBoolean(version, false).putBoolean(ListEditorFragment.SHOW_UNPACK_DIALOG, false).commit();
        if (current != null) SFiles.getSettings().curListFileName = current;
        JL_ListEditor editor = Robolectric.buildActivity(JL_ListEditor.class).setup().get();
        idleUntil(() -> false, 1);
        return editor;
    }

    /**
     * Starts the activity as setup() does, noting each text that the view is given from its creation on, and
     * runs the main looper until it starts another (the app's threads working beside it).
     */
    public static ArrayList<String> textsUntilStarted(ActivityController<? extends Activity> starting, int textView, long seconds) throws InterruptedException {
        ArrayList<String> texts = new ArrayList<String>();
        Activity from = starting.create().get();
        ((TextView) from.findViewById(textView)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { texts.add(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
        starting.start().postCreate(null).resume().visible();
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (shadowOf(from).peekNextStartedActivity() != null) return texts;
            Thread.sleep(5);
        }
        throw new AssertionError("not started; the texts were " + texts);
    }

    /** Runs the main looper until the condition holds. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
