/*
 * Answers one account's note sync requests: answer checks the request's path and method against
 * each route in turn, and returns null when none matches. Push, putres and putResource each raise
 * the shared rootVersion counter. Push stamps the pushed entry with the new value, and also its
 * parent when that parent is held. Pull and listrawres return only the entries or resources whose
 * version is above the caller's base version. Pull walks the entries in id order, so lastId and
 * the truncatedMarker page through them. An attachment takes three calls in order: the bare upload
 * call opens a buffer under a new transmit id, the calls on that id append to it, and putResource
 * removes the buffer and stores its bytes under the resource id, which yws/res/ then serves.
 */
package com.youdao.note.server;

import com.youdao.note.server.NoteServer.Account;
import com.youdao.note.server.NoteServer.Req;
import com.youdao.note.server.NoteServer.Res;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the note server's stand-in (see NoteServer): one account's personal notes. Notebooks and
 * notes are entries of one tree with a root version; each change raises it and gives the changed
 * entry that version, so a pull by base version returns what changed since. Note bodies keep each
 * version (history); tags, share links and comments are kept as sent. A published note's link is
 * served at /s/KEY; its long image is a plain placeholder picture (see picture/share gen).
 */
class Notes {
    /** A notebook or note. */
    static class Entry {
        String id;
        String parentId;
        String name;
        boolean dir;
        boolean deleted;
        int version;
        long createTime;
        long modifyTime;
        int domain;
        int entryType = -1;
        String tags = "";
        String resources = "";
        String entryProps = "{}";
        String transactionId = "";
        long transactionTime;
        final TreeMap<Integer, String> bodies = new TreeMap<Integer, String>();
        String shareKey;
        /** searchEnable, collabEnable, commentEnable as the last publish sent them. */
        final JSONObject sharePermissions = new JSONObject();
        final JSONArray comments = new JSONArray();

        /** The body of the note's latest version ("" before any). */
        String latestBody() {
            return bodies.isEmpty() ? "" : bodies.lastEntry().getValue();
        }
    }

    private static final Pattern COMMENT = Pattern.compile("yws/api/personal/share/fileId/([^/]+)/comment");
    private final Account mAccount;
    final Map<String, Entry> entries = new TreeMap<String, Entry>();
    int rootVersion = 1;
    String defaultNotebook = "";
    int tagVersion = -1;
    JSONArray tags = new JSONArray();
    long lastPush;
    final Map<String, JSONObject> todos = new TreeMap<String, JSONObject>();
    /** Attachments, todos and long images: meta (rid, rt, v, rn, sz, mt) and bytes, by resource id. */
    final Map<String, JSONObject> resources = new TreeMap<String, JSONObject>();
    final Map<String, byte[]> resourceData = new TreeMap<String, byte[]>();
    private long mTransmits;
    private final Map<String, java.io.ByteArrayOutputStream> mUploads = new TreeMap<String, java.io.ByteArrayOutputStream>();

    Notes(Account account) {
        mAccount = account;
    }

