/*
 * Holds one page of received messages with paging flags; each list entry is a ReceivedMessageDto.
 */
package jp.melvoza.amebasp.core.platform.message;

import java.io.Serializable;
import java.util.List;

/**
 * 受信メッセージ一覧.
 */
public class GetReceivedListResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The page number and both page flags are strings, not int or boolean, so callers must parse
     * them.
     */
    private String pageNo;

    private String existsPrevPage;

    private String existsNextPage;

    /**
     * The entries carry no message body; GetReceivedDetailResult carries it.
     */
    private List<ReceivedMessageDto> list;

    public String getPageNo() {
        return pageNo;
    }

    public void setPageNo(final String pageNo) {
        this.pageNo = pageNo;
    }

    public String getExistsPrevPage() {
        return existsPrevPage;
    }

    public void setExistsPrevPage(final String existsPrevPage) {
        this.existsPrevPage = existsPrevPage;
    }

    public String getExistsNextPage() {
        return existsNextPage;
    }

    public void setExistsNextPage(final String existsNextPage) {
        this.existsNextPage = existsNextPage;
    }

    public List<ReceivedMessageDto> getList() {
        return list;
    }

    public void setList(final List<ReceivedMessageDto> list) {
        this.list = list;
    }
}
