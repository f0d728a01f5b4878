/*
 * Answers the note server's group requests. answer matches each Req by path and method and returns
 * a Res, or null for any path or method it does not handle. Groups, pending uploads, direct
 * messages and notices are all kept in this object's maps and lists, and every group, message,
 * notice, file, note, comment, list and task id comes from one counter that starts at 1000 and is
 * raised before each use. For a path that names a group by number, a few requests are open to
 * non-members: a join request, an answer to a notice, and reading the group itself. Every other
 * group request is refused with 403 unless the user is a member, and the rest go on to the
 * message, note, file and task handlers. A file arrives in three calls: startUpload hands out a
 * transmit id in a Location header, upload appends the body to that id's buffer, and createFile
 * turns the buffer into a file record. Saving a note, creating a task, and creating a file with
 * sendMsg set also post a typed message into the group.
 */
package com.youdao.note.server;

import com.youdao.note.server.NoteServer.Account;
import com.youdao.note.server.NoteServer.Req;
import com.youdao.note.server.NoteServer.Res;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the note server's stand-in (see NoteServer): groups with their members, messages, files
 * (uploaded in steps: a transmit id, the bytes, then the file's meta) and task lists with tasks,
 * and the notices of join requests, invitations and tasks.
 */
class Groups {
    private static final Pattern GROUP = Pattern.compile("yws/api/group/(\\d+)(/.*)?");

    /** One group and all it holds. */
    static class Group {
        long id;
        String name;
        String description;
        String owner;
        String limit;
        int acl;
        long created;
        long modified;
        final Map<String, Long> members = new LinkedHashMap<String, Long>();
        final List<JSONObject> messages = new ArrayList<JSONObject>();
        final Map<Long, JSONObject> files = new TreeMap<Long, JSONObject>();
        final Map<Long, byte[]> data = new HashMap<Long, byte[]>();
        final Map<Long, JSONObject> lists = new TreeMap<Long, JSONObject>();
        final Map<Long, JSONObject> tasks = new TreeMap<Long, JSONObject>();
        final List<JSONObject> comments = new ArrayList<JSONObject>();
    }

    private final NoteServer mServer;
    private final Map<Long, Group> mGroups = new TreeMap<Long, Group>();
    private final Map<String, ByteArrayOutputStream> mUploads = new HashMap<String, ByteArrayOutputStream>();
    private final List<JSONObject> mNotifications = new ArrayList<JSONObject>();
    private final List<JSONObject> mTaskNotices = new ArrayList<JSONObject>();
    private final List<JSONObject> mP2p = new ArrayList<JSONObject>();
    private long mLastId = 1000;

    Groups(NoteServer server) {
        mServer = server;
    }

    private long next() {
        return ++mLastId;
    }

    Res answer(Req r) throws Exception {
        Account me = r.user;
        if (r.is("yws/api/group", "list")) {
            JSONArray list = new JSONArray();
            for (Group g : mGroups.values()) {
                if (g.members.containsKey(me.id)) {
                    list.put(json(g));
                }
            }
            return NoteServer.json(list);
        }
        if (r.is("yws/api/group", "create")) {
            Group g = new Group();
            g.id = next();
            g.name = r.get("groupName", "");
            g.description = r.get("description", "");
            g.limit = r.get("groupLimit", "normal");
            g.owner = me.id;
            g.acl = 2; // joining needs the owner's word
            g.created = System.currentTimeMillis();
            g.modified = g.created;
            g.members.put(me.id, g.created);
            mGroups.put(g.id, g);
            return NoteServer.json(json(g));
        }
        if (r.is("yws/api/chat", "lastGroupChats")) {
            // each of the user's groups with its last message
            JSONObject last = new JSONObject();
            for (Group g : mGroups.values()) {
                if (g.members.containsKey(me.id) && !g.messages.isEmpty()) {
                    last.put(String.valueOf(g.id), g.messages.get(g.messages.size() - 1));
                }
            }
            return NoteServer.json(last);
        }
        if (r.is("yws/api/p2p", "sendText")) {
            Account other = mServer.accounts.get(r.get("other", ""));
            if (other == null) {
                return new Res(404, "{\"error\":\"30010\"}");
            }
            long now = System.currentTimeMillis();
            JSONObject msg = new JSONObject().put("id", next()).put("localId", r.get("localId", "")).put("type", 0)
                    .put("time", now).put("message", r.get("content", ""))
                    .put("user", new JSONObject().put("userId", me.id).put("name", me.name))
                    .put("otherUser", new JSONObject().put("userId", other.id).put("name", other.name));
            mP2p.add(msg);
            return NoteServer.json(new JSONObject().put("id", msg.getLong("id")).put("time", now));
        }
        if (r.is("yws/api/p2p", "list") || r.is("yws/api/p2p", "recentMsgs")) {
            // between the two users after the last id, or the latest of each of the user's talks
            String with = r.get("other");
            long last = r.num("last", 0);
            JSONArray list = new JSONArray();
            for (int i = mP2p.size() - 1; i >= 0 && list.length() < r.num("limit", 50); i--) {
                JSONObject msg = mP2p.get(i);
                String from = msg.getJSONObject("user").getString("userId");
                String to = msg.getJSONObject("otherUser").getString("userId");
                boolean mine = from.equals(me.id) || to.equals(me.id);
                if (mine && (with == null || ((from.equals(with) || to.equals(with)) && msg.getLong("id") > last))) {
                    list.put(msg);
                }
            }
            return NoteServer.json(list);
        }
        if (r.is("yws/api/org", "listOrg")) {
            return NoteServer.json(new JSONObject().put("list", new JSONArray()));
        }
        if (r.path.equals("yws/api/notification")) {
            // the user's notices, newest first, older than lastTime when given: join requests and
            // invitations (list, listNew; none is personal, as no message names anyone) or tasks (listTask)
            String method = r.get("method", "");
            if (!method.equals("list") && !method.equals("listNew") && !method.equals("listTask")) {
                return null;
            }
            List<JSONObject> all = method.equals("listTask") ? mTaskNotices : mNotifications;
            long before = r.num("lastTime", 0) > 0 ? r.num("lastTime", 0) : Long.MAX_VALUE;
            JSONArray list = new JSONArray();
            boolean personal = "true".equals(r.get("personal"));
            for (int i = all.size() - 1; i >= 0 && list.length() < r.num("length", 20) && !personal; i--) {
                if (me.id.equals(all.get(i).getString("receiver")) && all.get(i).getLong("time") < before) {
                    list.put(all.get(i));
                }
            }
            return NoteServer.json(list);
        }
        Matcher notice = Pattern.compile("yws/api/notification/(.+)").matcher(r.path);
        if (notice.matches() && "get".equals(r.get("method"))) {
            JSONObject n = notification(notice.group(1));
            return n != null && me.id.equals(n.getString("receiver")) ? NoteServer.json(n)
                    : new Res(404, "{\"error\":\"30011\"}");
        }
        if (r.path.equals("yws/api/tasks/self")) {
            JSONArray list = new JSONArray();
            for (Group g : mGroups.values()) {
                for (JSONObject t : g.tasks.values()) {
                    if (me.id.equals(t.optString("executor"))) {
                        list.put(t);
                    }
                }
            }
            return NoteServer.json(list);
        }
        Matcher m = GROUP.matcher(r.path);
        if (!m.matches()) {
            return null;
        }
        Group g = mGroups.get(Long.parseLong(m.group(1)));
        if (g == null) {
            return new Res(404, "{\"error\":\"30001\"}");
        }
        String rest = m.group(2) == null ? "" : m.group(2);
        String method = r.get("method", "");
        if (rest.equals("/applicant") && method.equals("request")) {
            // a join request: a group that anyone may join (acl 1) lets the user in with an empty answer;
            // otherwise the group's owner is told
            if (g.acl == 1) {
                g.members.put(me.id, System.currentTimeMillis());
                return new Res(200, "");
            }
            mNotifications.add(new JSONObject().put("id", String.valueOf(next())).put("type", 3)
                    .put("receiver", g.owner).put("groupId", g.id).put("groupName", g.name).put("applicant", me.id)
                    .put("message", r.get("message", "")).put("time", System.currentTimeMillis())
                    .put("applier", new JSONObject().put("userId", me.id).put("name", me.name)));
            return new Res(200, "{}");
        }
        Matcher answer = Pattern.compile("/applicant/(.+)").matcher(rest);
        if (answer.matches()) {
            // an answer to the notice of that id: the invited user's to an invitation (0), the owner's to
            // a join request (3); the notice then tells the answer and who gave it
            JSONObject n = notification(answer.group(1));
            int type = n == null || n.getLong("groupId") != g.id ? -1 : n.getInt("type");
            boolean invited = type == 0 && me.id.equals(n.getString("receiver"));
            boolean owner = type == 3 && g.owner.equals(me.id);
            boolean in = invited ? method.equals("confirm") : method.equals("accept");
            if ((!invited && !owner) || (!in && !method.equals(invited ? "ignore" : "reject"))) {
                return new Res(404, "{\"error\":\"30011\"}");
            }
            n.put("type", invited ? (in ? 1 : 2) : in ? 4 : "true".equals(r.get("never")) ? 22 : 5)
                    .put("confirmer", new JSONObject().put("userId", me.id).put("name", me.name));
            String who = invited ? me.id : n.getString("applicant");
            if (in) {
                g.members.put(who, System.currentTimeMillis());
            }
            return NoteServer.json(!in ? n : invited ? json(g) : member(g, who));
        }
        if (rest.isEmpty() && method.equals("get")) {
            return NoteServer.json(json(g));
        }
        if (!g.members.containsKey(me.id)) {
            return new Res(403, "{\"error\":\"30002\"}");
        }
        if (rest.equals("/applicant") && method.equals("invite")) {
            Account who = mServer.accounts.get(r.get("userId", ""));
            if (who == null) {
                return new Res(404, "{\"error\":\"30010\"}");
            }
            JSONObject invite = new JSONObject().put("id", String.valueOf(next())).put("type", 0)
                    .put("receiver", who.id).put("groupId", g.id).put("groupName", g.name).put("applicant", me.id)
                    .put("message", r.get("message", "")).put("time", System.currentTimeMillis())
                    .put("applier", new JSONObject().put("userId", me.id).put("name", me.name));
            mNotifications.add(invite);
            return NoteServer.json(invite);
        }
        if (rest.equals("/applicant") && method.equals("listInvitee")) {
            // the users invited to the group who have not answered yet, each as a user and a member
            JSONArray list = new JSONArray();
            for (JSONObject n : mNotifications) {
                if (n.getInt("type") == 0 && n.getLong("groupId") == g.id) {
                    list.put(mServer.userInfo(mServer.accounts.get(n.getString("receiver"))));
                }
            }
            return NoteServer.json(list);
        }
        if (rest.isEmpty() && method.equals("changeBulk") && g.owner.equals(me.id)) {
            g.name = r.get("groupName", g.name);
            g.description = r.get("description", g.description);
            g.acl = (int) r.num("acl", g.acl);
            g.modified = System.currentTimeMillis();
            return NoteServer.json(json(g));
        }
        if (rest.isEmpty() && method.equals("del") && g.owner.equals(me.id)) {
            mGroups.remove(g.id);
            return new Res(200, "{}");
        }
        if (rest.equals("/member") && (method.equals("quit") || method.equals("del"))) {
            String who = method.equals("quit") ? me.id : r.get("memberId", "");
            if (who.equals(g.owner) || (!who.equals(me.id) && !g.owner.equals(me.id))) {
                return new Res(403, "{\"error\":\"30002\"}");
            }
            g.members.remove(who);
            return new Res(200, "{}");
        }
        if (rest.equals("/self") && method.equals("get")) {
            return NoteServer.json(member(g, r.user.id));
        }
        if (rest.equals("/member") && method.equals("listUsers")) {
            JSONArray list = new JSONArray();
            for (String id : g.members.keySet()) {
                Account who = mServer.accounts.get(id);
                list.put(new JSONObject().put("user", mServer.userInfo(who)).put("member", member(g, who.id)));
            }
            return NoteServer.json(list);
        }
        if (rest.equals("/message")) {
            return message(r, g, method);
        }
        if (rest.startsWith("/note")) {
            return note(r, g, rest, method);
        }
        if (rest.startsWith("/file")) {
            return file(r, g, rest, method);
        }
        if (rest.startsWith("/tasks/")) {
            return task(r, g, rest.substring("/tasks/".length()), method);
        }
        return null;
    }

    private Res message(Req r, Group g, String method) throws Exception {
        if (method.equals("sendText")) {
            JSONObject msg = post(r.user, g, 0).put("localId", r.get("localId", "")).put("message", r.get("content", ""));
            return NoteServer.json(new JSONObject().put("id", msg.getLong("id")).put("time", msg.getLong("time")));
        }
        if (method.equals("list")) {
            long last = r.num("last", 0);
            long length = r.num("length", 50);
            JSONArray list = new JSONArray();
            for (JSONObject msg : g.messages) {
                if (msg.getLong("id") > last && list.length() < length) {
                    list.put(msg);
                }
            }
            return NoteServer.json(list);
        }
        return null;
    }

    /** A message in the group from the given user, of the given type; the caller adds its content. */
    private JSONObject post(Account from, Group g, int type) throws Exception {
        JSONObject msg = new JSONObject().put("id", next()).put("groupId", g.id).put("type", type)
                .put("time", System.currentTimeMillis())
                .put("user", new JSONObject().put("userId", from.id).put("name", from.name));
        g.messages.add(msg);
        g.modified = msg.getLong("time");
        return msg;
    }

    private Res file(Req r, Group g, String rest, String method) throws Exception {
        if (rest.equals("/file") && method.equals("startUpload")) {
            String transmitId = mServer.newId("t");
            mUploads.put(transmitId, new ByteArrayOutputStream());
            return new Res(200, "{}").header("Location",
                    "http://" + r.header("Host") + "/yws/api/group/" + g.id + "/file/upload/" + transmitId);
        }
        if (rest.equals("/file") && method.equals("upload")) {
            ByteArrayOutputStream upload = mUploads.get(r.get("transmitId"));
            if (upload == null) {
                return new Res(404, "{\"error\":\"30005\"}");
            }
            if ("bytes */*".equals(r.header("Content-Range"))) {
                return new Res(200, "{}").header("Range", "bytes=0-" + (upload.size() - 1));
            }
            upload.write(r.body);
            return new Res(200, "{}");
        }
        if (rest.equals("/file") && method.equals("createFile")) {
            boolean dir = Boolean.parseBoolean(r.get("directory"));
            ByteArrayOutputStream upload = mUploads.remove(r.get("transmitId"));
            if (!dir && upload == null) {
                return new Res(404, "{\"error\":\"30005\"}");
            }
            long now = System.currentTimeMillis();
            JSONObject user = new JSONObject().put("userId", r.user.id).put("name", r.user.name);
            JSONObject meta = new JSONObject().put("fileId", next()).put("groupId", g.id)
                    .put("parentId", r.num("parentId", 0)).put("dir", dir).put("name", r.get("name", ""))
                    .put("createTime", now).put("lastUpdateTime", now).put("creator", user).put("modifier", user)
                    .put("version", 1).put("size", dir ? 0 : upload.size()).put("domain", 1);
            g.files.put(meta.getLong("fileId"), meta);
            if (!dir) {
                g.data.put(meta.getLong("fileId"), upload.toByteArray());
            }
            if (Boolean.parseBoolean(r.get("sendMsg"))) {
                post(r.user, g, 4).put("operation", 1).put("fileId", meta.getLong("fileId"))
                        .put("fileName", meta.getString("name")).put("version", 1).put("dir", dir);
            }
            return NoteServer.json(meta);
        }
        if (rest.equals("/file") && method.equals("syncFileByPage")) {
            long since = r.num("lastUpdateTime", 0);
            JSONArray values = new JSONArray();
            long last = since;
            long lastId = 0;
            for (JSONObject meta : g.files.values()) {
                if (meta.getLong("lastUpdateTime") > since) {
                    values.put(meta);
                    last = Math.max(last, meta.getLong("lastUpdateTime"));
                    lastId = meta.getLong("fileId");
                }
            }
            return NoteServer.json(new JSONObject().put("values", values).put("truncated", false)
                    .put("lastUpdateTime", last).put("lastEntryId", lastId));
        }
        Matcher c = Pattern.compile("/file/(\\d+)/comment").matcher(rest);
        if (c.matches() && g.files.containsKey(Long.parseLong(c.group(1)))) {
            long fileId = Long.parseLong(c.group(1));
            if (method.equals("add")) {
                JSONObject comment = new JSONObject().put("id", next()).put("fileId", fileId).put("groupId", g.id)
                        .put("replyId", r.num("replyId", 0)).put("content", r.get("content", ""))
                        .put("createTime", System.currentTimeMillis())
                        .put("commenter", new JSONObject().put("userId", r.user.id).put("name", r.user.name));
                g.comments.add(comment);
                JSONObject file = g.files.get(fileId);
                file.put("commentNum", file.optInt("commentNum") + 1);
                return NoteServer.json(comment);
            }
            if (method.equals("sync")) {
                JSONArray list = new JSONArray();
                for (JSONObject comment : g.comments) {
                    if (comment.getLong("fileId") == fileId
                            && comment.getLong("createTime") > r.num("lastCreateTime", r.num(" lastCreateTime", 0))) {
                        list.put(comment);
                    }
                }
                return NoteServer.json(list);
            }
        }
        Matcher m = Pattern.compile("/file/(\\d+)").matcher(rest);
        if (m.matches() && (method.equals("download") || method.equals("getFile"))) {
            byte[] data = g.data.get(Long.parseLong(m.group(1)));
            return data == null ? new Res(404, "{\"error\":\"30006\"}") : new Res(data);
        }
        return null;
    }

    /** Group notes: files of the note domain whose content is kept by version. */
    private Res note(Req r, Group g, String rest, String method) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject meta;
        if (rest.equals("/note") && method.equals("create")) {
            JSONObject user = new JSONObject().put("userId", r.user.id).put("name", r.user.name);
            meta = new JSONObject().put("fileId", next()).put("groupId", g.id).put("parentId", r.num("parentId", 0))
                    .put("createTime", now).put("creator", user).put("version", 0).put("domain", 0);
            g.files.put(meta.getLong("fileId"), meta);
        } else {
            Matcher m = Pattern.compile("/note/(\\d+)").matcher(rest);
            meta = m.matches() ? g.files.get(Long.parseLong(m.group(1))) : null;
            if (meta == null || meta.getInt("domain") != 0) {
                return m.matches() ? new Res(404, "{\"error\":\"30006\"}") : null;
            }
            if (method.equals("get-content")) {
                return new Res(g.data.get(meta.getLong("fileId")));
            }
            if (!method.equals("update")) {
                return null;
            }
        }
        String content = r.get("content", "");
        g.data.put(meta.getLong("fileId"), NoteServer.bytes(content));
        meta.put("name", r.get("title", "") + ".note").put("title", r.get("title", "")).put("lastUpdateTime", now)
                .put("modifier", new JSONObject().put("userId", r.user.id).put("name", r.user.name))
                .put("version", meta.getInt("version") + 1).put("size", content.length())
                .put("properties", new JSONObject().put("editorType", (int) r.num("editorType", 0)))
                .put("preview", new JSONObject().put("pictureId", "")
                        .put("digest", content.replaceAll("<[^>]*>", " ").trim().replaceAll("\\s+", " ")));
        post(r.user, g, 5).put("operation", method.equals("create") ? 1 : 2).put("noteId", meta.getLong("fileId"))
                .put("title", meta.getString("title"));
        return NoteServer.json(meta);
    }

    private Res task(Req r, Group g, String rest, String method) throws Exception {
        long now = System.currentTimeMillis();
        if (rest.equals("list") && method.isEmpty()) {
            JSONObject list = item(r.user, g, now).put("title", r.get("title", "")).put("description", r.get("desc", ""))
                    .put("taskNum", 0);
            g.lists.put(list.getLong("id"), list);
            return NoteServer.json(list);
        }
        Matcher one = Pattern.compile("(list|task)/(-?\\d+)").matcher(rest);
        if (one.matches() && (method.equals("getList") || method.equals("getTask"))) {
            long id = Long.parseLong(one.group(2));
            JSONObject item = (method.equals("getList") ? g.lists : g.tasks).get(id);
            if (item == null && id == -1 && method.equals("getList")) {
                // the group's default list: the tasks in no list of their own
                int count = 0;
                for (JSONObject task : g.tasks.values()) {
                    count += task.getLong("tasklistId") == -1 ? 1 : 0;
                }
                item = item(mServer.accounts.get(g.owner), g, g.created).put("id", -1).put("title", "")
                        .put("description", "").put("taskNum", count);
            }
            return item == null ? new Res(404, "{\"error\":\"30007\"}") : NoteServer.json(item);
        }
        if (rest.equals("list") && method.equals("getLists")) {
            JSONArray all = new JSONArray();
            for (JSONObject list : g.lists.values()) {
                all.put(list);
            }
            return NoteServer.json(all);
        }
        if (rest.equals("task") && method.isEmpty()) {
            // a task list of the group, or -1: the group's default list
            long listId = r.num("listId", -1);
            JSONObject list = g.lists.get(listId);
            if (list == null && listId != -1) {
                return new Res(404, "{\"error\":\"30007\"}");
            }
            JSONObject task = item(r.user, g, now).put("title", r.get("title", "")).put("tasklistId", listId)
                    .put("priority", (int) r.num("priority", 0)).put("executor", r.get("executor", ""))
                    .put("expectFinishTime", r.num("expfinishTime", 0)).put("attachmentNum", 0);
            g.tasks.put(task.getLong("id"), task);
            if (list != null) {
                list.put("taskNum", list.getInt("taskNum") + 1);
            }
            post(r.user, g, 17).put("taskId", task.getLong("id")).put("title", task.getString("title"))
                    .put("operationOrdinal", 0).put("expectFinishTime", task.getLong("expectFinishTime"));
            taskNotice(30, r.user, g, task, task.getString("executor"));
            return NoteServer.json(task);
        }
        if (rest.equals("task") && method.equals("getTasks")) {
            JSONArray all = new JSONArray();
            for (JSONObject task : g.tasks.values()) {
                if (r.get("listId") == null || task.getLong("tasklistId") == r.num("listId", -2)) {
                    all.put(task);
                }
            }
            return NoteServer.json(all);
        }
        Matcher m = Pattern.compile("task/(\\d+)").matcher(rest);
        JSONObject task = m.matches() ? g.tasks.get(Long.parseLong(m.group(1))) : null;
        if (task == null) {
            return null;
        }
        String executor = task.getString("executor");
        if (method.equals("finish") || method.equals("cancelFinish")) {
            task.put("status", method.equals("finish") ? 2 : 0);
            if (method.equals("finish")) {
                taskNotice(31, r.user, g, task, task.getString("creator"), executor);
            }
        } else if (method.equals("updateTime")) {
            task.put("expectFinishTime", r.num("expfinishTime", 0));
        } else if (method.equals("updateTask")) {
            task.put("title", r.get("title", task.getString("title"))).put("executor", r.get("executor", ""))
                    .put("priority", (int) r.num("priority", 0)).put("expectFinishTime", r.num("expfinishTime", 0));
            if (!executor.equals(task.getString("executor"))) {
                taskNotice(30, r.user, g, task, task.getString("executor"));
            }
        } else {
            return null;
        }
        task.put("version", task.getInt("version") + 1).put("modifyTime", now).put("lastUpdateTime", now)
                .put("lastUpdater", r.user.id).put("modifier", r.user.id);
        return NoteServer.json(task);
    }

    /** The group notice of that id, or null. */
    private JSONObject notification(String id) throws Exception {
        for (JSONObject n : mNotifications) {
            if (n.getString("id").equals(id)) {
                return n;
            }
        }
        return null;
    }

    /** A task notice (30 assigned, 31 finished) from the user who acted, to each of the named users. */
    private void taskNotice(int type, Account by, Group g, JSONObject task, String... to) throws Exception {
        for (String id : new LinkedHashSet<String>(Arrays.asList(to))) {
            if (mServer.accounts.containsKey(id)) {
                mTaskNotices.add(new JSONObject().put("id", String.valueOf(next())).put("type", type)
                        .put("receiver", id).put("time", System.currentTimeMillis()).put("groupId", g.id).put("groupName", g.name)
                        .put("message", "").put("applier", new JSONObject().put("userId", by.id).put("name", by.name))
                        .put("atSrcId", -1).put("taskId", task.getLong("id")).put("taskName", task.getString("title"))
                        .put("taskType", 0));
            }
        }
    }

    /** The user's message setting in each group. */
    Res settings(Account me) throws Exception {
        JSONArray list = new JSONArray();
        for (Group g : mGroups.values()) {
            if (g.members.containsKey(me.id)) {
                list.put(member(g, me.id));
            }
        }
        return NoteServer.json(list);
    }

    private JSONObject member(Group g, String id) throws Exception {
        return new JSONObject().put("userId", id).put("groupId", g.id).put("joinTime", g.members.get(id))
                .put("name", mServer.accounts.get(id).name).put("mobileMsgSetting", 0)
                .put("role", id.equals(g.owner) ? "ROLE_GROUP_FOUNDER" : "ROLE_GROUP_EDITOR");
    }

    /** The fields that task lists and tasks share. */
    private JSONObject item(Account by, Group g, long now) throws Exception {
        return new JSONObject().put("id", next()).put("groupId", g.id).put("createTime", now).put("modifyTime", now)
                .put("lastUpdateTime", now).put("lastUpdater", by.id).put("version", 1).put("status", 0)
                .put("tags", "").put("priority", 0).put("creator", by.id).put("modifier", by.id).put("commentsNum", 0);
    }

    private JSONObject json(Group g) throws Exception {
        return new JSONObject().put("groupId", g.id).put("ownerId", g.owner).put("groupName", g.name)
                .put("description", g.description).put("acl", g.acl).put("createTime", g.created)
                .put("modifyTime", g.modified).put("memberCount", g.members.size())
                .put("name", mServer.accounts.get(g.owner).name).put("fileSpace", fileSpace(g))
                .put("properties", new JSONObject().put("displayLimit", g.limit).put("quotas", QUOTAS.toString()));
    }

    /** What every group may hold: the stand-in's plain limits. */
    private static final JSONObject QUOTAS = new JSONObject();

    static {
        try {
            QUOTAS.put("singleFileMaxSize", 100L << 20).put("singleResouceMaxSize", 100L << 20)
                    .put("groupMaxQuotaSpace", 1L << 30).put("groupMemberMaxNum", 500).put("taskLimit", 1000)
                    .put("noteVersionMaxNum", 100);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private long fileSpace(Group g) {
        long used = 0;
        for (byte[] data : g.data.values()) {
            used += data.length;
        }
        return used;
    }
}
