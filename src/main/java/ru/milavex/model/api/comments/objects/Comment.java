/*
 * Models one comment as Gson parses it, with author, rating and replies in childComments forming a
 * tree. The same Rating type serves both the comment and its author. level and parent are the only
 * fields with setters, so depth and a link back up the tree can be filled in after parsing.
 */
package ru.milavex.model.api.comments.objects;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class Comment {

    private int id;
    private Date date;
    private boolean active;
    @SerializedName("comment")
    private String text;
    private Author author;
    private Rating rating;
    /**
     * Each reply is itself a Comment, so the tree can nest to any depth; this is null when the key
     * is absent.
     */
    @SerializedName("child_comments")
    private List<Comment> childComments;
    private String app;
    private int level;
    /**
     * Once set, this points up the tree while childComments points down, so a comment and its
     * parent reference each other.
     */
    private Comment parent;

    public int getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public boolean isActive() {
        return active;
    }

    public String getText() {
        return text;
    }

    public Author getAuthor() {
        return author;
    }

    public Rating getRating() {
        return rating;
    }

    public List<Comment> getChildComments() {
        return childComments;
    }

    public String getApp() {
        return app;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Comment getParent() {
        return parent;
    }

    public void setParent(Comment parent) {
        this.parent = parent;
    }

    public static class Rating {

        private int total;
        private int positive;
        private int negative;

        public int getTotal() {
            return total;
        }

        public int getPositive() {
            return positive;
        }

        public int getNegative() {
            return negative;
        }
    }

    public static class Author {

        private String name;
        @SerializedName("image")
        private String imageUrl;
        private Rating rating;

        public String getImageUrl() {
            return imageUrl;
        }

        public String getName() {
            return name;
        }

        public Rating getRating() {
            return rating;
        }
    }
}
