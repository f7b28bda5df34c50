package jp.co.cyberagent.common;

/** AndroidManifest.xmlの項目を任意のソースコードから参照可能に */
public final class Manifest {
	//--- class ---//

	/** 任意のソースコードから以下を呼び出し可能よ */
	public static final class permission {
		/** Permission ID: "jp.co.cyberagent.coinplaza.coinpusher.permission.ACCESS_STATUS" */
		public static final String ACCESS_STATUS = "jp.co.cyberagent.coinplaza.coinpusher.permission.ACCESS_STATUS";
	}
}
