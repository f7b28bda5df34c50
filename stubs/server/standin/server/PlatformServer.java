/*
 * Stand-in for the platform's servers (sign-in, REST and RPC APIs), for Twitter and for the events
 * service, for tests and the launcher.
 * It is not the real service: one in-process HTTP server on 127.0.0.1:80 (and the same over TLS on
 * 443) answers every host name (stubs/hosts points them here) by path, keeps its state in memory
 * and ends with the JVM.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class PlatformServer {

    private static PlatformServer instance;

    /** access token -> melvozaId */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** melvozaId -> nickname of every user who signed in */
    final Map<String, String> users = new ConcurrentHashMap<>();

    private final OAuthStandIn oauth = new OAuthStandIn(this);
    private final PlatformApi api = new PlatformApi(this);
    private final RpcApi rpc = new RpcApi(this);
    private final TwitterStandIn twitter = new TwitterStandIn();
    private final EventsStandIn events = new EventsStandIn(this);
    private final SdkApi sdk = new SdkApi(this);

    /** Added to this machine's clock for the time the server reports and dates its boards by. */
    private volatile long clockOffset;

    private PlatformServer() {
    }

    /** Starts the server once per JVM and returns it. */
    public static synchronized PlatformServer start() throws IOException {
        if (instance == null) {
            PlatformServer server = new PlatformServer();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            http.createContext("/", server::handle);
            http.setExecutor(daemons("platform-stand-in"));
            http.start();
            server.startHttps();
            instance = server;
        }
        return instance;
    }

    /**
     * The same answers over TLS on 127.0.0.1:443, for the hosts that are only reached by https
     * (twitter4j's xAuth and some media providers). The key is the build's self-signed one, which
     * the JVM trusts through javax.net.ssl.trustStore (set with it in the test and start commands).
     */
    private void startHttps() throws IOException {
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store == null || !new java.io.File(store).isFile()) {
            return;
        }
        try {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            java.security.KeyStore keys = java.security.KeyStore.getInstance("PKCS12");
            try (InputStream in = new java.io.FileInputStream(store)) {
                keys.load(in, password);
            }
            javax.net.ssl.KeyManagerFactory factory = javax.net.ssl.KeyManagerFactory
                    .getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer
                    .create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(context));
            https.createContext("/", this::handle);
            https.setExecutor(daemons("platform-stand-in-tls"));
            https.start();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Threads that end with the JVM. */
    private static java.util.concurrent.ExecutorService daemons(String name) {
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Moves the server's clock on, as days pass. */
    public void advanceClock(long millis) {
        clockOffset += millis;
    }

    /** Test code only: credits gold to a user (the billing stand-in itself answers unpaid). */
    public void creditGold(String melvozaId, int amount) {
        api.gold.merge(melvozaId, amount, Integer::sum);
    }

    /** The states of a user's gold draws ("open", "drawn", "cancelled"), in the order they began. */
    public List<String> goldHistory(String melvozaId) {
        return api.goldHistory(melvozaId);
    }

    /** The Now posts a user made, in order. */
    public List<String> nowPosts(String melvozaId) {
        return api.nowPosts.getOrDefault(melvozaId, List.of());
    }

    /** The tweets a Twitter user posted, in order. */
    public List<String> tweets(String screenName) {
        return twitter.tweets.getOrDefault(screenName, List.of());
    }

    /** Whom a Twitter user follows. */
    public Set<String> follows(String screenName) {
        return twitter.follows.getOrDefault(screenName, Set.of());
    }

    /** The usage-log beacons received, each with its parameters, in order. */
    public List<Map<String, String>> usageLog() {
        return api.log;
    }

    /** Queues a notification message for a user, as another player's game would send it. */
    public void sendMessage(String melvozaId, String message, int actionType, String action) {
        Map<String, Object> dto = new HashMap<>();
        dto.put("message", message);
        dto.put("actionType", actionType);
        dto.put("action", action);
        rpc.sendMessage(melvozaId, dto);
    }

    /** The app's latest version, as the game info and the version file report it. */
    volatile String versionName = "1.0.0";

    /** Publishes a new latest version of the app. */
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /** Adds an event to a game's list on the events stand-in, as the service's staff would. */
    public void addEvent(String gameId, String title) {
        events.addEvent(gameId, title);
    }

    /** How many logouts the events stand-in received. */
    public int eventLogouts() {
        return events.logouts.get();
    }

    /** Test code only: makes the events stand-in's session login fail with 500, or work again. */
    public void failEventLogins(boolean failing) {
        events.failing = failing;
    }

    /** Test code only: makes the events stand-in's session logins wait until released (false). */
    public void holdEventLogins(boolean holding) {
        if (holding) {
            events.held = new java.util.concurrent.CountDownLatch(1);
        } else if (events.held != null) {
            events.held.countDown();
        }
    }

    /** Test code only: empties every leaderboard, so a test ranks only the scores it posts. */
    public void clearScores() {
        rpc.boards.clear();
    }

    /** Forgets every access token, as when they expire: the next request with one gets 401. */
    public void expireTokens() {
        tokens.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange);
            if (!oauth.handle(request) && !twitter.handle(request) && !sdk.handle(request) && !api.handle(request)
                    && !rpc.handle(request) && !events.handle(request)) {
                request.send(404, "text/plain", "not found: " + request.path);
            }
        } catch (RuntimeException e) {
            byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /** One request: its path, its query and form parameters, and the user its token names. */
    static final class Request {
        final HttpExchange exchange;
        final String path;
        final Map<String, String> params = new HashMap<>();
        /** The files of a multipart request, by part name. */
        final Map<String, byte[]> files = new HashMap<>();
        final String host;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            this.host = host == null ? "localhost" : host;
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("multipart/form-data") && type.contains("boundary=")) {
                multipart(readAll(exchange.getRequestBody()), type.substring(type.indexOf("boundary=") + 9));
            }
        }

        /** Splits a multipart body into its text parts (params) and file parts (files). */
        private void multipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary.replace("\"", "");
            for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
                int end = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (end < 0 || name < 0 || name > end) {
                    continue;
                }
                String key = part.substring(name + 6, part.indexOf('"', name + 6));
                String value = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, end).contains("filename=")) {
                    files.put(key, bytes);
                } else {
                    params.put(key, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        String param(String name) {
            return params.get(name);
        }

        /** The melvozaId that the request's bearer token names, or null. */
        String user(PlatformServer server) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) {
                return null;
            }
            return server.tokens.get(auth.substring("Bearer ".length()));
        }

        /** The signed-in user, or null once a 401 has been sent. */
        String userOr401(PlatformServer server) throws IOException {
            String user = user(server);
            if (user == null) {
                send(401, "application/json", "{\"error\":\"unauthorized\"}");
            }
            return user;
        }

        void send(int status, String type, String body) throws IOException {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
        }

        void send(int status, String type, byte[] body) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }

        void redirect(String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
