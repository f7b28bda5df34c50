/*
 * Serializable bean for one notification: the message text, an action type code with its action
 * string, and a notification ID, with plain getters and setters.
 */
package jp.melvoza.amebasp.common.notification;

import java.io.Serializable;

/**
 * 通知メッセージ (actionType は NotificationConst.ACTION_TYPE_*).
 */
public class MessageDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message;

    /**
     * Plain int with no range check; it is 0 until set.
     */
    private int actionType;

    private String action;

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(final int actionType) {
        this.actionType = actionType;
    }

    public String getAction() {
        return action;
    }

    public void setAction(final String action) {
        this.action = action;
    }

    /**
     * Declared after the other accessors but serialized like any other field; it is 0 until set.
     */
    private long notificationId;

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(final long notificationId) {
        this.notificationId = notificationId;
    }
}
