/*
 * Fetches user profiles from the platform profile API. Each method first sets the client ID,
 * secret and scope on oauthManager, then builds the URL and parameters. It passes the listener and
 * a converter to sendGetRequest. The converter decodes the JSON body and turns its "data" entry
 * into ProfileDto objects.
 */
package jp.melvoza.amebasp.common.platform.user;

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
 * ユーザープロフィール連携クライアント.
 */
public class MelvozaPlatformUserClient extends AbstractMelvozaPlatformClient {

    private static final String BASE_URL = MelvozaPlatformConst.PLATFORM_SERVER_URL + "api/profile/";

    public MelvozaPlatformUserClient(final MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * ログイン中のユーザーのプロフィール取得
     * @param listener 結果リスナ
     */
    public void getLoginUserProfile(final MelvozaOAuthRequestListener<ProfileDto> listener) {
        // Set before each request, so the request uses these credentials and this scope, whatever
        // was set on the manager earlier.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        final String url = BASE_URL + "user/getProfile/" + MelvozaPlatformConst.DATA_FORMAT;

        oauthManager.sendGetRequest(url, new HashMap<String, String>(), listener,
                new MelvozaOAuthReponseConverter<ProfileDto>() {

                    @Override
                    public ProfileDto convert(final String responseStr) throws Exception {
                        final Map<String, Object> jsonMap = JSON.decode(responseStr);
                        // Only the "data" entry is converted; a missing or null "data" gives a
                        // null profile, not an exception.
                        return ClassUtil.adjustObjectType(jsonMap.get("data"), ProfileDto.class);
                    }
                });
    }

    /**
     * 複数ユーザーのプロフィール取得
     * @param melvozaIds Melvoza ID のリスト
     * @param listener 結果リスナ
     */
    public void getProfiles(final List<String> melvozaIds, final MelvozaOAuthRequestListener<List<ProfileDto>> listener) {
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);
        final String url = BASE_URL + "getProfiles/" + MelvozaPlatformConst.DATA_FORMAT;

        // The IDs are joined with commas into one parameter, e.g. ["a","b","c"] gives "a,b,c"; an
        // empty list sends an empty string, and a null list throws NullPointerException.
        final StringBuilder ids = new StringBuilder();
        for (final String melvozaId : melvozaIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(melvozaId);
        }
        final Map<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("melvozaIds", ids.toString());

        oauthManager.sendGetRequest(url, parameterMap, listener,
                new MelvozaOAuthReponseConverter<List<ProfileDto>>() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public List<ProfileDto> convert(final String responseStr) throws Exception {
                        final Map<String, Object> jsonMap = JSON.decode(responseStr);
                        // "data" must be a JSON array of objects, and each object becomes one
                        // ProfileDto in the same order; a missing "data" gives a null list.
                        return ClassUtil.convertMapListToFlatList((List<Map<String, Object>>) jsonMap.get("data"),
                                ProfileDto.class);
                    }
                });
    }
}
