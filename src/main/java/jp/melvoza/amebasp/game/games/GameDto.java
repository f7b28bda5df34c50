/*
 * Serializable bean with a game's id, name, version name, major version and Android market URL,
 * each a field with a plain getter and setter.
 */
package jp.melvoza.amebasp.game.games;

import java.io.Serializable;

/**
 * ゲーム情報.
 */
public class GameDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String versionName;

    /**
     * Boxed Integer, so an unset major version stays null rather than 0, and unboxing it for a
     * comparison throws until it has been set.
     */
    private Integer majorVersion;

    private String marketUrlAndroid;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(final String versionName) {
        this.versionName = versionName;
    }

    public Integer getMajorVersion() {
        return majorVersion;
    }

    public void setMajorVersion(final Integer majorVersion) {
        this.majorVersion = majorVersion;
    }

    public String getMarketUrlAndroid() {
        return marketUrlAndroid;
    }

    public void setMarketUrlAndroid(final String marketUrlAndroid) {
        this.marketUrlAndroid = marketUrlAndroid;
    }

    /**
     * gameId is a boxed Long, so an unset id reads as null rather than 0.
     */
    private Long gameId;
    private String name;

    public Long getGameId() {
        return gameId;
    }

    public void setGameId(final Long gameId) {
        this.gameId = gameId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
