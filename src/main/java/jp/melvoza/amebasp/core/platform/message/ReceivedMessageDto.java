package jp.melvoza.amebasp.core.platform.message;

import java.io.Serializable;

/**
 * 受信メッセージ.
 */
public class ReceivedMessageDto implements Serializable {

    private static final long serialVersionUID = 1L;
}