    Res answer(Req r) throws Exception {
        if (r.is("yws/mapi/user", "get")) {
            return NoteServer.json(new JSONObject().put("df", defaultNotebook).put("ll", mAccount.created / 1000)
                    .put("lp", lastPush).put("u", usedSpace()).put("q", 1L << 30).put("tv", tagVersion)
                    .put("rv", rootVersion).put("password", mAccount.settings.optString("password"))
                    .put("dn", mAccount.settings.optBoolean("dn")).put("wn", mAccount.settings.optBoolean("wn")));
        }
        if (r.is("yws/api/accessmatrix", "get")) {
            return new Res(200, "[]");
        }
        if (r.is("yws/api/personal/sync", "pull")) {
            return pull(r);
        }
        if (r.is("yws/api/personal/sync", "push")) {
            return push(r);
        }
        if (r.is("yws/api/personal/sync", "download")) {
            Entry e = entries.get(r.get("fileId"));
            if (e == null || e.dir) {
                return new Res(404, "{\"error\":\"50001\"}");
            }
            Map.Entry<Integer, String> body = e.bodies.floorEntry((int) r.num("version", e.version));
            return new Res(200, body == null ? "" : body.getValue());
        }
        if (r.is("yws/mapi/resource", "listrawres") || r.is("yws/mapi/resource", "listrawresbypages")) {
            return listResources(r);
        }
        if (r.is("yws/mapi/file", "putres")) {
            // a note's todo: its JSON in the "bs" part
            String id = r.get("fid");
            rootVersion++;
            JSONObject todo = new JSONObject(new String(r.files.get("bs"), "UTF-8")).put("rid", id)
                    .put("v", rootVersion);
            todos.put(id, todo);
            byte[] data = r.files.get("bs");
            resources.put(id, new JSONObject().put("rid", id).put("rt", 6).put("v", rootVersion).put("rn", id)
                    .put("sz", data.length).put("mt", todo.optLong("modifytime")));
            resourceData.put(id, data);
            return NoteServer.json(new JSONObject().put("sz", r.files.get("bs").length)
                    .put("url", "http://" + r.header("Host") + "/yws/res/" + rootVersion + "/" + id));
        }
        if (r.is("yws/api/personal/resource", "get")) {
            Entry note = entries.get(r.get("fileId", ""));
            JSONArray list = new JSONArray();
            for (String res : note == null ? new String[0] : note.resources.split(";")) {
                JSONObject meta = resources.get(res.split(":")[0]);
                if (meta != null) {
                    list.put(resource(r, meta));
                }
            }
            return NoteServer.json(list);
        }
        if (r.path.startsWith("yws/res/")) {
            byte[] data = resourceData.get(r.path.substring(r.path.lastIndexOf('/') + 1));
            return data == null ? null : new Res(data);
        }
        if (r.path.equals("yws/api/personal/sync/upload") && r.get("method") == null) {
            // an attachment's upload starts: its transmit id is the last part of the location
            String transmitId = "tx" + (++mTransmits);
            mUploads.put(transmitId, new java.io.ByteArrayOutputStream());
            return new Res(200, "{}").header("Location", "/yws/api/personal/sync/upload/" + transmitId);
        }
        if (r.path.startsWith("yws/api/personal/sync/upload/") && r.get("method") == null) {
            java.io.ByteArrayOutputStream upload = mUploads.get(r.path.substring(r.path.lastIndexOf('/') + 1));
            if (upload == null) {
                return new Res(404, "{\"error\":\"404\"}");
            }
            if ("bytes */*".equals(r.header("Content-Range"))) {
                return new Res(200, "{}").header("Range", "bytes=0-" + (upload.size() - 1));
            }
            upload.write(r.body);
            return new Res(200, "{}");
        }
        if (r.is("yws/api/personal/sync", "putResource")) {
            // the attachment's meta (JSON) names its upload
            int length = (int) Math.min(r.body.length, Long.parseLong(r.header("parameters-length") == null
                    ? String.valueOf(r.body.length) : r.header("parameters-length")));
            JSONObject sent = new JSONObject(new String(r.body, 0, length, "UTF-8"));
            java.io.ByteArrayOutputStream upload = mUploads.remove(sent.optString("transmitId"));
            String id = sent.getString("resourceId");
            byte[] data = upload != null ? upload.toByteArray() : resourceData.get(id);
            if (data == null) {
                return new Res(404, "{\"error\":\"404\"}");
            }
            rootVersion++;
            JSONObject meta = new JSONObject().put("rid", id).put("rt", sent.optInt("resourceType")).put("v", rootVersion)
                    .put("rn", sent.optString("resourceName")).put("sz", data.length).put("mt", sent.optLong("modifyTime"));
            resources.put(id, meta);
            resourceData.put(id, data);
            String url = resource(r, meta).getString("url");
            return NoteServer.json(new JSONObject().put("fileSize", data.length)).header("url", url)
                    .header("ROOT-VERSION", String.valueOf(rootVersion));
        }
        if (r.is("yws/mapi/todo", "get")) {
            JSONArray list = new JSONArray();
            for (String asked : r.get("todos", "").split(";")) {
                JSONObject todo = todos.get(asked.split(":")[0]);
                if (todo != null) {
                    list.put(todo);
                }
            }
            return NoteServer.json(list);
        }
        if (r.path.startsWith("yws/api/personal/file/") && "getById".equals(r.get("method"))) {
            Entry e = entries.get(r.path.substring("yws/api/personal/file/".length()));
            return e == null ? new Res(404, "{\"error\":\"50001\"}") : NoteServer.json(json(e));
        }
        if (r.is("yws/api/personal/search", "search")) {
            // [count, hits]: entries whose name or latest body holds the key word
            String kw = r.get("kw", "").toLowerCase();
            JSONArray hits = new JSONArray();
            for (Entry e : entries.values()) {
                String body = e.latestBody();
                if (!e.deleted && !kw.isEmpty() && (e.name.toLowerCase().contains(kw) || body.toLowerCase().contains(kw))) {
                    hits.put(new JSONObject().put("dr", e.dir).put("tl", e.name).put("p", path(e)));
                }
            }
            return NoteServer.json(new JSONArray().put(hits.length()).put(hits));
        }
        if (r.is("yws/api/personal/history", "mobile")) {
            Entry e = entries.get(r.get("fileId"));
            JSONArray versions = new JSONArray();
            if (e != null) {
                for (Map.Entry<Integer, String> v : e.bodies.descendingMap().entrySet()) {
                    versions.put(new JSONObject().put("version", v.getKey()).put("title", e.name)
                            .put("checksum", Integer.toHexString(v.getValue().hashCode()))
                            .put("modifyTime", e.modifyTime));
                }
            }
            return NoteServer.json(versions);
        }
        if (r.is("yws/api/personal/weibo/share", "syncgen")) {
            // a share link's key: made once a note, from what the server holds
            String path = r.get("p", "");
            Entry e = entries.get(path.substring(path.lastIndexOf('/') + 1));
            if (e == null) {
                return NoteServer.json(new JSONObject().put("success", false));
            }
            return NoteServer.json(new JSONObject().put("success", true).put("key", shareKey(e)));
        }
        if (r.is("yws/api/personal/share", "publish")) {
            // the note's link on this server, named by its share key; the permissions as sent
            Entry e = entries.get(r.get("fileId", ""));
            if (e == null || e.deleted) {
                return new Res(404, "{\"error\":\"50001\"}");
            }
            for (String permission : new String[] {"searchEnable", "collabEnable", "commentEnable"}) {
                if (r.get(permission) != null) {
                    e.sharePermissions.put(permission, Boolean.parseBoolean(r.get(permission)));
                }
            }
            return NoteServer.json(new JSONObject(e.sharePermissions.toString()).put("v", rootVersion)
                    .put("url", "http://" + r.header("Host") + "/s/" + shareKey(e))
                    .put("content", e.latestBody()));
        }
        if (r.is("yws/api/personal/picture/share", "gen")) {
            // the server would render the note into a long picture; the stand-in renders nothing and
            // makes a plain placeholder (one light grey page), served as the note's resources are
            Entry e = entries.get(r.get("fileId", ""));
            if (e == null || e.dir || e.deleted) {
                return NoteServer.json(new JSONObject().put("errorCode", 50001));
            }
            java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(360, 1080,
                    java.awt.image.BufferedImage.TYPE_INT_RGB);
            int[] grey = new int[360 * 1080];
            java.util.Arrays.fill(grey, 0xEEEEEE);
            picture.setRGB(0, 0, 360, 1080, grey, 0, 360);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(picture, "jpg", out);
            resourceData.put("long-" + e.id, out.toByteArray());
            return NoteServer.json(new JSONObject().put("errorCode", 0).put("size", out.size())
                    .put("url", "http://" + r.header("Host") + "/yws/res/" + e.version + "/long-" + e.id));
        }
        Matcher comment = COMMENT.matcher(r.path);
        if (comment.matches()) {
            Entry e = entries.get(comment.group(1));
            if (e == null) {
                return new Res(404, "{\"error\":\"50001\"}");
            }
            if ("add".equals(r.get("method"))) {
                long now = System.currentTimeMillis();
                JSONObject c = new JSONObject().put("id", e.comments.length() + 1).put("fileId", e.id)
                        .put("shareToken", r.get("shareKey", "")).put("replyId", r.num("replyId", 0))
                        .put("content", r.get("content", "")).put("createTime", now).put("modifyTime", now).put("status", 0)
                        .put("commenter", new JSONObject().put("userId", mAccount.id).put("name", mAccount.name).put("photo", ""));
                e.comments.put(c);
                return NoteServer.json(c);
            }
            if ("sync".equals(r.get("method"))) {
                long since = r.num("lastModifyTime", 0);
                JSONArray list = new JSONArray();
                for (int i = 0; i < e.comments.length(); i++) {
                    if (e.comments.getJSONObject(i).getLong("modifyTime") > since) {
                        list.put(e.comments.getJSONObject(i));
                    }
                }
                return NoteServer.json(new JSONObject().put("list", list).put("totalNum", e.comments.length()));
            }
        }
        if (r.is("yws/mapi/tag", "get")) {
            return NoteServer.json(new JSONObject().put("tags", tags));
        }
        if (r.is("yws/mapi/tag", "set")) {
            byte[] sent = r.files.get("tags");
            tags = new JSONArray(sent == null ? r.get("tags", "[]") : new String(sent, "UTF-8"));
            tagVersion = Math.max(tagVersion, 0) + 1;
            return NoteServer.json(new JSONObject().put("v", tagVersion));
        }
        if (r.is("yws/api/personal/myshare", "pull")) {
            return NoteServer.json(new JSONObject().put("values", new JSONArray()));
        }
        return null;
    }

