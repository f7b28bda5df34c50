/*
 * REST part of the platform stand-in (PLATFORM_SERVER_URL + "api/..."): gold (billing stand-in,
 * answers unpaid), sp-points, profiles, pigg users and faces, Now posts, server time, the
 * usage log and the app's version file. Answers are computed from what it stored, API answers
 * wrapped as {"data": ...}; an API request without a known token gets 401.
 */
package standin.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import net.arnx.jsonic.JSON;

final class PlatformApi {

    private final PlatformServer server;

    /** melvozaId -> gold balance (0 unless test code credits it) */
    final Map<String, Integer> gold = new ConcurrentHashMap<>();
    /** gold history id -> its draw (user, points, state) */
    private final Map<String, GoldHistory> histories = new ConcurrentHashMap<>();
    private final AtomicLong historySeq = new AtomicLong();
    /** melvozaId -> sp-point ("spcoin") total */
    private final Map<String, Integer> points = new ConcurrentHashMap<>();
    /** melvozaId -> pigg gender (1 male, 2 female) of users who made a pigg */
    final Map<String, Integer> piggs = new ConcurrentHashMap<>();
    /** melvozaId -> Now posts */
    final Map<String, List<String>> nowPosts = new ConcurrentHashMap<>();
    /** usage log lines, as sent */
    final List<Map<String, String>> log = new CopyOnWriteArrayList<>();

    private static final class GoldHistory {
        final String user;
        int drawn;
        String state = "open";

        GoldHistory(String user) {
            this.user = user;
        }
    }

    PlatformApi(PlatformServer server) {
        this.server = server;
    }

