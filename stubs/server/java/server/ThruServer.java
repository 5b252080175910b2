/*
 * A small working stand-in for the app's server, used by tests and for trying the app.
 * This file: start and stop, the self-signed certificate (made with the JDK's keytool at start),
 * the HTTPS listener (HTTP/1.1, keep-alive) and the command line.
 *
 *   java -cp <classes> server.ThruServer --port 8443 --user alice:secret [--user bob:pw2]
 *        [--bind 127.0.0.1] [--keystore file.p12] [--quiet]
 *
 * In tests:
 *   ThruServer s = ThruServer.start(0, Map.of("alice", "secret"));   // 0 = a free port
 *   s.getUrl();  s.getPort();  s.getCertificate();  s.model() ... ;  s.stop();
 */
package server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public final class ThruServer {
    private static final char[] STORE_PASS = "changeit".toCharArray();
    private static final String ALIAS = "server";
    private static final long MAX_BODY = 1L << 30;
    private static KeyStore generatedOnce; // one certificate per JVM unless a keystore file is given

    private final Model model = new Model();
    private final Api api;
    private final SSLServerSocket listener;
    private final X509Certificate certificate;
    private final ExecutorService pool;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;
    private volatile boolean verbose;

    private ThruServer(int port, InetAddress bind, KeyStore ks) throws IOException {
        try {
            certificate = (X509Certificate) ks.getCertificate(ALIAS);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASS);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            listener = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, bind);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup failed: " + e, e);
        }
        listener.setNeedClientAuth(false);
        listener.setUseClientMode(false);
        api = new Api(model, "https://localhost:" + listener.getLocalPort());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "thru-server");
            t.setDaemon(true);
            return t;
        });
        pool.execute(this::acceptLoop);
    }

    /** Starts on 127.0.0.1 ({@code port} 0 = a free port) with the given users (name to password). */
    public static ThruServer start(int port, Map<String, String> users) throws IOException {
        return start(port, users, InetAddress.getLoopbackAddress(), null);
    }

    /** As {@link #start(int, Map)}, on {@code bind}, with a keystore file kept between runs when {@code keystore} is not null. */
    public static ThruServer start(int port, Map<String, String> users, InetAddress bind, Path keystore) throws IOException {
        ThruServer s = new ThruServer(port, bind, keystore == null ? sharedKeyStore() : fileKeyStore(keystore));
        if (users != null) users.forEach(s.model::addUser);
        return s;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** "https://localhost:PORT": the text to type in the app's server field. */
    public String getUrl() {
        return "https://localhost:" + getPort();
    }

    /** The self-signed certificate the server presents (SAN dns:localhost, ip:127.0.0.1). */
    public X509Certificate getCertificate() {
        return certificate;
    }

    /** The in-memory state: seed users, folders, files; read file bytes, messages, sessions. */
    public Model model() {
        return model;
    }

    /** Prints each request line and status to standard error. */
    public void setVerbose(boolean on) {
        verbose = on;
    }

    public void stop() {
        running = false;
        try {
            listener.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Socket s : open) {
            // A peer that stopped reading a download (a paused transfer) leaves the writer holding
            // the lock an SSL close waits for, so each socket is closed on a thread of its own.
            Thread t = new Thread(() -> {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // closing anyway
                }
            }, "thru-server-close");
            t.setDaemon(true);
            t.start();
        }
        pool.shutdownNow();
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = listener.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                if (!running) return;
            }
        }
    }

    private void serve(Socket s) {
        open.add(s);
        try (Socket sock = s) {
            sock.setSoTimeout(120_000);
            InputStream in = new BufferedInputStream(sock.getInputStream(), 65536);
            OutputStream out = new BufferedOutputStream(sock.getOutputStream(), 65536);
            while (running) {
                Http.Request r = Http.read(in, out, MAX_BODY);
                if (r == null) break;
                Http.Response res = api.handle(r);
                String conn = r.header("Connection");
                boolean close = "close".equalsIgnoreCase(conn)
                        || (r.version.equals("HTTP/1.0") && !"keep-alive".equalsIgnoreCase(conn));
                if (verbose) System.err.println(r.method + " " + r.target + " -> " + res.status + " " + errorOf(res));
                Http.write(out, res, r.method.equals("HEAD"), close);
                if (close) break;
            }
        } catch (SocketException | javax.net.ssl.SSLException e) {
            // the peer went away, or refused the certificate (the app asks its user first)
        } catch (IOException e) {
            if (verbose && running) System.err.println("connection dropped: " + e);
        } finally {
            open.remove(s);
        }
    }

    private static String errorOf(Http.Response res) {
        for (String[] h : res.headers) if (h[0].equals("X-FTH-Error")) return "X-FTH-Error: " + h[1];
        return res.status == 500 ? new String(res.body, StandardCharsets.UTF_8) : "";
    }

    // ---------------------------------------------------------------- certificate

    private static synchronized KeyStore sharedKeyStore() throws IOException {
        if (generatedOnce == null) {
            Path dir = Files.createTempDirectory("thru-server");
            Path file = dir.resolve("server.p12");
            try {
                generatedOnce = fileKeyStore(file);
            } finally {
                Files.deleteIfExists(file);
                Files.deleteIfExists(dir);
            }
        }
        return generatedOnce;
    }

    /** Loads the PKCS12 file, first making it with keytool if it does not exist. */
    private static KeyStore fileKeyStore(Path file) throws IOException {
        if (!Files.exists(file)) runKeytool(file);
        try (InputStream in = new FileInputStream(file.toFile())) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, STORE_PASS);
            if (!(ks.getCertificate(ALIAS) instanceof X509Certificate)) throw new IOException("no '" + ALIAS + "' entry in " + file);
            return ks;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot read keystore " + file + ": " + e, e);
        }
    }

    private static void runKeytool(Path file) throws IOException {
        String exe = System.getProperty("os.name", "").startsWith("Windows") ? "keytool.exe" : "keytool";
        File keytool = new File(new File(System.getProperty("java.home"), "bin"), exe);
        List<String> cmd = List.of(keytool.getPath(), "-genkeypair", "-noprompt",
                "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-ext", "EKU=serverAuth",
                "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", new String(STORE_PASS), "-keypass", new String(STORE_PASS));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0 || !Files.exists(file)) throw new IOException("keytool failed: " + output);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while running keytool", e);
        }
    }

    /** SHA-256 fingerprint, "AB:CD:...", for comparing with what the app shows. */
    public static String fingerprint(X509Certificate c) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(c.getEncoded());
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
            return sb.toString();
        } catch (Exception e) {
            return "?";
        }
    }

    // ---------------------------------------------------------------- command line

    public static void main(String[] args) throws Exception {
        int port = 8443;
        Map<String, String> users = new LinkedHashMap<>();
        InetAddress bind = InetAddress.getLoopbackAddress();
        Path keystore = null;
        boolean quiet = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String next = i + 1 < args.length ? args[i + 1] : null;
            switch (a) {
                case "--port": port = Integer.parseInt(next); i++; break;
                case "--user": {
                    int c = next == null ? -1 : next.indexOf(':');
                    if (c <= 0) usage("--user needs name:password");
                    users.put(next.substring(0, c), next.substring(c + 1));
                    i++;
                    break;
                }
                case "--bind": bind = InetAddress.getByName(next); i++; break;
                case "--keystore": keystore = Path.of(next); i++; break;
                case "--quiet": quiet = true; break;
                case "--help": case "-h": usage(null); break;
                default: usage("unknown argument " + a);
            }
        }
        if (users.isEmpty()) System.err.println("warning: no --user given, nobody can log in");
        ThruServer s = start(port, users, bind, keystore);
        s.setVerbose(!quiet);
        String host = bind.isAnyLocalAddress() || bind.isLoopbackAddress() ? "localhost" : bind.getHostAddress();
        System.out.println("Stand-in server listening on https://" + host + ":" + s.getPort()
                + " (users: " + String.join(", ", new ArrayList<>(users.keySet())) + ")");
        System.out.println("Certificate SHA-256: " + fingerprint(s.getCertificate()));
        Thread.currentThread().join();
    }

    private static void usage(String error) {
        if (error != null) System.err.println(error);
        System.err.println("usage: server.ThruServer [--port 8443] --user name:password [--user ...] "
                + "[--bind 127.0.0.1] [--keystore server.p12] [--quiet]");
        System.exit(error == null ? 0 : 2);
    }
}
