/*
 * Checked exception thrown for any status outside 200–299. Its message holds the status number,
 * which the OAuth manager scans to detect 401.
 */
package jp.melvoza.amebasp.common.exception;

/**
 * サーバーが成功以外のステータスを返した場合の例外 (メッセージにステータスコードを含む).
 */
public class BadResponseCodeException extends Exception {

    private static final long serialVersionUID = 1L;

    public BadResponseCodeException() {
        super();
    }

    public BadResponseCodeException(final String message) {
        super(message);
    }
}
