/*
 * Exposes the game server's version check, friend, achievement, leaderboard and score calls as
 * methods that return nothing and report results only through a MelvozaOAuthRequestListener. Apart
 * from checkVersion, each public call follows the same steps: set the Melvoza client id, secret
 * and scope on the shared oauthManager, build an RPC proxy for a service interface with the
 * caller's listener, then call it with getGameId() and a token built from the call's own
 * arguments. Most calls then run registEnrollmentBackground. That method registers play history on
 * a new thread and remembers the last id that succeeded, so repeated calls for one user do not
 * register again.
 */
package jp.melvoza.amebasp.game;

import jp.melvoza.amebasp.common.exception.ServerCallException;
import jp.melvoza.amebasp.common.game.MelvozaSPGameAuthorityClient;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthConst;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.game.achievement.AchievementDto;
import jp.melvoza.amebasp.game.achievement.AchievementService;
import jp.melvoza.amebasp.game.games.CheckVersionResult;
import jp.melvoza.amebasp.game.games.GameDto;
import jp.melvoza.amebasp.game.games.GameService;
import jp.melvoza.amebasp.game.games.GetFriendsInCurrentGameResult;
import jp.melvoza.amebasp.game.leaderboard.LeaderboardDto;
import jp.melvoza.amebasp.game.leaderboard.LeaderboardService;
import jp.melvoza.amebasp.game.leaderboard.LoginUserRankDto;
import jp.melvoza.amebasp.game.leaderboard.SearchRankingResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Melvoza SPアプリ向け サーバーAPI クライアント。(認証機能を含む全APIを扱うことが可能)
 */
public class MelvozaSPGameClientWithAuthority extends MelvozaSPGameAuthorityClient {

    /**
     * ロガー
     */
    private static final Log log = LogFactory.getLog(MelvozaSPGameClientWithAuthority.class);

    /**
     * コンストラクタ
     * 
     * @param oauthManager OAuth管理クラス
     */
    public MelvozaSPGameClientWithAuthority(final MelvozaOAuthManager oauthManager) {
        // Construction only forwards the manager to the superclass; this class sets no state of
        // its own here.
        super(oauthManager);
    }

    /**
     * 最新バージョンかどうかをチェック。<br/>
     * このメソッドを呼び出したときのアプリバージョンが、サーバーのDB上で管理されている最新バージョンかどうかを判定し、結果を返す。<br/>
     * 開発側でDB管理しているバージョンとアプリのバージョンが異なる場合があるので注意（apkビルド時にバージョンをDB側にあわせるなど)<br/>
     * <li>同じメジャーバージョンなのに、マイナーバージョンが異なる場合<br/>
     * →新バージョンアップデートあり、マーケットへ遷移推奨<br/>
     * <li>メジャーバージョンが異なる場合<br/>
     * →強制アップデートさせたい処理を入れる<br/>
     * 
     * @param listener リクエスト リスナー(CheckVersionResult#getIsLatestVersionがtrueの場合が最新版)
     */
    public void checkVersion(final MelvozaOAuthRequestListener<CheckVersionResult> listener) {
        // The manager's application version name becomes the local version, so the result depends
        // on that string matching the server's version name exactly.
        checkVersion(oauthManager.getApplicationVersionName(), listener);
    }

