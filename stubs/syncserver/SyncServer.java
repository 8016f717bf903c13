// Stands in for the app's sync server (stubs/), which can't be had: the routes the app calls, on
// the JDK's HTTP server on loopback, its port chosen at start. Accounts log in with the hashed
// password and get the user_credentials cookie; each account's notes and folders are kept as
// uploaded, in memory, the newest last-edited winning. Premium answers as for an account that has
// not paid, and the licence route (/Deactivator) always refuses.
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
    private final List<JSONObject> mMessages = new ArrayList<JSONObject>();
    private final SecureRandom mRandom = new SecureRandom();
    private long mLastRev;

    public static class Account {
        final String hashedPassword;
        /** Premium runs until this time; 0: the account has not paid. */
        public long paidUntil;
        int invitesDone;
        String inviteCode;
        final Map<Long, Item> notes = new HashMap<Long, Item>();
        final Map<String, Item> folders = new HashMap<String, Item>();

        Account(String hashedPassword) {
            this.hashedPassword = hashedPassword;
        }
    }

    /** A note or a folder as uploaded, with the revision it was stored at and, for a note, its lock. */
    static class Item {
        JSONObject data;
        long rev;
        Account lockHolder;
        long lockUntil;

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
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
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
            case "/api2/notes/order":
                return "0";
            case "/api2/notes/getmessages":
                return messages(Long.parseLong(p.get("timestamp")));
            case "/api2/registeraccount":
                if (getAccount(p.get("username")) != null) {
                    throw new Refusal(409, "Account already exists!");
                }
                mAccounts.put(p.get("username").toLowerCase(Locale.US), new Account(p.get("hashed_password")));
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
                JSONObject o = note != null && note.le() > Long.parseLong(p.get("last_edited")) ? render(note)
                        : new JSONObject();
                return o.put("lt", lockedByOther(note, a) ? 1 : 0).toString();
            case "/api2/notes/uploaddata":
                JSONArray notes = new JSONArray(p.get("data"));
                for (int i = 0; i < notes.length(); i++) {
                    JSONObject n = notes.getJSONObject(i);
                    Item stored = a.notes.get(n.getLong("cr"));
                    if (stored == null) {
                        a.notes.put(n.getLong("cr"), stored = new Item());
                    } else if (n.getLong("le") < stored.le()) {
                        continue;
                    }
                    stored.data = n;
                    stored.rev = newRev();
                }
                return "[]";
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
                // No route shares a note yet: every account's list of shared notes is empty.
                return "[]";
            default:
                throw new Refusal(404, "No such route: " + path);
        }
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
                notes.put(render(note));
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
                notes.put(new JSONObject().put("s", "D").put("no", render(note)));
            }
        }
        for (Map.Entry<Long, Item> note : a.notes.entrySet()) {
            if (!seen.contains(note.getKey()) && note.getValue().data.getInt("tr") != 2) {
                notes.put(new JSONObject().put("s", "D").put("no", render(note.getValue())));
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

    /** The note as the owner sees it: own (24), not shared. */
    private JSONObject render(Item note) throws Exception {
        return new JSONObject(note.data.toString()).put("ol", 24).put("sh", 0);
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
