/*
 * Reads, adds and draws activity points through the sppoint user API. Each public method builds
 * its URL with url, which also sets client info on oauthManager, and starts its parameters with
 * params. It then passes a converter that turns the body's "data" entry into the method's result
 * type. Reads go as GET, while add and draw go as POST with point and description added.
 */
package jp.melvoza.amebasp.core.platform.sppoint;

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
 * アクティビティポイント連携クライアント. 結果の statusCode は 200 (成功) か 403 (ポイント不足).
 */
public class MelvozaPlatformSpPointClient extends AbstractMelvozaPlatformClient {

    private static final String BASE_URL = MelvozaPlatformConst.PLATFORM_SERVER_URL + "api/sppoint/user/";

    public MelvozaPlatformSpPointClient(final MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * ポイント合計取得
     * @param serviceCode サービスコード
     * @param pointCode ポイント種別
     * @param listener 結果リスナ
     */
    public void getTotalActivityPoint(final String serviceCode, final String pointCode,
            final MelvozaOAuthRequestListener<GetTotalActivityPointResult> listener) {
        // url is evaluated before sendGetRequest runs, so client info is already set when the
        // request is made.
        oauthManager.sendGetRequest(url("getTotalActivityPoint"), params(serviceCode, pointCode), listener,
                converter(GetTotalActivityPointResult.class));
    }

    /**
     * ポイント加算
     * @param serviceCode サービスコード
     * @param pointCode ポイント種別
     * @param point 加算ポイント
     * @param description 加算理由
     * @param listener 結果リスナ
     */
    public void addUserActivityPoint(final String serviceCode, final String pointCode, final String point,
            final String description, final MelvozaOAuthRequestListener<AddUserActivityPointResult> listener) {
        final Map<String, String> parameterMap = params(serviceCode, pointCode);
        // point is a string and is sent as given, e.g. "10"; no number check is done here.
        parameterMap.put("point", point);
        parameterMap.put("description", description);
        oauthManager.sendPostRequest(url("addUserActivityPoint"), parameterMap, listener,
                converter(AddUserActivityPointResult.class));
    }

    /**
     * ポイント減算 (不足時は statusCode 403)
     * @param serviceCode サービスコード
     * @param pointCode ポイント種別
     * @param point 減算ポイント
     * @param description 減算理由
     * @param listener 結果リスナ
     */
    public void drawUserActivityPoint(final String serviceCode, final String pointCode, final String point,
            final String description, final MelvozaOAuthRequestListener<DrawUserActivityPointResult> listener) {
        final Map<String, String> parameterMap = params(serviceCode, pointCode);
        parameterMap.put("point", point);
        parameterMap.put("description", description);
        oauthManager.sendPostRequest(url("drawUserActivityPoint"), parameterMap, listener,
                converter(DrawUserActivityPointResult.class));
    }

    /**
     * Has a side effect: it sets client info on oauthManager, so each request must build its URL
     * through it. For example, url("addUserActivityPoint") gives BASE_URL +
     * "addUserActivityPoint/" + DATA_FORMAT.
     */
    private String url(final String api) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        return BASE_URL + api + "/" + MelvozaPlatformConst.DATA_FORMAT;
    }

    /**
     * Returns a new mutable map on each call, so callers can add keys without touching other
     * requests.
     */
    private static Map<String, String> params(final String serviceCode, final String pointCode) {
        final Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("serviceCode", serviceCode);
        parameterMap.put("pointCode", pointCode);
        return parameterMap;
    }

    /**
     * One converter shape serves all three result types, with type choosing the target; a missing
     * or null "data" gives null.
     */
    private static <T> MelvozaOAuthReponseConverter<T> converter(final Class<T> type) {
        return new MelvozaOAuthReponseConverter<T>() {

            @Override
            public T convert(final String responseStr) throws Exception {
                final Map<String, Object> jsonMap = JSON.decode(responseStr);
                return ClassUtil.adjustObjectType(jsonMap.get("data"), type);
            }
        };
    }
}
