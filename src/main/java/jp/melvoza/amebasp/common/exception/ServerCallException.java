/*
 * Checked exception for a failed server call; the OAuth manager wraps I/O errors in it, using
 * their text as the message.
 */
package jp.melvoza.amebasp.common.exception;

/**
 * サーバー呼び出しに失敗した場合の例外.
 */
public class ServerCallException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerCallException() {
        super();
    }

    public ServerCallException(final String message) {
        super(message);
    }
}
