/*
 * A small working stand-in for the app's server, used by tests and for trying the app.
 * This file: every endpoint the app calls (REST services, UploadMgrLandingEx.aspx, DownloadEx.aspx,
 * the forgot-user-name / forgot-password pages).
 *
 * Errors of REST calls are HTTP 500 with {"ErrorCode","Message"}; upload and download errors are
 * an "X-FTH-Error: code|text" header on a 200 reply, as the client reads them. Codes used here:
 * 122 wrong user name or password (the client wipes its local data for that login),
 * 100 no valid session, 103 not allowed, 104 no such file or folder (the client goes back to its
 * home folder), 400 bad request, 404 unknown path, 7010-7012 password change refused,
 * 7019 no such message (the client drops its copy), 7030 quarantined file, 7040 upload out of step.
 */
package server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Answers every request the app sends to its server, after an HTTP layer has split the path into
 * segments and parsed headers, query and form. handle runs route under a lock on the shared Model,
 * so each request reads and changes users, sessions, nodes, messages and log operations alone.
 * route picks one of four families: REST services, multipart upload, download, and the forgot
 * pages. Inside them, failures are thrown as ApiError and turned into a reply in one place. REST
 * replies use Http.Response.error, while upload and download catch ApiError themselves and report
 * it in a header on a normal reply. Services other than Session, Server and User/Password first
 * need a valid session token.
 */
final class Api {
    /**
     * Thrown anywhere below to stop a request; code is the protocol error number, including the
     * 7000-range codes the client reacts to, and the message is the text shown to the user.
     */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Model m;
    private final String fallbackBase;

    Api(Model model, String fallbackBase) {
        this.m = model;
        this.fallbackBase = fallbackBase;
    }

    /**
     * Holding the Model's monitor for the whole route means two requests never interleave their
     * changes, for example two upload chunks of one file. Any RuntimeException that is not an
     * ApiError is still caught and becomes code 500 with its text, so an unexpected failure never
     * escapes to the HTTP layer.
     */
    Http.Response handle(Http.Request r) {
        try {
            synchronized (m) {
                return route(r);
            }
        } catch (ApiError e) {
            return Http.Response.error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            return Http.Response.error(500, "Server error: " + e);
        }
    }

    // ================================================================ routing

    private static boolean is(List<String> s, int i, String word) {
        // Segment words compare without case, so "rest", "REST" and "Rest" all match; an index
        // past the end gives false rather than throwing.
        return s.size() > i && s.get(i).equalsIgnoreCase(word);
    }

    private static String at(List<String> s, int i) {
        // Gives null past the end, which callers treat as "no such segment".
        return s.size() > i ? s.get(i) : null;
    }

    private Http.Response route(Http.Request r) {
        List<String> s = r.segs;
        // An empty path, the bare server address, gets a small HTML page linking to the two forgot
        // pages.
        if (s.isEmpty()) return Http.Response.html(200, page("Stand-in server",
                "<p>This is a small stand-in server for trying the app. Point the app's server field at this address.</p>"
                        + "<p><a href=\"Mobile/Account/ForgotUserName\">Forgot user name</a> &middot; "
                        + "<a href=\"Mobile/Account/ForgotPassword\">Forgot password</a></p>"));
        if (is(s, 0, "REST")) return rest(r, s.subList(1, s.size()));
        if (is(s, 0, "UploadMgrLandingEx.aspx")) return upload(r);
        if (is(s, 0, "DownloadEx.aspx")) return download(r);
        // At least three segments are needed so that forgot always has a page name as its last
        // segment.
        if (is(s, 0, "Mobile") && is(s, 1, "Account") && s.size() >= 3) return forgot(r, s);
        return Http.Response.text(404, "Not found: " + r.path());
    }

    private Http.Response rest(Http.Request r, List<String> s) {
        // The s.size() > 1 test keeps a lone "1.0" from being stripped; it then reaches the
        // unknown-service error instead. Example: REST/1.0/FileSystem/Root becomes
        // FileSystem/Root.
        if (s.size() > 1 && s.get(0).matches("\\d+(\\.\\d+)*")) s = s.subList(1, s.size()); // version segment; any version is served alike
        if (s.isEmpty()) throw new ApiError(404, "Unknown path");
        if (is(s, 0, "ServiceVersions")) {
            List<Object> l = new ArrayList<>();
            // Every one of these seven services is advertised with version 1.0 only.
            for (String name : new String[] {"Authentication", "Server", "FileSystem", "Message", "Favorites", "Search", "User"}) {
                l.add(Json.obj("ServiceName", name, "SupportedVersions", List.of("1.0")));
            }
            return Http.Response.json(Json.obj("ServiceVersions", l));
        }
        if (is(s, 0, "ServerVersion")) return Http.Response.json(m.serverVersion);
        String svc = s.get(0);
        List<String> rest = s.subList(1, s.size());
        // Session, Server and User/Password are dispatched before auth, because login and settings
        // must work without a session; password still checks the session itself.
        if (svc.equalsIgnoreCase("Session")) return session(r);
        if (svc.equalsIgnoreCase("Server")) return serverDocs(rest);
        if (svc.equalsIgnoreCase("User") && is(rest, 0, "Password")) return password(r);
        // From here on, a missing or ended session stops the request with error 100 before any
        // service runs.
        Model.Session ses = auth(r);
        if (svc.equalsIgnoreCase("FileSystem")) return fileSystem(r, ses, rest);
        if (svc.equalsIgnoreCase("Favorites")) return favorites(r, ses, rest);
        if (svc.equalsIgnoreCase("Search")) return search(r, ses, rest);
        if (svc.equalsIgnoreCase("Message")) return message(r, ses, rest);
        throw new ApiError(404, "Unknown service: " + svc);
    }

    private static ApiError badMethod(Http.Request r) {
        return new ApiError(405, "Method " + r.method + " is not supported on " + r.path());
    }

