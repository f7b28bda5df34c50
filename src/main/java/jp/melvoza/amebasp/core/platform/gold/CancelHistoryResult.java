/*
 * Serializable result type for a cancel call; it has no fields and carries no data.
 */
package jp.melvoza.amebasp.core.platform.gold;

import java.io.Serializable;

/**
 * 取引キャンセル 結果.
 */
public class CancelHistoryResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
