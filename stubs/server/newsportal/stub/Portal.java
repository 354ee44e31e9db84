// Stand-in for the news portal API server, used by the app's tests and start example:
// the portal's in-memory state (users, tokens, items, blogs, votes, comments), seeded from seed.json.
package newsportal.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Portal {

    record Reply(int status, JsonElement body) {
        static Reply ok(JsonElement body) {
            return new Reply(200, body);
        }

        static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("error", message);
            return new Reply(status, o);
        }

        static Reply success(boolean success) {
            JsonObject o = new JsonObject();
            o.addProperty("success", success);
            return ok(o);
        }
    }

    static final class Seed {
        List<UserRec> users = new ArrayList<>();
        List<Blog> blogs = new ArrayList<>();
        List<Tag> tags = new ArrayList<>();
        List<Item> items = new ArrayList<>();
        List<CommentRec> comments = new ArrayList<>();
    }

    static final class UserRec {
        String login, password, email, name = "", last_name = "";
    }

    static final class Blog {
        int id, rating;
        String name;
        boolean corporate;
        List<String> subscribers = new ArrayList<>();
    }

    static final class Tag {
        String name, code;
    }

    static final class Author {
        String id, name;
    }

    static class Votable {
        int positive, negative;
        Map<String, Integer> votes = new HashMap<>();

        int pos() {
            return positive + (int) votes.values().stream().filter(v -> v > 0).count();
        }

        int neg() {
            return negative + (int) votes.values().stream().filter(v -> v < 0).count();
        }

        JsonObject rating() {
            JsonObject r = new JsonObject();
            r.addProperty("total", pos() - neg());
            r.addProperty("positive", pos());
            r.addProperty("negative", neg());
            return r;
        }
    }

    static final class Item extends Votable {
        int id;
        String type, name, date, detail_text;
        Author author;
        Integer blog;
        List<String> feeds = new ArrayList<>();
        List<String> tags = new ArrayList<>();
    }

    static final class CommentRec extends Votable {
        int id, item, parent;
        String author, date, comment, app;
        boolean active = true;
    }

    private static final String DATE_PATTERN = "dd.MM.yyyy HH:mm:ss";

    private final Map<String, UserRec> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Integer, Blog> blogs = new LinkedHashMap<>();
    private final Map<String, Tag> tags = new LinkedHashMap<>();
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private final List<CommentRec> comments = new ArrayList<>();
    private final List<String> pushTokens = new ArrayList<>();
    private final List<String> complaints = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextCommentId = 1;

    Portal(Path seedFile) {
        Seed seed;
        try (Reader in = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(in, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed " + seedFile.toAbsolutePath(), e);
        }
        seed.users.forEach(u -> users.put(u.login, u));
        seed.blogs.forEach(b -> blogs.put(b.id, b));
        seed.tags.forEach(t -> tags.put(t.code, t));
        seed.items.forEach(i -> items.put(i.id, i));
        comments.addAll(seed.comments);
        comments.forEach(c -> nextCommentId = Math.max(nextCommentId, c.id + 1));
    }

    synchronized List<String> pushTokens() {
        return new ArrayList<>(pushTokens);
    }

    synchronized List<String> complaints() {
        return new ArrayList<>(complaints);
    }

    synchronized int subscribers(int blogId) {
        Blog b = blogs.get(blogId);
        return b == null ? 0 : b.subscribers.size();
    }

    private UserRec user(Map<String, String> p) {
        String login = tokens.get(p.getOrDefault("user_token", ""));
        return login == null ? null : users.get(login);
    }

    private static int intParam(Map<String, String> p, String name, int def) {
        try {
            return Integer.parseInt(p.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private Item item(Map<String, String> p) {
        Item i = items.get(intParam(p, "id", -1));
        String type = p.get("type");
        return i == null || (!blank(type) && !type.equals(i.type)) ? null : i;
    }

    private CommentRec comment(int id) {
        return comments.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    private static String image(String base, String name) {
        return base + "/images/" + name + ".png";
    }

    private static String displayName(UserRec u) {
        String n = (u.name + " " + u.last_name).trim();
        return n.isEmpty() ? u.login : n;
    }

    private boolean hasTag(Item i, String tag) {
        return i.tags.stream().map(tags::get).anyMatch(t -> t != null
                && (t.code.equalsIgnoreCase(tag) || t.name.equalsIgnoreCase(tag)));
    }

    private JsonObject itemJson(Item i, UserRec u, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", i.id);
        o.addProperty("type", i.type);
        o.addProperty("name", i.name);
        JsonObject author = new JsonObject();
        author.addProperty("id", i.author.id);
        author.addProperty("name", i.author.name);
        author.addProperty("image", image(base, "author" + i.author.id));
        o.add("author", author);
        o.addProperty("image", image(base, "item" + i.id));
        o.addProperty("date", i.date);
        o.addProperty("comments_count", comments.stream().filter(c -> c.item == i.id).count());
        o.addProperty("detail_text", i.detail_text);
        o.addProperty("url", base + ("news".equals(i.type) ? "/news/" : "/blog/") + i.id + "/");
        JsonArray tagList = new JsonArray();
        for (String code : i.tags) {
            Tag t = tags.get(code);
            if (t != null) {
                JsonObject to = new JsonObject();
                to.addProperty("name", t.name);
                to.addProperty("code", t.code);
                tagList.add(to);
            }
        }
        o.add("tags", tagList);
        JsonObject rating = i.rating();
        Integer vote = u == null ? null : i.votes.get(u.login);
        if (vote != null) {
            JsonObject uv = new JsonObject();
            uv.addProperty("positive", vote > 0);
            rating.add("user_vote", uv);
        }
        o.add("rating", rating);
        Blog b = i.blog == null ? null : blogs.get(i.blog);
        if (b != null) {
            JsonObject bo = new JsonObject();
            bo.addProperty("id", b.id);
            bo.addProperty("name", b.name);
            bo.addProperty("rating", b.rating);
            bo.addProperty("corporate", b.corporate);
            o.add("blog", bo);
            JsonObject sub = new JsonObject();
            sub.addProperty("subscribed", u != null && b.subscribers.contains(u.login));
            sub.addProperty("subscribers_count", b.subscribers.size());
            o.add("subscription", sub);
        }
        o.addProperty("is_advertisement", false);
        return o;
    }

    private Reply feed(Predicate<Item> filter, Map<String, String> p, UserRec u, String base, boolean paged) {
        List<Item> all = items.values().stream().filter(filter).collect(Collectors.toList());
        int limit = paged ? Math.max(1, intParam(p, "limit", 10)) : Math.max(1, all.size());
        int page = paged ? Math.max(1, intParam(p, "page", 1)) : 1;
        JsonArray result = new JsonArray();
        for (int k = (page - 1) * limit; k < Math.min(all.size(), page * limit); k++) {
            result.add(itemJson(all.get(k), u, base));
        }
        JsonObject o = new JsonObject();
        o.add("result", result);
        o.addProperty("pages_count", paged ? Math.max(1, (all.size() + limit - 1) / limit) : 1);
        return Reply.ok(o);
    }

    synchronized Reply contentFeed(Map<String, String> p, String base) {
        String type = p.getOrDefault("type", "");
        return feed(i -> i.feeds.contains(type), p, user(p), base, true);
    }

    synchronized Reply blogPosts(Map<String, String> p, String base) {
        String tag = p.get("tag_name");
        return feed(i -> "blog_post".equals(i.type) && (blank(tag) || hasTag(i, tag)), p, user(p), base, true);
    }

    synchronized Reply noticesFeed(Map<String, String> p, String base) {
        UserRec u = user(p);
        if (u == null) {
            return Reply.error(403, "Требуется авторизация");
        }
        return feed(i -> i.blog != null && blogs.containsKey(i.blog)
                && blogs.get(i.blog).subscribers.contains(u.login), p, u, base, true);
    }

    synchronized Reply newsList(Map<String, String> p, String base) {
        String tag = p.get("tag_name");
        String type = p.getOrDefault("type", "");
        Predicate<Item> filter = blank(tag) ? i -> i.feeds.contains(type)
                : i -> "news".equals(i.type) && hasTag(i, tag) && (blank(type) || i.feeds.contains(type));
        return feed(filter, p, user(p), base, true);
    }

    synchronized Reply search(Map<String, String> p, String base) {
        String q = p.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        return feed(i -> !q.isEmpty() && (i.name.toLowerCase(Locale.ROOT).contains(q)
                || (i.detail_text != null && i.detail_text.toLowerCase(Locale.ROOT).contains(q))), p, user(p), base, false);
    }

    synchronized Reply detail(Map<String, String> p, String base) {
        Item i = item(p);
        if (i == null) {
            return Reply.error(404, "Материал не найден");
        }
        UserRec u = user(p);
        JsonObject o = itemJson(i, u, base);
        int count = intParam(p, "recommendations_count", 0);
        String feed = i.feeds.isEmpty() ? null : i.feeds.get(0);
        JsonArray rec = new JsonArray();
        items.values().stream()
                .filter(x -> x != i && (feed != null ? x.feeds.contains(feed) : x.type.equals(i.type)))
                .limit(Math.max(0, count))
                .forEach(x -> rec.add(itemJson(x, u, base)));
        o.add("recommended", rec);
        return Reply.ok(o);
    }

    private static Integer vote(Map<String, String> p, boolean allowZero) {
        int v = intParam(p, "vote", 99);
        return v == 1 || v == -1 || (allowZero && v == 0) ? v : null;
    }

    private static void applyVote(Votable target, String login, int vote) {
        if (vote == 0) {
            target.votes.remove(login);
        } else {
            target.votes.put(login, vote);
        }
    }

    synchronized Reply voteItem(Map<String, String> p) {
        UserRec u = user(p);
        Item i = item(p);
        Integer v = vote(p, true);
        if (u == null || i == null || v == null) {
            return Reply.success(false);
        }
        applyVote(i, u.login, v);
        return Reply.success(true);
    }

    synchronized Reply subscribe(Map<String, String> p, boolean on) {
        UserRec u = user(p);
        Blog b = blogs.get(intParam(p, "id", -1));
        String type = p.get("type");
        if (u == null || b == null || !(blank(type) || "blog".equals(type))) {
            return Reply.success(false);
        }
        b.subscribers.remove(u.login);
        if (on) {
            b.subscribers.add(u.login);
        }
        return Reply.success(true);
    }

    synchronized Reply authorize(Map<String, String> p) {
        UserRec u = users.get(p.getOrDefault("login", ""));
        if (u == null || blank(p.get("password")) || !u.password.equals(p.get("password"))) {
            return Reply.error(401, "Неверный логин или пароль");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), u.login);
        JsonObject o = new JsonObject();
        o.addProperty("user_token", token.toString());
        return Reply.ok(o);
    }

    synchronized Reply userInfo(Map<String, String> p, String base) {
        UserRec u = user(p);
        if (u == null) {
            return Reply.error(401, "Пользователь не авторизован");
        }
        JsonObject o = new JsonObject();
        o.addProperty("login", u.login);
        o.addProperty("name", u.name);
        o.addProperty("last_name", u.last_name);
        o.addProperty("image", image(base, "user-" + u.login));
        return Reply.ok(o);
    }

    synchronized Reply register(Map<String, String> p) {
        String login = p.getOrDefault("login", "").trim();
        String email = p.getOrDefault("email", "").trim();
        String password = p.getOrDefault("password", "");
        String message;
        boolean ok = false;
        if (login.isEmpty() || email.isEmpty() || password.isEmpty()) {
            message = "Заполните логин, e-mail и пароль";
        } else if (users.containsKey(login)) {
            message = "Пользователь с таким логином уже существует";
        } else if (users.values().stream().anyMatch(x -> email.equalsIgnoreCase(x.email))) {
            message = "Пользователь с таким e-mail уже существует";
        } else {
            UserRec u = new UserRec();
            u.login = login;
            u.email = email;
            u.password = password;
            u.name = p.getOrDefault("name", "");
            u.last_name = p.getOrDefault("last_name", "");
            users.put(login, u);
            ok = true;
            message = "Регистрация прошла успешно";
        }
        JsonObject o = new JsonObject();
        o.addProperty("status", ok);
        o.addProperty("message", message);
        o.addProperty("authorized", 0);
        return Reply.ok(o);
    }

    private JsonObject commentJson(CommentRec c, String base) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("date", c.date);
        o.addProperty("active", c.active);
        o.addProperty("comment", c.comment);
        JsonObject author = new JsonObject();
        author.addProperty("name", c.author);
        author.addProperty("image", image(base, "avatar" + Integer.toHexString(c.author.hashCode())));
        int pos = 0;
        int neg = 0;
        for (CommentRec x : comments) {
            if (x.author.equals(c.author)) {
                pos += x.pos();
                neg += x.neg();
            }
        }
        JsonObject authorRating = new JsonObject();
        authorRating.addProperty("total", pos - neg);
        authorRating.addProperty("positive", pos);
        authorRating.addProperty("negative", neg);
        author.add("rating", authorRating);
        o.add("author", author);
        o.add("rating", c.rating());
        JsonArray children = new JsonArray();
        comments.stream().filter(x -> x.parent == c.id).forEach(x -> children.add(commentJson(x, base)));
        o.add("child_comments", children);
        if (c.app != null) {
            o.addProperty("app", c.app);
        }
        return o;
    }

    synchronized Reply comments(Map<String, String> p, String base) {
        Item i = item(p);
        if (i == null) {
            return Reply.error(404, "Материал не найден");
        }
        JsonArray result = new JsonArray();
        comments.stream().filter(c -> c.item == i.id && c.parent == 0).forEach(c -> result.add(commentJson(c, base)));
        JsonObject o = new JsonObject();
        o.add("result", result);
        return Reply.ok(o);
    }

    synchronized Reply voteComment(Map<String, String> p) {
        UserRec u = user(p);
        CommentRec c = comment(intParam(p, "id", -1));
        Integer v = vote(p, true);
        if (u == null || c == null || v == null) {
            return Reply.success(false);
        }
        applyVote(c, u.login, v);
        return Reply.success(true);
    }

    synchronized Reply addComment(Map<String, String> p) {
        UserRec u = user(p);
        Item i = item(p);
        int parentId = intParam(p, "parent_id", intParam(p, "reply_to", 0));
        CommentRec parent = parentId == 0 ? null : comment(parentId);
        if (u == null) {
            return Reply.error(200, "Требуется авторизация");
        }
        if (i == null) {
            return Reply.error(200, "Материал не найден");
        }
        if (blank(p.get("comment"))) {
            return Reply.error(200, "Пустой комментарий");
        }
        if (parentId != 0 && (parent == null || parent.item != i.id)) {
            return Reply.error(200, "Комментарий не найден");
        }
        CommentRec c = new CommentRec();
        c.id = nextCommentId++;
        c.item = i.id;
        c.parent = parentId;
        c.author = displayName(u);
        c.date = new SimpleDateFormat(DATE_PATTERN).format(new Date());
        c.comment = p.get("comment");
        c.app = "android";
        comments.add(c);
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        return Reply.ok(o);
    }

    synchronized Reply complaint(Map<String, String> p) {
        UserRec u = user(p);
        CommentRec c = comment(intParam(p, "id", -1));
        String text = p.get("complaint");
        if (u == null || c == null || blank(text)) {
            return Reply.success(false);
        }
        complaints.add(c.id + ":" + text);
        return Reply.success(true);
    }

    synchronized Reply find(Map<String, String> p) {
        CommentRec c = comment(intParam(p, "id", -1));
        Item i = c == null ? null : items.get(c.item);
        if (i == null) {
            return Reply.error(404, "Комментарий не найден");
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", i.id);
        r.addProperty("type", i.type);
        r.addProperty("page", 1);
        JsonObject o = new JsonObject();
        o.add("result", r);
        return Reply.ok(o);
    }

    synchronized Reply pushToken(Map<String, String> p) {
        String token = p.getOrDefault("token", "").trim();
        if (token.isEmpty()) {
            return Reply.success(false);
        }
        if (!pushTokens.contains(token)) {
            pushTokens.add(token);
        }
        return Reply.success(true);
    }
}
