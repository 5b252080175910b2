/*
 * A small working stand-in for the app's server, used by tests and for trying the app.
 * This file: HTTP/1.1 messages on a socket (request line, headers, Content-Length or chunked bodies,
 * Expect: 100-continue), form / JSON / multipart request bodies, and replies whose header names
 * keep their exact case (the client looks up "X-FileID", "X-File-Content-Length", ... case-sensitively,
 * which com.sun.net.httpserver cannot do: it rewrites names to "X-fileid").
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Http {
    private Http() {
    }

    /** One field of a multipart body. */
    public static final class Part {
        public final String name;
        public final String filename; // null for plain fields
        public final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        public String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public static final class Request {
        public String method;
        public String target;
        public String version;
        /** Path segments, "//" collapsed and the trailing "/" dropped; e.g. [REST, 1.0, FileSystem, Root, Content]. */
        public List<String> segs = new ArrayList<>();
        public final Map<String, String> headers = new LinkedHashMap<>(); // lower-case names
        public final Map<String, List<String>> query = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        private Map<String, List<String>> form;
        private List<Part> parts;

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public String path() {
            return "/" + String.join("/", segs);
        }

        public String queryParam(String name) {
            return first(query, name);
        }

        /** Multipart parts (empty for other bodies). */
        public List<Part> parts() {
            if (parts == null) {
                parts = new ArrayList<>();
                String ct = header("Content-Type");
                String boundary = ct == null ? null : attribute(ct, "boundary");
                if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/") && boundary != null) {
                    parts = parseMultipart(body, boundary);
                }
            }
            return parts;
        }

        /**
         * Fields of the body: x-www-form-urlencoded pairs, the members of a JSON object, or the
         * plain fields of a multipart body. A name "Key[]" is stored under "Key"; repeated names
         * keep every value.
         */
        public Map<String, List<String>> form() {
            if (form != null) return form;
            form = new LinkedHashMap<>();
            String ct = header("Content-Type");
            String lct = ct == null ? "" : ct.toLowerCase(Locale.ROOT);
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (lct.startsWith("multipart/")) {
                for (Part p : parts()) {
                    if (p.filename == null) add(form, p.name, p.text());
                }
            } else if (lct.contains("json") || text.startsWith("{")) {
                try {
                    Object o = Json.parse(text);
                    if (o instanceof Map) {
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                            Object v = e.getValue();
                            if (v instanceof List) {
                                for (Object x : (List<?>) v) add(form, (String) e.getKey(), x == null ? "" : String.valueOf(x));
                                form.putIfAbsent(strip((String) e.getKey()), new ArrayList<>());
                            } else if (v != null) {
                                add(form, (String) e.getKey(), v instanceof Map ? Json.write(v) : String.valueOf(v));
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    // not JSON after all: no fields
                }
            } else if (!text.isEmpty()) {
                parseUrlEncoded(text, form);
            }
            return form;
        }

        /** First value of a body field, else of a query parameter, else null. */
        public String param(String name) {
            String v = first(form(), name);
            return v != null ? v : first(query, name);
        }

        public boolean has(String name) {
            return form().containsKey(name) || query.containsKey(name);
        }

        /** All values of a body field (an empty list when absent). */
        public List<String> params(String name) {
            List<String> l = form().get(name);
            return l == null ? new ArrayList<>() : l;
        }
    }

    public static final class Response {
        public final int status;
        public final List<String[]> headers = new ArrayList<>();
        public byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body;
            if (contentType != null) header("Content-Type", contentType);
        }

        /** Adds a header; the name goes on the wire exactly as given. */
        public Response header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }

        public static Response json(Object value) {
            return new Response(200, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        /** The server's error form: HTTP 500 with {"ErrorCode": code, "Message": text}. */
        public static Response error(int code, String message) {
            return new Response(500, "application/json; charset=utf-8",
                    Json.write(Json.obj("ErrorCode", code, "Message", message)).getBytes(StandardCharsets.UTF_8));
        }

        public static Response html(int status, String html) {
            return new Response(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads one request; returns null at a clean end of stream before a request line. */
    static Request read(InputStream in, OutputStream out, long maxBody) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) line = readLine(in); // tolerate stray CRLFs
        if (line == null) return null;
        String[] rl = line.split(" ");
        if (rl.length < 2) throw new IOException("bad request line: " + line);
        Request r = new Request();
        r.method = rl[0].toUpperCase(Locale.ROOT);
        r.target = rl[1];
        r.version = rl.length > 2 ? rl[2] : "HTTP/1.0";
        String h;
        String last = null;
        while ((h = readLine(in)) != null && !h.isEmpty()) {
            if ((h.startsWith(" ") || h.startsWith("\t")) && last != null) { // folded header line
                r.headers.put(last, r.headers.get(last) + " " + h.trim());
                continue;
            }
            int c = h.indexOf(':');
            if (c <= 0) continue;
            last = h.substring(0, c).trim().toLowerCase(Locale.ROOT);
            String v = h.substring(c + 1).trim();
            r.headers.merge(last, v, (a, b) -> a + ", " + b);
        }
        String target = r.target;
        int hash = target.indexOf('#');
        if (hash >= 0) target = target.substring(0, hash);
        if (target.startsWith("http://") || target.startsWith("https://")) { // absolute form
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        String rawPath = q < 0 ? target : target.substring(0, q);
        if (q >= 0) parseUrlEncoded(target.substring(q + 1), r.query);
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) r.segs.add(decode(s, false));
        }
        String expect = r.header("Expect");
        String te = r.header("Transfer-Encoding");
        String cl = r.header("Content-Length");
        boolean hasBody = (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) || (cl != null && !cl.trim().equals("0"));
        if (hasBody && expect != null && expect.equalsIgnoreCase("100-continue")) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            r.body = readChunked(in, maxBody);
        } else if (cl != null) {
            long n = Long.parseLong(cl.trim());
            if (n > maxBody) throw new IOException("body too large");
            r.body = readFully(in, (int) n);
        }
        return r;
    }

    static void write(OutputStream out, Response res, boolean head, boolean close) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(res.status).append(' ').append(reason(res.status)).append("\r\n");
        for (String[] h : res.headers) {
            sb.append(h[0]).append(": ").append(h[1].replace('\r', ' ').replace('\n', ' ')).append("\r\n");
        }
        sb.append("Content-Length: ").append(res.body.length).append("\r\n");
        if (close) sb.append("Connection: close\r\n");
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        if (!head) out.write(res.body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 303: return "See Other";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 500: return "Internal Server Error";
            default: return "Status";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                byte[] a = b.toByteArray();
                int n = a.length > 0 && a[a.length - 1] == '\r' ? a.length - 1 : a.length;
                return new String(a, 0, n, StandardCharsets.ISO_8859_1);
            }
            b.write(c);
            if (b.size() > 65536) throw new IOException("header line too long");
        }
        if (b.size() == 0) return null;
        throw new EOFException("connection closed inside a line");
    }

    private static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] a = new byte[n];
        int off = 0;
        while (off < n) {
            int k = in.read(a, off, n - off);
            if (k < 0) throw new EOFException("body ended early");
            off += k;
        }
        return a;
    }

    private static byte[] readChunked(InputStream in, long maxBody) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(in);
            if (sizeLine == null) throw new EOFException("chunked body ended early");
            int semi = sizeLine.indexOf(';');
            String hex = (semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim();
            if (hex.isEmpty()) continue;
            long size = Long.parseLong(hex, 16);
            if (size == 0) {
                String t;
                while ((t = readLine(in)) != null && !t.isEmpty()) {
                    // trailers are ignored
                }
                return b.toByteArray();
            }
            if (b.size() + size > maxBody) throw new IOException("body too large");
            b.write(readFully(in, (int) size));
            readLine(in); // CRLF after the chunk data
        }
    }

    static String first(Map<String, List<String>> m, String name) {
        List<String> l = m.get(name);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    private static String strip(String key) {
        return key.endsWith("[]") ? key.substring(0, key.length() - 2) : key;
    }

    private static void add(Map<String, List<String>> m, String key, String value) {
        m.computeIfAbsent(strip(key), k -> new ArrayList<>()).add(value);
    }

    static void parseUrlEncoded(String text, Map<String, List<String>> into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq), true);
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
            add(into, k, v);
        }
    }

    static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray "%" is kept as it is
        }
    }

    /** Value of an attribute such as boundary="x" or name=x inside a header value. */
    static String attribute(String headerValue, String name) {
        for (String piece : headerValue.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int after = pos + delim.length;
            if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-') break; // closing delimiter
            int headerStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), after);
            if (headerStart < 0) break;
            headerStart += 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart - 2);
            if (headerEnd < 0) break;
            String headerText = new String(body, headerStart, Math.max(0, headerEnd - headerStart), StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int dataEnd = indexOf(body, next, dataStart);
            if (dataEnd < 0) dataEnd = body.length; // a body cut short: keep what arrived
            String name = null;
            String filename = null;
            for (String hl : headerText.split("\r\n")) {
                int c = hl.indexOf(':');
                if (c > 0 && hl.substring(0, c).trim().equalsIgnoreCase("Content-Disposition")) {
                    String v = hl.substring(c + 1);
                    name = attribute(v, "name");
                    filename = attribute(v, "filename");
                }
            }
            if (name != null) parts.add(new Part(name, filename, Arrays.copyOfRange(body, dataStart, dataEnd)));
            pos = dataEnd < body.length ? dataEnd + 2 : -1;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
