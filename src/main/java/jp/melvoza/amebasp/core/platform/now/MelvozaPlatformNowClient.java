/*
 * Posts a "now" entry through the platform API. postNow sets client info on oauthManager, builds
 * the form parameters and sends a POST whose response body is ignored.
 */
package jp.melvoza.amebasp.core.platform.now;

import java.util.HashMap;
import java.util.Map;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthReponseConverter;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.platform.AbstractMelvozaPlatformClient;
import jp.melvoza.amebasp.common.platform.MelvozaPlatformConst;

/**
 * なう (つぶやき) 連携クライアント.
 */
public class MelvozaPlatformNowClient extends AbstractMelvozaPlatformClient {

    private static final String BASE_URL = MelvozaPlatformConst.PLATFORM_SERVER_URL + "api/now/";

    public MelvozaPlatformNowClient(final MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * なう投稿
     * @param message 本文
     * @param imageUrl 添付画像URL (なしは null)
     * @param source 投稿元
     * @param listener 結果リスナ
     */
    public void postNow(final String message, final String imageUrl, final String source,
            final MelvozaOAuthRequestListener<Void> listener) {
        // Set before the request so that the request goes out with this client's ID, secret and
        // scope.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        final String url = BASE_URL + "postNow/" + MelvozaPlatformConst.DATA_FORMAT;

        final Map<String, String> parameterMap = new HashMap<String, String>();
        // All three keys are put even when a value is null, so a null imageUrl, meaning no image,
        // is still put under its key.
        parameterMap.put("message", message);
        parameterMap.put("imageUrl", imageUrl);
        parameterMap.put("source", source);

        oauthManager.sendPostRequest(url, parameterMap, listener, new MelvozaOAuthReponseConverter<Void>() {

            @Override
            public Void convert(final String responseStr) throws Exception {
                // The body is never read; every response converts to null.
                return null;
            }
        });
    }
}