    /** A note's share key: made once, from what the server holds. */
    private String shareKey(Entry e) {
        if (e.shareKey == null) {
            e.shareKey = Integer.toHexString((mAccount.id + "/" + e.id).hashCode()) + Long.toHexString(e.createTime);
        }
        return e.shareKey;
    }

    /** The latest body of the note shared under the key, or null. */
    String shared(String key) {
        for (Entry e : notes()) {
            if (key.equals(e.shareKey)) {
                return e.latestBody();
            }
        }
        return null;
    }

    private Res listResources(Req r) throws Exception {
        int base = (int) r.num("bv", 0);
        JSONArray list = new JSONArray();
        for (Entry note : notes()) {
            boolean listed = false;
            for (String res : note.resources.split(";")) {
                JSONObject meta = resources.get(res.split(":")[0]);
                if (meta == null || meta.getInt("v") <= base) {
                    continue;
                }
                if (!listed) {
                    list.put(new JSONObject().put("isnote", true).put("p", "/" + note.parentId + "/" + note.id)
                            .put("nv", note.version));
                    listed = true;
                }
                list.put(resource(r, meta).put("isnote", false));
            }
        }
        return NoteServer.json(list);
    }

    /** "/parent/id" up to the top folder. */
    private String path(Entry e) {
        String path = "/" + e.id;
        Entry parent = e.parentId == null ? null : entries.get(e.parentId);
        return parent == null ? "/" + path : path(parent) + path;
    }