    /**
     * 最新バージョンかどうかをチェック。<br/>
     * このメソッドを呼び出したときのアプリバージョンが、サーバーのDB上で管理されている最新バージョンかどうかを判定し、結果を返す。<br/>
     * 開発側でDB管理しているバージョンとアプリのバージョンが異なる場合があるので注意（apkビルド時にバージョンをDB側にあわせるなど)<br/>
     * <li>同じメジャーバージョンなのに、マイナーバージョンが異なる場合<br/>
     * →新バージョンアップデートあり、マーケットへ遷移推奨<br/>
     * <li>メジャーバージョンが異なる場合<br/>
     * →強制アップデートさせたい処理を入れる<br/>
     * 
     * @param localVersion 自前で管理しているバージョン
     * @param listener リクエスト リスナー(CheckVersionResult#getIsLatestVersionがtrueの場合が最新版)
     */
    public void checkVersion(final String localVersion, final MelvozaOAuthRequestListener<CheckVersionResult> listener) {
        // With a null listener nothing happens at all: no lookup and no play history registration,
        // unlike the other calls, which register even when nothing is waiting on the result.
        if (listener != null) {
            // Same reference as listener, held for the anonymous callbacks below.
            final MelvozaOAuthRequestListener<CheckVersionResult> thisListener = listener;

            // The game info is fetched through a separate MelvozaSPGameClient built on the same
            // oauthManager. The result reaches this method only through the listener below.
            final MelvozaSPGameClient client = new MelvozaSPGameClient(oauthManager);
            // The game id is this client's own, so the separate client looks up this game. Play
            // history registration after this call runs once getGameInfo returns and does not
            // depend on the version result.
            client.getGameInfo(getGameId(), new MelvozaOAuthRequestListener<GameDto>() {

                @Override
                public void onSuccess(final GameDto result) {
                    // A missing game is reported as a failure with a ServerCallException rather
                    // than as a success with an empty result.
                    if (result == null) {
                        thisListener.onFailure(new ServerCallException("ゲームIDに対応するゲームが見つかりませんでした。"));

                    } else {
                        final CheckVersionResult dto = new CheckVersionResult();
                        // The Android market URL is set on every successful result, whether or not
                        // the app is up to date.
                        dto.setMarketUrl(result.getMarketUrlAndroid());
                        // This is an exact string comparison. For example, server "1.2.0" against
                        // local "1.2" is not latest, and a null localVersion never counts as
                        // latest.
                        if (result.getVersionName().equals(localVersion)) {
                            dto.setIsLatestVersion(true);
                            dto.setIsMajorVersionUp(false);

                        } else {
                            // When the versions differ, the server's major version is compared
                            // with the major version taken from localVersion. For example, server
                            // major 2 and local "2.0.3" give false only if
                            // getMajorVersionFromStringVersion yields 2 for that string.
                            dto.setIsLatestVersion(false);
                            // メジャーバージョン変更の場合はセット
                            if (result.getMajorVersion().intValue() != getMajorVersionFromStringVersion(localVersion)) {
                                // The major number differs, which the method Javadoc treats as a
                                // forced update case.
                                dto.setIsMajorVersionUp(true);
                            } else {
                                dto.setIsMajorVersionUp(false);
                            }
                        }
                        // On this path the caller gets exactly one callback, onSuccess, with the
                        // built result.
                        thisListener.onSuccess(dto);
                    }
                }

                @Override
                public void onFailure(final Throwable exception) {
                    // Failures from the game lookup reach the caller unchanged.
                    thisListener.onFailure(exception);
                }
            });

            // プレイ履歴に登録
            registEnrollmentBackground();
        }
    }

    /**
     * ログイン中のユーザーのフレンドのうち、同じゲームで遊んだことのあるユーザーを取得。
     * 
     * @param limit 取得件数
     * @param offset オフセット
     * @param listener リクエスト リスナー
     */
    public void getFriendsInCurrentGameOfMelvozaId(final Integer limit, final Long offset,
            final MelvozaOAuthRequestListener<GetFriendsInCurrentGameResult> listener) {
        // Every public call sets the client id, secret and scope on oauthManager before building
        // its proxy. The request is therefore made with these Melvoza constants, whatever was set on
        // the manager before.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // The listener goes into the proxy, which is how the caller receives the result; this
        // method itself returns nothing.
        final GameService proxy = createRPCProxy(GameService.class, listener);
        // The token is built from limit and offset, in the same order as the call's leading
        // arguments. The game id is sent separately.
        proxy.getFriendsInCurrentGame(limit, offset, getGameId(), createGameToken(limit, offset));

        // プレイ履歴に登録
        registEnrollmentBackground();
    }

