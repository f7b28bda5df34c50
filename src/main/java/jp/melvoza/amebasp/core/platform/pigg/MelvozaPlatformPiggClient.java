/*
 * Queries the pigg API: getUser fetches a user's info and getImageFace fetches a face image URL.
 * Each method sets client info on oauthManager, builds the GET parameters and passes a converter
 * to sendGetRequest. The converter decodes the body and converts its "data" entry to the
 * listener's type.
 */
package jp.melvoza.amebasp.core.platform.pigg;

import java.util.HashMap;
import java.util.Map;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthReponseConverter;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.platform.AbstractMelvozaPlatformClient;
import jp.melvoza.amebasp.common.platform.MelvozaPlatformConst;
import jp.melvoza.amebasp.common.util.ClassUtil;

import net.arnx.jsonic.JSON;

/**
 * ピグ連携クライアント.
 */
public class MelvozaPlatformPiggClient extends AbstractMelvozaPlatformClient {

    private static final String BASE_URL = MelvozaPlatformConst.PLATFORM_SERVER_URL + "api/pigg/";

    public MelvozaPlatformPiggClient(final MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * ピグユーザー情報取得 (ピグがない場合は BadResponseCodeException (404))
     * @param melvozaId Melvoza ID
     * @param listener 結果リスナ
     */
    public void getUser(final String melvozaId, final MelvozaOAuthRequestListener<GetUserResult> listener) {
        // Set before each request so that the request uses these credentials and this scope.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        final String url = BASE_URL + "getUser/" + MelvozaPlatformConst.DATA_FORMAT;

        final Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("melvozaId", melvozaId);

        oauthManager.sendGetRequest(url, parameterMap, listener, new MelvozaOAuthReponseConverter<GetUserResult>() {

            @Override
            public GetUserResult convert(final String responseStr) throws Exception {
                final Map<String, Object> jsonMap = JSON.decode(responseStr);
                // A missing or null "data" gives a null result, not an exception.
                return ClassUtil.adjustObjectType(jsonMap.get("data"), GetUserResult.class);
            }
        });
    }

    /**
     * ピグの顔画像URL取得
     * @param melvozaId Melvoza ID
     * @param size 画像サイズ
     * @param direction 向き (null で正面)
     * @param action 表情 (null で通常)
     * @param listener 結果リスナ (画像URL)
     */
    public void getImageFace(final String melvozaId, final String size, final String direction, final String action,
            final MelvozaOAuthRequestListener<String> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        final String url = BASE_URL + "getImageFace/" + MelvozaPlatformConst.DATA_FORMAT;

        final Map<String, String> parameterMap = new HashMap<String, String>();
        // Every key is put even when its value is null, e.g. a null direction and action for a
        // front-facing, normal face; no value is checked here.
        parameterMap.put("melvozaId", melvozaId);
        parameterMap.put("size", size);
        parameterMap.put("direction", direction);
        parameterMap.put("action", action);

        oauthManager.sendGetRequest(url, parameterMap, listener, new MelvozaOAuthReponseConverter<String>() {

            @Override
            public String convert(final String responseStr) throws Exception {
                final Map<String, Object> jsonMap = JSON.decode(responseStr);
                // "data" is converted to a String, so the listener gets the URL text, or null if
                // "data" is absent.
                return ClassUtil.adjustObjectType(jsonMap.get("data"), String.class);
            }
        });
    }
}
