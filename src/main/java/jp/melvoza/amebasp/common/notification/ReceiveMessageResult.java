/*
 * Serializable wrapper for the list of received notification messages; the list is kept and
 * returned by reference and is null until set.
 */
package jp.melvoza.amebasp.common.notification;

import java.io.Serializable;
import java.util.List;

/**
 * 受信した通知メッセージ.
 */
public class ReceiveMessageResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<MessageDto> messageList;

    public List<MessageDto> getMessageList() {
        return messageList;
    }

    public void setMessageList(final List<MessageDto> messageList) {
        this.messageList = messageList;
    }
}