    boolean handle(PlatformServer.Request request) throws IOException {
        String path = request.path;
        if (path.equals("/api/time/getServerTime/xml")) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(server.now()));
            request.send(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                    + "<response><serverTime>" + now + "</serverTime></response>");
            return true;
        }
        if (path.equals("/ranking/txt/coinplaza/ver.txt")) {
            request.send(200, "text/plain", server.versionName + "\n");
            return true;
        }
        if (path.equals("/api/log")) {
            log.add(new LinkedHashMap<>(request.params));
            request.send(200, "text/plain", "OK");
            return true;
        }
        if (path.startsWith("/face/")) {
            face(request, path.substring("/face/".length()));
            return true;
        }
        if (path.startsWith("/fromapp/create")) {
            createPigg(request);
            return true;
        }
        if (!path.startsWith("/api/")) {
            return false;
        }
        String user = request.userOr401(server);
        if (user == null) {
            return true;
        }
        switch (path) {
        case "/api/profile/user/getProfile/json":
            data(request, profile(user));
            return true;
        case "/api/profile/getProfiles/json": {
            List<Object> profiles = new ArrayList<>();
            for (String id : request.param("melvozaIds").split(",")) {
                if (server.users.containsKey(id)) {
                    profiles.add(profile(id));
                }
            }
            data(request, profiles);
            return true;
        }
        case "/api/gold/user/getTotalPoint/json":
            data(request, Map.of("point", gold.getOrDefault(user, 0), "melvozaId", user));
            return true;
        case "/api/gold/draw/getHistoryId/json": {
            String id = "H" + historySeq.incrementAndGet();
            histories.put(id, new GoldHistory(user));
            data(request, Map.of("historyId", id));
            return true;
        }
        case "/api/gold/drawPoint/json":
            drawGold(request, user);
            return true;
        case "/api/gold/draw/cancelHistory/json":
            cancelGold(request, user);
            return true;
        case "/api/sppoint/user/getTotalActivityPoint/json":
            data(request, pointResult(200, user));
            return true;
        case "/api/sppoint/user/addUserActivityPoint/json":
            points.merge(user, Integer.parseInt(request.param("point")), Integer::sum);
            data(request, pointResult(200, user));
            return true;
        case "/api/sppoint/user/drawUserActivityPoint/json":
            drawPoints(request, user);
            return true;
        case "/api/pigg/getUser/json": {
            Integer gender = piggs.get(request.param("melvozaId"));
            data(request, Map.of("gender", gender == null ? 0 : gender, "existpigg", gender == null ? 0 : 1));
            return true;
        }
        case "/api/pigg/getImageFace/json":
            faceUrl(request);
            return true;
        case "/api/now/postNow/json":
            if (request.param("message") == null || request.param("message").trim().isEmpty()) {
                request.send(400, "application/json", "{\"error\":\"message is empty\"}");
                return true;
            }
            nowPosts.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(request.param("message"));
            data(request, null);
            return true;
        default:
            return false;
        }
    }

    List<String> goldHistory(String melvozaId) {
        List<String> states = new ArrayList<>();
        for (long i = 1; i <= historySeq.get(); i++) {
            GoldHistory history = histories.get("H" + i);
            if (history != null && history.user.equals(melvozaId)) {
                states.add(history.state);
            }
        }
        return states;
    }

    private Map<String, Object> profile(String melvozaId) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("melvozaId", melvozaId);
        profile.put("nickname", server.users.get(melvozaId));
        return profile;
    }

    private synchronized void drawGold(PlatformServer.Request request, String user) throws IOException {
        GoldHistory history = histories.get(request.param("historyId"));
        int point = Integer.parseInt(request.param("point"));
        int balance = gold.getOrDefault(user, 0);
        if (history == null || !history.user.equals(user) || !"open".equals(history.state)) {
            request.send(400, "application/json", "{\"error\":\"bad history\"}");
        } else if (point <= 0 || point > balance) {
            request.send(400, "application/json", "{\"error\":\"not enough gold\"}");
        } else {
            gold.put(user, balance - point);
            history.drawn = point;
            history.state = "drawn";
            data(request, Map.of("drawPoint", point));
        }
    }

    private synchronized void cancelGold(PlatformServer.Request request, String user) throws IOException {
        GoldHistory history = histories.get(request.param("historyId"));
        if (history == null || !history.user.equals(user) || "cancelled".equals(history.state)) {
            request.send(400, "application/json", "{\"error\":\"bad history\"}");
            return;
        }
        gold.merge(user, history.drawn, Integer::sum);
        history.drawn = 0;
        history.state = "cancelled";
        data(request, Map.of("historyId", request.param("historyId"), "state", history.state));
    }

    private synchronized void drawPoints(PlatformServer.Request request, String user) throws IOException {
        int point = Integer.parseInt(request.param("point"));
        int total = points.getOrDefault(user, 0);
        if (point > total) {
            data(request, pointResult(403, user));
            return;
        }
        points.put(user, total - point);
        data(request, pointResult(200, user));
    }

    private Map<String, Object> pointResult(int status, String user) {
        return Map.of("statusCode", status, "melvozaId", user, "point", points.getOrDefault(user, 0));
    }

    /** The pigg creation page: a form choosing the gender; sending it makes the pigg. */
    private void createPigg(PlatformServer.Request request) throws IOException {
        String melvozaId = request.param("melvozaId");
        String gender = request.param("gender");
        if (gender != null && melvozaId != null && server.users.containsKey(melvozaId)) {
            piggs.put(melvozaId, "2".equals(gender) ? 2 : 1);
            request.send(200, "text/html", "<html><body>created</body></html>");
            return;
        }
        request.send(200, "text/html", "<html><body><form method=\"post\" action=\"/fromapp/create\">"
                + "<input type=\"hidden\" name=\"melvozaId\" value=\"" + (melvozaId == null ? "" : melvozaId) + "\">"
                + "<button name=\"gender\" value=\"1\">male</button><button name=\"gender\" value=\"2\">female</button>"
                + "</form></body></html>");
    }

    private void faceUrl(PlatformServer.Request request) throws IOException {
        String melvozaId = request.param("melvozaId");
        if (!piggs.containsKey(melvozaId)) {
            request.send(404, "application/json", "{\"error\":\"no pigg\"}");
            return;
        }
        String action = request.param("action");
        data(request, "http://pigg.example/face/" + melvozaId + "/" + request.param("size") + "/"
                + (action == null ? "default" : action) + ".png");
    }

    /** A face image: a square of the asked size, coloured by the pigg's gender and the expression. */
    private void face(PlatformServer.Request request, String rest) throws IOException {
        String[] parts = rest.split("/");
        Integer gender = parts.length == 3 ? piggs.get(parts[0]) : null;
        if (gender == null) {
            request.send(404, "text/plain", "no pigg");
            return;
        }
        int size = Integer.parseInt(parts[1]);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Color base = gender == 2 ? new Color(240, 120, 160) : new Color(80, 160, 240);
        int shade = Math.floorMod(parts[2].hashCode(), 60);
        int rgb = new Color(base.getRed(), Math.max(0, base.getGreen() - shade), base.getBlue()).getRGB();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        request.send(200, "image/png", png.toByteArray());
    }

    private static void data(PlatformServer.Request request, Object data) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("data", data);
        request.send(200, "application/json", JSON.encode(body));
    }
}
