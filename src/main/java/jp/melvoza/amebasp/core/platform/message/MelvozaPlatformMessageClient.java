/*
 * Sends and reads a user's messages on the platform through the inherited OAuth manager. Sending
 * uses a POST with recipient, title and body. Reading the received list or one message uses a GET
 * with a page number or a message code. Each method first sets the client credentials on the
 * manager, then passes the URL, the parameters, the listener and an inline converter, and returns
 * nothing. Each converter decodes the JSON and unwraps one envelope key: "message" for sending,
 * and "messageResult" for the list and the detail.
 */
package jp.melvoza.amebasp.core.platform.message;

import java.util.HashMap;
import java.util.List;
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
 * Platform Message APIに対するリクエストを担当するクライアント.
 */
public class MelvozaPlatformMessageClient extends AbstractMelvozaPlatformClient {

    /** Message API共通 base URL*/
    private static final String BASE_URL = MelvozaPlatformConst.PLATFORM_SERVER_URL + "api/message/";

    /**
     * The manager is kept by the superclass, and all three request methods reach it as
     * oauthManager.
     */
    public MelvozaPlatformMessageClient(MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * メッセージ送信を実行する.
     *
     * @param toMelvozaId 受信者
     * @param title タイトル
     * @param body 本文
     * @param listener リクエスト結果コールバック
     */
    public void sendMessage(String toMelvozaId, String title, String body, MelvozaOAuthRequestListener<SendMessageResult> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);


        String url = BASE_URL + "sendMessage/json";

        Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("toMelvozaId", toMelvozaId);
        parameterMap.put("title", title);
        parameterMap.put("body", body);

        // Sending is the only POST here; the two read methods use GET.
        oauthManager.sendPostRequest(url, parameterMap, listener, new MelvozaOAuthReponseConverter<SendMessageResult>(){

            @Override
            public SendMessageResult convert(String responseStr) throws Exception {
                Map<String, Object> jsonMap = (Map<String, Object>) JSON.decode(responseStr);
                // Only the object under the message key is mapped, and other top-level keys are
                // ignored; if the key is missing, null is passed to the mapping step.
                return ClassUtil.adjustObjectType(jsonMap.get("message"), SendMessageResult.class);
            }
        });
    }

    /**
     * ユーザー受信メッセージ一覧取得を実行する.
     *
     * @param pageNo ページ
     * @param listener リクエスト結果コールバック
     */
    public void getReceivedList(String pageNo, MelvozaOAuthRequestListener<GetReceivedListResult> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);

        // Both read endpoints sit under user/, while sendMessage sits directly under the message
        // base URL.
        String url = BASE_URL + "user/getReceivedList/json";

        Map<String,String> parameterMap = new HashMap<String, String>();
        parameterMap.put("pageNo", pageNo);

        oauthManager.sendGetRequest(url, parameterMap, listener, new MelvozaOAuthReponseConverter<GetReceivedListResult>() {
            @Override
            public GetReceivedListResult convert(String responseStr) throws Exception {

                Map<String, Object> jsonMap = (Map<String, Object>) JSON.decode(responseStr);

                // Built by hand: the paging fields and the message list are copied out of the
                // nested messageResult object.
                GetReceivedListResult result = new GetReceivedListResult();

                // If messageResult is missing, this map is null and the next line throws
                // NullPointerException out of convert.
                Map<String, Object> messgeResultMap = (Map<String, Object>) jsonMap.get("messageResult");

                // The paging values, including the two exists flags, are kept as String values
                // rather than numbers or booleans.
                result.setPageNo(ClassUtil.adjustObjectType(messgeResultMap.get("pageNo"), String.class));
                result.setExistsPrevPage(ClassUtil.adjustObjectType(messgeResultMap.get("existsPrevPage"), String.class));
                result.setExistsNextPage(ClassUtil.adjustObjectType(messgeResultMap.get("existsNextPage"), String.class));

                // The cast assumes list is a JSON array of objects; each object becomes one
                // ReceivedMessageDto.
                result.setList(ClassUtil.convertMapListToFlatList((List<Map<String, Object>>) messgeResultMap.get("list"), ReceivedMessageDto.class));

                return result;
            }
        });
    }

    /**
     * ユーザー受信メッセージ詳細取得を実行する.
     *
     * @param messageCode メッセージコード
     * @param listener リクエスト結果コールバック
     */
    public void getReceivedDetail(String messageCode, MelvozaOAuthRequestListener<GetReceivedDetailResult> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);

        String url = BASE_URL + "user/getReceivedDetail/json";

        Map<String,String> parameterMap = new HashMap<String, String>();
        parameterMap.put("messageCode", messageCode);

        oauthManager.sendGetRequest(url, parameterMap, listener, new MelvozaOAuthReponseConverter<GetReceivedDetailResult>() {
            @Override
            public GetReceivedDetailResult convert(String responseStr) throws Exception {

                Map<String, Object> jsonMap = (Map<String, Object>) JSON.decode(responseStr);

                // Detail maps the messageResult object in one step, unlike the list, whose nested
                // array needs its own element type.
                return ClassUtil.adjustObjectType(jsonMap.get("messageResult"), GetReceivedDetailResult.class);
            }
        });
    }
}
