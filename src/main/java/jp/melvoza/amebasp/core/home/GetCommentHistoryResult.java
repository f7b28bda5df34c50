package jp.melvoza.amebasp.core.home;

import java.io.Serializable;
import java.util.List;

/**
 * Holds melvozaId and a commentHistory list. Both stay null until they are set.
 */
public class GetCommentHistoryResult implements Serializable {

    /** serialVersion */
    private static final long serialVersionUID = 1L;

    // JSONキー
    private String melvozaId = null;

    private List<CommentHistoryDto> commentHistory = null;

    public String getMelvozaId() {
        return melvozaId;
    }

    public void setMelvozaId(final String melvozaId) {
        this.melvozaId = melvozaId;
    }

    public List<CommentHistoryDto> getCommentHistory() {
        return commentHistory;
    }

    /**
     * Stores the given list reference as is, without copying it.
     */
    public void setCommentHistory(final List<CommentHistoryDto> checkList) {
        commentHistory = checkList;
    }
}