    /** A resource of a note as the app lists it; its bytes are at its url. */
    private JSONObject resource(Req r, JSONObject meta) throws Exception {
        return new JSONObject(meta.toString())
                .put("url", "http://" + r.header("Host") + "/yws/res/" + meta.getInt("v") + "/" + meta.getString("rid"));
    }

    private long usedSpace() {
        long used = 0;
        for (Entry e : entries.values()) {
            for (String body : e.bodies.values()) {
                used += body.length();
            }
        }
        return used;
    }

    private Res pull(Req r) throws Exception {
        int base = (int) r.num("baseVersion", 0);
        int filter = (int) r.num("filter", 0);
        long limit = r.num("limit", 1000);
        String lastId = r.get("lastId", "");
        JSONArray values = new JSONArray();
        if (filter != 2 && lastId.isEmpty()) {
            values.put(new JSONObject().put("entry", root()));
        }
        String next = null;
        for (Entry e : entries.values()) {
            if (e.version <= base || e.id.compareTo(lastId) <= 0 || (filter == 1 && !e.dir) || (filter == 2 && e.dir)) {
                continue;
            }
            if (values.length() >= limit) {
                next = e.id;
                break;
            }
            values.put(new JSONObject().put("entry", json(e)));
        }
        JSONObject page = new JSONObject().put("values", values);
        if (next != null) {
            page.put("truncated", true).put("truncatedMarker", values.getJSONObject(values.length() - 1)
                    .getJSONObject("entry").getString("id"));
        }
        return NoteServer.json(page);
    }

