/*
 * User profile read from JSON by Gson. The keys last_name and image fill lastName and imageUrl,
 * and the other fields match by name.
 */
package ru.milavex.model.api.user;

import com.google.gson.annotations.SerializedName;

public class User {

    private String login;
    private String name;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("image")
    private String imageUrl;

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    public String getLastName() {
        return lastName;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
