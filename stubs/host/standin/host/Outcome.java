package standin.host;

import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;

/** A listener that keeps what a platform request ended with, for the host and the tests; get() waits for it. */
public class Outcome<T> implements MelvozaOAuthRequestListener<T> {

    private volatile boolean done;
    private volatile T result;
    private volatile Throwable failure;

    @Override
    public void onSuccess(T result) {
        this.result = result;
        done = true;
    }

    @Override
    public void onFailure(Throwable exception) {
        this.failure = exception;
        done = true;
    }

    /** The result; fails if the request failed. */
    public T get() {
        SignIn.until(() -> done);
        if (failure != null) {
            throw new AssertionError("request failed", failure);
        }
        return result;
    }

    /** The failure; fails if the request succeeded. */
    public Throwable failure() {
        SignIn.until(() -> done);
        if (failure == null) {
            throw new AssertionError("request succeeded with " + result);
        }
        return failure;
    }
}
