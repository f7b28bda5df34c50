/*
 * Checked exception for a user who is not logged in or whose access token is not valid; it carries
 * only an optional message.
 */
package jp.melvoza.amebasp.common.exception;

/**
 * ログインしていない、またはアクセストークンが有効でない場合の例外.
 */
public class UnauthorizedException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException() {
        super();
    }

    public UnauthorizedException(final String message) {
        super(message);
    }
}
