/*
 * Serializable bean holding a version check's answer: two flags and a market URL string, each
 * reached through a plain getter and setter.
 */
package jp.melvoza.amebasp.game.games;

import java.io.Serializable;

/**
 * バージョンチェック結果.
 */
public class CheckVersionResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean isLatestVersion;

    private boolean isMajorVersionUp;

    private String marketUrl;

    /**
     * The getter keeps the is prefix after get, so bean introspection sees a property named
     * isLatestVersion rather than latestVersion.
     */
    public boolean getIsLatestVersion() {
        return isLatestVersion;
    }

    public void setIsLatestVersion(final boolean isLatestVersion) {
        this.isLatestVersion = isLatestVersion;
    }

    public boolean getIsMajorVersionUp() {
        return isMajorVersionUp;
    }

    public void setIsMajorVersionUp(final boolean isMajorVersionUp) {
        this.isMajorVersionUp = isMajorVersionUp;
    }

    public String getMarketUrl() {
        return marketUrl;
    }

    public void setMarketUrl(final String marketUrl) {
        this.marketUrl = marketUrl;
    }
}
