package ru.milavex.model.api;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.Map;

import ru.milavex.model.GetObjectCallback;
import ru.milavex.util.PrefsUtils;

/**
 * API calls whose answers are read into the type of the given TypeToken. The sync variants block
 * the calling thread and have called back before they return.
 */
public class NewApi extends Api {

    private static final SyncHttpClient syncClient = new SyncHttpClient();

    public <T> void post(String url, Map<String, String> params, GetObjectCallback<T> callback, TypeToken<T> typeToken) {
        client.post(mapUrl(url), toRequestParams(params), createHandler(callback, typeToken.getType()));
    }

    public <T> void syncPost(String url, RequestParams params, GetObjectCallback<T> callback, TypeToken<T> typeToken) {
        syncClient.post(mapUrl(url), withUserToken(params), createHandler(callback, typeToken.getType()));
    }

    public void syncPost(String url, RequestParams params, TextHttpResponseHandler handler) {
        syncClient.post(mapUrl(url), withUserToken(params), handler);
    }

    /**
     * Kept under the preference AuthenticationUtils writes and clears, so it lasts across starts
     * and logout ends it.
     */
    public static void setUserToken(String userToken) {
        PrefsUtils.putString(context, "KEY_USER_TOKEN", userToken);
    }
}
