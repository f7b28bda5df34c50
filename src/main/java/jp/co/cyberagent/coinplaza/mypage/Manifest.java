/*
 * Declares a constant holding a custom Android permission name for status access.
 */
package jp.co.cyberagent.coinplaza.mypage;

public final class Manifest {
	public static final class permission {
        public static final String ACCESS_STATUS =
            "jp.co.cyberagent.coinplaza.coinpusher.permission.ACCESS_STATUS";
	}
}
