package jp.co.cyberagent.common.exception;

/**
 * pigg情報が未作成か否かの例外クラス
 * 
 */
public class PiggNotFoundException extends Exception {

	/** 連番 */
	private static final long	serialVersionUID	= 4308679578841085958L;

}
