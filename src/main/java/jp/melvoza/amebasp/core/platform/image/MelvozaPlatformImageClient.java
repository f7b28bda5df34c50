/*
 * Uploads a user image to the platform, either to the regular image endpoint or to the misc-image
 * endpoint, which also takes a thumbnail width and height. Each method sets client credentials on
 * the inherited OAuth manager. It then builds a text parameter map and a file map keyed by the
 * file name, and passes both to a multipart send with the caller's listener and an inline
 * converter. The converter decodes the JSON response and maps its top-level fields onto the result
 * type; neither method returns a value.
 */
package jp.melvoza.amebasp.core.platform.image;

import java.io.InputStream;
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
 * Platform Image APIに対するリクエストを担当するクライアント.
 */
public class MelvozaPlatformImageClient extends AbstractMelvozaPlatformClient {

    /** Image API共通 base URL*/
    private static final String IMAGE_BASE_URL = MelvozaPlatformConst.PLATFORM_SERVER_URL + "api/image/user/";

    /** ミスコンイメージ API共通 base URL*/
    private static final String MISC_IMAGE_BASE_URL = MelvozaPlatformConst.PLATFORM_SERVER_URL + "api/miscImage/user/";

    /**
     * The manager goes to the superclass; both upload methods later reach it as oauthManager and
     * reset its client info on every call.
     */
    public MelvozaPlatformImageClient(MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * 画像登録を実行します.
     *
     * @param title 画像のタイトル
     * @param fileName 画像のファイル名
     * @param imageData 画像データ
     * @param listener リクエスト結果コールバック
     */
    public void registImage(String title, String fileName, InputStream imageData,
            MelvozaOAuthRequestListener<RegistImageResult> listener) {

        // Client ID, secret and scope are set on the manager before every request, so this upload
        // uses the Melvoza credentials even if the same manager was configured otherwise in between.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);

        String url = IMAGE_BASE_URL + "registImage/json";

        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("title", title);

        Map<String, InputStream> fileParameterMap = new HashMap<String, InputStream>();
        // The file name is the map key for the stream, and the map holds a single entry; this
        // class neither reads nor closes the stream.
        fileParameterMap.put(fileName, imageData);

        oauthManager.sendMultipartRequestByInputStream(url, parameterMap, fileParameterMap, listener, new MelvozaOAuthReponseConverter<RegistImageResult>(){

            @Override
            public RegistImageResult convert(String responseStr) throws Exception {
                // If the response is not a JSON object, this cast fails with ClassCastException,
                // which convert lets propagate through its throws clause.
                Map<String, Object> jsonMap = (Map<String, Object>) JSON.decode(responseStr);
                return ClassUtil.adjustObjectType(jsonMap, RegistImageResult.class);
            }
        });
    }

    /**
     * ミスコン画像登録を実行します.
     *
     * @param title 画像のタイトル
     * @param fileName 画像のファイル名
     * @param imageData 画像データ
     * @param thumbWidth サムネイル幅
     * @param thumbHeight サムネイル高さ
     * @param listener リクエスト結果コールバック
     */
    public void registMiscImage(String title, String fileName, InputStream imageData, String thumbWidth, String thumbHeight,
            MelvozaOAuthRequestListener<RegistMiscImageResult> listener) {

        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);

        // The path is the same registImage/json as in registImage; only the miscImage base URL
        // differs.
        String url = MISC_IMAGE_BASE_URL + "registImage/json";

        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("title", title);
        // The thumbnail sizes are passed on as strings, with no parsing or range check here.
        parameterMap.put("thumbWidth", thumbWidth);
        parameterMap.put("thumbHeight", thumbHeight);

        Map<String, InputStream> fileParameterMap = new HashMap<String, InputStream>();
        fileParameterMap.put(fileName, imageData);

        oauthManager.sendMultipartRequestByInputStream(url, parameterMap, fileParameterMap, listener, new MelvozaOAuthReponseConverter<RegistMiscImageResult>(){

            @Override
            public RegistMiscImageResult convert(String responseStr) throws Exception {
                // As in registImage, the top-level response object is mapped directly, here onto
                // RegistMiscImageResult.
                Map<String, Object> jsonMap = (Map<String, Object>) JSON.decode(responseStr);
                return ClassUtil.adjustObjectType(jsonMap, RegistMiscImageResult.class);
            }
        });
    }
}