    /**
     * 実績一覧取得。<br/>
     * 
     * @param listener リクエスト リスナー
     */
    public void getAchievements(final MelvozaOAuthRequestListener<AchievementDto[]> listener) {

        // Sets the same Melvoza client info as every other service call in this class, so the
        // proxy below is built after it.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        final AchievementService proxy = createRPCProxy(AchievementService.class, listener);
        // The call has no per-request arguments besides the game id, so the token is built with no
        // arguments.
        proxy.getAchievements(getGameId(), createGameToken());

        // プレイ履歴に登録
        registEnrollmentBackground();
    }

    /**
     * ログイン中のユーザーの解除済み実績を取得。
     * 
     * @param listener リクエスト リスナー
     */
    public void getLoginUserUnlockedAchievements(final MelvozaOAuthRequestListener<long[]> listener) {
        // OAuth認証で用いる情報を設定
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // ログイン中のユーザーのアメブロIDで解除済み実績を取得
        runNeedLoginTask(listener, new Runnable() {

            // runNeedLoginTask receives the same listener that the proxy inside gets.
            @Override
            public void run() {
                // ユーザーのアメブロIDを取得
                final String melvozaId = getLoginUserMelvozaId();
                // アメブロIDで解除済み実績を取得
                {
                    // This runs inside runNeedLoginTask, after the login user's melvozaId has been
                    // read. That id is both sent and folded into the token.
                    final AchievementService proxy = createRPCProxy(AchievementService.class, listener);
                    // Play history registration below sits inside the runnable, so it happens only
                    // when this runnable runs.
                    proxy.getUnlockedAchievements(melvozaId, getGameId(), createGameToken(melvozaId));
                }
                // プレイ履歴に登録
                registEnrollmentBackground();
            }
        });
    }

    /**
     * 指定アメブロIDの解除済み実績を取得。
     * 
     * @param melvozaId アメブロID
     * @param listener リクエスト リスナー
     */
    public void getUnlockedAchievements(final String melvozaId, final MelvozaOAuthRequestListener<long[]> listener) {
        // OAuth認証で用いる情報を設定
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // ユーザーのアメブロIDで解除済み実績を取得
        final AchievementService proxy = createRPCProxy(AchievementService.class, listener);
        // The melvozaId given by the caller is sent and used in the token as it is. It need not be
        // the login user.
        proxy.getUnlockedAchievements(melvozaId, getGameId(), createGameToken(melvozaId));

        // プレイ履歴に登録
        registEnrollmentBackground();
    }

    /**
     * 実績解除。<br/>
     * 
     * @param achievementId 実績ID
     * @param listener リクエスト リスナー
     */
    public void unlock(final long achievementId, final MelvozaOAuthRequestListener<Void> listener) {
        // 複数版をコール
        unlocks(new long[] { achievementId }, listener);
    }

    /**
     * 複数実績解除。<br/>
     * 
     * @param achievementIds 実績ID
     * @param listener リクエスト リスナー
     */
    public void unlocks(final long[] achievementIds, final MelvozaOAuthRequestListener<Void> listener) {
        // OAuth認証で用いる情報を設定
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // 実績解除
        final AchievementService proxy = createRPCProxyWithOfflineRetry(AchievementService.class, listener);
        // This is one of three write calls, with postScore and postScoreIncremental, that use
        // createRPCProxyWithOfflineRetry instead of createRPCProxy. The array is passed to the
        // token as one element of an Object array. unlock(5) reaches this line with the array {5}.
        proxy.unlock(achievementIds, getGameId(), createGameToken(new Object[] { achievementIds }));

        // プレイ履歴に登録
        registEnrollmentBackground();
    }

