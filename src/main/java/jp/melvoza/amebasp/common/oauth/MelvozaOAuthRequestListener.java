package jp.melvoza.amebasp.common.oauth;

/**
 * リクエスト結果を受け取るリスナ.
 *
 * @param <T> 結果の型
 */
public interface MelvozaOAuthRequestListener<T> {

    /**
     * リクエスト成功時.
     */
    void onSuccess(T result);

    /**
     * リクエスト失敗時.
     */
    void onFailure(Throwable exception);
}
