/*
 * Fetches the body of an HTTP GET as a byte array with Apache's DefaultHttpClient. Each getBytes
 * call builds its own client, applies the static timeout to both connecting and socket reads, and
 * copies the stream into memory in 8192-byte chunks. It then shuts that client's connection
 * manager down. The timeout is class-wide, so setTimeout affects every later call from any caller.
 */
package jp.co.cyberagent.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpUtil {

	private static final String TAG = HttpUtil.class.getName();

	private static final boolean DEBUG = false;

	private static final int BUFSIZE = 8192;
	// デフォルトのタイムアウト時間(msec)指定
	private static final int DEFAULT_TIMEOUT = 30000;
	// 最小設定可能値(msec)
	private static final int MINIMUM_TIMEOUT = 1000;
	// エラーレスポンス
	private static final int ERROR_RESPONSE_CODE = 400;

	/**
	 * Shared by all callers and read at the start of each getBytes call.
	 */
	private static int timeout = DEFAULT_TIMEOUT;

	private HttpUtil() {
	}

	/**
	 * HTTPアクセス実行時のタイムアウト時間を設定。
	 * 接続時、通信時で同じtimeout値を設定。
	 * @param timeout 設定値(msec) - 明示的に時間設定なければ30000 - 設定値1000msec以上。
	 */
	public static void setTimeout(int timeout) {
		// Values under 1000 are ignored without error: setTimeout(500) leaves the previous value
		// in place, which is 30000 by default.
		if (timeout >= MINIMUM_TIMEOUT) {
			HttpUtil.timeout = timeout;
		}
	}

	/**
	 * 指定URLからResponseを取得
	 * @param url
	 * @return byte[]のResponse
	 */
	public static byte[] getBytes(String url) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream objStream = null;
		DefaultHttpClient objHttp = new DefaultHttpClient();
		HttpParams params = objHttp.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		try {
			HttpGet objGet = new HttpGet(url);
			HttpResponse objResponse = objHttp.execute(objGet);
			// A status of 400 or more skips the body, so the method then returns an empty array,
			// not null.
			if (objResponse.getStatusLine().getStatusCode() < ERROR_RESPONSE_CODE) {	// 正常取得
				objStream = objResponse.getEntity().getContent();
				int len = 0;
				byte[] buf = new byte[BUFSIZE];
				while ((len = objStream.read(buf)) > 0) {
					baos.write(buf, 0, len);
				}
			}
		} catch (IOException e) {
			// A failed request or read returns null, and the finally block still closes the stream
			// and shuts the client down.
			return null;
		}  finally {
			if (objStream != null) {
				try {
					objStream.close();
				} catch (IOException e) {
				}
			}
			try {
				if (objHttp != null) {
					objHttp.getConnectionManager().shutdown();
				}
			} catch (Exception e) {
			}
		}
		return baos.toByteArray();
	}
}
