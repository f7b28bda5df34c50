/*
 * Serializable result of MelvozaActivityClient.getGameActivity, holding gameId, a UserEntryDto
 * list and the nextPage flag. The fields start as null. The converter leaves the list null when
 * the response has no userEntryList, so callers must check it before iterating.
 */
package jp.melvoza.amebasp.core.activity;

import java.io.Serializable;
import java.util.List;

public class GetGameActivityResult implements Serializable {

    /** serialVersion */
    private static final long serialVersionUID = 1L;

    // JSONキー
    private String gameId = null;

    private List<UserEntryDto> userEntryList = null;

    private Boolean nextPage = null;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(final String gameId) {
        this.gameId = gameId;
    }

    public List<UserEntryDto> getUserEntryList() {
        return userEntryList;
    }

    public void setUserEntryList(final List<UserEntryDto> userEntryList) {
        this.userEntryList = userEntryList;
    }

    public Boolean getNextPage() {
        return nextPage;
    }

    public void setNextPage(final Boolean nextPage) {
        this.nextPage = nextPage;
    }
}
