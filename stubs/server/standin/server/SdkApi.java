/*
 * The platform stand-in's answers to SDK calls the app itself does not make: the activity
 * server (activity.platform.example "api/activity/..."), image registration ("api/image/user/"
 * and "api/miscImage/user/", multipart; the stored image is served back under "/images/"), and
 * messages between users ("api/message/..."). Answers are computed from what it stored.
 */
package standin.server;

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

import net.arnx.jsonic.JSON;

final class SdkApi {

    private static final int PAGE = 10;

    private final PlatformServer server;

    /** activity entries, newest last: melvozaId, gameId, entry, activityTimestamp */
    private final List<Map<String, String>> activities = new CopyOnWriteArrayList<>();
    /** image id -> bytes */
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** messages, oldest first: messageCode, fromMelvozaId, toMelvozaId, title, body */
    private final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();
    private final AtomicLong sequence = new AtomicLong();

    SdkApi(PlatformServer server) {
        this.server = server;
    }

    boolean handle(PlatformServer.Request request) throws IOException {
        String path = request.path;
        if (path.startsWith("/images/")) {
            byte[] image = images.get(path.substring("/images/".length()));
            if (image == null) {
                request.send(404, "text/plain", "no image");
            } else {
                request.send(200, "application/octet-stream", image);
            }
            return true;
        }
        switch (path) {
        case "/api/activity/getActivity.json":
            json(request, page(request, "melvozaId", "gameEntryList"));
            return true;
        case "/api/activity/getGameActivity.json":
            json(request, page(request, "gameId", "userEntryList"));
            return true;
        default:
            break;
        }
        if (!path.startsWith("/api/image/") && !path.startsWith("/api/miscImage/") && !path.startsWith("/api/message/")
                && !path.startsWith("/api/activity/")) {
            return false;
        }
        String user = request.userOr401(server);
        if (user == null) {
            return true;
        }
        switch (path) {
        case "/api/activity/addActivity.json": {
            Map<String, String> activity = new LinkedHashMap<>();
            activity.put("melvozaId", user);
            activity.put("gameId", request.param("gameId"));
            activity.put("entry", request.param("entry"));
            activity.put("activityTimestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(server.now())));
            activities.add(activity);
            json(request, Map.of("melvozaId", user, "activityTimestamp", activity.get("activityTimestamp")));
            return true;
        }
        case "/api/image/user/registImage/json":
        case "/api/miscImage/user/registImage/json": {
            if (request.files.size() != 1) {
                request.send(400, "application/json", "{\"error\":\"one image is needed\"}");
                return true;
            }
            String id = user + "-" + sequence.incrementAndGet();
            images.put(id, request.files.values().iterator().next());
            String url = "http://" + request.host + "/images/" + id;
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("imageId", id);
            result.put("imageUrl", url);
            if (path.startsWith("/api/miscImage/")) {
                result.put("thumbnailUrl", url + "?w=" + request.param("thumbWidth") + "&h=" + request.param("thumbHeight"));
            }
            json(request, result);
            return true;
        }
        case "/api/message/sendMessage/json": {
            if (!server.users.containsKey(String.valueOf(request.param("toMelvozaId")))) {
                request.send(400, "application/json", "{\"error\":\"unknown recipient\"}");
                return true;
            }
            Map<String, String> message = new LinkedHashMap<>();
            message.put("messageCode", "M" + sequence.incrementAndGet());
            message.put("fromMelvozaId", user);
            message.put("toMelvozaId", request.param("toMelvozaId"));
            message.put("title", request.param("title"));
            message.put("body", request.param("body"));
            messages.add(message);
            json(request, Map.of("message", Map.of("messageCode", message.get("messageCode"))));
            return true;
        }
        case "/api/message/user/getReceivedList/json": {
            List<Map<String, String>> received = new ArrayList<>();
            for (Map<String, String> message : messages) {
                if (user.equals(message.get("toMelvozaId"))) {
                    received.add(0, Map.of("messageCode", message.get("messageCode"),
                            "fromMelvozaId", message.get("fromMelvozaId"), "title", message.get("title")));
                }
            }
            int pageNo = request.param("pageNo") == null ? 1 : Integer.parseInt(request.param("pageNo"));
            int from = Math.min(received.size(), (pageNo - 1) * PAGE);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("pageNo", String.valueOf(pageNo));
            result.put("existsPrevPage", String.valueOf(pageNo > 1));
            result.put("existsNextPage", String.valueOf(from + PAGE < received.size()));
            result.put("list", received.subList(from, Math.min(received.size(), from + PAGE)));
            json(request, Map.of("messageResult", result));
            return true;
        }
        case "/api/message/user/getReceivedDetail/json":
            for (Map<String, String> message : messages) {
                if (message.get("messageCode").equals(request.param("messageCode"))
                        && user.equals(message.get("toMelvozaId"))) {
                    Map<String, String> detail = new LinkedHashMap<>(message);
                    detail.remove("toMelvozaId");
                    json(request, Map.of("messageResult", detail));
                    return true;
                }
            }
            request.send(404, "application/json", "{\"error\":\"no such message\"}");
            return true;
        default:
            return false;
        }
    }

    /** The activities whose KEY is the request's, newest first, at its offset and limit, as LIST. */
    private Map<String, Object> page(PlatformServer.Request request, String key, String list) {
        String value = request.param(key);
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> activity : activities) {
            if (value != null && value.equals(activity.get(key))) {
                found.add(0, activity);
            }
        }
        int limit = request.param("limit") == null ? PAGE : Integer.parseInt(request.param("limit"));
        int from = request.param("offset") == null ? 0 : Integer.parseInt(request.param("offset"));
        from = Math.min(found.size(), Math.max(0, from));
        int to = Math.min(found.size(), from + limit);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(key, value);
        result.put(list, new ArrayList<>(found.subList(from, to)));
        result.put("nextPage", to < found.size());
        return result;
    }

    private static void json(PlatformServer.Request request, Object body) throws IOException {
        request.send(200, "application/json", JSON.encode(body));
    }
}
