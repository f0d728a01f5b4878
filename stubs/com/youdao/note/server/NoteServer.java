package com.youdao.note.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

/**
 * Stand-in for the app's note server (the account server for login and the yws/ APIs for notes,
 * sync, groups, messages, files, tasks, notices and payment), which can't be had. A plain HTTP
 * server on localhost that keeps everything in memory and answers the requests that the app's jobs
 * send, in the formats that the app's parsers read. The app reaches it through the JVM's proxy
 * settings: every host name goes to it. An https tunnel (CONNECT) is refused, so the app takes its
 * own http fallback. Sign-in is plain: an account is made on its first login, and later logins must
 * give the same password. A published note's link (/s/KEY) shows its latest body to anyone; its
 * long image is a plain placeholder picture, as no renderer is here. Payment is plain: an order is
 * answered with a page that names it, and every order stays unpaid. Anything else gets a 404.
 */
public class NoteServer {

    /** One request: path without the leading "/", query and form parameters, body, user. */
    static class Req {
        String method;
        String path;
        final Map<String, String> p = new HashMap<String, String>();
        byte[] body = new byte[0];
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        String target;
        Account user;

        String header(String name) {
            return headers.get(name);
        }

        String get(String name) {
            return p.get(name);
        }

        String get(String name, String orElse) {
            String v = p.get(name);
            return v == null ? orElse : v;
        }

        long num(String name, long orElse) {
            try {
                return Long.parseLong(p.get(name));
            } catch (RuntimeException e) {
                return orElse;
            }
        }

        boolean is(String path, String method) {
            return this.path.equals(path) && method.equals(p.get("method"));
        }
    }

    /** An answer: status, body, extra headers. */
    static class Res {
        int code = 200;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Res(int code, String body) {
            this.code = code;
            this.body = bytes(body);
        }

        Res(byte[] body) {
            this.body = body;
        }

        Res header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** An account: made on first login, with its personal notes and its own settings. */
    static class Account {
        final String id;
        final String passwordHash;
        final long created = System.currentTimeMillis();
        String name;
        final Notes notes;
        final JSONObject settings = new JSONObject();
        /** The devices it logged in on, by device id: deviceId, name, type, status (2 in, 3 out, 5 wiped). */
        final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();

        Account(String id, String passwordHash) {
            this.id = id;
            this.passwordHash = passwordHash;
            this.name = id.contains("@") ? id.substring(0, id.indexOf('@')) : id;
            this.notes = new Notes(this);
        }
    }

    final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> mSessions = new HashMap<String, Account>();
    private final Map<String, Account> mPersistCookies = new HashMap<String, Account>();
    private final Map<String, KeyPair> mKeys = new HashMap<String, KeyPair>();
    final AtomicLong ids = new AtomicLong(System.currentTimeMillis() % 100000 * 1000);
    final Groups groups = new Groups(this);
    private ServerSocket mSocket;

