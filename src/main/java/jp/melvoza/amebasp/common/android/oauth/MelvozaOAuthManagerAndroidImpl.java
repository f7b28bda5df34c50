/*
 * Implements the OAuth manager on Android: it trades an authorization code for an access token,
 * keeps the token, its expiry and the user ID in a private SharedPreferences file, and sends GET,
 * POST and multipart requests over HttpURLConnection. Each request is packed into a request info
 * object and run on a shared cached thread pool. In send, the code checks connectivity and loads
 * the stored token. When an authorized request has no usable token, or the server answers 401,
 * send parks the request in the holder and opens the login screen. Otherwise the request's
 * converter turns the response into a result, which a main-looper Handler delivers to the
 * listener.
 */
package jp.melvoza.amebasp.common.android.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.melvoza.amebasp.common.android.util.NetworkUtil;
import jp.melvoza.amebasp.common.android.util.SpLog;
import jp.melvoza.amebasp.common.exception.BadResponseCodeException;
import jp.melvoza.amebasp.common.exception.OfflineServerCallException;
import jp.melvoza.amebasp.common.exception.ServerCallException;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthReponseConverter;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestInfo;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestInfoHolder;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthToken;

import net.arnx.jsonic.JSON;

/**
 * Android 向け OAuth 管理クラス.
 * <p>
 * HTTP はワーカースレッドで送り、リクエストのリスナは UI スレッドで呼ぶ. login の onSuccess だけは
 * ワーカースレッドで呼ぶ (その中で後続のリクエスト結果を待つ呼び出し元があるため).
 * トークンと Melvoza ID は SharedPreferences に保存し、インスタンスや再起動をまたいで使う.
 */
public class MelvozaOAuthManagerAndroidImpl implements MelvozaOAuthManager {

    /**
     * Log tag passed to SpLog when a request fails with an I/O error.
     */
    private static final String TAG = MelvozaOAuthManagerAndroidImpl.class.getSimpleName();

    /** ログイン画面のリクエストコード (MelvozaOAuthClientActivity が受け取る) */
    static final int LOGIN_REQUEST_CODE = 123454321;

    /**
     * The token, its expiry and the user ID live only in this preferences file under the three
     * keys below. setOAuthTokenByCode writes them, and getOAuthToken and getLoginUserMelvozaId
     * read them, so they persist across instances and restarts.
     */
    private static final String PREFERENCES_NAME = "melvoza_oauth";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    /**
     * Holds an absolute time in epoch milliseconds, not the seconds left; it is 0 when the token
     * response had no expires_in.
     */
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_MELVOZA_ID = "melvoza_id";

    /**
     * Both timeouts are in milliseconds: 15 s to connect and 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * Static, so every manager instance shares it; a cached pool starts a new thread when none is
     * idle, so requests run concurrently and may finish in any order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Activity activity;

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * worker thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Defaults come from the constants class; setOAuthClientInfo replaces all three, and the
     * current values feed the authorize URL, the code exchange and the login screen extras.
     */
    private String clientId = MelvozaOAuthConst.MELVOZA_CLIENT_ID;
    private String clientSecret = MelvozaOAuthConst.MELVOZA_CLIENT_SECRET;
    private String scope = MelvozaOAuthConst.MELVOZA_SCOPE;

    public MelvozaOAuthManagerAndroidImpl(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setOAuthClientInfo(final String clientId, final String clientSecret, final String scope) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
    }

    @Override
    public String getOAuthAuthorizeURL() {
        // Each value is URL-encoded, and a null client id or scope becomes an empty parameter
        // through encode; for example, a scope of "a b" is sent as "a+b".
        return MelvozaOAuthConst.OAUTH_SERVER_URL + "authorize?client_id=" + encode(clientId)
                + "&response_type=code&scope=" + encode(scope);
    }

