// Part of the stand-in for the app's own server (see StubServer): the forum. Categories come from
// data/forum.tsv. Posting needs level 1 and liking level 5 (code 51 otherwise); the level comes
// from Experience, earned as described in Accounts.User.experience and the README.
package stubserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Accounts.User;
import stubserver.StubServer.Refuse;
import stubserver.StubServer.Req;

final class Forum {
    static final int PAGE = 20;
    static final int POST_LEVEL = 1, LIKE_LEVEL = 5;
    private static final Pattern IMG = Pattern.compile("<img[^>]*\\ssrc=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

    static final class Topic {
        final long id;
        final User author;
        long created, updated;
        int type, classId, subClassId, views;
        String subject;
        boolean draft;
        final List<Post> posts = new ArrayList<>();
        final Set<User> bookmarks = new HashSet<>();

        Topic(long id, User author, long now) {
            this.id = id;
            this.author = author;
            this.created = now;
            this.updated = now;
        }
    }

    static final class Post {
        final long id;
        final Topic topic;
        final User author;
        final long created;
        long updated;
        String content;
        final Map<User, Integer> favor = new HashMap<>();

        Post(long id, Topic topic, User author, String content, long now) {
            this.id = id;
            this.topic = topic;
            this.author = author;
            this.content = content;
            this.created = now;
            this.updated = now;
        }
    }

    private final StubServer s;
    /** ClassId → label, and ClassId → (SubClassId → label), in file order. */
    private final Map<Integer, String> classes = new LinkedHashMap<>();
    private final Map<Integer, Map<Integer, String>> subClasses = new LinkedHashMap<>();
    private final Map<Long, Topic> topics = new LinkedHashMap<>();
    private final Map<Long, Post> posts = new HashMap<>();

    Forum(StubServer s, File data) {
        this.s = s;
        // ClassId Label SubClassId SubLabel
        for (String[] c : StubServer.tsv(data, "forum.tsv")) {
            if (c.length < 4) continue;
            int id = Integer.parseInt(c[0].trim());
            classes.put(id, c[1]);
            subClasses.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(Integer.parseInt(c[2].trim()), c[3]);
        }
    }

    Object route(Req r) {
        String m = String.valueOf(r.get("M"));
        switch (m) {
            case "TopicList": {
                // Type is the list's row layout the app asks for (the latest page sends 1), not a
                // topic type, so it filters nothing.
                long cls = r.num("ClassId", 0), sub = r.num("SubClassId", 0);
                List<Topic> l = new ArrayList<>();
                for (Topic t : topics.values()) {
                    if (!t.draft && (cls == 0 || t.classId == cls) && (sub == 0 || t.subClassId == sub)) l.add(t);
                }
                return topicPage(l, r.num("Page", 1), r.userOrNull());
            }
            case "BookmarkList": {
                User u = r.user();
                List<Topic> l = new ArrayList<>();
                for (Topic t : topics.values()) if (!t.draft && t.bookmarks.contains(u)) l.add(t);
                return topicPage(l, r.num("Page", 1), u);
            }
            case "TopicPostList": {
                User u = r.user();
                boolean draft = r.num("Draft", 0) != 0;
                List<Topic> l = new ArrayList<>();
                for (Topic t : topics.values()) if (t.author == u && t.draft == draft) l.add(t);
                return topicPage(l, r.num("Page", 1), u);
            }
            case "GetPostTopic": {
                User u = r.user();
                Topic t = topics.get(r.num("Id", 0));
                if (t == null || t.author != u) return StubServer.fail(1);
                Post first = t.posts.get(0);
                List<Object> rows = new ArrayList<>();
                rows.add(Json.map("Id", t.id, "CreateTime", StubServer.minute(t.created), "UpdateTime", StubServer.minute(t.updated),
                        "Subject", t.subject, "Views", t.views, "Type", t.type, "ClassId", t.classId, "SubClassId", t.subClassId,
                        "PostId", first.id, "Draft", t.draft, "Content", StubServer.nz(first.content), "ClassPath", classPath(t)));
                return StubServer.list(rows);
            }
            case "Category": {
                List<Object> rows = new ArrayList<>();
                classes.forEach((id, label) -> {
                    List<Object> subs = new ArrayList<>();
                    subClasses.get(id).forEach((sid, sl) -> subs.add(Json.map("Id", sid, "Label", sl)));
                    rows.add(Json.map("Id", id, "Label", label, "SubClass", subs));
                });
                return StubServer.list(rows);
            }
            case "PostTopic": return postTopic(r);
            case "DeletePostTopic": {
                User u = r.user();
                long id = r.num("Id", 0);
                Topic t = topics.get(id);
                if (t != null && t.author == u) {
                    topics.remove(id);
                    for (Post p : t.posts) posts.remove(p.id);
                    return StubServer.ok();
                }
                Post p = posts.get(id);
                if (p != null && p.author == u && p.topic.posts.get(0) != p) {
                    p.topic.posts.remove(p);
                    posts.remove(p.id);
                    return StubServer.ok();
                }
                return StubServer.fail(1);
            }
            case "PostList": {
                User u = r.userOrNull();
                Topic t = topics.get(r.num("TopicId", 0));
                if (t == null || (t.draft && t.author != u)) return StubServer.fail(1);
                long page = r.num("Page", 1);
                if (page <= 1) t.views++;
                List<Object> rows = new ArrayList<>();
                for (Post p : t.posts) rows.add(postJson(p, u));
                return StubServer.page(rows, page, PAGE);
            }
            case "Post": {
                Post p = posts.get(r.num("PostId", 0));
                if (p == null) return StubServer.fail(1);
                List<Object> rows = new ArrayList<>();
                rows.add(postJson(p, r.userOrNull()));
                return StubServer.list(rows);
            }
            case "PostLike": {
                User u = r.user();
                Post p = posts.get(r.num("PostId", 0));
                if (p == null || p.author == u) return StubServer.fail(1);
                if (u.level() < LIKE_LEVEL) return StubServer.fail(51);
                int status = r.num("Status", 0) > 0 ? 1 : -1;
                Integer old = p.favor.get(u);
                if (old != null && old == status) p.favor.remove(u); else p.favor.put(u, status);
                int now = p.favor.getOrDefault(u, 0);
                int before = old == null ? 0 : old;
                p.author.likes += (now == 1 ? 1 : 0) - (before == 1 ? 1 : 0);
                p.author.dislikes += (now == -1 ? 1 : 0) - (before == -1 ? 1 : 0);
                List<Object> rows = new ArrayList<>();
                rows.add(Json.map("PostId", p.id, "Favor", favor(p, u)));
                return StubServer.list(rows);
            }
            case "Bookmark": {
                User u = r.user();
                Topic t = topics.get(r.num("TopicId", 0));
                if (t == null) return StubServer.fail(1);
                if (r.num("Mark", 0) != 0) t.bookmarks.add(u); else t.bookmarks.remove(u);
                return StubServer.ok();
            }
            default:
                throw new Refuse(404, "no Forum action " + m);
        }
    }

    /**
     * Put{Id,Subject,Draft,Type,ClassId,SubClassId,PostId,Content}: Id 0 = new topic; a draft topic
     * is edited (and published when Draft is false); otherwise PostId != 0 edits that post and
     * PostId 0 adds a reply.
     */
    private Object postTopic(Req r) {
        User u = r.user();
        if (u.level() < POST_LEVEL) return StubServer.fail(51);
        Map<String, Object> put = r.put();
        long id = Json.lng(put, "Id", 0), postId = Json.lng(put, "PostId", 0);
        boolean draft = Json.bool(put, "Draft");
        String subject = Json.str(put, "Subject"), content = StubServer.nz(Json.str(put, "Content"));
        long now = s.now();
        if (id == 0) {
            if (subject == null || subject.trim().isEmpty()) return StubServer.fail(1);
            Topic t = new Topic(s.newId(), u, now);
            setTopic(t, put, subject);
            t.draft = draft;
            Post p = new Post(s.newId(), t, u, content, now);
            t.posts.add(p);
            topics.put(t.id, t);
            posts.put(p.id, p);
            if (!draft) u.posts++;
            return StubServer.ok();
        }
        Topic t = topics.get(id);
        if (t == null) return StubServer.fail(1);
        if (t.draft) {
            if (t.author != u) return StubServer.fail(1);
            if (subject != null && !subject.trim().isEmpty()) setTopic(t, put, subject);
            t.posts.get(0).content = content;
            t.posts.get(0).updated = now;
            t.updated = now;
            if (!draft) {
                t.draft = false;
                t.created = now;
                u.posts++;
            }
            return StubServer.ok();
        }
        if (postId != 0) {
            Post p = posts.get(postId);
            if (p == null || p.topic != t || p.author != u) return StubServer.fail(1);
            p.content = content;
            p.updated = now;
            return StubServer.ok();
        }
        if (content.trim().isEmpty()) return StubServer.fail(1);
        Post p = new Post(s.newId(), t, u, content, now);
        t.posts.add(p);
        posts.put(p.id, p);
        t.updated = now;
        u.posts++;
        return StubServer.ok();
    }

    private static void setTopic(Topic t, Map<String, Object> put, String subject) {
        t.subject = subject.trim();
        t.type = (int) Json.lng(put, "Type", 0);
        t.classId = (int) Json.lng(put, "ClassId", 0);
        t.subClassId = (int) Json.lng(put, "SubClassId", 0);
    }

    private String classPath(Topic t) {
        String c = classes.get(t.classId);
        Map<Integer, String> subs = subClasses.get(t.classId);
        // The app sends the sub-category's position in its spinner as SubClassId.
        String sub = subs == null || t.subClassId < 0 || t.subClassId >= subs.size() ? null
                : new ArrayList<>(subs.values()).get(t.subClassId);
        return c == null ? "" : sub == null ? c : c + " / " + sub;
    }

    private Map<String, Object> author(User a) {
        return Json.map("UUID", a.uuid, "Nickname", a.nickname, "Experience", a.experience(),
                "Reputation", a.reputation(), "Avatar", s.imageUrl(a.avatar));
    }

    private Map<String, Object> favor(Post p, User viewer) {
        int likes = 0, dislikes = 0;
        for (int v : p.favor.values()) if (v > 0) likes++; else dislikes++;
        return Json.map("Dislikes", dislikes, "Likes", likes, "Status", viewer == null ? 0 : p.favor.getOrDefault(viewer, 0));
    }

    private Map<String, Object> postJson(Post p, User viewer) {
        return Json.map("Id", p.id, "CreateTime", StubServer.minute(p.created), "UpdateTime", StubServer.minute(p.updated),
                "Content", StubServer.nz(p.content), "Approved", true, "Author", author(p.author), "Favor", favor(p, viewer));
    }

    private Object topicPage(List<Topic> l, long page, User viewer) {
        l.sort(Comparator.comparingLong((Topic t) -> -t.updated).thenComparingLong(t -> -t.id));
        List<Object> rows = new ArrayList<>();
        for (Topic t : l) {
            String first = StubServer.nz(t.posts.get(0).content);
            Matcher img = IMG.matcher(first);
            String text = first.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            rows.add(Json.map("Id", t.id, "CreateTime", StubServer.minute(t.created), "UpdateTime", StubServer.minute(t.updated),
                    "Subject", t.subject, "Views", t.views, "Type", t.type, "ClassId", t.classId, "SubClassId", t.subClassId,
                    "ClassPath", classPath(t), "Cover", img.find() ? img.group(1) : null,
                    "Brief", text.length() > 100 ? text.substring(0, 100) : text, "Replies", t.posts.size() - 1,
                    "Draft", t.draft, "Bookmark", viewer != null && t.bookmarks.contains(viewer), "Author", author(t.author)));
        }
        return StubServer.page(rows, page, PAGE);
    }
}
