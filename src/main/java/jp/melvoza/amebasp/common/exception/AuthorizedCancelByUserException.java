/*
 * Checked exception used when the user cancels authorization; it carries only an optional message.
 */
package jp.melvoza.amebasp.common.exception;

/**
 * ユーザーが認可をキャンセルした場合の例外.
 */
public class AuthorizedCancelByUserException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthorizedCancelByUserException() {
        super();
    }

    public AuthorizedCancelByUserException(final String message) {
        super(message);
    }
}
