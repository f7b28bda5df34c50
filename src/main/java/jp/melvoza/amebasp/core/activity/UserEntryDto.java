/*
 * Serializable bean for one element of userEntryList in a game activity response. getGameActivity
 * builds each one from a decoded JSON map with ClassUtil.adjustObjectType. All three fields are
 * strings and start as null.
 */
package jp.melvoza.amebasp.core.activity;

import java.io.Serializable;

public class UserEntryDto implements Serializable {

    /** serialVersion */
    private static final long serialVersionUID = 1L;

    private String activityTimestamp = null;

    private String entry = null;

    private String melvozaId = null;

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

    public String getMelvozaId() {
        return melvozaId;
    }

    public void setMelvozaId(final String melvozaId) {
        this.melvozaId = melvozaId;
    }
}
