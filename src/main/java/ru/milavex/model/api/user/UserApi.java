/*
 * Supplies Api's parsing hooks for user requests. Bodies are read as UserResponse, and
 * prepareObject calls its prepare to derive the authorized flag.
 */
package ru.milavex.model.api.user;

import com.google.gson.reflect.TypeToken;

import ru.milavex.model.api.Api;
import ru.milavex.model.api.user.objects.UserResponse;

public class UserApi extends Api {

    @Override
    protected <T> T parseJsonObject(String responseBody) {
        return gson.fromJson(responseBody, new TypeToken<UserResponse>(){}.getType());
    }

    @Override
    protected <T> void prepareObject(T object) {
        ((UserResponse) object).prepare();
    }
}
