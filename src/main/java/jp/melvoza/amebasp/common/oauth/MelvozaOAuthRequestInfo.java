/*
 * Mutable record of one request: method code, URL, parameters, files, whether to attach the token,
 * and the listener, converter and manager needed to send it again later.
 */
package jp.melvoza.amebasp.common.oauth;

import java.io.InputStream;
import java.util.Map;

/**
 * ログイン後に再送するためのリクエスト情報.
 */
public class MelvozaOAuthRequestInfo {

    /** GET */
    public static final int METHOD_GET = 0;
    /** POST */
    public static final int METHOD_POST = 1;
    /** マルチパートPOST */
    public static final int METHOD_MULTIPART = 2;
    /** ログインのみ (成功をリスナに通知する) */
    public static final int METHOD_LOGIN = 3;

    /**
     * Set to the manager that created the info, so the request can be sent again through that same
     * manager.
     */
    public MelvozaOAuthManager oauthManager;

    @SuppressWarnings("rawtypes")
    public MelvozaOAuthRequestListener listener;

    @SuppressWarnings("rawtypes")
    public MelvozaOAuthReponseConverter converter;

    /**
     * Holds one of the METHOD_ codes above; send treats any code other than METHOD_GET as a POST.
     */
    public int method;

    /** アクセストークンを付けて送るかどうか */
    public boolean authorized;

    public String url;

    public Map<String, String> params;

    public Map<String, InputStream> files;
}