    /**
     * ログイン中のユーザーが指定の実績を解除済みかどうかを判定。<br/>
     * 
     * @param achievementId 実績ID
     * @param listener リクエスト リスナー(解除済みの場合はtrue)
     */
    public void isLoginUserUnlocked(final long achievementId, final MelvozaOAuthRequestListener<Boolean> listener) {

        // OAuth認証で用いる情報を設定
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // ログイン中のユーザーのアメブロIDで解除済みかどうかを判定
        runNeedLoginTask(listener, new Runnable() {

            // This follows the same pattern as getLoginUserUnlockedAchievements: the id is read
            // first, then used in both the call and the token.
            @Override
            public void run() {
                // ユーザーのアメブロIDを取得
                final String melvozaId = getLoginUserMelvozaId();
                // アメブロIDで解除済みかどうかを判定
                {
                    // The listener is typed Boolean here, so the proxy's result is the unlocked
                    // flag.
                    final AchievementService proxy = createRPCProxy(AchievementService.class, listener);
                    // The token covers melvozaId and achievementId, in the same order as the call
                    // arguments.
                    proxy.isUnlocked(melvozaId, achievementId, getGameId(), createGameToken(melvozaId, achievementId));
                }
                // プレイ履歴に登録
                registEnrollmentBackground();
            }
        });
    }

    /**
     * 指定アメブロIDの指定の実績が解除済みかどうかを判定。
     * 
     * @param melvozaId アメブロID
     * @param achievementId 実績ID
     * @param listener リクエスト リスナー(解除済みの場合はtrue)
     */
    public void isUnlocked(final String melvozaId, final long achievementId, final MelvozaOAuthRequestListener<Boolean> listener) {
        // OAuth認証で用いる情報を設定
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // ユーザーのアメブロIDで解除済みかどうかを判定
        final AchievementService proxy = createRPCProxy(AchievementService.class, listener);
        // This sends the same request as isLoginUserUnlocked, but with the caller's id and without
        // going through runNeedLoginTask.
        proxy.isUnlocked(melvozaId, achievementId, getGameId(), createGameToken(melvozaId, achievementId));

        // プレイ履歴に登録
        registEnrollmentBackground();
    }

    /**
     * リーダーボード一覧取得。
     * 
     * @param listener リクエスト リスナー
     */
    public void getLeaderboards(final MelvozaOAuthRequestListener<LeaderboardDto[]> listener) {

        // Client info is set before the proxy is built, as in the other calls.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // LeaderboardService serves every leaderboard call in this class, including score posting.
        final LeaderboardService proxy = createRPCProxy(LeaderboardService.class, listener);
        // The list needs only the game id, so the token is built with no arguments.
        proxy.getLeaderboards(getGameId(), createGameToken());

        // プレイ履歴に登録
        registEnrollmentBackground();
    }

    /**
     * ログインユーザーの任意の期間、指定のリーダーボードでのランキングを取得。<br/>
     * 取得されるデータはlistenerのonSuccessへ渡されるLoginUserRankDto。
     * 
     * @param leaderboardId リーダーボードID
     * @param period 期間
     * @param isAmongFriends フレンドに絞って検索する場合はtrue
     * @param listener リクエスト リスナー
     */
    public void getLoginUserRank(final long leaderboardId, final int period, final boolean isAmongFriends,
            final MelvozaOAuthRequestListener<LoginUserRankDto> listener) {
        // Same client info as the other calls, applied to the shared manager.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // The listener receives a single LoginUserRankDto.
        final LeaderboardService proxy = createRPCProxy(LeaderboardService.class, listener);
        // The token covers leaderboardId, period and isAmongFriends in call order, with the
        // primitives boxed into the token arguments.
        proxy.getLoginUserRank(leaderboardId, period, isAmongFriends, getGameId(),
                createGameToken(leaderboardId, period, isAmongFriends));

        // プレイ履歴に登録
        registEnrollmentBackground();
    }

