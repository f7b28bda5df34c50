/*
 * Serializable leaderboard value that declares nothing beyond its serialization version.
 */
package jp.melvoza.amebasp.game.leaderboard;

import java.io.Serializable;

/**
 * リーダーボード.
 */
public class LeaderboardDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
