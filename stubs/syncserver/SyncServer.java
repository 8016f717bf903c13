// Stands in for the app's sync server (stubs/), which can't be had: the routes the app calls, on
// the JDK's HTTP server on loopback, its port chosen at start. Accounts log in with the hashed
// password and get the user_credentials cookie; each account's notes and folders are kept as
// uploaded, in memory, the newest last-edited winning. A note can be published by a link (its web
// page at /preview/) and shared with collaborators, who see the owner's note in folders of their own.
// Premium answers as for an account that has not paid; purchases can't be verified here; the licence
// route (/Deactivator) always refuses.
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncServer {
    private static final String COOKIE = "user_credentials";
    private static final long LOCK_TIME = 20000;

    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<String, Account> mSessions = new HashMap<String, Account>();
    /** Share links: the edit level (16 a web link, 20 a collaboration) and a random part, to the note. */
    private final Map<String, Item> mHashes = new HashMap<String, Item>();
    private final List<JSONObject> mMessages = new ArrayList<JSONObject>();
    private final SecureRandom mRandom = new SecureRandom();
    private long mLastRev;

    public static class Account {
        final String name;
        final String hashedPassword;
        /** Premium runs until this time; 0: the account has not paid. */
        public long paidUntil;
        int invitesDone;
        String inviteCode;
        final Map<Long, Item> notes = new HashMap<Long, Item>();
        final Map<String, Item> folders = new HashMap<String, Item>();

        Account(String name, String hashedPassword) {
            this.name = name;
            this.hashedPassword = hashedPassword;
        }
    }

    /**
     * A note or a folder as uploaded, with the revision it was stored at and, for a note, its owner, its
     * share code (16 published, 20 collaborated, 36 both), its collaborators with their folder and
     * order, and its lock.
     */
    static class Item {
        JSONObject data;
        long rev;
        Account owner;
        int sh;
        final Map<Account, JSONObject> joined = new LinkedHashMap<Account, JSONObject>();
        Account lockHolder;
        long lockUntil;

        boolean has(int level) {
            return sh == level || sh == 36;
        }

        long le() {
            return data.optLong("le");
        }
    }

    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public SyncServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public synchronized Account getAccount(String username) {
        return mAccounts.get(username.toLowerCase(Locale.US));
    }

    /** Stores a message for the apps to fetch (type 1 dialog, 2 notification, 3 web view, 4 update). */
    public synchronized void addMessage(int type, String message, String url) throws Exception {
        mMessages.add(new JSONObject().put("created", newRev()).put("type", type).put("message", message)
                .put("url", url));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            synchronized (this) {
                answer = answer(exchange, exchange.getRequestURI().getPath(), params);
            }
        } catch (Refusal e) {
            status = e.status;
            answer = e.getMessage();
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (answer.startsWith("<!DOCTYPE") ? "text/html" : "text/plain") + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(HttpExchange exchange, String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/time":
                return String.valueOf(System.currentTimeMillis());
            case "/Deactivator":
                return "spu5rasT";
            case "/api2/notes/getmessages":
                return messages(Long.parseLong(p.get("timestamp")));
            case "/api2/registeraccount":
                if (getAccount(p.get("username")) != null) {
                    throw new Refusal(409, "Account already exists!");
                }
                mAccounts.put(p.get("username").toLowerCase(Locale.US), new Account(p.get("username"), p.get("hashed_password")));
                return startSession(exchange, getAccount(p.get("username")));
            case "/api2/login":
                Account account = getAccount(p.get("username"));
                if (account == null) {
                    throw new Refusal(401, "Account does not exist!");
                }
                if (!account.hashedPassword.equals(p.get("hashed_password"))) {
                    throw new Refusal(401, "Password did not match the account!");
                }
                return startSession(exchange, account);
        }
        if (path.startsWith("/preview/")) {
            return page(mHashes.get(path.substring(9)), path.substring(9));
        }
        Account a = null;
        for (String token : tokens(exchange)) {
            a = a != null ? a : mSessions.get(token);
        }
        if (a == null) {
            throw new Refusal(401, "Not logged in");
        }
        switch (path) {
            case "/api2/logout":
                mSessions.keySet().removeAll(tokens(exchange));
                return "";
            case "/api2/notes/getnewsince":
                return newSince(a, Long.parseLong(p.get("timestamp")));
            case "/api2/notes/getdiff":
                return diff(a, new JSONObject(p.get("data")));
            case "/api2/notes/getdiffsinglenote":
                Item note = a.notes.get(Long.valueOf(p.get("created")));
                JSONObject o = note != null && note.le() > Long.parseLong(p.get("last_edited")) ? render(note, a)
                        : new JSONObject();
                return o.put("lt", lockedByOther(note, a) ? 1 : 0).toString();
            case "/api2/notes/uploaddata":
                JSONArray notes = new JSONArray(p.get("data")), errors = new JSONArray();
                for (int i = 0; i < notes.length(); i++) {
                    JSONObject n = notes.getJSONObject(i);
                    Item stored = a.notes.get(n.getLong("cr"));
                    if (stored == null) {
                        a.notes.put(n.getLong("cr"), stored = new Item());
                        stored.owner = a;
                    } else if (stored.owner != a && n.getInt("tr") != 0) {
                        // A collaborator who trashes the note leaves it; the app then drops its copy.
                        a.notes.remove(n.getLong("cr"));
                        stored.joined.remove(a);
                        errors.put(new JSONObject().put("cr", n.get("cr")).put("le", n.get("le")).put("e", 1)
                                .put("desc", "Left the collaboration"));
                        continue;
                    } else if (stored.owner != a) {
                        stored.joined.put(a, new JSONObject().put("f", n.get("f")).put("mo", n.get("mo")));
                        n.put("f", stored.data.get("f")).put("mo", stored.data.get("mo"));
                    }
                    if (stored.data == null || n.getLong("le") >= stored.le()) {
                        stored.data = n;
                        stored.rev = newRev();
                    }
                }
                return errors.toString();
            case "/api2/notes/uploadfolders":
                JSONArray folders = new JSONArray(p.get("data"));
                for (int i = 0; i < folders.length(); i++) {
                    storeFolder(a, folders.getJSONObject(i));
                }
                return "[]";
            case "/api2/notes/peeknotelock":
                return lockedByOther(a.notes.get(Long.valueOf(p.get("created"))), a) ? "1" : "0";
            case "/api2/notes/acquirenotelock":
                Item locked = a.notes.get(Long.valueOf(p.get("created")));
                if (locked == null || lockedByOther(locked, a)) {
                    return "0";
                }
                locked.lockHolder = a;
                locked.lockUntil = System.currentTimeMillis() + LOCK_TIME;
                return "1";
            case "/api2/notes/checksyncserverpulse":
            case "/api2/notes/getpaidtime":
                return String.valueOf(a.paidUntil);
            case "/api2/notes/getinvitesnumber":
                return String.valueOf(a.invitesDone);
            case "/api2/notes/getinvitecode":
                if (a.inviteCode == null) {
                    a.inviteCode = Long.toString(mRandom.nextLong() & Long.MAX_VALUE, 36);
                }
                return a.inviteCode;
            case "/api2/notes/getallshared":
                JSONArray shared = new JSONArray();
                for (Map.Entry<Long, Item> n : a.notes.entrySet()) {
                    if (n.getValue().sh != 0) {
                        shared.put(new JSONObject().put("cr", n.getKey()).put("ol", n.getValue().owner == a ? 24 : 20)
                                .put("el", n.getValue().sh));
                    }
                }
                return shared.toString();
            case "/api2/notes/getnotecollaborators":
                Item with = a.notes.get(Long.valueOf(p.get("created")));
                JSONArray users = new JSONArray().put(new JSONObject().put("u", with.owner.name).put("el", 24));
                for (Account joined : with.joined.keySet()) {
                    users.put(new JSONObject().put("u", joined.name).put("el", 20));
                }
                return users.toString();
            case "/api2/notes/sharenote":
                return share(a, a.notes.get(Long.valueOf(p.get("created"))), Integer.parseInt(p.get("edit_level")));
            case "/api2/notes/stopshare":
                return stopShare(a, a.notes.get(Long.valueOf(p.get("created"))), Integer.parseInt(p.get("edit_level")));
            case "/api2/notes/verifypurchase":
                // The store's key that signs purchases is not here: no purchase can be verified.
                throw new Refusal(400, "The purchase could not be verified");
        }
        String hash = path.substring(path.lastIndexOf('/') + 1);
        Item linked = mHashes.get(hash);
        if (path.startsWith("/api2/notes/preview/") && linked != null) {
            return render(linked, linked.owner).put("el", Integer.parseInt(hash.substring(0, 2))).toString();
        }
        if (path.startsWith("/api2/notes/collaborate/") && hash.startsWith("20") && linked != null) {
            if (linked.owner.paidUntil < System.currentTimeMillis()) {
                return "{\"id\":200}";
            } else if (a.paidUntil < System.currentTimeMillis()) {
                return "{\"id\":201}";
            } else if (linked.owner != a) {
                a.notes.put(linked.data.getLong("cr"), linked);
                linked.joined.put(a, new JSONObject().put("f", p.get("folder")).put("mo", 1000));
                linked.rev = newRev();
            }
            return "{}";
        }
        throw new Refusal(404, "No such route: " + path);
    }

    /** Publishes the note (16) or opens it to collaborators (20), which needs the owner to have paid. */
    private String share(Account a, Item note, int level) throws Exception {
        if (note == null || level == 20 && note.owner.paidUntil < System.currentTimeMillis()) {
            throw new Refusal(500, note == null ? "No such note" : "Premium account required");
        }
        String hash = level + Long.toString(mRandom.nextLong() & Long.MAX_VALUE, 36);
        mHashes.put(hash, note);
        int lei = note.has(level) ? 0 : 1;
        note.sh += lei * level;
        return lastEditedUp(note, lei).put("h", hash).toString();
    }

    /** Ends the note's link (16) or, for its owner, its collaboration (20): the collaborators lose it. */
    private String stopShare(Account a, Item note, int level) throws Exception {
        if (note == null || level == 20 && note.owner != a) {
            throw new Refusal(500, "Not the owner of the note");
        }
        mHashes.entrySet().removeIf(e -> e.getValue() == note && e.getKey().startsWith(String.valueOf(level)));
        int lei = note.has(level) ? 1 : 0;
        note.sh -= lei * level;
        JSONObject answer = lastEditedUp(note, lei);
        if (level == 20) {
            for (Account joined : note.joined.keySet()) {
                // In its place the collaborator gets a note of its own that is gone (trash 2): its app drops it.
                Item gone = new Item();
                gone.owner = joined;
                gone.data = new JSONObject(note.data.toString()).put("tr", 2);
                gone.rev = newRev();
                joined.notes.put(gone.data.getLong("cr"), gone);
            }
            note.joined.clear();
        }
        return answer.toString();
    }

    /** On a change of its share code (lei 1), the note's last-edited goes one up, as the app's copy does. */
    private JSONObject lastEditedUp(Item note, int lei) throws Exception {
        if (lei == 1) {
            note.data.put("le", note.le() + 1);
            note.rev = newRev();
        }
        return new JSONObject().put("lei", lei);
    }

    private String startSession(HttpExchange exchange, Account account) {
        String token = Long.toHexString(mRandom.nextLong()) + Long.toHexString(mRandom.nextLong());
        mSessions.put(token, account);
        // Netscape's date form: HttpClient takes no Max-Age on such a cookie and refuses RFC 1123 dates.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String expires = format.format(new Date(System.currentTimeMillis() + 10 * 365 * 86400000L));
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Expires=" + expires + "; Path=/");
        return "";
    }

    private String newSince(Account a, long since) throws Exception {
        since = since > mLastRev ? 0 : since;
        JSONArray notes = new JSONArray();
        for (Item note : a.notes.values()) {
            if (note.rev > since && (since > 0 || note.data.getInt("tr") != 2)) {
                notes.put(render(note, a));
            }
        }
        JSONArray folders = new JSONArray();
        for (Item folder : a.folders.values()) {
            if (folder.rev > since) {
                folders.put(folder.data);
            }
        }
        return new JSONObject().put("notes", notes).put("f", folders).put("ts", mLastRev).toString();
    }

    /** Takes the client's newer folders, answers the folders and notes it lacks or holds older, asks for the rest. */
    private String diff(Account a, JSONObject data) throws Exception {
        Map<String, Long> clientFolders = new HashMap<String, Long>();
        JSONArray f = data.getJSONArray("f");
        for (int i = 0; i < f.length(); i++) {
            clientFolders.put(f.getJSONObject(i).getString("n"), f.getJSONObject(i).getLong("le"));
            storeFolder(a, f.getJSONObject(i));
        }
        JSONArray folders = new JSONArray();
        for (Item folder : a.folders.values()) {
            Long le = clientFolders.get(folder.data.getString("n"));
            if (le == null || folder.le() > le) {
                folders.put(folder.data);
            }
        }
        JSONArray notes = new JSONArray();
        Set<Long> seen = new HashSet<Long>();
        JSONArray n = data.getJSONArray("notes");
        for (int i = 0; i < n.length(); i++) {
            long cr = n.getJSONObject(i).getLong("cr");
            long le = n.getJSONObject(i).getLong("le");
            Item note = a.notes.get(cr);
            seen.add(cr);
            if (note == null || le > note.le()) {
                notes.put(new JSONObject().put("s", "U").put("cr", cr));
            } else if (le < note.le()) {
                notes.put(new JSONObject().put("s", "D").put("no", render(note, a)));
            }
        }
        for (Map.Entry<Long, Item> note : a.notes.entrySet()) {
            if (!seen.contains(note.getKey()) && note.getValue().data.getInt("tr") != 2) {
                notes.put(new JSONObject().put("s", "D").put("no", render(note.getValue(), a)));
            }
        }
        return new JSONObject().put("f", folders).put("notes", notes).toString();
    }

    /** Keeps a folder that is new or newer than the stored one; blank or over-long names the app refuses. */
    private void storeFolder(Account a, JSONObject folder) throws Exception {
        String name = folder.getString("n");
        Item stored = a.folders.get(name);
        if (name.trim().isEmpty() || name.length() > 50 || stored != null && folder.getLong("le") <= stored.le()) {
            return;
        }
        stored = new Item();
        stored.data = folder;
        stored.rev = newRev();
        a.folders.put(name, stored);
    }

    /** The web page of a published or collaborated note: its title (first line), its lines and the app's link. */
    private String page(Item note, String hash) throws Exception {
        if (note == null) {
            throw new Refusal(404, "No such note");
        }
        JSONArray rows = note.data.getJSONArray("r");
        String title = escape(rows.length() > 0 ? rows.getJSONObject(0).optString("t") : "");
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body>\n<h1>").append(title).append("</h1>\n<ul>\n");
        for (int i = 1; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            html.append(row.optInt("c") == 1 ? "<li><s>" : "<li>").append(escape(row.optString("t")))
                    .append(row.optInt("c") == 1 ? "</s></li>\n" : "</li>\n");
        }
        String link = talvevex.talvevexNotesADC.BuildConfig.WEB_URL + "/getnote/" + hash;
        return html.append("</ul>\n<p><a href=\"").append(link).append("\">").append(link).append("</a></p>\n</body></html>\n")
                .toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The note as the account sees it: its owner (24) or a collaborator (20) with a folder of its own. */
    private JSONObject render(Item note, Account a) throws Exception {
        JSONObject o = new JSONObject(note.data.toString()).put("ol", note.owner == a ? 24 : 20).put("sh", note.sh);
        JSONObject place = note.joined.get(a);
        return place == null ? o : o.put("f", place.get("f")).put("mo", place.get("mo"));
    }

    private boolean lockedByOther(Item note, Account a) {
        return note != null && note.lockHolder != null && note.lockHolder != a
                && note.lockUntil > System.currentTimeMillis();
    }

    private String messages(long since) throws Exception {
        JSONArray messages = new JSONArray();
        for (JSONObject message : mMessages) {
            if (message.getLong("created") > since) {
                messages.put(message);
            }
        }
        return new JSONObject().put("messages", messages).put("timestamp", mLastRev).toString();
    }

    private long newRev() {
        mLastRev = Math.max(mLastRev + 1, System.currentTimeMillis());
        return mLastRev;
    }

    private static List<String> tokens(HttpExchange exchange) {
        List<String> tokens = new ArrayList<String>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String cookie : header.split(";")) {
                if (cookie.trim().startsWith(COOKIE + "=")) {
                    tokens.add(cookie.trim().substring(COOKIE.length() + 1));
                }
            }
        }
        return tokens;
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
