/*
 * Holds the history ID returned by a history-ID call, as a string with plain accessors.
 */
package jp.melvoza.amebasp.core.platform.gold;

import java.io.Serializable;

/**
 * 取引ID取得 結果.
 */
public class GetHistoryIdResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String historyId;

    public String getHistoryId() {
        return historyId;
    }

    public void setHistoryId(final String historyId) {
        this.historyId = historyId;
    }
}
