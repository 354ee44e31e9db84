/*
 * Carries the user token returned by authorization, read from the user_token key.
 */
package ru.milavex.model.api.user.objects;

import com.google.gson.annotations.SerializedName;

public class AuthorizeResponse {

    @SerializedName("user_token")
    private String userToken;

    public String getUserToken() {
        return userToken;
    }
}
