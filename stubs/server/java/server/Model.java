/*
 * A small working stand-in for the app's server, used by tests and for trying the app.
 * This file: the in-memory state (users, sessions, folders and files in one id space, log
 * operations, messages, settings documents) and the small API tests use to seed and inspect it.
 * Every public method locks the model; Api holds the same lock while it handles a request.
 */
package server;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Model {
    /** EffectivePermission bits as the client reads them (show, read, create, download, distribute, manage, modify, delete). */
    public static final int SHOW = 0x01, READ = 0x02, CREATE = 0x04, DOWNLOAD = 0x08, DISTRIBUTE = 0x10,
            MANAGE = 0x20, MODIFY = 0x40, DELETE = 0x80, ALL = 0xFF;

    public static final class User {
        public final String id;
        public final String name;
        public String password;
        public String email;
        /** Root folder; Root/Content lists its children, the first being the home folder. */
        public Node root;
        public Node home;
        /** Folder that takes message attachments (Message/Storage/Days); not under the root. */
        public Node storage;
        public final Set<String> favorites = new LinkedHashSet<>();

        User(String id, String name, String password, String email) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.email = email;
        }
    }

    public static final class Node {
        public final String id;
        public final boolean folder;
        public final String ownerId;
        public String parentId; // null for a root or storage folder
        public String name;
        public String description = "";
        public final List<String> tags = new ArrayList<>();
        public long created;
        public long modified;
        public String createdBy;
        public String modifiedBy;
        public int folderType = 1;
        public int permission = ALL;
        public boolean quarantined;
        /** False while an upload in chunks has not seen its last chunk. */
        public boolean complete = true;
        /** Log operation of the upload that wrote this file, if any. */
        public String uploadLogOp;
        byte[] content = new byte[0];

        Node(String id, boolean folder, String ownerId) {
            this.id = id;
            this.folder = folder;
            this.ownerId = ownerId;
        }

        public synchronized byte[] content() {
            return content.clone();
        }

        public synchronized long size() {
            return content.length;
        }
    }

    public static final class Session {
        public final String id;
        public final User user;
        public final long created;
        public final String deviceUid;

        Session(String id, User user, long created, String deviceUid) {
            this.id = id;
            this.user = user;
            this.created = created;
            this.deviceUid = deviceUid;
        }
    }

    /** Upload or download log operation. */
    public static final class LogOp {
        public final String id;
        public final String fileId;
        public final boolean download;

        LogOp(String id, String fileId, boolean download) {
            this.id = id;
            this.fileId = fileId;
            this.download = download;
        }
    }

    public static final class Recipient {
        public final String id;
        public final String email;
        /** Per-recipient access token; the client writes it into the mail for the pick-up page. */
        public final String publicId;
        public boolean collected;

        Recipient(String id, String email, String publicId) {
            this.id = id;
            this.email = email;
            this.publicId = publicId;
        }
    }

    public static final class Message {
        public final String id;
        public final User owner;
        public String subject = "";
        public String publicMessage = "";
        public String privateMessage = "";
        public long created;
        public long sent;
        public long expires;
        public boolean requestLogin;
        public boolean sendByClient = true;
        public boolean notify;
        public int priority = 1;
        public boolean expiredFlag;
        public boolean expireNow;
        public String trackingNo;
        /** "NEW" after POST, "COMPLETE" after Message/Complete, "DISCARDED" after Message/Discard. */
        public String state = "NEW";
        public final List<Recipient> to = new ArrayList<>();
        public final List<Recipient> cc = new ArrayList<>();
        public final List<Recipient> bcc = new ArrayList<>();
        public final List<String> fileIds = new ArrayList<>();
        public final List<String> folderIds = new ArrayList<>();

        Message(String id, User owner) {
            this.id = id;
            this.owner = owner;
        }

        public boolean isExpired(long now) {
            return expiredFlag || expires <= now;
        }

        public boolean collected() {
            for (Recipient r : allRecipients()) if (r.collected) return true;
            return false;
        }

        public List<Recipient> allRecipients() {
            List<Recipient> l = new ArrayList<>(to);
            l.addAll(cc);
            l.addAll(bcc);
            return l;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private long nextId = 100;
    private long lastTime;
    final Map<String, User> users = new LinkedHashMap<>(); // key: lower-case name
    final Map<String, Node> nodes = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, LogOp> logOps = new LinkedHashMap<>();
    final Map<String, Message> messages = new LinkedHashMap<>();
    /** Requests made through the forgot-user-name / forgot-password pages ("ForgotPassword: text"); no mail is sent. */
    public final List<String> forgotRequests = new ArrayList<>();

    /** Settings documents, served as they are; tests may change the values. */
    public final Map<String, Object> messageSettings = Json.obj(
            "SeparateEmailsLimit", 50, "SmtpServerRecipientLimit", 100, "MsgRequestLoginType", 3,
            "DefaultExpirationIntervalDays", 7, "MsgRequestloginUserChoiceDefault", false,
            "ExpiredMsgNotificationEnabled", true, "WebUseMsgPwdInsteadOfRequestLogin", false,
            "PrivateMessageNotificationEnabled", true, "AllowSetAfterDefaultExpirationInterval", true);
    public final Map<String, Object> passwordSettings = Json.obj(
            "ExpirationDays", 0, "ExpirationWarningNotificationDays", 7, "MaxLoginAttempts", 0,
            "LockoutDurationSeconds", 0, "MinimumPasswordLength", 4, "PreviousPassowordCount", 0,
            "AutomaticExpiration", false, "AutomaticLoginLockout", false, "BlockPreviousPasswords", false,
            "RequireLetter", false, "RequireDigit", false, "RequireUppercaseLetter", false,
            "RequireLowercaseLetter", false, "Requirespecialcharacter", false);
    public final Map<String, Object> uploadSettings = Json.obj(
            "ExpirationDays", 30, "UploadAppletBatchMaxCount", 100, "UploadAppletChunkCount", 3,
            "UploadAppletChunkMaxSizeMb", 100, "UploadAppletChunkMinSizeMb", 1,
            "UploadAppletDeleteOnCancelDefault", false, "UploadAppletDeleteOnCancelEnabled", true,
            "UploadAppletZippingEnabled", false, "UploadAppletZippingMinFileSizeKb", 0);
    /** Intervals in seconds; 0 turns the client's timer off. */
    public final Map<String, Object> mobileSettings = Json.obj(
            "SessionRecheckIntervalSeconds", 300, "LocalSessionOfflineLifetimeSeconds", 86400,
            "MobilePolicyUpdateIntervalSeconds", 3600, "EnableOpenInAnotherApplication", true);
    public final Map<String, Object> serverInfo = Json.obj(
            "SiteId", "site1", "Name", "Local test server", "Title", "Local test server", "Enabled", true,
            "Welcome", "A small stand-in server for trying the app.");
    /** Major above 7 (or 7 with Buildnumber at least 23) is accepted by the client. */
    public final Map<String, Object> serverVersion = Json.obj(
            "Major", 8, "Minor", 0, "Buildnumber", 0, "Suffix", "", "Revision", 0);

    // ---------------------------------------------------------------- ids, time

    synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** Letter-first hex token, safe in headers, URLs and the client's lenient JSON. */
    synchronized String token(String prefix) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder(prefix);
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** Milliseconds; strictly increasing, so every change moves DateModified forward. */
    public synchronized long now() {
        long t = Instant.now().toEpochMilli(); // not System.currentTimeMillis: Robolectric may fake that in loaded classes
        lastTime = Math.max(t, lastTime + 1);
        return lastTime;
    }

    // ---------------------------------------------------------------- users and sessions

    /** Adds a user with a root folder holding a home folder named after the user. */
    public synchronized User addUser(String name, String password) {
        if (users.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("user exists: " + name);
        User u = new User(newId(), name, password, name + "@localhost");
        users.put(name.toLowerCase(Locale.ROOT), u);
        u.root = newNode(true, u, null, "Root");
        u.root.permission = ALL & ~DELETE & ~MODIFY;
        u.root.folderType = 0;
        u.home = newNode(true, u, u.root.id, name);
        u.home.permission = ALL & ~DELETE;
        return u;
    }

    public synchronized User user(String name) {
        return name == null ? null : users.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized User userById(String id) {
        for (User u : users.values()) if (u.id.equals(id)) return u;
        return null;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** A new session, or null for an unknown user or a wrong password. */
    public synchronized Session login(String name, String password, String deviceUid) {
        User u = user(name);
        if (u == null || password == null || !u.password.equals(password)) return null;
        Session s = new Session(token("s"), u, now(), deviceUid);
        sessions.put(s.id, s);
        return s;
    }

    public synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    public synchronized List<Session> sessions() {
        return new ArrayList<>(sessions.values());
    }

    public synchronized void endSession(String id) {
        sessions.remove(id);
    }

    public synchronized void endSessions(String userName) {
        sessions.values().removeIf(s -> s.user.name.equalsIgnoreCase(userName));
    }

    /** The user's message attachment folder, made on first use. */
    public synchronized Node storageFolder(User u) {
        if (u.storage == null || !nodes.containsKey(u.storage.id)) {
            u.storage = newNode(true, u, null, "Message attachments");
            u.storage.folderType = 2;
            u.storage.permission = ALL & ~DELETE;
        }
        return u.storage;
    }

    // ---------------------------------------------------------------- folders and files

    Node newNode(boolean folder, User owner, String parentId, String name) {
        Node n = new Node(newId(), folder, owner.id);
        n.parentId = parentId;
        n.name = name;
        n.created = n.modified = now();
        n.createdBy = n.modifiedBy = owner.id;
        nodes.put(n.id, n);
        return n;
    }

    private User ownerOf(String folderId) {
        Node p = nodes.get(folderId);
        if (p == null || !p.folder) throw new IllegalArgumentException("no folder " + folderId);
        return userById(p.ownerId);
    }

    public synchronized Node addFolder(String parentId, String name) {
        return newNode(true, ownerOf(parentId), parentId, name);
    }

    public synchronized Node addFile(String parentId, String name, byte[] content) {
        Node n = newNode(false, ownerOf(parentId), parentId, name);
        n.content = content == null ? new byte[0] : content.clone();
        return n;
    }

    public synchronized Node node(String id) {
        return id == null ? null : nodes.get(id);
    }

    /** The file's bytes (a copy), or null for an unknown id or a folder. */
    public synchronized byte[] content(String fileId) {
        Node n = nodes.get(fileId);
        return n == null || n.folder ? null : n.content();
    }

    public synchronized void setContent(String fileId, byte[] content) {
        Node n = nodes.get(fileId);
        synchronized (n) {
            n.content = content.clone();
        }
        n.modified = now();
    }

    synchronized void append(Node n, byte[] data, int from) {
        if (from >= data.length) return;
        synchronized (n) {
            byte[] c = Arrays.copyOf(n.content, n.content.length + data.length - from);
            System.arraycopy(data, from, c, n.content.length, data.length - from);
            n.content = c;
        }
        n.modified = now();
    }

    /** Children of a folder, folders first, each group by name. */
    public synchronized List<Node> children(String folderId) {
        List<Node> l = new ArrayList<>();
        for (Node n : nodes.values()) if (folderId.equals(n.parentId)) l.add(n);
        l.sort(Comparator.comparing((Node n) -> !n.folder).thenComparing(n -> n.name.toLowerCase(Locale.ROOT)).thenComparing(n -> Long.parseLong(n.id)));
        return l;
    }

    public synchronized Node child(String folderId, String name) {
        for (Node n : children(folderId)) if (n.name.equalsIgnoreCase(name)) return n;
        return null;
    }

    /** The folder and everything below it. */
    public synchronized List<Node> subtree(String folderId) {
        List<Node> out = new ArrayList<>();
        Node n = nodes.get(folderId);
        if (n == null) return out;
        out.add(n);
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i).folder) out.addAll(children(out.get(i).id));
        }
        return out;
    }

    public synchronized void delete(String id) {
        for (Node n : subtree(id)) {
            nodes.remove(n.id);
            for (User u : users.values()) u.favorites.remove(n.id);
        }
    }

    /** "/home/Docs/a.txt": names from below the root; a root or storage folder gives "/". */
    public synchronized String path(Node n) {
        StringBuilder sb = new StringBuilder();
        Node c = n;
        int guard = 0;
        while (c != null && c.parentId != null && guard++ < 1000) {
            sb.insert(0, "/" + c.name);
            c = nodes.get(c.parentId);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    // ---------------------------------------------------------------- log operations

    synchronized LogOp newLogOp(String fileId, boolean download) {
        LogOp l = new LogOp(newId(), fileId, download);
        logOps.put(l.id, l);
        return l;
    }

    public synchronized LogOp logOp(String id) {
        return id == null ? null : logOps.get(id);
    }

    // ---------------------------------------------------------------- messages

    public synchronized Message newMessage(User owner) {
        Message m = new Message(newId(), owner);
        m.created = m.sent = now();
        m.trackingNo = "T" + m.id;
        messages.put(m.id, m);
        return m;
    }

    public synchronized Recipient newRecipient(String email) {
        return new Recipient(newId(), email, token("p"));
    }

    public synchronized Message message(String id) {
        return id == null ? null : messages.get(id);
    }

    /** The user's messages, newest first (discarded ones included). */
    public synchronized List<Message> messages(String userName) {
        List<Message> l = new ArrayList<>();
        for (Message m : messages.values()) if (m.owner.name.equalsIgnoreCase(userName)) l.add(0, m);
        return l;
    }

    public synchronized void deleteMessage(String id) {
        messages.remove(id);
    }
}
