/*
 * Models one feed entry as Gson parses it, plus client-side state. feedType is set after parsing,
 * and rating and subscription can be changed locally. Identity is the numeric id alone, so lists,
 * sets and maps treat two copies of the same entry as one. Nested classes mirror the nested JSON
 * objects for the blog, tags, author, rating with the user's vote, and subscription. The getters
 * for type and tags return fallbacks instead of the raw null.
 */
package ru.milavex.model.api.news.objects;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jsoup.helper.StringUtil;

import ru.milavex.model.FeedType;

public class NewsItem {

    @SerializedName("id")
    private int newsId;
    /**
     * Raw type string, read through getType, which substitutes a value when it is blank.
     */
    private String type;
    private String name;
    private Author author;
    @SerializedName("image")
    private String imageUrl;
    private Date date;
    @SerializedName("comments_count")
    private int commentsCount;
    @SerializedName("detail_text")
    private String detailText;
    @SerializedName("url")
    private String newsLink;
    @SerializedName("blog")
    private BlogParam blogParam;
    private List<Tag> tags;
    private Rating rating;
    private Subscription subscription;
    /**
     * FeedApi sets this on every item of a fetched page, so the item remembers its source feed.
     */
    private FeedType feedType;
    /**
     * Items of the same shape nested under the recommended key; this is null when the key is
     * absent.
     */
    private List<NewsItem> recommended;
    /**
     * Read from is_advertisement; an absent key leaves it false.
     */
    @SerializedName("is_advertisement")
    private boolean advertisement;

    public int getNewsId() {
        return newsId;
    }

    public void setNewsId(int newsId) {
        this.newsId = newsId;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public String getType() {
        // A null, empty or whitespace-only type is inferred from the blog object: with one the
        // item is "blog_post", without one it is "news". For example, type " " with no blog gives
        // "news". Any other stored type is returned as is.
        if (StringUtil.isBlank(type)){
            return getBlogParam() == null ? "news" : "blog_post";
        } else{
            return type;
        }
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Tag> getTags() {
        // Returns an empty, unmodifiable list rather than null, so callers can iterate without a
        // null check but cannot add to the result.
        return tags == null ? Collections.<Tag>emptyList() : tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Date getDate() {
        return date;
    }

    public long getDateMillis() {
        // A missing date yields 0 instead of throwing, so a null date and an epoch date both give
        // 0.
        return date != null ? date.getTime() : 0L;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public String getDetailText() {
        return detailText;
    }

    public void setDetailText(String detailText) {
        this.detailText = detailText;
    }

    public String getNewsLink() {
        return newsLink;
    }

    public BlogParam getBlogParam() {
        return blogParam;
    }

    public void setBlogParam(BlogParam blogParam) {
        this.blogParam = blogParam;
    }

    public void setNewsLink(String newsLink) {
        this.newsLink = newsLink;
    }

    public FeedType getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedType feedType) {
        this.feedType = feedType;
    }

    public Rating getRating() {
        return rating;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public List<NewsItem> getRecommended() {
        return recommended;
    }

    public void setRecommended(List<NewsItem> recommended) {
        this.recommended = recommended;
    }

    public boolean isAdvertisement() {
        return advertisement;
    }

    public void setAdvertisement(boolean advertisement) {
        this.advertisement = advertisement;
    }

    /**
     * Items are the same item when their ids are equal, whatever else was loaded with them.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof NewsItem && ((NewsItem) o).newsId == newsId;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, since equal ids give equal
        // hashes.
        return newsId;
    }

    @Override
    public String toString() {
        // Shows only the id, type, name and link, and prints the raw type field rather than
        // getType's fallback.
        return "NewsItem{" +
                "newsId=" + newsId +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", newsLink='" + newsLink + '\'' +
                '}';
    }

    /**
     * Which way the current user voted, read from the user_vote key; setPositive lets the vote be
     * changed locally.
     */
    public static class UserVote {

        private boolean positive;

        public boolean isPositive() {
            return positive;
        }

        public void setPositive(boolean positive) {
            this.positive = positive;
        }
    }

    /**
     * Only subscribed has a setter, so toggling it locally leaves subscribersCount at its parsed
     * value.
     */
    public static class Subscription {

        private boolean subscribed;
        @SerializedName("subscribers_count")
        private int subscribersCount;

        public int getSubscribersCount() {
            return subscribersCount;
        }

        public boolean isSubscribed() {
            return subscribed;
        }

        public void setSubscribed(boolean subscribed) {
            this.subscribed = subscribed;
        }
    }

    /**
     * Vote counts together with the current user's vote; userVote is null when the key is absent.
     */
    public static class Rating {

        private int positive;
        private int negative;
        private int total;
        @SerializedName("user_vote")
        private UserVote userVote;

        public int getNegative() {
            return negative;
        }

        public int getPositive() {
            return positive;
        }

        public UserVote getUserVote() {
            return userVote;
        }

        public void setUserVote(UserVote userVote){
            this.userVote = userVote;
        }

        /**
         * These change only positive and negative, while total keeps its parsed value; for
         * example, positive 5 becomes 6 after incrementPositive and total stays the same.
         */
        public void decrementPositive(){ positive--; }

        public void incrementPositive(){ positive++; }

        public void decrementNegative(){ negative--; }

        public void incrementNegative(){ negative++; }
    }

    /**
     * Blog the post belongs to; its presence makes getType report "blog_post" when type is blank.
     * Only the name and id have getters.
     */
    public static class BlogParam {

        @SerializedName("id")
        private int blogId;
        private String name;
        private int rating;
        private boolean corporate;

        public String getName() {
            return name;
        }

        public int getBlogId() {
            return blogId;
        }
    }

    public static class Tag {

        private String name;
        private String code;

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }

        @Override
        public String toString() {
            return "Tag{" +
                    "name='" + name + '\'' +
                    ", code='" + code + '\'' +
                    '}';
        }
    }

    /**
     * toString returns just the name, or null when no name was parsed.
     */
    public static class Author {

        private String id;
        private String name;
        @SerializedName("image")
        private String imageUrl;

        @Override
        public String toString() {
            return name;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
