/*
 * Holds one received message in detail: its code, sender Melvoza ID, title and body. It has the
 * fields of ReceivedMessageDto plus the body, but does not share a type with it.
 */
package jp.melvoza.amebasp.core.platform.message;

import java.io.Serializable;

/**
 * 受信メッセージ詳細.
 */
public class GetReceivedDetailResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messageCode;
    private String fromMelvozaId;
    private String title;
    /**
     * The body appears only here, not in the list entries.
     */
    private String body;

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(final String messageCode) {
        this.messageCode = messageCode;
    }

    public String getFromMelvozaId() {
        return fromMelvozaId;
    }

    public void setFromMelvozaId(final String fromMelvozaId) {
        this.fromMelvozaId = fromMelvozaId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(final String body) {
        this.body = body;
    }
}
