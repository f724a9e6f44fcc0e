package com.cyrivio.draico.db_v2;

import android.content.Context;

import com.cyrivio.draico.jlex.R;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Both clients are built together from the same stored access token and stay null until one
 * exists, so each getter may return null.
 */
public class DBClientFactory
{
    private static DbxClientV2 sDbxClient;
    private static DbxClientV2 sDbxClientLongPoll;

    public static void init(Context context)
    {
        String accessToken = context.getSharedPreferences(context.getResources().getString(R.string.JLEX_SETTINGS), Context.MODE_PRIVATE).getString("access-token", null);
        // Without a stored token nothing is created and both clients remain null.
        if (accessToken == null) return;
        if (sDbxClient == null)
        {
            // Create Dropbox client
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("Jlex-android")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();

            sDbxClient = new DbxClientV2(requestConfig, accessToken);
            sDbxClientLongPoll = new DbxClientV2(requestConfig, accessToken);
        }
    }

    /**
     * Only drops the clients. The stored token is left in preferences, so the next getClient call
     * rebuilds them from it.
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
