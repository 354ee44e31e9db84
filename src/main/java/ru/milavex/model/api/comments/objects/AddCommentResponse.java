/*
 * Reply to posting a comment, holding the new comment's id from the id key or an error message.
 */
package ru.milavex.model.api.comments.objects;

import com.google.gson.annotations.SerializedName;

public class AddCommentResponse {

    @SerializedName("id")
    private int commentId;

    private String error;

    public int getCommentId() {
        return commentId;
    }

    public String getError() {
        return error;
    }
}
