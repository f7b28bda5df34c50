/*
 * Holds an access token and its expiry time, and tells whether the token can still be used.
 */
package jp.melvoza.amebasp.common.oauth;

/**
 * OAuthアクセストークン.
 */
public class MelvozaOAuthToken {

    private final String accessToken;

    private final long expiresAt;

    /**
     * @param accessToken アクセストークン
     * @param expiresAt 有効期限 (ミリ秒、0 は無期限)
     */
    public MelvozaOAuthToken(final String accessToken, final long expiresAt) {
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * トークンがあり、有効期限内の場合に true を返す.
     */
    public boolean isAvailable() {
        // An expiresAt of 0 means no expiry; otherwise, e.g. with expiresAt 5000, the token is
        // usable at 4999 ms but not at 5000, and a null token is never usable.
        return accessToken != null && (expiresAt == 0 || System.currentTimeMillis() < expiresAt);
    }
}
