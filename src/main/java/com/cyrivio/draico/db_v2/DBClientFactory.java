/*
 * Holds two process-wide Dropbox clients, built lazily from an access token kept in the app's
 * private settings preferences. init does nothing while no token is stored, and it builds both
 * clients only once, over one shared request config and OkHttp client. getClient and
 * getLongPollClient call init when their client is null, so they return null until a token exists.
 * unlink drops both references, so the next get call rebuilds the clients from whatever token is
 * stored at that time.
 */
package com.cyrivio.draico.db_v2;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrivio.draico.jlex.R;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DBClientFactory
{
    private static DbxClientV2 sDbxClient;
    private static DbxClientV2 sDbxClientLongPoll;

    /**
     * Preferences key of a base URL (scheme, host and port) that, when set, gets every request
     * instead of Dropbox's hosts; nothing in the app sets it.
     */
    public static final String BASE_URL = "dropbox-base-url";

    public static void init(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(context.getResources().getString(R.string.JLEX_SETTINGS), Context.MODE_PRIVATE);
        String accessToken = sp.getString("access-token", null);
        if (accessToken == null) return;
        // Because of this guard, a token that changes after the first build is not used until
        // unlink clears the clients.
        if (sDbxClient == null)
        {
            OkHttpClient.Builder http = OkHttp3Requestor.defaultOkHttpClientBuilder();
            // A value that HttpUrl.parse cannot read yields null, and then no interceptor is
            // added.
            final HttpUrl base = sp.getString(BASE_URL, null) == null ? null : HttpUrl.parse(sp.getString(BASE_URL, null));
            if (base != null)
                http.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request r = chain.request();
                        return chain.proceed(r.newBuilder().url(r.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build()).build());
                    }
                });
            // Create Dropbox client
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("Jlex-android")
                    .withHttpRequestor(new OkHttp3Requestor(http.build())).build();

            sDbxClient = new DbxClientV2(requestConfig, accessToken);
            // This is a second client object over the same config and token, and getLongPollClient
            // hands it out.
            sDbxClientLongPoll = new DbxClientV2(requestConfig, accessToken);
        }
    }

    /**
     * The clients rebuild only from the token in preferences, so a later get call recreates them
     * unless "access-token" has been removed there.
     */
    public static void unlink()
    {
        sDbxClient = null;
        sDbxClientLongPoll = null;
    }

    public static DbxClientV2 getClient(Context context)
    {
        if (sDbxClient == null) init(context);
        return sDbxClient;
    }

    public static DbxClientV2 getLongPollClient(Context context)
    {
        if (sDbxClientLongPoll == null) init(context);
        return sDbxClientLongPoll;
    }
}
