/*
 * Twitter stand-in (api.twitter.com, as twitter4j 2.2.6 calls it): OAuth 1.0a request and access
 * tokens, xAuth (any non-empty password), the authenticate/authorize page (any name signs in as
 * that screen name and is sent back to the caller's callback with the token and a verifier, or
 * shown a PIN page when there is no callback), and the REST v1 calls the app makes:
 * statuses/update, friendships/exists and create, account/verify_credentials. Tweets and follows
 * are kept per user; a request whose access token is unknown gets 401. Signatures are not checked.
 * It also answers the image upload paths of twitter4j's media providers (img.ly, twitpic,
 * posterous, mobypicture, yfrog, twipple, plixi, twipl, twitgoo) in each one's answer format,
 * keeping each image for the user of the OAuth Echo credentials and serving it back under
 * "/media/".
 */
package standin.server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.arnx.jsonic.JSON;

final class TwitterStandIn {

    /** A request token: the callback, then the user who signed in and the verifier given. */
    private static final class Pending {
        String callback;
        String user;
        String verifier;
    }

    private final Map<String, Pending> requestTokens = new ConcurrentHashMap<>();
    /** access token -> screen name */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** screen name -> user id */
    private final Map<String, Long> ids = new ConcurrentHashMap<>();
    final Map<String, List<String>> tweets = new ConcurrentHashMap<>();
    final Map<String, Set<String>> follows = new ConcurrentHashMap<>();
    /** media id -> uploaded image */
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();

