/*
 * Calls the activity API under MELVOZA_ACTIVITY_SERVER_URL. The two read calls go through
 * sendGetRequestWithoutAuthority and the write call goes through sendPostRequest, all on the
 * inherited MelvozaOAuthManager. Each method builds a URL from BASE_URL, an endpoint name and
 * DATA_FORMAT, and puts its arguments into a parameter map. It then passes the map with an
 * anonymous converter that decodes the JSON text with JSONIC into a result bean. Results and
 * errors reach the caller only through the listener; the methods return nothing.
 */
package jp.melvoza.amebasp.core.activity;

import java.util.ArrayList;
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
 * アメーバアクティビティ連携用クライアント.
 */
public class MelvozaActivityClient extends AbstractMelvozaPlatformClient {

    /**
     * This is evaluated when this class initializes, which forces MelvozaPlatformConst to load
     * first. The configured URL needs its trailing slash, because "api/activity/" is appended with
     * no separator.
     */
    private static final String BASE_URL = MelvozaPlatformConst.MELVOZA_ACTIVITY_SERVER_URL + "api/activity/";

    /**
     * クライアントインスタンスを作成する.
     * @param oauthManager OAuth認証を提供するOAuthManager
     */
    public MelvozaActivityClient(final MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * アクティビティを取得する.
     * @param melvozaId アメーバID
     * @param limit 取得上限件数
     * @param offset オフセット
     * @param listener 結果リスナ
     */
    public void getActivity(final String melvozaId, final String limit, final String offset,
            final MelvozaOAuthRequestListener<GetActivityResult> listener) {

        // With DATA_FORMAT "json", the endpoint becomes BASE_URL + "getActivity.json".
        final String url = BASE_URL + "getActivity." + MelvozaPlatformConst.DATA_FORMAT;

        // The arguments go into the map unchecked, nulls included; limit and offset stay strings
        // and are not parsed here.
        final Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("melvozaId", melvozaId);
        parameterMap.put("limit", limit);
        parameterMap.put("offset", offset);

        // No client credentials are set before this call, unlike addActivity, which sets them
        // first.
        oauthManager.sendGetRequestWithoutAuthority(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<GetActivityResult>() {

                    @Override
                    public GetActivityResult convert(final String responseStr) throws Exception {

                        // The decoded value is assigned to a Map, so a response whose top level is
                        // not a JSON object throws here. The exception propagates out of convert,
                        // which declares Exception.
                        final Map<String, Object> jsonMap = JSON.decode(responseStr);
                        final GetActivityResult result = new GetActivityResult();
                        result.setMelvozaId(ClassUtil.adjustObjectType(jsonMap.get("melvozaId"), String.class));

                        // This raw cast is unchecked. A gameEntryList that is not an array throws
                        // ClassCastException here, and an element that is not an object throws in
                        // the loop below.
                        @SuppressWarnings("unchecked")
                        final List<Map> mapList = (List<Map>) jsonMap.get("gameEntryList");
                        // An absent or null gameEntryList leaves the result's list null rather
                        // than empty.
                        if (mapList != null) {
                            // The list is presized to the source, and each decoded map yields one
                            // GameEntryDto in the same order.
                            final List<GameEntryDto> gameEntryList = new ArrayList<GameEntryDto>(mapList.size());
                            for (final Map map : mapList) {
                                final GameEntryDto gameEntryDto = ClassUtil.adjustObjectType(map, GameEntryDto.class);
                                gameEntryList.add(gameEntryDto);
                            }
                            result.setGameEntryList(gameEntryList);
                        }
                        // nextPage is read apart from the list, so it is set even when
                        // gameEntryList is absent.
                        result.setNextPage(ClassUtil.adjustObjectType(jsonMap.get("nextPage"), Boolean.class));

                        return result;
                    }
                });
    }

    /**
     * ゲームアクティビティを取得する.
     * @param gameId ゲームID
     * @param limit 取得上限件数
     * @param offset オフセット
     * @param listener 結果リスナ
     */
    public void getGameActivity(final String gameId, final String limit, final String offset,
            final MelvozaOAuthRequestListener<GetGameActivityResult> listener) {

        final String url = BASE_URL + "getGameActivity." + MelvozaPlatformConst.DATA_FORMAT;

        final Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("gameId", gameId);
        parameterMap.put("limit", limit);
        parameterMap.put("offset", offset);

        oauthManager.sendGetRequestWithoutAuthority(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<GetGameActivityResult>() {

                    @Override
                    public GetGameActivityResult convert(final String responseStr) throws Exception {

                        final Map<String, Object> jsonMap = JSON.decode(responseStr);
                        final GetGameActivityResult result = new GetGameActivityResult();
                        // Same decoding as getActivity, with gameId and userEntryList in place of
                        // melvozaId and gameEntryList.
                        result.setGameId(ClassUtil.adjustObjectType(jsonMap.get("gameId"), String.class));

                        @SuppressWarnings("unchecked")
                        final List<Map> mapList = (List<Map>) jsonMap.get("userEntryList");
                        if (mapList != null) {
                            final List<UserEntryDto> userEntryList = new ArrayList<UserEntryDto>(mapList.size());
                            for (final Map map : mapList) {
                                final UserEntryDto userEntryDto = ClassUtil.adjustObjectType(map, UserEntryDto.class);
                                userEntryList.add(userEntryDto);
                            }
                            result.setUserEntryList(userEntryList);
                        }
                        // As in getActivity, nextPage is set whether or not userEntryList was
                        // present.
                        result.setNextPage(ClassUtil.adjustObjectType(jsonMap.get("nextPage"), Boolean.class));

                        return result;
                    }
                });
    }

    /**
     * アクティビティを登録する.
     * @param gameId ゲームID
     * @param entry アクティビティ内容
     * @param listener 結果リスナ
     */
    public void addActivity(final String gameId, final String entry,
            final MelvozaOAuthRequestListener<AddActivityResult> listener) {
        // Sets the Melvoza client credentials on the shared manager right before posting. The gold
        // client sets different credentials on the same manager type.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // Unlike the two read calls, this one uses sendPostRequest rather than
        // sendGetRequestWithoutAuthority.
        final String url = BASE_URL + "addActivity." + MelvozaPlatformConst.DATA_FORMAT;

        final Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("gameId", gameId);
        parameterMap.put("entry", entry);

        oauthManager.sendPostRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<AddActivityResult>() {

                    @Override
                    public AddActivityResult convert(final String responseStr) throws Exception {

                        final Map<String, Object> jsonMap = JSON.decode(responseStr);
                        // The whole top-level map is converted here, so the response's melvozaId
                        // and activityTimestamp keys map straight onto the bean. The gold client
                        // instead takes them from a nested "data" member.
                        final AddActivityResult result = ClassUtil.adjustObjectType(jsonMap, AddActivityResult.class);
                        return result;
                    }
                });
    }
}