    @Override
    public void setOAuthTokenByCode(final String code) throws Exception {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("grant_type", "authorization_code");
        params.put("code", code);
        params.put("client_id", clientId);
        params.put("client_secret", clientSecret);
        // A null token means no Authorization header is sent; execute throws for any non-2xx
        // status, so nothing is stored unless the exchange succeeded.
        final String body = execute(MelvozaOAuthConst.OAUTH_SERVER_URL + "token", "POST", null, params, null);
        final Map<String, Object> json = JSON.decode(body);
        final Object expiresIn = json.get("expires_in");
        // expires_in counts seconds and is read through toString, so a JSON number or string both
        // parse. For example, 3600 received at time T ms stores T + 3,600,000, and a missing value
        // stores 0.
        final long expiresAt = expiresIn == null ? 0
                : System.currentTimeMillis() + Long.parseLong(expiresIn.toString()) * 1000;
        // All three values go in one synchronous commit, so the token, expiry and ID are replaced
        // together.
        getPreferences().edit()
                .putString(KEY_ACCESS_TOKEN, (String) json.get("access_token"))
                .putLong(KEY_EXPIRES_AT, expiresAt)
                .putString(KEY_MELVOZA_ID, (String) json.get("melvozaId"))
                .commit();
    }

    @Override
    public void sendRequest(final MelvozaOAuthRequestInfo requestInfo) {
        EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                // A login-only request has no URL to fetch, so its listener gets onSuccess(null)
                // directly on this worker thread rather than through the handler.
                if (requestInfo.method == MelvozaOAuthRequestInfo.METHOD_LOGIN) {
                    requestInfo.listener.onSuccess(null);
                } else {
                    send(requestInfo);
                }
            }
        });
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void callListenerOnFailure(final MelvozaOAuthRequestListener listener, final Throwable exception) {
        // A null listener is ignored, so a request may be sent without one. Otherwise the call is
        // posted to the UI thread and this method returns before the listener runs.
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                listener.onFailure(exception);
            }
        });
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public void callListenerOnSuccess(final MelvozaOAuthRequestListener listener, final Object result) {
        // Same posting rule as the failure path. The raw listener type lets callers hand over a
        // result without knowing its type parameter.
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
    }

    @Override
    public <T> void sendGetRequest(final String url, final Map<String, String> params,
            final MelvozaOAuthRequestListener<T> listener, final MelvozaOAuthReponseConverter<T> converter) {
        // Each send method differs only in its method code, whether the stored token is attached,
        // and whether files are passed; all of them queue through sendRequest.
        sendRequest(createRequestInfo(MelvozaOAuthRequestInfo.METHOD_GET, true, url, params, null, listener, converter));
    }

    @Override
    public <T> void sendGetRequestWithoutAuthority(final String url, final Map<String, String> params,
            final MelvozaOAuthRequestListener<T> listener, final MelvozaOAuthReponseConverter<T> converter) {
        // With authorized false, no token is attached and a 401 reaches onFailure instead of
        // starting a login.
        sendRequest(createRequestInfo(MelvozaOAuthRequestInfo.METHOD_GET, false, url, params, null, listener, converter));
    }

    @Override
    public <T> void sendPostRequest(final String url, final Map<String, String> params,
            final MelvozaOAuthRequestListener<T> listener, final MelvozaOAuthReponseConverter<T> converter) {
        sendRequest(createRequestInfo(MelvozaOAuthRequestInfo.METHOD_POST, true, url, params, null, listener, converter));
    }

    @Override
    public <T> void sendMultipartRequestByInputStream(final String url, final Map<String, String> params,
            final Map<String, InputStream> files, final MelvozaOAuthRequestListener<T> listener,
            final MelvozaOAuthReponseConverter<T> converter) {
        // The file streams are read to the end and closed while the body is built on the worker
        // thread.
        sendRequest(createRequestInfo(MelvozaOAuthRequestInfo.METHOD_MULTIPART, true, url, params, files, listener,
                converter));
    }

    @Override
    public void login(final MelvozaOAuthRequestListener<Void> listener) {
        // With a usable token this only queues the login-only request, so onSuccess(null) arrives
        // on a worker thread; otherwise the login screen opens and the request waits in the
        // holder.
        final MelvozaOAuthRequestInfo info = createRequestInfo(MelvozaOAuthRequestInfo.METHOD_LOGIN, true, null, null,
                null, listener, null);
        if (isAvailableOAuthToken()) {
            sendRequest(info);
        } else {
            startLogin(info);
        }
    }

    @Override
    public String getLoginUserMelvozaId() {
        // Returns null if no ID was ever saved; a 401 clears the token and expiry but leaves this
        // ID in place.
        return getPreferences().getString(KEY_MELVOZA_ID, null);
    }

    @Override
    public boolean isOnline() {
        return NetworkUtil.isConnected(activity);
    }

    @Override
    public boolean isAvailableOAuthToken() {
        return getOAuthToken().isAvailable();
    }

    @Override
    public String getApplicationVersionName() {
        // Returns null when the package lookup fails.
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (final NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public MelvozaOAuthToken getOAuthToken() {
        // Builds a new token object from preferences on each call; a null token with expiry 0
        // comes back when nothing is stored or after a 401 cleared them.
        final SharedPreferences preferences = getPreferences();
        return new MelvozaOAuthToken(preferences.getString(KEY_ACCESS_TOKEN, null),
                preferences.getLong(KEY_EXPIRES_AT, 0));
    }

    private SharedPreferences getPreferences() {
        return activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private MelvozaOAuthRequestInfo createRequestInfo(final int method, final boolean authorized, final String url,
            final Map<String, String> params, final Map<String, InputStream> files,
            final MelvozaOAuthRequestListener<?> listener, final MelvozaOAuthReponseConverter<?> converter) {
        // oauthManager is set to this manager, so whoever later holds the info can reach the
        // manager that made it.
        final MelvozaOAuthRequestInfo info = new MelvozaOAuthRequestInfo();
        info.oauthManager = this;
        info.method = method;
        info.authorized = authorized;
        info.url = url;
        info.params = params;
        info.files = files;
        info.listener = listener;
        info.converter = converter;
        return info;
    }

    /**
     * リクエストを保持してログイン画面を開く. 結果は MelvozaOAuthClientActivity が受け取る.
     */
    private void startLogin(final MelvozaOAuthRequestInfo info) {
        // The info carries listeners and streams, so it stays in the process-wide holder and the
        // Intent carries only its numeric ID, along with the current client info for the login
        // screen.
        final long requestID = MelvozaOAuthRequestInfoHolder.getInstance().put(info);
        final Intent intent = new Intent(activity, MelvozaOAuthLoginActivity.class);
        intent.putExtra("requestID", requestID);
        intent.putExtra("clientId", clientId);
        intent.putExtra("clientSecret", clientSecret);
        intent.putExtra("scope", scope);
        // startActivityForResult must run on the UI thread, while send calls startLogin from
        // workers; runOnUiThread posts the call, or runs it at once when already on the UI thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // LOGIN_REQUEST_CODE marks this result in the activity's onActivityResult.
                activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
            }
        });
    }

    /**
     * ワーカースレッドでリクエストを送り、結果をリスナに渡す.
     */
    @SuppressWarnings("unchecked")
    private void send(final MelvozaOAuthRequestInfo info) {
        // The offline check comes first, so no token lookup or login starts without a network; the
        // listener gets an OfflineServerCallException, a subtype of ServerCallException.
        if (!isOnline()) {
            callListenerOnFailure(info.listener, new OfflineServerCallException("Network is offline."));
            return;
        }
        String token = null;
        // If an authorized request has no usable token, it is parked and the login screen opens
        // instead of a failure, and the listener hears nothing until that request is sent again.
        if (info.authorized) {
            final MelvozaOAuthToken oauthToken = getOAuthToken();
            if (!oauthToken.isAvailable()) {
                startLogin(info);
                return;
            }
            token = oauthToken.getAccessToken();
        }
        // Both POST and multipart use POST. Files are passed only for multipart, so a plain POST
        // sends a form body even if files were set.
        final String method = info.method == MelvozaOAuthRequestInfo.METHOD_GET ? "GET" : "POST";
        final Object result;
        try {
            final String body = execute(info.url, method, token, info.params,
                    info.method == MelvozaOAuthRequestInfo.METHOD_MULTIPART ? info.files : null);
            // With no converter the listener receives null on success. An exception from the
            // converter falls to the generic catch and becomes onFailure.
            result = info.converter == null ? null : info.converter.convert(body);
        } catch (final BadResponseCodeException e) {
            // A 401 is found by the status number in the message execute builds, as in "Bad
            // response code: 401". Only for authorized requests are the token and expiry removed
            // before login starts again; any other status goes to onFailure.
            if (info.authorized && e.getMessage().contains(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED))) {
                // トークンが無効になったのでログインし直してから再送する
                getPreferences().edit().remove(KEY_ACCESS_TOKEN).remove(KEY_EXPIRES_AT).commit();
                startLogin(info);
            } else {
                callListenerOnFailure(info.listener, e);
            }
            return;
        } catch (final IOException e) {
            SpLog.d(TAG, "request failed: " + info.url, e);
            // The listener gets a ServerCallException whose message is e.toString(), not the
            // IOException itself; the full exception goes only to the debug log.
            callListenerOnFailure(info.listener, new ServerCallException(e.toString()));
            return;
        } catch (final Exception e) {
            // Any other exception, including a converter's, reaches onFailure unchanged.
            callListenerOnFailure(info.listener, e);
            return;
        }
        // Reached only after execute and convert both succeed, since every catch branch returns.
        callListenerOnSuccess(info.listener, result);
    }

    /**
     * HTTP リクエストを送り、成功時のレスポンス本文を返す. 2xx 以外は BadResponseCodeException.
     */
    private static String execute(final String url, final String method, final String token,
            final Map<String, String> params, final Map<String, InputStream> files)
            throws IOException, BadResponseCodeException {
        // The query is built for every method: appended to the URL for GET, used as the form body
        // for a plain POST, and ignored for multipart, which encodes params itself.
        final String query = toQuery(params);
        final boolean get = "GET".equals(method);
        // Uses "?" or "&" depending on whether the URL already has a query; for example, "h/p?x=1"
        // with {a=b} becomes "h/p?x=1&a=b". An empty query leaves the URL unchanged.
        final String target = get && query.length() > 0 ? url + (url.indexOf('?') < 0 ? "?" : "&") + query : url;
        final HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(method);
            // A Bearer header is sent only when a token is given; the code exchange and
            // unauthorized requests pass null.
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // For POST the whole body is built in memory before writing, and the Content-Type
            // depends on whether a files map is present.
            if (!get) {
                connection.setDoOutput(true);
                final byte[] body;
                if (files == null) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    body = query.getBytes("UTF-8");
                } else {
                    // A random UUID serves as the boundary so that it is unlikely to occur inside
                    // any part's content.
                    final String boundary = UUID.randomUUID().toString();
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    body = toMultipart(boundary, params, files);
                }
                final OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // getResponseCode waits for the status line. For any status outside 200–299 the error
            // body is not read, and the status number goes into the exception message that send
            // checks for 401.
            final int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new BadResponseCodeException("Bad response code: " + status);
            }
            // The response is decoded as UTF-8 whatever charset the server declares.
            return new String(readAll(connection.getInputStream()), "UTF-8");
        } finally {
            // Runs on both the success and the exception paths.
            connection.disconnect();
        }
    }

    /**
     * Entries with a null value are skipped, and keys and values are URL-encoded in the map's
     * iteration order. For example, {a="x y", b=null} gives "a=x+y", and a null map gives "".
     */
    private static String toQuery(final Map<String, String> params) {
        final StringBuilder query = new StringBuilder();
        if (params != null) {
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            }
        }
        return query.toString();
    }

    /**
     * execute sends a null files map as a form POST, so files is never null here. Each non-null
     * param becomes a text part, each file becomes an octet-stream part whose name and filename
     * are both its key, and the closing boundary ends with "--".
     */
    private static byte[] toMultipart(final String boundary, final Map<String, String> params,
            final Map<String, InputStream> files) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (params != null) {
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
            }
        }
        // readAll reads each stream to its end and closes it. An IOException from one stream stops
        // the build and leaves the later streams unread.
        for (final Map.Entry<String, InputStream> entry : files.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"; filename=\"" + entry.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes("UTF-8"));
            out.write(readAll(entry.getValue()));
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    /**
     * Reads in 8 KB chunks until read returns -1, then closes the stream; an empty stream yields a
     * zero-length array.
     */
    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) >= 0) {
            out.write(buffer, 0, length);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * A null value becomes "" and spaces become "+". Java always supports UTF-8, so the catch does
     * not fire in practice.
     */
    private static String encode(final String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