    boolean handle(PlatformServer.Request request) throws IOException {
        switch (request.path) {
        case "/oauth/request_token": {
            String token = UUID.randomUUID().toString();
            Pending pending = new Pending();
            pending.callback = oauth(request).get("oauth_callback");
            requestTokens.put(token, pending);
            form(request, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                    + "&oauth_callback_confirmed=true");
            return true;
        }
        case "/oauth/authenticate":
        case "/oauth/authorize":
            authenticate(request);
            return true;
        case "/oauth/access_token": {
            Map<String, String> oauth = oauth(request);
            if ("client_auth".equals(oauth.get("x_auth_mode"))) {
                String name = oauth.get("x_auth_username");
                String password = oauth.get("x_auth_password");
                if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
                    request.send(401, "text/plain", "Invalid user name or password");
                } else {
                    grant(request, name);
                }
                return true;
            }
            Pending pending = requestTokens.get(String.valueOf(oauth.get("oauth_token")));
            if (pending == null || pending.user == null || !pending.verifier.equals(oauth.get("oauth_verifier"))) {
                request.send(401, "text/plain", "Invalid request token");
                return true;
            }
            requestTokens.remove(oauth.get("oauth_token"));
            grant(request, pending.user);
            return true;
        }
        case "/api/2/upload.json":
        case "/api2/upload.json":
        case "/2.0/upload.json":
        case "/api/upload":
        case "/api/upload.aspx":
        case "/2/upload.xml":
        case "/api/uploadAndPost":
            upload(request);
            return true;
        default:
            break;
        }
        if (request.path.startsWith("/media/")) {
            byte[] image = media.get(request.path.substring("/media/".length()));
            if (image == null) {
                request.send(404, "text/plain", "no such media");
            } else {
                request.send(200, "application/octet-stream", image);
            }
            return true;
        }
        if (!request.path.startsWith("/1/")) {
            return false;
        }
        String user = accessTokens.get(String.valueOf(oauth(request).get("oauth_token")));
        if (user == null) {
            request.send(401, "application/json", "{\"error\":\"Could not authenticate you.\"}");
            return true;
        }
        switch (request.path) {
        case "/1/statuses/update.json": {
            String status = request.param("status");
            if (status == null || status.trim().isEmpty() || status.codePointCount(0, status.length()) > 140) {
                request.send(403, "application/json", "{\"error\":\"Status is missing or over 140 characters.\"}");
                return true;
            }
            // Unlike Twitter, which answers 403 when a status repeats one the user just posted, a
            // repeated status here is accepted and stored again.
            List<String> list = tweets.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
            list.add(status);
            Map<String, Object> tweet = new LinkedHashMap<>();
            tweet.put("id", sequence.incrementAndGet());
            tweet.put("text", status);
            tweet.put("created_at", date());
            tweet.put("user", user(user));
            json(request, tweet);
            return true;
        }
        case "/1/friendships/exists.json":
            request.send(200, "application/json",
                    String.valueOf(follows.getOrDefault(request.param("user_a"), Set.of()).contains(request.param("user_b"))));
            return true;
        case "/1/friendships/create.json": {
            String target = request.param("screen_name");
            // Any screen name is followed here, even one that never signed in, and no check is
            // made that the user exists, whereas Twitter answers 404 for an unknown user.
            follows.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()).add(target);
            json(request, user(target));
            return true;
        }
        case "/1/account/verify_credentials.json":
            json(request, user(user));
            return true;
        default:
            return false;
        }
    }

    /** The sign-in page: a one-field form; any name signs in and goes back to the callback. */
    private void authenticate(PlatformServer.Request request) throws IOException {
        String token = request.param("oauth_token");
        Pending pending = token == null ? null : requestTokens.get(token);
        if (pending == null) {
            request.send(403, "text/html", "<html><body>Invalid request token</body></html>");
            return;
        }
        String name = request.param("name");
        if (!"POST".equals(request.exchange.getRequestMethod()) || name == null || name.trim().isEmpty()) {
            request.send(200, "text/html", "<html><body><form method=\"post\" action=\"/oauth/authenticate\">"
                    + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
                    + "<input type=\"text\" name=\"name\"><input type=\"submit\" value=\"Sign in\">"
                    + "</form></body></html>");
            return;
        }
        pending.user = name.trim();
        pending.verifier = UUID.randomUUID().toString().substring(0, 8);
        String callback = pending.callback;
        if (callback == null || "oob".equals(callback)) {
            request.send(200, "text/html", "<html><body><p>PIN</p><code>" + pending.verifier + "</code></body></html>");
            return;
        }
        request.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token
                + "&oauth_verifier=" + pending.verifier);
    }

    /** Issues an access token for the user. */
    private void grant(PlatformServer.Request request, String user) throws IOException {
        String token = id(user) + "-" + UUID.randomUUID();
        accessTokens.put(token, user);
        form(request, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=" + id(user)
                + "&screen_name=" + encode(user));
    }

    /**
     * A media provider's upload: the image is kept if the OAuth Echo credentials (a header, or the
     * verify_url parameter) name a known access token, and its address is answered as that
     * provider's client reads it.
     */
    private void upload(PlatformServer.Request request) throws IOException {
        StringBuilder echo = new StringBuilder();
        for (String name : new String[] {"X-Verify-Credentials-Authorization", "X-OAUTH-AUTHORIZATION"}) {
            echo.append(request.exchange.getRequestHeaders().getFirst(name)).append(' ');
        }
        echo.append(java.net.URLDecoder.decode(String.valueOf(request.param("verify_url")), StandardCharsets.UTF_8));
        java.util.regex.Matcher token = java.util.regex.Pattern.compile("oauth_token=\"?([^\"&,\\s]+)").matcher(echo);
        String user = token.find() ? accessTokens.get(java.net.URLDecoder.decode(token.group(1), StandardCharsets.UTF_8))
                : null;
        if (user == null || request.files.size() != 1) {
            request.send(401, "text/plain", "not authorized or no media");
            return;
        }
        String id = user + "-" + sequence.incrementAndGet();
        media.put(id, request.files.values().iterator().next());
        boolean https = request.exchange instanceof com.sun.net.httpserver.HttpsExchange;
        String url = (https ? "https://" : "http://") + request.host + "/media/" + id;
        switch (request.path) {
        case "/2.0/upload.json":
            request.send(200, "application/json", JSON.encode(Map.of("media", Map.of("mediaurl", url))));
            break;
        case "/api/upload":
            request.send(200, "text/xml", "<rsp stat=\"ok\"><mediaurl>" + url + "</mediaurl></rsp>");
            break;
        case "/api/upload.aspx":
            request.send(200, "text/xml", "<Image><Status>OK</Status><MediaUrl>" + url + "</MediaUrl></Image>");
            break;
        case "/2/upload.xml":
            request.send(200, "text/xml", "<response status=\"ok\"><mediaurl>" + url + "</mediaurl></response>");
            break;
        case "/api/uploadAndPost":
            request.send(200, "text/xml", "<rsp status=\"ok\"><mediaurl>" + url + "</mediaurl></rsp>");
            break;
        default:
            request.send(200, "application/json", JSON.encode(Map.of("url", url)));
            break;
        }
    }

    private long id(String user) {
        return ids.computeIfAbsent(user, k -> 1000 + sequence.incrementAndGet());
    }

    private Map<String, Object> user(String name) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id(name));
        user.put("name", name);
        user.put("screen_name", name);
        // Twitter gives the time the account was made, but here created_at is the time of this
        // call, so it changes from one answer to the next.
        user.put("created_at", date());
        user.put("followers_count", follows.values().stream().filter(s -> s.contains(name)).count());
        user.put("friends_count", follows.getOrDefault(name, Set.of()).size());
        return user;
    }

    /** The OAuth parameters: those of the "Authorization: OAuth k="v", ..." header, then the request's. */
    private static Map<String, String> oauth(PlatformServer.Request request) {
        Map<String, String> params = new LinkedHashMap<>(request.params);
        String header = request.exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            for (String pair : header.substring("OAuth ".length()).split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String value = pair.substring(eq + 1).trim().replace("\"", "");
                    params.put(pair.substring(0, eq).trim(),
                            java.net.URLDecoder.decode(value, StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String date() {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date());
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static void form(PlatformServer.Request request, String body) throws IOException {
        request.send(200, "text/plain", body);
    }

    private static void json(PlatformServer.Request request, Object body) throws IOException {
        request.send(200, "application/json", JSON.encode(body));
    }
}
