package jp.co.cyberagent.common.exception;

/**
 * 未認証ユーザーか否かの例外クラス
 * 
 */
public class UnauthorizedUserException extends Exception {

	/** 連番 */
	private static final long serialVersionUID = 4308679578841085958L;
	
}