    private Res push(Req r) throws Exception {
        String id = r.get("fileId");
        if (id == null || id.isEmpty()) {
            return new Res(400, "{\"error\":\"400\"}");
        }
        Entry e = entries.get(id);
        boolean isNew = e == null;
        if (isNew) {
            e = new Entry();
            e.id = id;
            e.dir = Boolean.parseBoolean(r.get("dir"));
            e.createTime = r.num("createTime", System.currentTimeMillis() / 1000);
        }
        String parent = r.get("parentId", "");
        e.deleted = "1".equals(parent);
        if (!e.deleted) {
            e.parentId = parent;
        }
        e.name = r.get("name", e.name == null ? "" : e.name);
        e.modifyTime = r.num("modifyTime", System.currentTimeMillis() / 1000);
        e.domain = (int) r.num("domain", e.domain);
        e.entryType = (int) r.num("entryType", e.entryType);
        e.tags = r.get("tags", e.tags);
        e.resources = r.get("resources", e.resources);
        e.entryProps = r.get("entryProps", e.entryProps);
        e.transactionId = r.get("transactionId", e.transactionId);
        e.transactionTime = r.num("transactionTime", e.transactionTime);
        rootVersion++;
        e.version = rootVersion;
        if (r.get("bodyString") != null) {
            e.bodies.put(e.version, r.get("bodyString"));
        }
        entries.put(id, e);
        if (isNew && e.dir && defaultNotebook.isEmpty()) {
            defaultNotebook = id; // the account's first notebook is its default one
        }
        lastPush = System.currentTimeMillis() / 1000;
        JSONObject effected = new JSONObject();
        if (e.parentId != null && entries.containsKey(e.parentId)) {
            Entry parentEntry = entries.get(e.parentId);
            parentEntry.version = rootVersion;
            effected.put(parentEntry.id, rootVersion);
        }
        return NoteServer.json(new JSONObject().put("entry", json(e)).put("effected", effected));
    }

    private JSONObject root() throws Exception {
        Entry root = new Entry();
        root.id = "";
        root.name = "root";
        root.dir = true;
        root.version = rootVersion;
        return json(root);
    }

    JSONObject json(Entry e) throws Exception {
        int files = 0;
        int dirs = 0;
        for (Entry child : entries.values()) {
            if (!child.deleted && e.id.equals(child.parentId == null ? "" : child.parentId)) {
                if (child.dir) {
                    dirs++;
                } else {
                    files++;
                }
            }
        }
        JSONObject o = new JSONObject().put("id", e.id).put("version", e.version).put("name", e.name)
                .put("fileNum", files).put("dirNum", dirs).put("subTreeFileNum", files).put("subTreeDirNum", dirs)
                .put("domain", e.domain).put("dir", e.dir).put("deleted", e.deleted)
                .put("createTimeForSort", e.createTime).put("modifyTimeForSort", e.modifyTime)
                .put("entryType", e.entryType).put("tags", e.tags).put("entryProps", e.entryProps)
                .put("transactionId", e.transactionId).put("transactionTime", e.transactionTime);
        if (e.parentId != null) {
            o.put("parentId", e.parentId);
        }
        if (!e.bodies.isEmpty()) {
            String body = e.bodies.lastEntry().getValue();
            o.put("fileSize", body.length());
            o.put("summary", body.replaceAll("<[^>]*>", " ").trim().replaceAll("\\s+", " "));
        }
        return o;
    }

    List<Entry> notes() {
        List<Entry> list = new ArrayList<Entry>();
        for (Entry e : entries.values()) {
            if (!e.dir && !e.deleted) {
                list.add(e);
            }
        }
        return list;
    }
}