    // ================================================================ session, user, server documents

    private String token(Http.Request r) {
        // The token is taken from the Authorization header with a "Bearer " or "Session " prefix
        // removed without regard to case. Example: "Bearer abc" gives "abc". A header with any
        // other scheme is returned whole. A header that is blank after trimming falls through to
        // the InternalUpload_AppletUID parameter.
        String a = r.header("Authorization");
        if (a != null) {
            a = a.trim();
            int sp = a.indexOf(' ');
            if (sp > 0 && (a.regionMatches(true, 0, "Bearer ", 0, 7) || a.regionMatches(true, 0, "Session ", 0, 8))) {
                a = a.substring(sp + 1).trim();
            }
            if (!a.isEmpty()) return a;
        }
        return r.param("InternalUpload_AppletUID");
    }

    private Model.Session auth(Http.Request r) {
        // Model.session receives whatever token gives, including null when neither source is
        // present.
        Model.Session s = m.session(token(r));
        if (s == null) throw new ApiError(100, "You are not logged in or your session has ended.");
        return s;
    }

    private Http.Response session(Http.Request r) {
        switch (r.method) {
            case "POST": {
                String user = r.param("UserName");
                String pass = r.param("Password");
                String device = r.param("DeviceUID");
                // The device id may come as a form parameter or as a header; the parameter wins
                // when both are present.
                if (device == null) device = r.header("DeviceUID");
                Model.Session s = m.login(user == null ? null : user.trim(), pass, device);
                // A failed login is reported as 122, the code on which the client wipes its local
                // data for that login.
                if (s == null) throw new ApiError(122, "The user name or password is incorrect.");
                return Http.Response.json(sessionJson(s));
            }
            case "GET":
                return Http.Response.json(sessionJson(auth(r)));
            case "DELETE": {
                String t = token(r);
                // Logging out without a token still answers with an empty object, so DELETE never
                // fails here.
                if (t != null) m.endSession(t);
                return Http.Response.json(Json.obj());
            }
            default:
                throw badMethod(r);
        }
    }

    private static Map<String, Object> sessionJson(Model.Session s) {
        return Json.obj("SessionId", s.id, "UserId", s.user.id);
    }

    /** Settings are served without a session check: a failed fetch makes the client store an interval of 0 and loop. */
    private Http.Response serverDocs(List<String> s) {
        // The document name is matched in lower case, so "Info" and "info" are the same. A missing
        // name becomes "" and falls to the 404 branch.
        String what = at(s, 0) == null ? "" : at(s, 0).toLowerCase(Locale.ROOT);
        switch (what) {
            case "info": return Http.Response.json(m.serverInfo);
            case "messagesettings": return Http.Response.json(m.messageSettings);
            case "passwordsettings": return Http.Response.json(m.passwordSettings);
            case "uploadsettings": return Http.Response.json(m.uploadSettings);
            case "mobilesettings": return Http.Response.json(m.mobileSettings);
            default: throw new ApiError(404, "Unknown server document: " + at(s, 0));
        }
    }

    private Http.Response password(Http.Request r) {
        if (!r.method.equals("PUT") && !r.method.equals("POST")) throw badMethod(r);
        Model.Session s = auth(r);
        String old = r.param("OldPassword");
        String neu = r.param("NewPassword");
        String confirm = r.param("ConfirmPassword");
        // ConfirmPassword is optional, but OldPassword and NewPassword are not. The checks run in
        // a fixed order: wrong current password (7010), then mismatch (7011), then length (7012).
        // A request that fails several checks is reported only under the first one.
        if (old == null || neu == null) throw new ApiError(400, "OldPassword and NewPassword are required.");
        if (!s.user.password.equals(old)) throw new ApiError(7010, "The current password is not correct.");
        if (confirm != null && !confirm.equals(neu)) throw new ApiError(7011, "The new password and its confirmation differ.");
        // MinimumPasswordLength falls back to 0 when the settings lack it, which lets any new
        // password through, even an empty one.
        int min = ((Number) m.passwordSettings.getOrDefault("MinimumPasswordLength", 0)).intValue();
        if (neu.length() < min) throw new ApiError(7012, "The new password must have at least " + min + " characters.");
        s.user.password = neu;
        return Http.Response.json(Json.obj());
    }

    // ================================================================ file system

    private static String date(long ms) {
        // Example: 1500 ms becomes "/Date(1500)/", the form parseDate reads back.
        return "/Date(" + ms + ")/";
    }

