/*
 * Wraps the list of comments that the API returns under the result key.
 */
package ru.milavex.model.api.comments.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommentsResult {

    @SerializedName("result")
    private List<Comment> comments;

    public List<Comment> getComments() {
        return comments;
    }
}
