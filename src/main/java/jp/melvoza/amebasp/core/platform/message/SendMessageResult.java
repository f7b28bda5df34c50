/*
 * Holds the message code returned after sending a message, as a string with plain accessors.
 */
package jp.melvoza.amebasp.core.platform.message;

import java.io.Serializable;

/**
 * メッセージ送信 結果.
 */
public class SendMessageResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messageCode;

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(final String messageCode) {
        this.messageCode = messageCode;
    }
}
