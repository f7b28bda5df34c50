package jp.melvoza.amebasp.core.platform.message;

import java.io.Serializable;

/**
 * 受信メッセージ詳細.
 */
public class GetReceivedDetailResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
