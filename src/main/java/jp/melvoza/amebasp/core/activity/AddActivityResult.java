/*
 * Serializable bean holding the melvozaId and activityTimestamp that
 * MelvozaActivityClient.addActivity fills by converting the whole decoded JSON response map. Both
 * fields start as null.
 */
package jp.melvoza.amebasp.core.activity;

import java.io.Serializable;

public class AddActivityResult implements Serializable {

    /** serialVersion */
    private static final long serialVersionUID = 1L;

    // JSONキー
    private String melvozaId = null;

    private String activityTimestamp = null;

    public String getMelvozaId() {
        return melvozaId;
    }

    public void setMelvozaId(final String melvozaId) {
        this.melvozaId = melvozaId;
    }

    public String getActivityTimestamp() {
        return activityTimestamp;
    }

    public void setActivityTimestamp(final String activityTimestamp) {
        this.activityTimestamp = activityTimestamp;
    }
}
