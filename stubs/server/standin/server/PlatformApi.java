/*
 * REST part of the platform stand-in (PLATFORM_SERVER_URL + "api/..."): answers computed from
 * what it stored, each wrapped as {"data": ...}. A request without a known token gets 401.
 */
package standin.server;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.arnx.jsonic.JSON;

final class PlatformApi {

    private final PlatformServer server;

    PlatformApi(PlatformServer server) {
        this.server = server;
    }

    boolean handle(PlatformServer.Request request) throws IOException {
        if (!request.path.startsWith("/api/")) {
            return false;
        }
        String user = request.user(server);
        if (user == null) {
            request.send(401, "application/json", "{\"error\":\"unauthorized\"}");
            return true;
        }
        switch (request.path) {
        case "/api/profile/user/getProfile/json":
            data(request, profile(user));
            return true;
        default:
            return false;
        }
    }

    private Map<String, Object> profile(String melvozaId) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("melvozaId", melvozaId);
        profile.put("nickname", server.users.get(melvozaId));
        return profile;
    }

    private static void data(PlatformServer.Request request, Object data) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("data", data);
        request.send(200, "application/json", JSON.encode(body));
    }
}
