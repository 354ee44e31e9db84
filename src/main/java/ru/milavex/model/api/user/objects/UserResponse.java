/*
 * Result of a user request. Status and message come straight from JSON, while userAuthorized is
 * derived by prepare from the numeric authorized code.
 */
package ru.milavex.model.api.user.objects;

import com.google.gson.annotations.SerializedName;

public class UserResponse {

    @SerializedName("status")
    private boolean requestSuccessful;
    @SerializedName("message")
    private String description;
    @SerializedName("authorized")
    private int authorizedCode;
    private boolean userAuthorized;

    public void prepare(){
        // Only code 1 counts as authorized, so 0 or 2 give false. Calling prepare again overwrites
        // any value set through setUserAuthorized.
        userAuthorized = authorizedCode == 1;
    }

    public boolean isRequestSuccessful() {
        return requestSuccessful;
    }

    public void setRequestSuccessful(boolean requestSuccessful) {
        this.requestSuccessful = requestSuccessful;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isUserAuthorized() {
        return userAuthorized;
    }

    public void setUserAuthorized(boolean userAuthorized) {
        this.userAuthorized = userAuthorized;
    }
}
