/*
 * Events stand-in (events.service.example and stg-events.service.example, "/events-sp/..."):
 * the event count per game (plain text), the session login with the platform token in the
 * "atoken" header (the session id in the body and as a cookie), logout, and the event list,
 * my-page and stamp-list pages (HTML). Events exist only as test code adds them; nobody has
 * stamps yet. It is not the real service.
 */
package standin.server;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class EventsStandIn {

    private static final String BASE = "/events-sp/";

    private final PlatformServer server;

    /** game id -> titles of its events */
    private final Map<String, List<String>> events = new ConcurrentHashMap<>();

    /** session id -> melvozaId */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /** When set, the session login answers 500. */
    volatile boolean failing;

    /** While not null and closed, session logins wait for it to open. */
    volatile java.util.concurrent.CountDownLatch held;

    /** Logout requests received. */
    final java.util.concurrent.atomic.AtomicInteger logouts = new java.util.concurrent.atomic.AtomicInteger();

    EventsStandIn(PlatformServer server) {
        this.server = server;
    }

    boolean handle(PlatformServer.Request request) throws IOException {
        if (!request.path.startsWith(BASE)) {
            return false;
        }
        String path = request.path.substring(BASE.length());
        if (path.startsWith("event/infoevent/get/count/")) {
            String game = path.substring("event/infoevent/get/count/".length());
            request.send(200, "text/plain", String.valueOf(events.getOrDefault(game, List.of()).size()));
        } else if (path.startsWith("auth/login/")) {
            login(request, path.substring("auth/login/".length()).split("/"));
        } else if (path.equals("auth/logout")) {
            logouts.incrementAndGet();
            String session = session(request);
            if (session != null) {
                sessions.remove(session);
            }
            request.send(200, "text/plain", "OK");
        } else if (path.equals("event")) {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, List<String>> game : events.entrySet()) {
                for (String title : game.getValue()) {
                    list.append("<li>").append(title).append("</li>");
                }
            }
            page(request, "events", "<ul>" + list + "</ul>");
        } else if (path.equals("mypage")) {
            String user = sessions.get(String.valueOf(session(request)));
            page(request, "my page", user == null ? "not signed in" : stamps(user));
        } else if (path.startsWith("mypage/amebauser/get/")) {
            page(request, "stamp book", stamps(path.substring("mypage/amebauser/get/".length()).split("/")[0]));
        } else {
            return false;
        }
        return true;
    }

    private void login(PlatformServer.Request request, String[] ids) throws IOException {
        String token = request.exchange.getRequestHeaders().getFirst("atoken");
        String user = token == null ? null : server.tokens.get(token);
        try {
            if (held != null) {
                held.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failing) {
            request.send(500, "text/plain", "Internal Server Error");
        } else if (user == null || ids.length < 1 || ids[0].isEmpty()) {
            request.send(401, "text/plain", "Unauthorized");
        } else {
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            request.exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
            request.send(200, "text/plain", session);
        }
    }

    private static String stamps(String melvozaId) {
        return "<p>" + melvozaId + ": 0 stamps</p>";
    }

    private static String session(PlatformServer.Request request) {
        String cookies = request.exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (cookie.startsWith("JSESSIONID=")) {
                return cookie.substring("JSESSIONID=".length());
            }
        }
        return null;
    }

    private static void page(PlatformServer.Request request, String title, String body) throws IOException {
        request.send(200, "text/html", "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>");
    }

    /** Adds an event to a game, as the service's staff would. */
    void addEvent(String gameId, String title) {
        events.computeIfAbsent(gameId, k -> new CopyOnWriteArrayList<>()).add(title);
    }
}
