/*
 * Base for the platform REST clients; it only keeps the MelvozaOAuthManager that subclasses use to
 * set client info and send requests.
 */
package jp.melvoza.amebasp.common.platform;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;

/**
 * プラットフォーム REST API クライアントの基底クラス.
 */
public abstract class AbstractMelvozaPlatformClient {

    /** OAuth認証を提供するOAuthManager */
    protected MelvozaOAuthManager oauthManager;

    public AbstractMelvozaPlatformClient(final MelvozaOAuthManager oauthManager) {
        this.oauthManager = oauthManager;
    }
}
