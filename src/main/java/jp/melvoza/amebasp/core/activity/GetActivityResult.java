/*
 * Serializable result of MelvozaActivityClient.getActivity, holding melvozaId, a GameEntryDto list
 * and the nextPage flag. The fields start as null. The converter leaves the list null when the
 * response has no gameEntryList, so callers must check it before iterating.
 */
package jp.melvoza.amebasp.core.activity;

import java.io.Serializable;
import java.util.List;

public class GetActivityResult implements Serializable {

    /** serialVersion */
    private static final long serialVersionUID = 1L;

    // JSONキー
    private String melvozaId = null;

    private List<GameEntryDto> gameEntryList = null;

    private Boolean nextPage = null;

    public String getMelvozaId() {
        return melvozaId;
    }

    public void setMelvozaId(final String melvozaId) {
        this.melvozaId = melvozaId;
    }

    public List<GameEntryDto> getGameEntryList() {
        return gameEntryList;
    }

    public void setGameEntryList(final List<GameEntryDto> gameEntryList) {
        this.gameEntryList = gameEntryList;
    }

    public Boolean getNextPage() {
        return nextPage;
    }

    public void setNextPage(final Boolean nextPage) {
        this.nextPage = nextPage;
    }
}
