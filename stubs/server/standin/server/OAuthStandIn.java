/*
 * Sign-in stand-in of the platform server: the authorize form, the redirect to the success page
 * with a code, and the token endpoint that trades the code for an access token and melvozaId.
 * Any name signs in as the user of that name.
 */
package standin.server;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.arnx.jsonic.JSON;

final class OAuthStandIn {

    /**
     * expires_in always says 3600 seconds, but no token here lapses then; tokens last until
     * PlatformServer.expireTokens clears them.
     */
    private static final long EXPIRES_IN = 3600;

    private final PlatformServer server;

    /** authorization code -> melvozaId, each code used once */
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    OAuthStandIn(PlatformServer server) {
        this.server = server;
    }

    boolean handle(PlatformServer.Request request) throws IOException {
        String method = request.exchange.getRequestMethod();
        switch (request.path) {
        case "/authorize":
            if ("POST".equals(method)) {
                signIn(request);
            } else {
                request.send(200, "text/html", form(request.param("client_id"), request.param("scope")));
            }
            return true;
        case "/static/connect_authorize_success.html":
            request.send(200, "text/html", "<html><body>OK</body></html>");
            return true;
        case "/token":
            token(request);
            return true;
        default:
            return false;
        }
    }

    private static String form(String clientId, String scope) {
        return "<html><body><form method=\"post\" action=\"/authorize\">"
                + "<input type=\"hidden\" name=\"client_id\" value=\"" + escape(clientId) + "\">"
                + "<input type=\"hidden\" name=\"scope\" value=\"" + escape(scope) + "\">"
                + "<input type=\"text\" name=\"name\"><input type=\"submit\" value=\"login\">"
                + "</form></body></html>";
    }

    private void signIn(PlatformServer.Request request) throws IOException {
        String name = request.param("name");
        if (name == null || name.trim().isEmpty()) {
            request.send(200, "text/html", form(request.param("client_id"), request.param("scope")));
            return;
        }
        name = name.trim();
        server.users.putIfAbsent(name, name);
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, name);
        request.redirect("http://" + request.host + "/static/connect_authorize_success.html?code=" + code);
    }

    /**
     * Unlike an OAuth 2.0 token endpoint, this one checks no grant_type, client secret or
     * redirect_uri: an issued, unused code plus any client_id gets a token.
     */
    private void token(PlatformServer.Request request) throws IOException {
        String code = request.param("code");
        String melvozaId = code == null ? null : codes.remove(code);
        if (melvozaId == null || request.param("client_id") == null) {
            request.send(400, "application/json", "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        server.tokens.put(token, melvozaId);
        request.send(200, "application/json", JSON.encode(Map.of("access_token", token, "token_type", "bearer",
                "expires_in", EXPIRES_IN, "melvozaId", melvozaId)));
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
