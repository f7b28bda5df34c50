/*
 * Declares the game RPC calls: fetch one game, search by condition, list a user's enrolled games,
 * fetch notices, page through friends in the current game, and register enrollment.
 */
package jp.melvoza.amebasp.game.games;

/**
 * ゲーム情報 RPC サービス.
 */
public interface GameService {

    GameDto getGameInfo(long gameId);

    SearchGamesResult searchGames(GameSearchCondition searchCondition);

    GameDto[] getEnrollmentGames(String melvozaId);

    GetInformationResult getInformation(long gameId);

    GetFriendsInCurrentGameResult getFriendsInCurrentGame(Integer limit, Long offset, long gameId, String gameToken);

    void registEnrollment(long gameId, String gameToken);
}
