/*
 * Subtype of ServerCallException raised when no network is connected, so a handler for
 * ServerCallException also catches the offline case.
 */
package jp.melvoza.amebasp.common.exception;

/**
 * オフラインのためサーバーを呼び出せなかった場合の例外.
 */
public class OfflineServerCallException extends ServerCallException {

    private static final long serialVersionUID = 1L;

    public OfflineServerCallException() {
        super();
    }

    public OfflineServerCallException(final String message) {
        super(message);
    }
}
