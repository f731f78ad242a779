// Stand-in for the app's backend (not served here): moments, notes (Post_Post) and their comment threads.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Feed {

    /** a moment or a note: both own a comment thread keyed by their id */
    static class Item {
        boolean post, deleted;
        String id, userId = "", content = "";
        String title = "", tag = "LIFE", authorType = "USER", excerpt = "", thumb = "", adminAlias = "", adminAvatar = "";
        long time;
        int hits;
        List<String> keys = new ArrayList<>();
        Set<String> landed = new HashSet<>();
        Set<String> likes = new LinkedHashSet<>();
    }

    static class MComment {
        String id, threadId, userId, content, replyCommentId = "0", replyToUserId = "";
        long time;
    }

    final Shop p;
    final Backend b;
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<String, MComment> comments = new LinkedHashMap<>();

    Feed(Shop p) {
        this.p = p;
        this.b = p.b;
        // editorial notes are seed data (no service of the app writes them)
        try {
            JSONArray a = b.data("seed-goods.json").optJSONArray("admin_posts");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Item it = new Item();
                it.post = true;
                it.authorType = "ADMIN";
                it.id = o.getString("id");
                it.title = o.getString("post_title");
                it.excerpt = o.optString("post_excerpt");
                it.thumb = p.seedPicture(o.getString("thumb"));
                it.content = o.optString("content");
                it.tag = o.optString("tag", "LIFE");
                it.adminAlias = o.optString("user_alias");
                it.time = p.started + o.optLong("post_date_offset");
                it.hits = o.optInt("post_hits");
                items.put(it.id, it);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("seed-goods.json admin_posts: " + e.getMessage(), e);
        }
    }

    // ---------- lookups ----------

    /** a live moment (post=false) or note (post=true); code 3 when unknown or deleted */
    Item item(String id, boolean post) throws Fail {
        Item it = id == null ? null : items.get(id);
        if (it == null || it.deleted || it.post != post) throw new Fail(3, post ? "笔记不存在" : "该动态已删除");
        return it;
    }

    /** the thread a momentsId names: a moment or a note (a note's moments_id is its id) */
    Item thread(String id) throws Fail {
        Item it = id == null ? null : items.get(id);
        if (it == null || it.deleted) throw new Fail(3, "该动态已删除");
        return it;
    }

    List<Item> live(boolean post, String author) {
        List<Item> l = new ArrayList<>();
        for (Item it : items.values()) {
            if (it.post == post && !it.deleted && (author == null || !author.isEmpty() && author.equals(it.userId))) l.add(0, it);
        }
        l.sort((x, y) -> Long.compare(y.time, x.time));
        return l;
    }

    /** the thread's comments, newest first */
    List<MComment> commentsOf(String threadId) {
        List<MComment> l = new ArrayList<>();
        for (MComment c : comments.values()) if (c.threadId.equals(threadId)) l.add(0, c);
        return l;
    }

    // ---------- JSON shapes ----------

    JSONObject commentJson(MComment c) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("moments_comment_id", c.id);
        o.put("moments_id", c.threadId);
        o.put("user_id", c.userId);
        o.put("user_alias", Shop.alias(b, c.userId));
        o.put("user_avatar_sd_url", Shop.avatar(b, c.userId));
        o.put("comment_content", c.content);
        o.put("reply_comment_id", c.replyCommentId);
        o.put("reply_to_user_id", c.replyToUserId);
        o.put("reply_to_user_alias", Shop.alias(b, c.replyToUserId));
        o.put("publish_time", c.time);
        return o;
    }

    /** a note comment (NoteCommentListAdapter); floor_count = its 1-based order of posting in the thread */
    JSONObject noteCommentJson(MComment c) throws JSONException {
        List<MComment> l = commentsOf(c.threadId);
        JSONObject o = new JSONObject();
        o.put("id", c.id);
        o.put("post_id", c.threadId);
        o.put("user_id", c.userId);
        o.put("user_alias", Shop.alias(b, c.userId));
        o.put("avatar_url", Shop.avatar(b, c.userId));
        o.put("content", c.content);
        o.put("create_time", c.time);
        o.put("floor_count", l.size() - l.indexOf(c));
        o.put("reply_comment_id", c.replyCommentId);
        o.put("reply_to_user_id", c.replyToUserId);
        o.put("reply_to_user_alias", Shop.alias(b, c.replyToUserId));
        return o;
    }

    JSONArray newest(String threadId, int n) throws JSONException {
        JSONArray a = new JSONArray();
        for (MComment c : commentsOf(threadId)) {
            if (a.length() >= n) break;
            a.put(commentJson(c));
        }
        return a;
    }

    JSONObject momentJson(Item m, String viewer) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("moments_id", m.id);
        o.put("user_id", m.userId);
        o.put("user_alias", Shop.alias(b, m.userId));
        o.put("user_avatar_sd_url", Shop.avatar(b, m.userId));
        o.put("publish_time", m.time);
        o.put("content", m.content);
        o.put("picture_url_list", pics(m));
        o.put("like_count", m.likes.size());
        o.put("comment_count", commentsOf(m.id).size());
        o.put("is_like", m.likes.contains(viewer));
        o.put("comment_list", newest(m.id, 3));
        return o;
    }

    JSONObject postJson(Item t, String viewer) throws JSONException {
        boolean admin = "ADMIN".equals(t.authorType);
        JSONObject o = new JSONObject();
        o.put("id", t.id);
        o.put("moments_id", t.id);
        o.put("post_title", t.title);
        o.put("author_type", t.authorType);
        o.put("thumb", t.thumb);
        o.put("post_excerpt", t.excerpt);
        o.put("tag", t.tag);
        o.put("content", t.content);
        o.put("avatar_url", admin ? "" : Shop.avatar(b, t.userId));
        o.put("user_alias", admin ? t.adminAlias : Shop.alias(b, t.userId));
        o.put("post_date", t.time);
        o.put("image_urls", pics(t));
        o.put("post_author", t.userId);
        o.put("is_like", t.likes.contains(viewer));
        o.put("post_like", t.likes.size());
        o.put("comment_count", commentsOf(t.id).size());
        o.put("post_hits", t.hits);
        return o;
    }

    /** notes up to a time, newest first (Search) */
    List<JSONObject> postsUpTo(long cutoff, String viewer) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (Item t : live(true, null)) if (t.time <= cutoff) l.add(postJson(t, viewer));
        return l;
    }

    /** a user's newest moment pictures (Search user rows) */
    JSONArray momentPictures(String uid, int n) {
        JSONArray a = new JSONArray();
        for (Item m : live(false, uid)) {
            JSONArray pictures = pics(m);
            for (int i = 0; i < pictures.length() && a.length() < n; i++) a.put(pictures.opt(i));
        }
        return a;
    }

    /** urls of the item's uploaded images, in object_list order */
    JSONArray pics(Item it) {
        JSONArray a = new JSONArray();
        for (String k : it.keys) if (it.landed.contains(k)) a.put(b.objectUrl(k));
        return a;
    }

    /** OSS upload info for picCount images of a new moment or note; keys become its picture urls */
    JSONObject upload(Item it, int count, String dir) throws JSONException {
        JSONArray keys = new JSONArray();
        for (int i = 0; i < count; i++) {
            String key = dir + "/" + it.userId + "/" + it.id + "_" + i + ".jpg";
            keys.put(key);
            it.keys.add(key);
            b.onStored(key, () -> it.landed.add(key));
        }
        JSONObject info = new JSONObject();
        info.put(it.post ? "id" : "moments_id", it.id);
        if (count > 0) {
            info.put("callback_url", b.url());
            info.put("callback_body", "object=${object}");
            info.put("sts", b.sts());
            info.put("object_list", keys);
        }
        return info;
    }

    JSONObject list(Request r, List<Item> l, boolean post) throws JSONException {
        String v = Shop.viewer(r);
        JSONObject info = new JSONObject();
        JSONArray a = new JSONArray();
        for (Item it : Shop.page(b, r, l, it -> it.time, info)) a.put(post ? postJson(it, v) : momentJson(it, v));
        return Request.ok(info.put(post ? "post_list" : "moments_list", a));
    }

    // ---------- services ----------

    void registerAll() {
        p.provide("MOMENTS", items, it -> !it.post && !it.deleted, it -> momentJson(it, ""));
        p.provide("POST", items, it -> it.post && !it.deleted, it -> postJson(it, ""));

        p.reg("Moments.GetTimeLine", r -> list(r, live(false, null), false));
        p.reg("Moments.GetMomentsByUserId", r -> list(r, live(false, r.get("targetUserId", "")), false));
        p.reg("Post_Post.GetList", r -> list(r, live(true, null), true));
        p.reg("Post_Post.GetListByUserId", r -> list(r, live(true, r.get("targetUserId", "")), true));

        p.reg("Moments.GetDetailByMomentsId", r -> {
            Item m = item(r.get("momentsId"), false);
            return Request.ok(new JSONObject().put("moments", momentJson(m, Shop.viewer(r))));
        });

        p.reg("Moments.GetCommentByMomentsId", r -> {
            Item t = thread(r.get("momentsId"));
            JSONObject info = new JSONObject();
            JSONArray a = new JSONArray();
            for (MComment c : Shop.page(b, r, commentsOf(t.id), c -> c.time, info)) a.put(commentJson(c));
            return Request.ok(info.put("moments_comment_list", a));
        });

        p.reg("Moments.AddComment", r -> {
            Item t = thread(r.get("momentsId"));
            addComment(r, t);
            return threadReply(r, t).put("msg", "评论成功");
        });

        p.reg("Moments.DeleteComment", r -> {
            User u = r.user();
            MComment c = comments.get(r.get("commentId", ""));
            if (c == null) throw new Fail("评论不存在");
            Item t = items.get(c.threadId);
            if (!c.userId.equals(u.id) && !t.userId.equals(u.id)) throw new Fail("只能删除自己的评论");
            comments.remove(c.id);
            return threadReply(r, t).put("msg", "删除成功");
        });

        p.reg("Moments.Like", r -> likeMoment(r, true));
        p.reg("Moments.Unlike", r -> likeMoment(r, false));
        p.reg("Post_Post.Like", r -> likePost(r, true));
        p.reg("Post_Post.Unlike", r -> likePost(r, false));

        p.reg("Moments.Delete", r -> {
            User u = r.user();
            Item m = item(r.get("momentsId"), false);
            if (!m.userId.equals(u.id)) throw new Fail("只能删除自己的动态");
            m.deleted = true;
            return new JSONObject().put("msg", "删除成功");
        });

        p.reg("Moments.Publish", r -> {
            User u = r.user();
            int n = r.getInt("picCount", 0);
            if (n < 0 || n > 9) throw new Fail("最多上传9张图片");
            String content = r.get("content", "").trim();
            if (content.isEmpty() && n == 0) throw new Fail("内容不能为空");
            Item m = newItem(u, false);
            m.content = content;
            return Request.ok(upload(m, n, "moments")).put("msg", "发布成功");
        });

        p.reg("Post_Post.Publish", r -> {
            User u = r.user();
            int n = r.getInt("picCount", 0);
            if (n < 0 || n > 9) throw new Fail("最多上传9张图片");
            String title = r.get("title", "").trim(), content = r.get("content", "").trim();
            String tag = r.get("tag", "LIFE");
            if (title.isEmpty()) throw new Fail("请输入标题");
            if (title.length() > 26) throw new Fail("标题最多26个字");
            if (content.isEmpty()) throw new Fail("请输入内容");
            if (!"LIFE".equals(tag) && !"JOB".equals(tag) && !"INTEREST".equals(tag)) throw new Fail("标签有误");
            Item t = newItem(u, true);
            t.title = title;
            t.content = content;
            t.tag = tag;
            return Request.ok(upload(t, n, "post")).put("msg", "发布成功");
        });

        // the note detail screen (NoteDetailsActivity)
        p.reg("Post_Post.GetDetailById", r -> {
            String id = r.get("postId");
            if (Shop.empty(id)) {
                MComment c = comments.get(r.get("commentId", ""));
                if (c == null) throw new Fail(3, "该评论已删除");
                id = c.threadId;
            }
            Item t = item(id, true);
            return Request.ok(new JSONObject().put("post", postJson(t, Shop.viewer(r))));
        });

        p.reg("Post_Comment.GetListByPostId", r -> {
            Item t = item(r.get("postId"), true);
            JSONObject info = new JSONObject();
            JSONArray a = new JSONArray();
            for (MComment c : Shop.page(b, r, commentsOf(t.id), c -> c.time, info)) a.put(noteCommentJson(c));
            return Request.ok(info.put("comment_list", a));
        });

        p.reg("Post_Comment.Add", r -> {
            Item t = item(r.get("postId"), true);
            MComment c = addComment(r, t);
            return Request.ok(new JSONObject().put("comment", noteCommentJson(c))
                    .put("comment_count", String.valueOf(commentsOf(t.id).size()))).put("msg", "评论成功");
        });

        p.reg("Post_Comment.Delete", r -> {
            User u = r.user();
            MComment c = comments.get(r.get("commentId", ""));
            if (c == null || !items.get(c.threadId).post) throw new Fail("评论不存在");
            if (!c.userId.equals(u.id)) throw new Fail("只能删除自己的评论");
            comments.remove(c.id);
            return Request.ok(new JSONObject().put("comment_count", String.valueOf(commentsOf(c.threadId).size())))
                    .put("msg", "删除成功");
        });

        p.reg("Post_Post.Delete", r -> {
            User u = r.user();
            Item t = item(r.get("postId"), true);
            if (!t.userId.equals(u.id)) throw new Fail("只能删除自己的笔记");
            t.deleted = true;
            return new JSONObject().put("msg", "删除成功");
        });
    }

    /** appends the caller's comment (or reply: replyCommentId) to a thread and leaves the notices */
    MComment addComment(Request r, Item t) throws Fail {
        User u = r.user();
        String content = r.get("content", "").trim();
        if (content.isEmpty()) throw new Fail("评论内容不能为空");
        MComment c = new MComment();
        c.id = b.newId();
        c.threadId = t.id;
        c.userId = u.id;
        c.content = content;
        c.time = b.now();
        String reply = r.get("replyCommentId", "0");
        MComment to = null;
        if (!Shop.empty(reply) && !"0".equals(reply)) {
            to = comments.get(reply);
            if (to == null || !to.threadId.equals(t.id)) throw new Fail("回复的评论不存在");
            c.replyCommentId = to.id;
            c.replyToUserId = to.userId;
        }
        comments.put(c.id, c);
        String who = Shop.alias(b, u.id);
        String mix = t.post ? c.id : t.id;
        if (to != null && !to.userId.equals(u.id)) {
            b.notice(to.userId, t.post ? "POST_COMMENT_REPLY" : "MOMENTS_REPLY", mix, who + " 回复了你：" + content, u.id);
        }
        if (!Shop.empty(t.userId) && !t.userId.equals(u.id) && (to == null || !to.userId.equals(t.userId))) {
            b.notice(t.userId, t.post ? "POST_COMMENT" : "MOMENTS_COMMENT", mix,
                    who + (t.post ? " 评论了你的笔记：" : " 评论了你的动态：") + content, u.id);
        }
        return c;
    }

    Item newItem(User u, boolean post) {
        Item it = new Item();
        it.post = post;
        it.id = b.newId();
        it.userId = u.id;
        it.time = b.now();
        items.put(it.id, it);
        return it;
    }

    /** the newest returnCount comments of a thread and its new total */
    JSONObject threadReply(Request r, Item t) throws JSONException {
        List<MComment> all = commentsOf(t.id);
        return Request.ok(new JSONObject()
                .put("max_time", String.valueOf(b.now()))
                .put("moments_comment_count", String.valueOf(all.size()))
                .put("comment_list", newest(t.id, Math.max(0, r.getInt("returnCount", 3)))));
    }

    JSONObject likeMoment(Request r, boolean like) throws Fail, JSONException {
        User u = r.user();
        Item m = item(r.get("momentsId"), false);
        if (like && m.likes.add(u.id) && !m.userId.equals(u.id)) {
            b.notice(m.userId, "MOMENTS_LIKE", m.id, Shop.alias(b, u.id) + " 赞了你的动态", u.id);
        }
        if (!like) m.likes.remove(u.id);
        return Request.ok(new JSONObject().put("like_count", String.valueOf(m.likes.size())));
    }

    JSONObject likePost(Request r, boolean like) throws Fail, JSONException {
        User u = r.user();
        Item t = item(r.get("postId"), true);
        if (like && t.likes.add(u.id) && !Shop.empty(t.userId) && !t.userId.equals(u.id)) {
            b.notice(t.userId, "POST_LIKE", t.id, Shop.alias(b, u.id) + " 赞了你的笔记", u.id);
        }
        if (!like) t.likes.remove(u.id);
        return Request.ok(new JSONObject().put("post_like", String.valueOf(t.likes.size())));
    }
}
