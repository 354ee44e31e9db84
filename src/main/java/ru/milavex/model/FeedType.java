package ru.milavex.model;

import ru.milavex.R;

/**
 * Lists the feeds the app can show. Each feed has a stable integer code, the API endpoint it loads
 * from, and a string resource for its title. fromCode turns a stored code back into a constant.
 * Some feeds share an endpoint: the two popular/main feeds use the same URL, and the blog and
 * subscription pairs each share a URL and a title resource.
 */
public enum FeedType {
    MAIN_POPULAR(0, "https://www.newsportal.example/api/2.0/method/content.feed/items.get.php", R.string.feed_type_popular), //популярное
    MAIN_ALL_NEWS(1, "https://www.newsportal.example/api/2.0/method/content.feed/items.get.php", R.string.feed_type_main), //главное
    MAIN_BLOGS(2, "https://www.newsportal.example/api/2.0/method/blog/posts.get.php", R.string.drawer_menu_blogs), //блоги
    MAIN_BLOGS_SUBSCRIPTIONS(3, "https://www.newsportal.example/api/2.0/method/notices/feed.php", R.string.drawer_menu_blogs_subscriptions),

    TECHNOLOGIES(4, "https://www.newsportal.example/api/2.0/method/news/list.get.php", R.string.drawer_menu_technologies), //технологии
    GAMES(5, "https://www.newsportal.example/api/2.0/method/news/list.get.php", R.string.drawer_menu_games), //игры
    BLOGS(6, "https://www.newsportal.example/api/2.0/method/blog/posts.get.php", R.string.drawer_menu_blogs), //блоги
    BLOGS_SUBSCRIPTIONS(7, "https://www.newsportal.example/api/2.0/method/notices/feed.php", R.string.drawer_menu_blogs_subscriptions);

    /**
     * Codes 0 to 7 follow declaration order, but fromCode maps them with an explicit switch rather
     * than ordinal(), so a new constant also needs its own case there.
     */
    private int code;
    private String apiFeedUrl;
    private int nameResourceId;

    private FeedType(int code, String apiFeedUrl, int nameResourceId) {
        this.code = code;
        this.apiFeedUrl = apiFeedUrl;
        this.nameResourceId = nameResourceId;
    }

    public int getCode() {
        return code;
    }

    public static FeedType fromCode(int code) {
        switch (code){
            case 0: return MAIN_POPULAR;
            case 1: return MAIN_ALL_NEWS;
            case 2: return MAIN_BLOGS;
            case 3: return MAIN_BLOGS_SUBSCRIPTIONS;
            case 4: return TECHNOLOGIES;
            case 5: return GAMES;
            case 6: return BLOGS;
            case 7: return BLOGS_SUBSCRIPTIONS;
        }

        // Any code outside 0 to 7, such as 8 or -1, ends here and throws instead of returning
        // null.
        throw new RuntimeException("unknown feed type code " + code);
    }

    public String getApiFeedUrl() {
        return apiFeedUrl;
    }

    public int getNameResourceId() {
        return nameResourceId;
    }
}