    /**
     * Starts the server on a free port of localhost. A small HTTP/1.1 server of its own, one request
     * a connection: the app reads its cookie from a "Set-Cookie" header spelt just so, and the JDK's
     * server rewrites header names.
     */
    public static NoteServer start() throws IOException {
        final NoteServer server = new NoteServer();
        server.mSocket = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "note server request");
            thread.setDaemon(true);
            return thread;
        });
        Thread accept = new Thread("note server") {
            @Override
            public void run() {
                while (!server.mSocket.isClosed()) {
                    try {
                        final Socket socket = server.mSocket.accept();
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                server.serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    public void stop() throws IOException {
        mSocket.close();
    }

    String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    private void serve(Socket socket) {
        Req req = new Req();
        Res res;
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] line = readLine(in).split(" ");
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                req.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
            }
            req.method = line[0];
            req.target = line[1];
            if ("CONNECT".equals(req.method)) {
                res = new Res(400, ""); // no https here: the app falls back to http
            } else {
                req.body = body(req, in);
                res = answer(req, URI.create(req.target));
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = new Res(500, "{\"error\":\"500\"}");
        }
        if (res == null) {
            res = new Res(404, "{\"error\":\"404\"}");
        }
        System.out.println("[note server] " + req.method + " " + req.target + " -> " + res.code);
        try {
            StringBuilder head = new StringBuilder("HTTP/1.1 " + res.code + " " + (res.code < 300 ? "OK" : "Error") + "\r\n");
            res.headers.put("Content-Length", String.valueOf(res.body.length));
            res.headers.put("Connection", "close");
            for (Map.Entry<String, String> h : res.headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(bytes(head.append("\r\n").toString()));
            out.write(res.body);
            out.flush();
            socket.close();
        } catch (IOException e) {
            // the app gave up on this request
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("closed");
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static byte[] body(Req req, InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(req.header("Transfer-Encoding"))) {
            for (int size = Integer.parseInt(readLine(in).trim(), 16); size > 0;
                    size = Integer.parseInt(readLine(in).trim(), 16)) {
                copy(in, out, size);
                readLine(in);
            }
            readLine(in);
        } else if (req.header("Content-Length") != null) {
            copy(in, out, Long.parseLong(req.header("Content-Length")));
        }
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out, long size) throws IOException {
        byte[] buf = new byte[8192];
        while (size > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, size));
            if (n < 0) {
                throw new IOException("closed");
            }
            out.write(buf, 0, n);
            size -= n;
        }
    }

    private synchronized Res answer(Req req, URI uri) throws Exception {
        req.path = uri.getPath().replaceFirst("^/+", "");
        parseForm(uri.getRawQuery(), req.p);
        String type = req.header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(req.body, "UTF-8"), req.p);
        } else if (type != null && type.startsWith("multipart/")) {
            parseMultipart(req, type.substring(type.indexOf("boundary=") + 9));
        }
        req.user = sessionUser(req.header("Cookie"));
        return answer(req);
    }

    private Res answer(Req r) throws Exception {
        if (r.path.startsWith("login/acc/")) {
            return login(r);
        }
        Res res = nothingNew(r);
        if (res != null) {
            return res;
        }
        if (r.path.startsWith("s/")) {
            // a published note's link, open to anyone: the note's latest body
            for (Account a : accounts.values()) {
                String body = a.notes.shared(r.path.substring(2));
                if (body != null) {
                    return new Res(200, body).header("Content-Type", "text/html; charset=UTF-8");
                }
            }
            return null;
        }
        if (r.user == null) {
            // no session: the app reads error 207 as a session to refresh
            return r.path.startsWith("yws/") ? new Res(401, "{\"error\":\"207\"}") : null;
        }
        JSONObject device = r.user.devices.get(r.get("device_id", ""));
        if (device != null && device.getInt("status") != 2) {
            // logged out (2060) or wiped (2061) from another device
            mSessions.values().remove(r.user);
            return new Res(401, "{\"error\":\"401\",\"ecode\":" + (device.getInt("status") == 5 ? 2061 : 2060) + "}");
        }
        res = account(r);
        if (res == null) {
            res = r.user.notes.answer(r);
        }
        if (res == null) {
            res = groups.answer(r);
        }
        return res;
    }

    // ---- sign-in ----

    private Res login(Req r) throws Exception {
        String tail = r.path.substring("login/acc/".length());
        if (tail.equals("rp")) {
            // a fresh RSA key for the credentials, named by its pci
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair keys = generator.generateKeyPair();
            String pci = newId("pci-");
            mKeys.put(pci, keys);
            return json(new JSONObject().put("pc", hex(keys.getPublic().getEncoded())).put("pci", pci));
        }
        if (tail.equals("urs/verify/check") || tail.equals("login")) {
            Map<String, String> cred = credentials(r);
            if (cred == null) {
                return new Res(400, "{\"error\":\"400\"}");
            }
            String user = cred.get("username");
            Account account = accounts.get(user);
            if (account == null && tail.equals("urs/verify/check")) {
                account = new Account(user, cred.get("password"));
                accounts.put(user, account);
            }
            if (account == null || !account.passwordHash.equals(cred.get("password"))) {
                return new Res(401, "{\"error\":\"460\",\"tpcode\":\"460\"}");
            }
            JSONObject body = new JSONObject().put("username", account.id).put("userid", account.id);
            if (r.get("device_id") != null && !"1".equals(r.get("cf"))) {
                account.devices.put(r.get("device_id"), new JSONObject().put("deviceId", r.get("device_id"))
                        .put("name", r.get("device_name", "")).put("type", r.get("device_type", "")).put("status", 2));
            }
            if (!"1".equals(r.get("cf"))) {
                String session = newId("s-") + Long.toHexString(Double.doubleToLongBits(Math.random()));
                String pc = newId("pc-");
                mSessions.put(session, account);
                mPersistCookies.put(pc, account);
                body.put("YNOTE-PC", pc);
                return json(body).header("Set-Cookie", "YNOTE_SESS=" + session + "; Path=/");
            }
            return json(body);
        }
        if (tail.equals("se/reset")) {
            String cookie = r.header("Cookie");
            String session = cookieValue(cookie, "YNOTE_SESS");
            mSessions.remove(session);
            mPersistCookies.remove(r.header("YNOTE-PC"));
            return new Res(200, "{}");
        }
        if (tail.equals("poll")) {
            // a web login is finished when its pc names an account's persistent cookie
            Account account = mPersistCookies.get(r.header("pc"));
            if (account == null) {
                return new Res(401, "{\"error\":\"460\"}");
            }
            String session = newId("s-");
            mSessions.put(session, account);
            return json(new JSONObject().put("username", account.id).put("userid", account.id)
                    .put("YNOTE-PC", r.header("pc")))
                    .header("Set-Cookie", "YNOTE_SESS=" + session + "; Path=/");
        }
        if (tail.equals("co/cq")) {
            Account account = mPersistCookies.get(r.header("YNOTE-PC"));
            if (account == null) {
                return new Res(401, "{\"error\":\"207\"}");
            }
            String session = newId("s-");
            mSessions.put(session, account);
            return new Res(200, "{}").header("Set-Cookie", "YNOTE_SESS=" + session + "; Path=/");
        }
        return null;
    }

    /** username and password: from the form fields, or RSA-encrypted in the "lo" header. */
    private Map<String, String> credentials(Req r) throws Exception {
        Map<String, String> cred = new HashMap<String, String>();
        String lo = r.header("lo");
        KeyPair keys = mKeys.get(r.get("pci"));
        if (lo != null && keys != null) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] plain = cipher.doFinal(unhex(lo));
            int start = 0;
            while (start < plain.length && plain[start] == 0) {
                start++;
            }
            parseForm(new String(plain, start, plain.length - start, "UTF-8"), cred);
        } else if (r.get("username") != null) {
            cred.put("username", r.get("username"));
            cred.put("password", r.get("password"));
        }
        return cred.get("username") == null || cred.get("password") == null ? null : cred;
    }

    private Account sessionUser(String cookie) {
        String session = cookieValue(cookie, "YNOTE_SESS");
        return session == null ? null : mSessions.get(session);
    }

    private static String cookieValue(String cookie, String name) {
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        return null;
    }

    // ---- the account, and what the start asks for ----

    /** What the start and the main screen ask for, logged in or not: nothing new. */
    private Res nothingNew(Req r) throws Exception {
        if (r.path.equals("yws/device_open/poll")) {
            // the accounts that asked to wipe their data from this device
            JSONArray wipe = new JSONArray();
            for (Account a : accounts.values()) {
                JSONObject device = a.devices.get(r.get("device_id", ""));
                if (device != null && device.getInt("status") == 5) {
                    wipe.put(a.id);
                }
            }
            return json(new JSONObject().put("delUsers", wipe.toString()));
        }
        if (r.path.equals("yws/device_open/delete")) {
            // this device has wiped them: they are off its list
            for (String id : r.get("users", "").replaceAll("[\\[\\]\"]", "").split(",")) {
                if (accounts.containsKey(id.trim())) {
                    accounts.get(id.trim()).devices.remove(r.get("device_id", ""));
                }
            }
            return json(new JSONObject().put("retryUsers", "[]"));
        }
        if (r.path.equals("yws/update") && ("check".equals(r.get("method")) || "autocheck".equals(r.get("method")))) {
            return new Res(200, "<update/>"); // no newer version
        }
        if (r.is("yws/mapi/ilogrpt", "put")) {
            return new Res(200, ""); // heart beat
        }
        if (r.is("yws/api/push", "time")) {
            return new Res(200, String.valueOf(System.currentTimeMillis()));
        }
        if (r.path.endsWith("survey.json")) {
            return json(new JSONObject());
        }
        if (r.is("yws/api/group/app", "getHomePageUrl")) {
            return new Res(200, ""); // no notice
        }
        if (r.is("yws/api/personal/notebackground", "listThumbnail")) {
            return new Res(200, "[]");
        }
        return null;
    }

    private Res account(Req r) throws Exception {
        Account a = r.user;
        if (r.is("yws/api/g/payment", "status")) {
            return json(new JSONObject().put("service", 0)); // unpaid
        }
        if (r.is("yws/api/g/payment", "pay")) {
            // the order's page, which the app shows as it comes; no payment completes it
            return new Res(200, "<html><body><p>" + newId("order-") + ": " + r.get("stype") + " x " + r.get("amount")
                    + ", pm " + r.get("pm") + ", " + a.id + "</p><p>unpaid</p></body></html>");
        }
        if (r.is("yws/api/self", "getTeamInfo")) {
            return json(new JSONObject().put("teamGroupUser", false)); // no paid team plan
        }
        if (r.is("yws/api/org", "isVOUser")) {
            return new Res(200, "false"); // no paid organization
        }
        if (r.is("yws/api/self", "get") || r.is("yws/api/self/other", "get")) {
            String id = r.get("userId", a.id);
            Account who = accounts.get(id);
            return who == null ? null : json(userInfo(who));
        }
        if (r.is("yws/api/self", "bulkChange")) {
            if (r.get("name") != null) {
                a.name = r.get("name");
            }
            return json(userInfo(a));
        }
        if (r.is("yws/mapi/device", "list")) {
            JSONArray list = new JSONArray();
            for (JSONObject d : a.devices.values()) {
                list.put(d);
            }
            return json(list);
        }
        if (r.is("yws/mapi/device", "request")) {
            JSONObject d = a.devices.get(r.get("req_device_id", ""));
            if (d == null) {
                return new Res(404, "{\"error\":\"404\"}");
            }
            d.put("status", "delete".equals(r.get("action")) ? 5 : 3);
            return json(new JSONObject().put("status", d.getInt("status")));
        }
        if (r.is("yws/api/self", "getsettings")) {
            return groups.settings(a);
        }
        if (r.is("yws/mapi/user", "password")) {
            a.settings.put("password", r.get("password", r.get("newPassword", "")));
            return new Res(200, "{}");
        }
        return null;
    }

    JSONObject userInfo(Account who) throws Exception {
        return new JSONObject().put("userId", who.id).put("name", who.name).put("photo", "")
                .put("email", who.settings.optString("email", who.id)).put("description", who.settings.optString("description"))
                .put("location", who.settings.optString("ss_location")).put("phone", who.settings.optString("phone"))
                .put("sex", who.settings.optInt("sex")).put("createTime", who.created);
    }

    // ---- helpers ----

    static Res json(Object o) {
        return new Res(200, o.toString());
    }

    static byte[] bytes(String s) {
        try {
            return s == null ? new byte[0] : s.getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static byte[] unhex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    static void parseForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Multipart parts: file parts into files (and their file names into p), others into p. */
    private static void parseMultipart(Req r, String boundary) throws IOException {
        byte[] body = r.body;
        byte[] mark = bytes("--" + boundary.replace("\"", ""));
        int pos = indexOf(body, mark, 0);
        while (pos >= 0) {
            int headStart = pos + mark.length + 2;
            int headEnd = indexOf(body, bytes("\r\n\r\n"), headStart);
            int next = indexOf(body, mark, headStart);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, headStart, headEnd - headStart, "UTF-8");
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (name != null && fileName != null) {
                r.files.put(name, data);
                r.p.put(name + ".filename", fileName);
            } else if (name != null) {
                r.p.put(name, new String(data, "UTF-8"));
            }
            pos = next;
        }
    }

    private static String attribute(String head, String name) {
        int i = head.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = head.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
