/*
 * Bean for one game activity that holds the activity timestamp, entry and game ID, all as strings
 * with plain accessors.
 */
package jp.melvoza.amebasp.core.activity;

import java.io.Serializable;

/**
 * ゲームのアクティビティ.
 */
public class GameEntryDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The timestamp stays a string; no date parsing is done here.
     */
    private String activityTimestamp;
    private String entry;
    private String gameId;

    public String getActivityTimestamp() {
        return activityTimestamp;
    }

    public void setActivityTimestamp(final String activityTimestamp) {
        this.activityTimestamp = activityTimestamp;
    }

    public String getEntry() {
        return entry;
    }

    public void setEntry(final String entry) {
        this.entry = entry;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(final String gameId) {
        this.gameId = gameId;
    }
}
