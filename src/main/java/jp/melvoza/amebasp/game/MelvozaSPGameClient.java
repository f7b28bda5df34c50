package jp.melvoza.amebasp.game;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.common.oauth.rpc.AbstractMelvozaSPRPCClient;
import jp.melvoza.amebasp.game.games.GameDto;
import jp.melvoza.amebasp.game.games.GameSearchCondition;
import jp.melvoza.amebasp.game.games.GameService;
import jp.melvoza.amebasp.game.games.GetInformationResult;
import jp.melvoza.amebasp.game.games.SearchGamesResult;

/**
 * ゲーム APIに対するリクエストを担当するクライアント.
 *
 */
public class MelvozaSPGameClient extends AbstractMelvozaSPRPCClient {

    public MelvozaSPGameClient(MelvozaOAuthManager oauthManager) {
        super(oauthManager);
    }

    /**
     * ゲーム情報取得を実行します.
     *
     * @param gameId ゲームID
     * @param listener リクエスト結果コールバック
     */
    public void getGameInfo(long gameId, MelvozaOAuthRequestListener<GameDto> listener) {

        // Client info is applied before the proxy is created and called, so the call goes out with
        // the Melvoza client ID, secret and scope.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);

        // The listener is bound when the proxy is created, so every call builds a new proxy
        // instead of reusing one; the proxy method's return value is discarded.
        GameService proxy = createRPCProxy(GameService.class, listener);
        proxy.getGameInfo(gameId);
    }

    /**
     * Get Melvoza Entertainment List api
     *
     * @param searchCondition 検索条件
     * @param listener リクエスト結果コールバック
     */
    public void searchGames(GameSearchCondition searchCondition, MelvozaOAuthRequestListener<SearchGamesResult> listener) {

        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);

        GameService proxy = createRPCProxy(GameService.class, listener);
        // The search condition is passed to the proxy as is; nothing here checks it for null.
        proxy.searchGames(searchCondition);
    }

    /**
     * ユーザーの登録済みゲーム一覧を取得します.
     *
     * @param melvozaId アメーバID
     * @param listener リクエスト結果コールバック
     */
    public void getEnrollmentGames(String melvozaId, MelvozaOAuthRequestListener<GameDto[]> listener) {

        // The listener takes GameDto[], so the result type differs from getGameInfo although the
        // proxy interface is the same.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);

        GameService proxy = createRPCProxy(GameService.class, listener);
        proxy.getEnrollmentGames(melvozaId);
    }

    /**
     * ゲーム覧用情報取得
     *
     * @param gameId ゲームID
     * @param listener リクエスト結果コールバック
     */
    public void getInformation(long gameId, MelvozaOAuthRequestListener<GetInformationResult> listener) {

        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET, MelvozaOAuthConst.MELVOZA_SCOPE);

        GameService proxy = createRPCProxy(GameService.class, listener);
        proxy.getInformation(gameId);
    }
}
