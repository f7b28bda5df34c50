/*
 * Serializable bean for notification settings: an approval flag, a from/to time pair and a long
 * approval message type, with plain getters and setters and no validation.
 */
package jp.melvoza.amebasp.common.notification;

import java.io.Serializable;

/**
 * 通知設定.
 */
public class NotificationSettingDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean notificationApproval;

    /**
     * No unit or range is checked here; both times are 0 until set.
     */
    private int fromTime;

    private int toTime;

    /**
     * Stored as a raw long, with no meaning given to it in this class.
     */
    private long approvalMessageType;

    public boolean getNotificationApproval() {
        return notificationApproval;
    }

    public void setNotificationApproval(final boolean notificationApproval) {
        this.notificationApproval = notificationApproval;
    }

    public int getFromTime() {
        return fromTime;
    }

    public void setFromTime(final int fromTime) {
        this.fromTime = fromTime;
    }

    public int getToTime() {
        return toTime;
    }

    public void setToTime(final int toTime) {
        this.toTime = toTime;
    }

    public long getApprovalMessageType() {
        return approvalMessageType;
    }

    public void setApprovalMessageType(final long approvalMessageType) {
        this.approvalMessageType = approvalMessageType;
    }
}
