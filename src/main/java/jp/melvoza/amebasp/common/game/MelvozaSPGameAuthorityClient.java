/*
 * Base for RPC clients whose calls must carry a game ID and a signed game token. Subclasses pass
 * request values to createGameToken and send the returned string together with getGameId(). Each
 * token is signed with GAME_SECRET over the caller's values followed by a fresh UUID, the current
 * time, the game ID and GAME_KEY.
 */
package jp.melvoza.amebasp.common.game;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.rpc.AbstractMelvozaSPRPCClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ゲーム許諾のための共通RPCクライアントです。
 *
 */
public abstract class MelvozaSPGameAuthorityClient extends AbstractMelvozaSPRPCClient {

    /**
     * ログ
     */
    private static final Log log = LogFactory.getLog(MelvozaSPGameAuthorityClient.class);

    /**
     * 最終登録済み Melvoza ID
     */
    protected static String lastRegistEnrollmentMelvozaId = null;

    /**
     * コンストラクタ
     * @param oauthManager OAuthManager
     */
    public MelvozaSPGameAuthorityClient(MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * ゲームIDの取得
     *
     * @return ゲームID
     */
    protected long getGameId() {
        return MelvozaSPGameAuthorityConst.GAME_ID;
    }

    /**
     * ゲームトークンの作成
     *
     * @param params 文字列化可能なオブジェクト(追加したくない場合はnull)
     * @return
     */
    protected String createGameToken(Object... params) {
        List<Object> paramList = new ArrayList<Object>();
        // Null or empty params add nothing, so the signed list then holds just the four fixed
        // values.
        if(params != null && params.length != 0){
            paramList.addAll(Arrays.asList(params));
        }
        // A new UUID per call makes two tokens built in the same millisecond differ.
        String uuidStr = UUID.randomUUID().toString();
        paramList.add(uuidStr);

        String timeStampStr = String.valueOf(System.currentTimeMillis());
        paramList.add(timeStampStr);

        // The order is caller values, UUID, timestamp, game ID, then GAME_KEY; changing it changes
        // the signature.
        paramList.add(getGameId());
        paramList.add(MelvozaSPGameAuthorityConst.GAME_KEY);

        String secretToken = SecretTokenCreator.createToken(
                MelvozaSPGameAuthorityConst.GAME_SECRET,
                paramList.toArray(new Object[0]));
        // Result is "uuid:millis:signature"; GAME_KEY and GAME_SECRET are not included in it.
        return uuidStr + ":" + timeStampStr + ":" + secretToken;
    }

    /**
     * サイト定義言語のバージョン(X.X)からメジャーバージョン値のみを取得します。
     *
     * @param stringVersion 文字列バージョン
     * @return メジャーバージョン値
     */
    protected int getMajorVersionFromStringVersion(String stringVersion) {
    	// Returned when the input is null, empty or not numeric: "2.1" gives 2, "3" gives 3, and
    	// "x.5" or ".5" fail to parse and give 1.
    	int majorVersion = 1;
    	if(stringVersion != null && !"".equals(stringVersion)){
    		int index = stringVersion.indexOf('.');
    		String majorStringVersion;
    		if(index != -1){
    			majorStringVersion = stringVersion.substring(0, index);
    		}else{
    			majorStringVersion = stringVersion;
    		}
    		try{
    			majorVersion = Integer.parseInt(majorStringVersion);
    		}catch(NumberFormatException nfe){
    		}
    	}
    	return majorVersion;
    }

}
