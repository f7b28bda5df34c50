package jp.melvoza.amebasp.common.oauth;

/**
 * レスポンス文字列を結果オブジェクトに変換する.
 *
 * @param <T> 結果の型
 */
public interface MelvozaOAuthReponseConverter<T> {

    T convert(String responseStr) throws Exception;
}