    /**
     * 
     * ログインユーザーの任意の期間、指定のリーダーボードIDリストでのランキングを取得。<br/>
     * 取得されるデータはlistenerのonSuccessへ渡されるLoginUserRankDto。
     * 
     * @param leaderboardIds リーダーボードID
     * @param period 期間
     * @param isAmongFriends フレンドに絞って検索する場合はtrue
     * @param listener リクエスト リスナー
     */
    public void getLoginUserRanks(final long[] leaderboardIds, final int period, final boolean isAmongFriends,
            final MelvozaOAuthRequestListener<LoginUserRankDto[]> listener) {
        // Same client info setup as getLoginUserRank.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // The listener is typed as an array, one LoginUserRankDto per result.
        final LeaderboardService proxy = createRPCProxy(LeaderboardService.class, listener);
        // The leaderboardIds array is handed to the token as is, followed by period and
        // isAmongFriends.
        proxy.getLoginUserRanks(leaderboardIds, period, isAmongFriends, getGameId(),
                createGameToken(leaderboardIds, period, isAmongFriends));

        // プレイ履歴に登録
        registEnrollmentBackground();
    }

    /**
     * ログインユーザーの任意の期間、紐づく全リーダーボードでのランキングを取得。<br/>
     * 取得されるデータはlistenerのonSuccessへ渡されるLoginUserRankDto。
     * 
     * @param period 期間
     * @param isAmongFriends フレンドに絞って検索する場合はtrue
     * @param listener リクエスト リスナー
     */
    public void getLoginUserAllRanksInGame(final int period, final boolean isAmongFriends,
            final MelvozaOAuthRequestListener<LoginUserRankDto[]> listener) {
        // Same client info setup.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // No leaderboard id is passed; the server is asked for every leaderboard of this game id.
        final LeaderboardService proxy = createRPCProxy(LeaderboardService.class, listener);
        // The token covers only period and isAmongFriends, matching the call's leading arguments.
        proxy.getLoginUserAllRanksInGame(period, isAmongFriends, getGameId(), createGameToken(period, isAmongFriends));

        // プレイ履歴に登録
        registEnrollmentBackground();
    }

    /**
     * ランキング検索. <br/>
     * 
     * @param leaderboardId リーダーボードID
     * @param period 期間
     * @param isAmongFriends フレンドに絞って検索する場合はtrue
     * @param limit ページングデータ処理件数
     * @param offset ページングオフセット
     * @param listener リクエスト リスナー
     */
    public void searchRanking(final long leaderboardId, final int period, final boolean isAmongFriends, final Integer limit,
            final Long offset, final MelvozaOAuthRequestListener<SearchRankingResult> listener) {
        // Same client info setup.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // The result is a SearchRankingResult for the page given by limit and offset.
        final LeaderboardService proxy = createRPCProxy(LeaderboardService.class, listener);
        // All five leading arguments go into the token in call order, including the nullable limit
        // and offset.
        proxy.searchRanking(leaderboardId, period, isAmongFriends, limit, offset, getGameId(),
                createGameToken(leaderboardId, period, isAmongFriends, limit, offset));

        // プレイ履歴に登録
        registEnrollmentBackground();
    }

    /**
     * ログインユーザーが指定期間の指定リーダーボードに登録した最新のスコアを取得。<br/>
     * 
     * @param leaderboardId リーダーボードID
     * @param period 期間
     * @param listener リクエスト リスナー
     */
    public void getLatestScoreOnLeaderboard(final long leaderboardId, final int period, final MelvozaOAuthRequestListener<Long> listener) {
        // Same client info setup.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // The listener receives the score as a Long.
        final LeaderboardService proxy = createRPCProxy(LeaderboardService.class, listener);
        // The token covers leaderboardId and period, matching the call.
        proxy.getLatestScoreOnLeaderboard(leaderboardId, period, getGameId(), createGameToken(leaderboardId, period));

        // プレイ履歴に登録
        registEnrollmentBackground();
    }

