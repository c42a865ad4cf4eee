/*
 * Stand-in for the servers the app talks to, which cannot be reached from tests: one HTTPS server
 * on port 443 that answers for dailypower.example (the app's backend, see Backend), api.pexels.com
 * (see Pexels) and pixabay.com (see Pixabay), dispatching by the Host header. The hosts resolve to
 * 127.0.0.1 through stubs/hosts (-Djdk.net.hosts.file), where the server listens, and the server's key is the PKCS12 keystore
 * the build makes and the test JVM also trusts (-Djavax.net.ssl.trustStore, ...Password).
 *
 * Tests call StandIns.start() (idempotent per JVM) and may look at the backend's store through the
 * accessors below. Robolectric gives every sandbox its own copy of these classes and statics, so
 * the server itself runs in the copy the system class loader has (one per JVM), and every call
 * here is handed to that copy; values cross over as JDK types (JSON text) and are parsed again on
 * this side. A system property marks the server as running.
 */
package de.dorrovia.dailypower.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns {

    /** Set (to the server's address) while the stand-in server listens in this JVM. */
    public static final String RUNNING_PROPERTY = "dailypower.standins.running";
    /** Set to true to have each request and its status printed to stderr. */
    public static final String LOG_PROPERTY = "dailypower.standins.log";
    private static final String DATA_DIR = "stubs/data";
    private static final int PORT = 443;

    private static Backend backend;

    private StandIns() {
    }

    // ---------------------------------------------------------------- public API

    /** Starts the server unless it already runs in this JVM; returns once it listens. */
    public static void start() {
        home("startHere");
    }

    /** The backend's users, as the API shows them plus their current "apiKey" (null unless admin). */
    public static JsonArray users() {
        return snapshot("users");
    }

    /** The backend's scheduled verses, oldest day first, in the app's Verse JSON. */
    public static JsonArray scheduledVerses() {
        return snapshot("scheduled");
    }

    /** The backend's open submissions in the order they came in, in the app's Verse JSON. */
    public static JsonArray submittedVerses() {
        return snapshot("submitted");
    }

    /**
     * What the backend would have pushed: {"type":"verse", verseDate, dryRun, recipients, at} per
     * verses/send/all, and {"type":"accepted"|"declined", to, token, message, verseDate, at} per
     * accepted or declined submission.
     */
    public static JsonArray sends() {
        return snapshot("sends");
    }

    /** The URLs of the pictures the backend keeps under RealPictures/ and SubmittedPictures/. */
    public static JsonArray pictures() {
        return snapshot("pictures");
    }

    /** The admin code (admin.code in stubs/data/settings.properties). */
    public static String adminCode() {
        return (String) home("adminCodeHere");
    }

    private static JsonArray snapshot(String what) {
        return JsonParser.parseString((String) home("snapshotHere", what)).getAsJsonArray();
    }

    /**
     * Runs the named method in the copy of this class the system class loader has, so that all
     * Robolectric sandboxes share one server and store. Falls back to this copy when the system
     * class loader does not see the stand-ins.
     */
    private static Object home(String method, String... args) {
        Class<?> home = StandIns.class;
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (StandIns.class.getClassLoader() != system) {
            try {
                home = Class.forName(StandIns.class.getName(), true, system);
            } catch (ClassNotFoundException e) {
                home = StandIns.class;
            }
        }
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        try {
            Method target = home.getDeclaredMethod(method, types);
            target.setAccessible(true);
            return target.invoke(null, (Object[]) args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- the home copy

    private static void startHere() throws Exception {
        synchronized (System.getProperties()) {
            if (System.getProperty(RUNNING_PROPERTY) != null) {
                return;
            }
            Path data = Paths.get(DATA_DIR);
            backend = new Backend(data);
            Images images = Images.load(data.resolve("images.json"));
            Map<String, Http.Handler> hosts = Map.of(
                    Backend.HOST, backend,
                    Pexels.HOST, new Pexels(images),
                    Pixabay.HOST, new Pixabay(images));

            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(Backend.HOST), PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", exchange -> dispatch(exchange, hosts));
            ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "stand-in-server");
                thread.setDaemon(true);
                return thread;
            });
            https.setExecutor(executor);
            // The server's dispatcher thread takes over the daemon flag of the thread starting it,
            // so a daemon thread starts it and the server never keeps the JVM alive.
            Thread starter = new Thread(https::start, "stand-in-server-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.setProperty(RUNNING_PROPERTY, "https://" + Backend.HOST + ":" + PORT);
        }
    }

    private static String snapshotHere(String what) {
        return running().snapshot(what);
    }

    private static String adminCodeHere() {
        return running().adminCode();
    }

    private static Backend running() {
        if (backend == null) {
            throw new IllegalStateException("StandIns.start() has not run in this JVM");
        }
        return backend;
    }

    /**
     * The server's key is the keystore the test JVM trusts. Robolectric puts Conscrypt first among
     * the security providers, with which the JDK's own server-side TLS fails, so Conscrypt's TLS is
     * used whenever it is installed.
     */
    private static SSLContext sslContext() throws Exception {
        Path keystore = Paths.get(System.getProperty("javax.net.ssl.trustStore", "target/standin.p12"));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keys = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext context = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt")
                : SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void dispatch(HttpExchange exchange, Map<String, Http.Handler> hosts) {
        try {
            URI uri = exchange.getRequestURI();
            byte[] body = Http.readAll(exchange.getRequestBody());
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Http.Handler handler = hosts.get(host);
            Http.Response response;
            try {
                if (handler == null) {
                    throw new Http.HttpError(421, "no stand-in for host " + host);
                }
                response = handler.handle(new Http.Request(exchange.getRequestMethod(), uri.getPath(),
                        uri.getRawQuery(), exchange.getRequestHeaders(), body));
            } catch (Http.HttpError e) {
                response = e.toResponse();
            } catch (Exception e) {
                e.printStackTrace();
                response = new Http.HttpError(500, e.toString()).toResponse();
            }
            if (Boolean.getBoolean(LOG_PROPERTY)) {
                System.err.println("[stand-in] " + exchange.getRequestMethod() + " https://" + host + uri + " -> " + response.status);
            }
            if (response.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", response.contentType);
            }
            exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            if (response.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }
}
