package com.cyrivio.draico.jlex;

import android.app.Application;

import com.cyrivio.draico.db_v2.DBClientFactory;
import com.cyrivio.draico.db_v2.mDbxFileSystem;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import dropbox.LocalDropbox;
import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * A Dropbox account on the replacement server, linked as the sign-in would have linked it: its token stored
 * under access-token, and the server's address under DBClientFactory.BASE_URL.
 */
public class Cloud {
    static final String TOKEN = "token-of-a-linked-account";
    static LocalDropbox server;
    static File folder;

    /** A new account whose folder holds the given bundled lists under /Lists. */
    static void account(String... lists) throws Exception {
        folder = Files.createTempDirectory("dropbox").toFile();
        new File(folder, "Lists").mkdirs();
        new File(folder, "Settings").mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        for (String name : lists) {
            try (java.io.InputStream in = app.getResources().openRawResource(app.getResources().getIdentifier(name, "raw", app.getPackageName()))) {
                Files.copy(in, new File(folder, "Lists/" + name + ".xlsx").toPath());
            }
        }
        server = new LocalDropbox(folder, TOKEN);
    }

    /** Stores the token and the server's address, as linking the account does. */
    static void link() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.JLEX_SETTINGS), 0).edit()
                .putString("access-token", TOKEN).putString(DBClientFactory.BASE_URL, server.url()).commit();
    }

    /** The app's Dropbox state as a new process has it, and the account unlinked so earlier pollers stop. */
    static void reset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.JLEX_SETTINGS), 0).edit().remove("access-token").commit();
        restart();
        new File(app.getApplicationInfo().dataDir, "upload_queue").delete();
        new File(app.getApplicationInfo().dataDir, "old_metadata").delete();
        if (server != null) server.stop();
        server = null;
    }

    /** The app's Dropbox state in memory as a new process has it; what it keeps in files stays. */
    static void restart() throws Exception {
        DBClientFactory.unlink();
        for (String field : new String[]{"files", "filesToUpload", "dbListener"}) set(field, null);
        set("initialized", false);
        set("needupdate", false);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = mDbxFileSystem.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Another device of the same account, working on the server directly. */
    static DbxClientV2 otherDevice() {
        final HttpUrl base = HttpUrl.parse(server.url());
        return new DbxClientV2(DbxRequestConfig.newBuilder("other-device").withHttpRequestor(new OkHttp3Requestor(
                OkHttp3Requestor.defaultOkHttpClientBuilder().addInterceptor(chain -> {
                    Request r = chain.request();
                    return chain.proceed(r.newBuilder().url(r.url().newBuilder().scheme("http").host(base.host()).port(base.port()).build()).build());
                }).build())).build(), TOKEN);
    }

    static File onServer(String path) {
        return new File(folder, path);
    }
}