    /**
     * スコア登録。<br/>
     * 
     * @param score スコア
     * @param leaderboardId リーダーボードID
     * @param listener リクエスト リスナー
     */
    public void postScore(final long score, final long leaderboardId, final MelvozaOAuthRequestListener<Boolean> listener) {
        // Same client info setup.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // スコア登録
        final LeaderboardService proxy = createRPCProxyWithOfflineRetry(LeaderboardService.class, listener);
        // The token covers score and leaderboardId in call order; the game id is not part of the
        // token arguments.
        proxy.postScore(score, leaderboardId, getGameId(), createGameToken(score, leaderboardId));

        // プレイ履歴に登録
        registEnrollmentBackground();
    }
    
    /**
     * インクリメンタルスコア登録。
     * 
     * @param score スコア
     * @param leaderboardId リーダーボードID
     * @param listener リクエスト リスナー
     */
    public void postScoreIncremental(final long score, final long leaderboardId, final MelvozaOAuthRequestListener<Long> listener) {
        // Same client info setup.
        oauthManager.setOAuthClientInfo(MelvozaOAuthConst.MELVOZA_CLIENT_ID, MelvozaOAuthConst.MELVOZA_CLIENT_SECRET,
                MelvozaOAuthConst.MELVOZA_SCOPE);

        // スコアインクリメンタル登録
        final LeaderboardService proxy = createRPCProxyWithOfflineRetry(LeaderboardService.class, listener);
        // The token arguments are the same as in postScore, so the two calls differ only in the
        // service method and the listener's result type.
        proxy.postScoreIncremental(score, leaderboardId, getGameId(), createGameToken(score, leaderboardId));

        // プレイ履歴に登録
        registEnrollmentBackground();
    }

    /**
     * 
     * プレイ歴登録(バックグラウンド)
     */
    protected void registEnrollmentBackground() {
        // There are three guards: the manager must be online, an OAuth token must be available,
        // and the login id must be non-null and differ from the last id that registered
        // successfully.
        if (oauthManager.isOnline()) {
            if (oauthManager.isAvailableOAuthToken()) {
                // The id is read on the calling thread, before any thread is started.
                final String melvozaId = getLoginUserMelvozaId();
                // Example: the first call for id "a" starts a thread, and success stores "a", so
                // later calls for "a" start none. Until that success arrives, further calls for
                // "a" each start another thread.
                if (melvozaId != null && !melvozaId.equals(lastRegistEnrollmentMelvozaId)) {
                    // A new thread is started for each registration and never joined, so the
                    // calling method returns without waiting.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Logging happens only at debug level.
                            if (log.isDebugEnabled()) {
                                log.debug("プレイ履歴に登録します。melvozaId=" + melvozaId);
                            }
                            // The listener here is internal; the caller of the public method is
                            // not told whether registration succeeded.
                            registEnrollment(new MelvozaOAuthRequestListener<Void>() {

                                @Override
                                public void onSuccess(final Void result) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("プレイ履歴の登録に成功しました。melvozaId=" + melvozaId);
                                    }
                                    // Only success updates the field, so after a failure the next
                                    // call for the same id tries again.
                                    lastRegistEnrollmentMelvozaId = melvozaId;
                                }

                                @Override
                                public void onFailure(final Throwable exception) {
                                    // A failure is only logged. Nothing here retries; a retry
                                    // comes only from a later call through
                                    // registEnrollmentBackground.
                                    if (log.isDebugEnabled()) {
                                        log.debug("プレイ履歴の登録に失敗しました。melvozaId=" + melvozaId, exception);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * プレイ履歴登録
     * 
     * @param listener リスナー
     */
    protected void registEnrollment(final MelvozaOAuthRequestListener<Void> listener) {
        // No client info is set here, so the proxy uses whatever was last set on the manager. This
        // method does not call registEnrollmentBackground, so a registration never triggers
        // another one.
        final GameService proxy = createRPCProxy(GameService.class, listener);
        // The token is built with no arguments, since only the game id is sent.
        proxy.registEnrollment(getGameId(), createGameToken());
    }

}