    /** Parses "/Date(ms)/" (or plain milliseconds); null if neither. */
    private static Long parseDate(String v) {
        if (v == null) return null;
        String t = v.trim();
        if (t.startsWith("/Date(") && t.contains(")")) t = t.substring(6, t.indexOf(')'));
        // The search for a sign starts at index 1 so that a leading minus of a negative number is
        // kept. Example: "/Date(1500+0100)/" gives t "1500+0100", sign 4, then "1500" and 1500.
        // Plain "-20" keeps its minus and gives -20.
        int sign = Math.max(t.indexOf('+', 1), t.indexOf('-', 1)); // "/Date(ms+0100)/"
        if (sign > 0) t = t.substring(0, sign);
        try {
            return Long.parseLong(t.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The user u decides only InFavorite. The rest comes from the node, so the same node reads
     * alike for any user apart from that flag. A node with no parent, such as a root, gets "" as
     * ParentFolderId instead of null.
     */
    Map<String, Object> info(Model.Node n, Model.User u) {
        Map<String, Object> o = Json.obj();
        o.put(n.folder ? "FolderId" : "FileId", n.id);
        o.put("ParentFolderId", n.parentId == null ? "" : n.parentId);
        o.put("Name", n.name);
        o.put("Path", m.path(n));
        o.put("Description", n.description);
        o.put("DateCreated", date(n.created));
        o.put("DateModified", date(n.modified));
        o.put("CreatedByUserId", n.createdBy);
        o.put("ModifiedByUserId", n.modifiedBy);
        if (n.folder) {
            o.put("FolderType", n.folderType);
        } else {
            o.put("Size", n.size());
            o.put("IsQuarantined", n.quarantined);
        }
        o.put("EffectivePermission", n.permission);
        o.put("InFavorite", u.favorites.contains(n.id));
        List<String> tags = new ArrayList<>();
        for (String t : n.tags) tags.add("\"" + t + "\""); // the client keeps the text between the quotes
        o.put("Tags", tags);
        return o;
    }

    private Map<String, Object> contentJson(List<Model.Node> nodes, Model.User u, String kind) {
        List<Object> folders = new ArrayList<>();
        List<Object> files = new ArrayList<>();
        for (Model.Node n : nodes) {
            // Nodes whose permission lacks the SHOW bit are left out of every listing built here:
            // folder content, favorites and search results.
            if ((n.permission & Model.SHOW) == 0) continue;
            // kind "files" drops folders, kind "folders" drops files, and "all" keeps both.
            if (n.folder && !"files".equals(kind)) folders.add(info(n, u));
            if (!n.folder && !"folders".equals(kind)) files.add(info(n, u));
        }
        return Json.obj("Folders", folders, "Files", files);
    }

    /** The node if the session's user owns it, else error 104. */
    private Model.Node owned(Model.Session s, String id) {
        Model.Node n = m.node(id);
        // An unknown id and an id owned by another user give the same 104, and the client reacts
        // by going back to its home folder.
        if (n == null || !n.ownerId.equals(s.user.id)) throw new ApiError(104, "The file or folder " + id + " does not exist.");
        return n;
    }

    private Model.Node ownedFolder(Model.Session s, String id) {
        Model.Node n = owned(s, id);
        if (!n.folder) throw new ApiError(104, "The folder " + id + " does not exist.");
        return n;
    }

    private static void need(Model.Node n, int bits, String what) {
        // Every bit asked for must be present. Example: READ | DOWNLOAD fails when only READ is
        // set.
        if ((n.permission & bits) != bits) throw new ApiError(103, "You are not allowed to " + what + " \"" + n.name + "\".");
    }

    private static String kind(List<String> s, int i) {
        // Any other word, or no word at all, gives "all"; Content/Whatever lists everything.
        if (is(s, i, "Files")) return "files";
        if (is(s, i, "Folders")) return "folders";
        return "all";
    }

    private Http.Response fileSystem(Http.Request r, Model.Session s, List<String> p) {
        Model.User u = s.user;
        if (is(p, 0, "Root") || is(p, 0, "Home")) {
            // Root and Home are both read-only here. The segment after Content picks the kind, so
            // Home/Content/Folders lists only the sub-folders of the home folder.
            Model.Node base = is(p, 0, "Root") ? u.root : u.home;
            if (!r.method.equals("GET")) throw badMethod(r);
            if (p.size() == 1) return Http.Response.json(info(base, u));
            if (is(p, 1, "Content")) return Http.Response.json(contentJson(m.children(base.id), u, kind(p, 2)));
            throw new ApiError(404, "Unknown path");
        }
        // A bare Folder or File with POST creates a node. Only folders succeed, because
        // createFromForm refuses files.
        if ((is(p, 0, "Folder") || is(p, 0, "File")) && p.size() == 1) {
            if (!r.method.equals("POST")) throw badMethod(r);
            return Http.Response.json(info(createFromForm(r, s, is(p, 0, "Folder")), u));
        }
        if ((is(p, 0, "Folder") || is(p, 0, "File")) && p.size() >= 2) {
            Model.Node n = owned(s, p.get(1)); // one id space: either word finds any id
            if (p.size() == 2) {
                switch (r.method) {
                    case "GET":
                        return Http.Response.json(info(n, u));
                    case "PUT":
                    case "POST":
                        update(r, s, n);
                        return Http.Response.json(info(n, u));
                    case "DELETE":
                        need(n, Model.DELETE, "delete");
                        m.delete(n.id);
                        return Http.Response.json(Json.obj());
                    default:
                        throw badMethod(r);
                }
            }
            if (is(p, 2, "Content")) {
                // Content of a file id is reported as a missing folder (104), not as a bad
                // request.
                if (!n.folder) throw new ApiError(104, "The folder " + n.id + " does not exist.");
                if (!r.method.equals("GET")) throw badMethod(r);
                return Http.Response.json(contentJson(m.children(n.id), u, kind(p, 3)));
            }
        }
        throw new ApiError(404, "Unknown path: " + r.path());
    }

    private static List<String> tags(String text) {
        List<String> l = new ArrayList<>();
        if (text == null) return l;
        // Each comma-separated piece is trimmed and one pair of surrounding quotes is removed.
        // Empty pieces, "ul" and "null" are dropped. Example: "\"a\", b, ul" gives [a, b].
        for (String t : text.split(",")) {
            String x = t.trim();
            if (x.startsWith("\"") && x.endsWith("\"") && x.length() >= 2) x = x.substring(1, x.length() - 1);
            if (!x.isEmpty() && !x.equals("ul") && !x.equals("null")) l.add(x); // "ul" is the client's text for no tags
        }
        return l;
    }

    /** C11: POST FileSystem/Folder with Name and ParentFolderId. */
    private Model.Node createFromForm(Http.Request r, Model.Session s, boolean folder) {
        if (!folder) throw new ApiError(400, "Files are created through UploadMgrLandingEx.aspx.");
        String name = r.param("Name");
        if (name == null || name.trim().isEmpty()) throw new ApiError(400, "A folder needs a name.");
        String parentId = r.param("ParentFolderId");
        // A missing or empty ParentFolderId puts the new folder in the user's home folder. Any
        // other id must be a folder the user owns and may create in.
        Model.Node parent = ownedFolder(s, parentId == null || parentId.isEmpty() ? s.user.home.id : parentId);
        need(parent, Model.CREATE, "create folders in");
        Model.Node n = m.newNode(true, s.user, parent.id, name.trim());
        if (r.param("Description") != null) n.description = r.param("Description");
        n.tags.addAll(tags(r.param("Tags")));
        return n;
    }

    /** C3/C5: Name, Description, Tags, ParentFolderId (a move) from the form. */
    private void update(Http.Request r, Model.Session s, Model.Node n) {
        need(n, Model.MODIFY, "change");
        String name = r.param("Name");
        // A blank Name is ignored rather than clearing the name, and the stored name is trimmed.
        if (name != null && !name.trim().isEmpty()) n.name = name.trim();
        if (r.param("Description") != null) n.description = r.param("Description");
        // has is tested rather than param, so a Tags key sent empty clears all tags, while a
        // request without the key leaves the tags alone.
        if (r.has("Tags")) {
            n.tags.clear();
            n.tags.addAll(tags(r.param("Tags")));
        }
        String parentId = r.param("ParentFolderId");
        // A move happens only when a different, non-empty parent is given and the node already has
        // a parent, so a parentless node such as a root is never moved.
        if (parentId != null && !parentId.isEmpty() && !parentId.equals(n.parentId) && n.parentId != null) {
            Model.Node target = ownedFolder(s, parentId);
            need(target, Model.CREATE, "move items into");
            // The target is refused when it lies in the subtree of the node being moved, which
            // would cut that subtree off from the tree.
            for (Model.Node x : m.subtree(n.id)) {
                if (x.id.equals(target.id)) throw new ApiError(400, "A folder cannot be moved into itself.");
            }
            n.parentId = target.id;
        }
        // The modified time and user are stamped on every accepted update, even one that changed
        // no field.
        n.modified = m.now();
        n.modifiedBy = s.user.id;
    }

    // ================================================================ favorites and search

    private Http.Response favorites(Http.Request r, Model.Session s, List<String> p) {
        Model.User u = s.user;
        if (is(p, 0, "Content")) {
            List<Model.Node> l = new ArrayList<>();
            // Favorite ids whose node has since been deleted are skipped, not reported.
            for (String id : u.favorites) if (m.node(id) != null) l.add(m.node(id));
            return Http.Response.json(contentJson(l, u, kind(p, 1)));
        }
        if ((is(p, 0, "File") || is(p, 0, "Folder")) && p.size() == 2) {
            // Only the node's owner can mark it; the favorite set holds ids, and the id stored is
            // the node's own.
            Model.Node n = owned(s, p.get(1)); // the client may say File for a folder
            switch (r.method) {
                case "PUT":
                case "POST":
                    u.favorites.add(n.id);
                    return Http.Response.json(Json.obj());
                case "DELETE":
                    u.favorites.remove(n.id);
                    return Http.Response.json(Json.obj());
                case "GET":
                    return Http.Response.json(info(n, u));
                default:
                    throw badMethod(r);
            }
        }
        throw new ApiError(404, "Unknown path: " + r.path());
    }

    private static boolean matches(String text, String criteria, String matchAll) {
        // A blank criterion matches everything. Otherwise the words are split on whitespace and
        // each is looked for as a substring without case. Example with "red car" against "Red
        // bus": any-mode matches on "red", while all-mode fails on "car".
        if (criteria == null || criteria.trim().isEmpty()) return true;
        String hay = text.toLowerCase(Locale.ROOT);
        boolean all = "true".equalsIgnoreCase(matchAll);
        boolean any = false;
        for (String w : criteria.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            boolean hit = hay.contains(w);
            if (all && !hit) return false;
            any |= hit;
        }
        // In all-mode, reaching this point means every word was found, so true is right.
        return all || any;
    }

    /** E1: Search/{skip}/{take}, Search/Files/..., Search/Folders/... with the SearchCriteria form. */
    private Http.Response search(Http.Request r, Model.Session s, List<String> p) {
        String kind = kind(p, 0);
        // For Search/{skip}/{take} the numbers start at the first segment; after Files or Folders
        // they start at the second.
        List<String> nums = kind.equals("all") ? p : p.subList(1, p.size());
        // A missing or unreadable skip gives 0, and a missing or unreadable take gives no limit.
        int skip = nums.size() > 0 ? parseInt(nums.get(0), 0) : 0;
        int take = nums.size() > 1 ? parseInt(nums.get(1), Integer.MAX_VALUE) : Integer.MAX_VALUE;
        String folderId = r.param("folderId") != null ? r.param("folderId") : r.param("FolderId");
        // Without a folder id, the search covers the user's whole tree from its root.
        Model.Node base = folderId == null || folderId.isEmpty() ? s.user.root : ownedFolder(s, folderId);
        Long from = parseDate(r.param("DateLastModifiedStart"));
        Long to = parseDate(r.param("DateLastModifiedEnd"));
        List<Model.Node> hits = new ArrayList<>();
        for (Model.Node n : m.subtree(base.id)) {
            // The base folder is part of its own subtree but is never a hit.
            if (n == base) continue;
            if (!matches(n.name, r.param("NameCriteria"), r.param("NameCriteriaMatchAll"))) continue;
            if (!matches(n.description, r.param("DescriptionCriteria"), r.param("DescriptionCriteriaMatchAll"))) continue;
            if (!matches(String.join(" ", n.tags), r.param("KeywordCriteria"), r.param("KeywordCriteriaMatchAll"))) continue;
            // Both date bounds are inclusive, and either may be absent.
            if (from != null && n.modified < from) continue;
            if (to != null && n.modified > to) continue;
            if (kind.equals("files") && n.folder || kind.equals("folders") && !n.folder) continue;
            hits.add(n);
        }
        // Folders come before files, and each group is sorted by name without case.
        hits.sort((a, b) -> a.folder == b.folder ? a.name.compareToIgnoreCase(b.name) : a.folder ? -1 : 1);
        // The long arithmetic keeps skip + take from overflowing when take is Integer.MAX_VALUE.
        // Example: 12 hits, skip 5, take 10 gives sublist 5 to 12, seven nodes. A skip past the
        // end gives an empty page.
        List<Model.Node> page = hits.subList(Math.min(skip, hits.size()), (int) Math.min((long) skip + take, hits.size()));
        return Http.Response.json(contentJson(page, s.user, "all"));
    }

    private static int parseInt(String v, int dflt) {
        try {
            // Null input throws NullPointerException, which is a RuntimeException and so also
            // yields the default.
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    // ================================================================ messages

    private String base(Http.Request r) {
        String host = r.header("Host");
        // With a Host header the link base is always https, whatever scheme the request came in
        // on; without one it is the address given at construction.
        return host == null || host.isEmpty() ? fallbackBase : "https://" + host;
    }

    private static String esc(String s) {
        // & is replaced first. Otherwise the ampersands of the entities added after it would be
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Map<String, Object> recipientJson(Model.Message x, Model.Recipient rc) {
        return Json.obj("MsgId", x.id, "RecipientId", rc.id, "RecipientEmail", rc.email, "Collected", rc.collected,
                "MsgRecipientLevelPublicID", rc.publicId);
    }

    Map<String, Object> messageJson(Model.Message x, String base) {
        long now = m.now();
        String sender = x.owner.name + " (" + x.owner.email + ")";
        // The placeholder tags in the link and bodies are left as they are, for whoever fills in
        // the message text.
        String link = base + "/Pickup/<thru:passwordToken/>";
        String text = sender + " sent you a message: " + x.subject + "\n\n<thru:bodyToken/>\n\n"
                + "Open the message and its files: " + link + "\n";
        String html = "<p>" + esc(sender) + " sent you a message: <b>" + esc(x.subject) + "</b></p>"
                + "<p><thru:bodyToken/></p><p><a href=\"" + link + "\">Open the message and its files</a></p>";
        Map<String, Object> o = Json.obj();
        o.put("MessageId", x.id);
        o.put("UserId", x.owner.id);
        o.put("Subject", x.subject);
        o.put("DateCreated", date(x.created));
        o.put("DateSent", date(x.sent));
        o.put("DateExpired", date(x.expires));
        o.put("CollectedFlag", x.collected());
        o.put("PublicMessage", x.publicMessage);
        o.put("PrivateMessage", x.privateMessage);
        o.put("TrackingNo", x.trackingNo);
        o.put("RequestLogin", x.requestLogin);
        o.put("SendByClient", x.sendByClient);
        o.put("NotifyFlag", x.notify);
        // The priority is never reported below 1.
        o.put("Priority", Math.max(1, x.priority));
        o.put("IsExpired", x.isExpired(now));
        o.put("ExpireNow", x.expireNow);
        o.put("MsgHtmlTemplate", esc(html)); // the client decodes it twice
        o.put("MsgTextTemplate", text);
        for (String[] k : new String[][] {{"ToRecipients"}, {"CcRecipients"}, {"BccRecipients"}}) {
            // The entries of the array pick the To, Cc and Bcc lists by their prefix, so each key
            // carries the matching recipients.
            List<Model.Recipient> src = k[0].startsWith("To") ? x.to : k[0].startsWith("Cc") ? x.cc : x.bcc;
            List<Object> l = new ArrayList<>();
            for (Model.Recipient rc : src) l.add(recipientJson(x, rc));
            o.put(k[0], l);
        }
        List<Object> folders = new ArrayList<>();
        // Attachments are described as their owner sees them, and ids of deleted nodes are
        // dropped.
        for (String id : x.folderIds) if (m.node(id) != null) folders.add(info(m.node(id), x.owner));
        List<Object> files = new ArrayList<>();
        for (String id : x.fileIds) if (m.node(id) != null) files.add(info(m.node(id), x.owner));
        o.put("FoldersAttached", folders);
        o.put("FilesAttached", files);
        return o;
    }

    /** Values of a list field: "Key[]" pairs, or one value holding "a, b" or a JSON array text. */
    private static List<String> listParam(Http.Request r, String key) {
        List<String> out = new ArrayList<>();
        for (String v : r.params(key)) {
            // Outer brackets are removed, the value is split on commas and semicolons, and
            // surrounding quotes are removed from each piece. Example: "[\"p\", \"q\"]" gives p
            // and q. Several values for one key are joined in order.
            for (String piece : v.replaceAll("^\\s*\\[|\\]\\s*$", "").split("[,;]")) {
                String t = piece.trim();
                if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) t = t.substring(1, t.length() - 1);
                if (!t.isEmpty()) out.add(t);
            }
        }
        return out;
    }

    private static Boolean bool(Http.Request r, String key) {
        String v = r.param(key);
        // An absent key gives null, so callers can tell "not sent" from false. "true" without case
        // and "1" give TRUE; any other text gives FALSE.
        return v == null ? null : Boolean.valueOf(v.trim().equalsIgnoreCase("true") || v.trim().equals("1"));
    }

    private void recipients(Http.Request r, String key, Model.Message x, List<Model.Recipient> into) {
        // A key that is not sent leaves the list as it is. A key that is sent replaces the list,
        // even with nothing.
        if (!r.has(key)) return;
        List<Model.Recipient> old = new ArrayList<>(into);
        into.clear();
        for (String email : listParam(r, key)) {
            if (!email.contains("@")) throw new ApiError(400, "\"" + email + "\" is not an e-mail address.");
            Model.Recipient keep = null;
            // A recipient whose address was already on the list is kept as the same object,
            // comparing without case, so its id, public id and collected state survive an edit.
            for (Model.Recipient o : old) if (o.email.equalsIgnoreCase(email)) keep = o;
            into.add(keep != null ? keep : m.newRecipient(email));
        }
    }

    private void attachments(Http.Request r, Model.Session s, String key, List<String> into, boolean folders) {
        if (!r.has(key)) return;
        List<String> ids = new ArrayList<>();
        for (String id : listParam(r, key)) {
            // Every id is checked before the list is touched, so one bad id leaves the attachments
            // unchanged. Each id must belong to the user, be of the right kind and allow
            // DISTRIBUTE.
            Model.Node n = owned(s, id);
            if (n.folder != folders) throw new ApiError(104, "The " + (folders ? "folder " : "file ") + id + " does not exist.");
            need(n, Model.DISTRIBUTE, "send");
            ids.add(n.id);
        }
        into.clear();
        into.addAll(ids);
    }

    /** Applies the [MessageInfo-out] form (F1 / full PUT) or the expire form (F4); absent keys keep their values. */
    private void applyMessage(Http.Request r, Model.Session s, Model.Message x, boolean creating) {
        if (r.param("Subject") != null) x.subject = r.param("Subject");
        if (r.param("PublicMessage") != null) x.publicMessage = r.param("PublicMessage");
        if (r.param("PrivateMessage") != null) x.privateMessage = r.param("PrivateMessage");
        if (r.param("Priority") != null) x.priority = Math.max(1, parseInt(r.param("Priority"), 1));
        if (bool(r, "NotifyFlag") != null) x.notify = bool(r, "NotifyFlag");
        if (bool(r, "RequestLogin") != null) x.requestLogin = bool(r, "RequestLogin");
        if (bool(r, "SendByClient") != null) x.sendByClient = bool(r, "SendByClient");
        Long exp = parseDate(r.param("DateExpired"));
        if (exp != null) x.expires = exp;
        else if (creating) {
            int days = ((Number) m.messageSettings.getOrDefault("DefaultExpirationIntervalDays", 7)).intValue();
            x.expires = x.created + days * 86_400_000L;
        }
        // Either flag expires the message. When no DateExpired was sent, the expiry moves to the
        // current time.
        if (Boolean.TRUE.equals(bool(r, "IsExpired")) || Boolean.TRUE.equals(bool(r, "ExpireNow"))) {
            x.expiredFlag = true;
            x.expireNow = true;
            if (exp == null) x.expires = m.now();
        }
        recipients(r, "ToRecipients", x, x.to);
        recipients(r, "CcRecipients", x, x.cc);
        recipients(r, "BccRecipients", x, x.bcc);
        attachments(r, s, "FilesAttached", x.fileIds, false);
        attachments(r, s, "FoldersAttached", x.folderIds, true);
    }

    private Model.Message ownedMessage(Model.Session s, String id) {
        Model.Message x = m.message(id);
        // The owner is compared by reference, relying on the Model handing out one User object per
        // user. A foreign message gets 7019 like a missing one, and the client then drops its
        // copy.
        if (x == null || x.owner != s.user) throw new ApiError(7019, "The message " + id + " does not exist.");
        return x;
    }

    private Http.Response message(Http.Request r, Model.Session s, List<String> p) {
        String base = base(r);
        if (p.isEmpty()) {
            if (!r.method.equals("POST")) throw badMethod(r);
            // The message exists in the Model before the form is applied, so any failure,
            // including the missing-recipient check, deletes it again before the error is passed
            // on.
            Model.Message x = m.newMessage(s.user);
            try {
                applyMessage(r, s, x, true);
                if (x.to.isEmpty()) throw new ApiError(400, "A message needs at least one recipient.");
            } catch (RuntimeException e) {
                m.deleteMessage(x.id);
                throw e;
            }
            return Http.Response.json(messageJson(x, base));
        }
        if (is(p, 0, "Storage") && p.size() <= 2) {
            // Storage with GET lists every message. Any other method answers with the folder that
            // holds files attached to messages.
            if (r.method.equals("GET")) return messageList(s, 0, Integer.MAX_VALUE, base);
            // F0 (Storage/Days): the folder that takes the files attached to a message
            return Http.Response.json(Json.obj("FolderId", m.storageFolder(s.user).id));
        }
        if (is(p, 0, "Content")) {
            if (!r.method.equals("GET")) throw badMethod(r);
            int skip = p.size() > 1 ? parseInt(p.get(1), 0) : 0;
            int take = p.size() > 2 ? parseInt(p.get(2), Integer.MAX_VALUE) : Integer.MAX_VALUE;
            return messageList(s, skip, take, base);
        }
        if ((is(p, 0, "Complete") || is(p, 0, "Discard")) && p.size() == 2) {
            if (!r.method.equals("PUT") && !r.method.equals("POST")) throw badMethod(r);
            Model.Message x = ownedMessage(s, p.get(1));
            applyMessage(r, s, x, false);
            // Complete stamps the send time; Discard only changes the state. Both first apply any
            // fields sent with them.
            if (is(p, 0, "Complete")) {
                x.state = "COMPLETE";
                x.sent = m.now();
            } else {
                x.state = "DISCARDED";
            }
            return Http.Response.json(messageJson(x, base));
        }
        // A single segment that is not a word above is taken as a message id.
        if (p.size() == 1) {
            Model.Message x = ownedMessage(s, p.get(0));
            switch (r.method) {
                case "GET":
                    return Http.Response.json(messageJson(x, base));
                case "PUT":
                    applyMessage(r, s, x, false);
                    return Http.Response.json(messageJson(x, base));
                case "DELETE":
                    m.deleteMessage(x.id);
                    return Http.Response.json(Json.obj());
                default:
                    throw badMethod(r);
            }
        }
        throw new ApiError(404, "Unknown path: " + r.path());
    }

    private Http.Response messageList(Model.Session s, int skip, int take, String base) {
        List<Object> l = new ArrayList<>();
        int i = 0;
        for (Model.Message x : m.messages(s.user.name)) {
            // Discarded messages are skipped before skip is counted, so they take no place in
            // paging. Example: skip 2, take 3 passes over the first two kept messages and returns
            // the next three at most.
            if (x.state.equals("DISCARDED")) continue;
            if (i++ < skip) continue;
            if (l.size() >= take) break;
            l.add(messageJson(x, base));
        }
        return Http.Response.json(Json.obj("Messages", l));
    }

    // ================================================================ upload (multipart)

    /** A body field by name, any case ("Overwrite" / "overwrite"). */
    private static String field(Http.Request r, String name) {
        for (Map.Entry<String, List<String>> e : r.form().entrySet()) {
            // Only the first value of a matching field is used, trimmed. Empty value lists are
            // passed over.
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0).trim();
        }
        return null;
    }

    private static String nonEmpty(String... values) {
        for (String v : values) if (v != null && !v.isEmpty()) return v;
        return null;
    }

    private String freeName(String folderId, String name) {
        // A taken name gets a number before its extension, starting at 2. Example: "report.pdf"
        // tries "report (2).pdf", then "report (3).pdf". A name whose only dot is first, such as
        // ".env", has no extension and becomes ".env (2)".
        if (m.child(folderId, name) == null) return name;
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 2; ; i++) {
            String c = stem + " (" + i + ")" + ext;
            if (m.child(folderId, c) == null) return c;
        }
    }

    private Http.Response upload(Http.Request r) {
        // Upload replies are always 200 "OK". Success or failure is told only by the headers set
        // below.
        Http.Response res = Http.Response.text(200, "OK");
        try {
            if (!r.method.equals("POST")) throw new ApiError(400, "Uploads are POST requests.");
            // The Authorization header is used as it stands here, without prefix removal. When it
            // is not a session, the form field is tried on its own.
            String t = nonEmpty(r.header("Authorization"), field(r, "InternalUpload_AppletUID"));
            Model.Session s = m.session(t);
            if (s == null) s = m.session(field(r, "InternalUpload_AppletUID"));
            if (s == null) throw new ApiError(100, "You are not logged in or your session has ended.");
            String action = field(r, "UploadAction");
            action = action == null ? "upload file" : action.toLowerCase(Locale.ROOT);
            // The folder comes from the first non-empty of these three fields, in this order.
            String folderId = nonEmpty(field(r, "ImmediateParentFolderID"), field(r, "FolderID"), field(r, "RootFolderID"));
            if (action.equals("create folder")) {
                Model.Node parent = ownedFolder(s, folderId);
                need(parent, Model.CREATE, "create folders in");
                String name = field(r, "FolderName");
                if (name == null || name.isEmpty()) throw new ApiError(400, "A folder needs a name.");
                Model.Node existing = m.child(parent.id, name);
                // An existing folder of that name is returned instead of a duplicate. A file of
                // that name does not block the new folder.
                Model.Node f = existing != null && existing.folder ? existing : m.newNode(true, s.user, parent.id, name);
                res.header("X-FolderID", f.id);
                return res;
            }
            if (!action.startsWith("upload file")) throw new ApiError(400, "Unknown UploadAction: " + action);
            Http.Part filePart = null;
            // The last part with a filename, or named filename0, is the content. Without one the
            // upload stores zero bytes.
            for (Http.Part p : r.parts()) if (p.filename != null || p.name.equalsIgnoreCase("filename0")) filePart = p;
            byte[] data = filePart == null ? new byte[0] : filePart.data;
            // Only "upload file" and "upload file last chunk" finish a file. Any other action
            // beginning with "upload file" leaves it incomplete for later chunks.
            boolean last = action.equals("upload file") || action.equals("upload file last chunk");
            String fileId = field(r, "FileID");
            Model.Node f;
            if (fileId != null && !fileId.isEmpty()) {
                // a later request of an upload: append at the expected size, never truncate
                f = owned(s, fileId);
                if (f.folder) throw new ApiError(104, "The file " + fileId + " does not exist.");
                String op = field(r, "FileSystemLogOpID");
                Model.LogOp lo = op == null || op.isEmpty() ? null : m.logOp(op);
                // A log operation that is named must exist and belong to this file. Otherwise the
                // chunk is refused as out of step (7040).
                if (op != null && !op.isEmpty() && (lo == null || !lo.fileId.equals(f.id))) {
                    throw new ApiError(7040, "The upload operation " + op + " does not belong to file " + f.id + ".");
                }
                Long expected = parseLongOrNull(field(r, "ExpectedSizeBeforeAppendChunk"));
                long size = f.size();
                // Asking to append beyond what the server holds would leave a gap, so it is
                // refused. Example: the server holds 1000 bytes and the client expects 800, so
                // skip is 200 and the first 200 bytes of this chunk are passed as already held.
                if (expected != null && expected > size) {
                    throw new ApiError(7040, "The server holds " + size + " bytes of this file, not " + expected + ".");
                }
                int skip = expected == null ? 0 : (int) (size - expected); // bytes already held are not appended twice
                m.append(f, data, skip);
                // A log operation named in the request becomes the file's current one. A file
                // without one gets a new upload operation.
                if (f.uploadLogOp == null || lo != null) f.uploadLogOp = lo != null ? lo.id : m.newLogOp(f.id, false).id;
            } else {
                // first request of an upload: a new file, or the same-named one when Overwrite is 1
                Model.Node folder = ownedFolder(s, folderId);
                need(folder, Model.CREATE, "upload into");
                String name = filePart == null || filePart.filename == null ? nonEmpty(field(r, "FileName"), "upload") : filePart.filename;
                // Any client path before the last slash or backslash is cut off. Example:
                // "C:\\dir\\a.txt" becomes "a.txt". A name ending in a separator becomes "upload".
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                if (name.isEmpty()) name = "upload";
                Model.Node same = m.child(folder.id, name);
                // Overwrite must be exactly "1" and the existing node a file; otherwise a free
                // numbered name is used.
                if ("1".equals(field(r, "Overwrite")) && same != null && !same.folder) {
                    need(same, Model.MODIFY, "overwrite");
                    f = same;
                    m.setContent(f.id, data);
                    f.modifiedBy = s.user.id;
                } else {
                    f = m.newNode(false, s.user, folder.id, freeName(folder.id, name));
                    m.setContent(f.id, data);
                }
                // Every first request marks the file incomplete and opens a new upload log
                // operation. The last flag below may mark it complete at once.
                f.complete = false;
                f.uploadLogOp = m.newLogOp(f.id, false).id;
            }
            if (last) f.complete = true;
            res.header("X-FileID", f.id);
            res.header("X-FileSystemLogOpID", f.uploadLogOp);
        } catch (ApiError e) {
            res.header("X-FTH-Error", e.code + "|" + e.getMessage());
        }
        return res;
    }

    // ================================================================ download

    private Http.Response download(Http.Request r) {
        // Errors are reported as an empty 200 body with the error header.
        Http.Response res = new Http.Response(200, "application/octet-stream", null);
        try {
            // Here the query parameter wins over the Authorization header, which is used
            // unprefixed.
            String t = nonEmpty(r.queryParam("InternalUpload_AppletUID"), r.header("Authorization"));
            Model.Session s = m.session(t);
            if (s == null) throw new ApiError(100, "You are not logged in or your session has ended.");
            String list = r.queryParam("FileIDList");
            String id = null;
            // Only the first non-empty id of the comma list is served.
            if (list != null) for (String x : list.split(",")) if (id == null && !x.trim().isEmpty()) id = x.trim();
            if (id == null) throw new ApiError(400, "FileIDList names no file.");
            Model.Node f = owned(s, id);
            if (f.folder) throw new ApiError(400, "\"" + f.name + "\" is a folder; only files are downloaded.");
            // The checks run in a fixed order: ownership, then folder, then quarantine (7030),
            // then both READ and DOWNLOAD.
            if (f.quarantined) throw new ApiError(7030, "\"" + f.name + "\" is quarantined and cannot be downloaded.");
            need(f, Model.READ | Model.DOWNLOAD, "download");
            byte[] all = f.content();
            long offset = 0;
            // The offset is clamped to 0 through the file length. Example: length 100 and offset
            // 150 give 100 and an empty body; an unreadable offset gives 0.
            if (r.queryParam("offset") != null) offset = Math.max(0, Math.min(all.length, parseLong(r.queryParam("offset"))));
            Model.LogOp lo = m.logOp(r.queryParam("logOpID"));
            // A given logOpID is reused only if it is a download operation of this file; otherwise
            // a new one is made.
            if (lo == null || !lo.download || !lo.fileId.equals(f.id)) lo = m.newLogOp(f.id, true);
            res.body = Arrays.copyOfRange(all, (int) offset, all.length);
            res.header("X-File-Content-Length", String.valueOf(res.body.length));
            res.header("X-File-Footer-Length", "0");
            res.header("X-FileSystemLogOpID", lo.id);
            // Double quotes are removed from the name so they cannot end the quoted filename
            // early.
            res.header("Content-Disposition", "attachment; filename=\"" + f.name.replace("\"", "") + "\"");
        } catch (ApiError e) {
            res.body = new byte[0];
            res.header("X-FTH-Error", e.code + "|" + e.getMessage());
        }
        return res;
    }

    private static long parseLong(String v) {
        Long l = parseLongOrNull(v);
        // Missing or unreadable text gives 0.
        return l == null ? 0 : l;
    }

    private static Long parseLongOrNull(String v) {
        try {
            return v == null ? null : Long.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ================================================================ web pages

    private static String page(String title, String body) {
        // Only the title is escaped; body is inserted as HTML.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    /**
     * H1/H2: GET shows a form; its POST records the request (no mail is sent) and redirects to
     * ".../ForgotUserNameConfirmation" or ".../ForgotPasswordConfirmation", a page titled
     * "Message sent" with body id "confirmation": the signal for the app's web view.
     */
    private Http.Response forgot(Http.Request r, List<String> s) {
        // The last segment picks the page, so any path ending in ...Confirmation shows the
        // confirmation page.
        String pageName = s.get(s.size() - 1);
        String lower = pageName.toLowerCase(Locale.ROOT);
        if (lower.endsWith("confirmation")) {
            return Http.Response.html(200, page("Message sent",
                    "<div class=\"confirmation\"><p>Your request has been received. This test server sends no e-mail; "
                            + "the request is kept in its memory.</p></div>").replace("<body>", "<body id=\"confirmation\">"));
        }
        boolean userName = lower.equals("forgotusername");
        if (!userName && !lower.equals("forgotpassword")) return Http.Response.text(404, "Not found: " + r.path());
        String title = userName ? "Forgot user name" : "Forgot password";
        String field = userName ? "Email" : "UserName";
        String label = userName ? "Your e-mail address" : "Your user name or e-mail address";
        String error = "";
        if (r.method.equals("POST")) {
            String v = r.param(field);
            if (v != null && !v.trim().isEmpty()) {
                // The request is only recorded in the Model's list, never mailed.
                m.forgotRequests.add((userName ? "ForgotUserName: " : "ForgotPassword: ") + v.trim());
                String next = (userName ? "ForgotUserName" : "ForgotPassword") + "Confirmation";
                Http.Response red = Http.Response.html(303, page("Message sent", "<p><a href=\"" + next + "\">Continue</a></p>"));
                // The Location is relative, so it resolves next to the form page under the same
                // Mobile/Account path.
                red.header("Location", next);
                return red;
            }
            // A POST with an empty field shows the form again with this notice above it.
            error = "<p class=\"error\" style=\"color:#b00\">Please fill in the field.</p>";
        }
        return Http.Response.html(200, page(title, error + "<form method=\"post\">"
                + "<p><label for=\"f\">" + label + "</label><br><input id=\"f\" name=\"" + field + "\" type=\"text\"></p>"
                + "<p><input type=\"submit\" value=\"Send\"></p></form>"));
    }
}
