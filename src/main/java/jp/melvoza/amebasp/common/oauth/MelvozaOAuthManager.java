/*
 * Defines how app code configures client info, gets and stores an access token, and sends GET,
 * POST or multipart requests whose response strings a converter turns into results for a listener.
 * A request that needs a token and has none is kept as a request info object and later sent again
 * through sendRequest. The two callListener methods let other code report results to a listener.
 */
package jp.melvoza.amebasp.common.oauth;

import java.io.InputStream;
import java.util.Map;

/**
 * OAuth2.0 の認可とリクエスト送信を管理する.
 */
public interface MelvozaOAuthManager {

    /**
     * 以後のログインとリクエストで使うクライアント情報を設定する.
     */
    void setOAuthClientInfo(String clientId, String clientSecret, String scope);

    /**
     * 認可画面のURL.
     */
    String getOAuthAuthorizeURL();

    /**
     * 認可コードをアクセストークンに交換して保存する.
     */
    void setOAuthTokenByCode(String code) throws Exception;

    /**
     * 保持していたリクエストを送る.
     */
    void sendRequest(MelvozaOAuthRequestInfo requestInfo);

    /**
     * The raw listener type lets code that holds only a request info report a failure without
     * knowing its type parameter.
     */
    @SuppressWarnings("rawtypes")
    void callListenerOnFailure(MelvozaOAuthRequestListener listener, Throwable exception);

    @SuppressWarnings("rawtypes")
    void callListenerOnSuccess(MelvozaOAuthRequestListener listener, Object result);

    <T> void sendGetRequest(String url, Map<String, String> params, MelvozaOAuthRequestListener<T> listener,
            MelvozaOAuthReponseConverter<T> converter);

    <T> void sendGetRequestWithoutAuthority(String url, Map<String, String> params,
            MelvozaOAuthRequestListener<T> listener, MelvozaOAuthReponseConverter<T> converter);

    <T> void sendPostRequest(String url, Map<String, String> params, MelvozaOAuthRequestListener<T> listener,
            MelvozaOAuthReponseConverter<T> converter);

    <T> void sendMultipartRequestByInputStream(String url, Map<String, String> params,
            Map<String, InputStream> files, MelvozaOAuthRequestListener<T> listener,
            MelvozaOAuthReponseConverter<T> converter);

    /**
     * 有効なトークンがあればすぐに、なければログイン画面を経て onSuccess(null) を呼ぶ.
     */
    void login(MelvozaOAuthRequestListener<Void> listener);

    /**
     * ログイン中のユーザーの Melvoza ID. ログインしていない場合は null.
     */
    String getLoginUserMelvozaId();

    /**
     * True when a network connection is active.
     */
    boolean isOnline();

    /**
     * ログイン済みで、アクセストークンが有効期限内の場合に true.
     */
    boolean isAvailableOAuthToken();

    /**
     * The app's version name, or null when it cannot be read.
     */
    String getApplicationVersionName();

    /**
     * Current stored token; call isAvailable on it to know whether it can be used.
     */
    MelvozaOAuthToken getOAuthToken();
}
