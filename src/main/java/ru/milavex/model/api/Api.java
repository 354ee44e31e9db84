package ru.milavex.model.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import ru.milavex.model.GetObjectCallback;
import ru.milavex.util.DateTimeUtils;
import ru.milavex.util.Logger;
import ru.milavex.util.PrefsUtils;

/**
 * Posts form parameters to the portal API and parses the JSON answer. Every request carries the
 * stored user token as "user_token" when there is one. The system property "api.base" (such as
 * http://127.0.0.1:8080), when set, replaces the scheme and host of every request URL.
 */
public class Api {

    private static final Logger logger = Logger.getLogger(Api.class);

    protected static final AsyncHttpClient client = new AsyncHttpClient();

    protected static Context context;

    protected final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
        @Override
        public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            return DateTimeUtils.parse(json.getAsString());
        }
    }).create();

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static String mapUrl(String url) {
        String base = System.getProperty("api.base");
        return base == null || base.isEmpty() ? url : url.replaceFirst("^[a-zA-Z]+://[^/]+", base);
    }

    /**
     * The answer is parsed with parseJsonObject and handed to prepareObject before the callback.
     */
    public <T> void post(String url, Map<String, String> params, GetObjectCallback<T> callback) {
        client.post(mapUrl(url), toRequestParams(params), createHandler(callback, null));
    }

    /**
     * A JSON tree here; subclasses parse into their own types.
     */
    @SuppressWarnings("unchecked")
    protected <T> T parseJsonObject(String responseBody) {
        return (T) gson.fromJson(responseBody, JsonElement.class);
    }

    protected <T> void prepareObject(T object) {
    }

    protected static RequestParams toRequestParams(Map<String, String> params) {
        return withUserToken(params == null ? new RequestParams() : new RequestParams(params));
    }

    protected static RequestParams withUserToken(RequestParams params) {
        String token = context == null ? "" : PrefsUtils.getString(context, "KEY_USER_TOKEN");
        if (!token.isEmpty()) {
            params.put("user_token", token);
        }
        return params;
    }

    /**
     * With a type the answer is read into it; without one parseJsonObject and prepareObject do
     * it. An HTTP error, an unreadable or an empty answer all end in onFailure.
     */
    protected <T> TextHttpResponseHandler createHandler(final GetObjectCallback<T> callback, final Type type) {
        return new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                T object;
                try {
                    if (type != null) {
                        object = gson.fromJson(responseString, type);
                    } else {
                        object = parseJsonObject(responseString);
                        prepareObject(object);
                    }
                } catch (Exception e) {
                    logger.e("Cannot parse answer: " + responseString, e);
                    object = null;
                }
                if (object == null) {
                    callback.onFailure();
                } else {
                    callback.onSuccess(object);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                logger.e("Request failed with status %d: %s", statusCode, responseString);
                callback.onFailure();
            }
        };
    }
}
