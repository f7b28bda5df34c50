/*
 * Declares the leaderboard RPC calls: list the boards, read the signed-in user's rank on one,
 * several or all boards, page through a ranking, read the latest score, and post a score outright
 * or incrementally. Every call ends with the game id and game token.
 */
package jp.melvoza.amebasp.game.leaderboard;

/**
 * リーダーボード RPC サービス. period は 1:総合 2:日間 3:月間.
 */
public interface LeaderboardService {

    LeaderboardDto[] getLeaderboards(long gameId, String gameToken);

    LoginUserRankDto getLoginUserRank(long leaderboardId, int period, boolean isAmongFriends, long gameId,
            String gameToken);

    LoginUserRankDto[] getLoginUserRanks(long[] leaderboardIds, int period, boolean isAmongFriends, long gameId,
            String gameToken);

    LoginUserRankDto[] getLoginUserAllRanksInGame(int period, boolean isAmongFriends, long gameId, String gameToken);

    /**
     * limit and offset are boxed, so a caller may pass null for either, while the other numbers
     * must always be given.
     */
    SearchRankingResult searchRanking(long leaderboardId, int period, boolean isAmongFriends, Integer limit,
            Long offset, long gameId, String gameToken);

    Long getLatestScoreOnLeaderboard(long leaderboardId, int period, long gameId, String gameToken);

    Boolean postScore(long score, long leaderboardId, long gameId, String gameToken);

    Long postScoreIncremental(long score, long leaderboardId, long gameId, String gameToken);
}
