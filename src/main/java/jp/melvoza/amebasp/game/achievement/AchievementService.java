/*
 * Declares the achievement RPC calls: list a game's achievements, read one user's unlocked ids,
 * unlock several ids, and check one id. Every call ends with the game id and game token.
 */
package jp.melvoza.amebasp.game.achievement;

/**
 * 実績 RPC サービス.
 */
public interface AchievementService {

    AchievementDto[] getAchievements(long gameId, String gameToken);

    long[] getUnlockedAchievements(String melvozaId, long gameId, String gameToken);

    void unlock(long[] achievementIds, long gameId, String gameToken);

    Boolean isUnlocked(String melvozaId, long achievementId, long gameId, String gameToken);
}
