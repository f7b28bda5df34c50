/*
 * Keeps three values on the device, encrypted with COIN_KEY through CommonUtil and CryptoUtil: a
 * coin delta, a coin max record and the latest coin count. It also reads and changes the signed-in
 * user's coin total on a point server through MelvozaPlatformSpPointClient. Each server method
 * builds its own OAuth manager and client. It returns its result only through listener callbacks,
 * and every callback skips a null listener. The update methods first fetch the server total. They
 * then add or draw the difference "app count minus server count", so the server ends at the app's
 * value.
 */
package jp.co.cyberagent.common.util;

import android.app.Activity;
import android.content.Context;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.melvoza.amebasp.common.android.oauth.MelvozaOAuthManagerAndroidImpl;
import jp.melvoza.amebasp.common.exception.UnauthorizedException;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.core.platform.sppoint.AddUserActivityPointResult;
import jp.melvoza.amebasp.core.platform.sppoint.MelvozaPlatformSpPointClient;
import jp.melvoza.amebasp.core.platform.sppoint.DrawUserActivityPointResult;
import jp.melvoza.amebasp.core.platform.sppoint.GetTotalActivityPointResult;
import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.CommonUtil;

/**
 * coin utility class.
 */
public final class CoinUtils implements CommonConstants {

	/** user's coin add listener. */
	public interface CoinAddListener {
		/** success case. */
		public void onAddedSuccess(int point, int diff);
		/** error case. */
		public void onAddedError(Throwable e);
	}

	/** user's coin sync listener. */
	public interface CoinSyncListener {
		/** success case. */
		public void onSyncSuccess(String accountName, int point);
		/** error case. */
		public void onSyncError(Throwable e);
	}

	/** user's coin update listener. */
	public interface CoinUpdateListener {
		/** success case. */
		public void onUpdatedSuccess(int point, int diff);
		/** error case. */
		public void onUpdatedError(Throwable e);
	}

	/** user's coin subtract listener. */
	public interface CoinSubtractListener {
		/** success case. */
		public void onSubtractedSuccess(int point, int diff);
		/** error case. */
		public void onSubtractedError(Throwable e);
	}

	/**
	 * Key passed to every encrypted read and write in this class, so values stored here are read
	 * back through these same methods with the same key.
	 */
	private static final String COIN_KEY = "YOUR_COIN_KEY_16";

	/** constructor. */
	private CoinUtils() {
		// no constructor.
	}

	/**
	 * 端末上のコインが同期されているか否かを返す.
	 * @param context コンテキスト
	 * @return 同期されている場合true
	 */
	public static boolean isSynchronizedCoin(final Context context) {
		// 差分が0であれば同期されている
		return getCoinDelta(context) == 0;
	}

	/**
	 * コインの増減値(delta値)を返す.
	 * @param context コンテキスト
	 * @return コインの増減値(delta値)
	 */
	public static int getCoinDelta(final Context context) {
		// A missing delta entry comes back as null and counts as a delta of zero.
		String delta = CommonUtil.getStringWithDecrypt(context, KEY_COIN_DELTA, COIN_KEY);
		if (delta == null) {
			return 0;
		}
		// A stored value that does not parse as a decimal int surfaces to the caller as
		// NumberFormatException.
		return Integer.valueOf(delta);
	}

	/**
	 * コインの増減値を設定する.
	 * @param context コンテキスト
	 * @param delta コインの増減値
	 */
	public static void setCoinDelta(final Context context, final int delta) {
		// Overwrites the stored delta, unlike addCoinDelta, which adds to it.
		CommonUtil.putStringWithEncrypt(context, KEY_COIN_DELTA, String.valueOf(delta), COIN_KEY);
	}

	/**
	 * コインの増減値を加算する.
	 * @param context コンテキスト
	 * @param delta コインの増減値
	 */
	public static void addCoinDelta(final Context context, final int delta) {
		// Read, add, write back: with a stored delta of 5 and a delta of -3, the value "2" is
		// stored.
		int d = getCoinDelta(context);
		d += delta;
		CommonUtil.putStringWithEncrypt(context, KEY_COIN_DELTA, String.valueOf(d), COIN_KEY);
	}

	/**
	 * コインの増減値をリセットする.
	 * @param context コンテキスト
	 */
	public static void resetCoinDelta(final Context context) {
		// After this call getCoinDelta returns 0, so isSynchronizedCoin returns true.
		CommonUtil.putStringWithEncrypt(context, KEY_COIN_DELTA, String.valueOf(0), COIN_KEY);
	}

	/**
	 * コインの最大到達枚数を返す.
	 * @param context コンテキスト
	 * @return コインの最大到達枚数
	 */
	public static int getCoinMaxRecord(final Context context) {
		// No stored record yet reads as 0.
		String record = CommonUtil.getStringWithDecrypt(context, KEY_COIN_MAX_RECORD, COIN_KEY);
		if (record == null) {
			return 0;
		}
		return Integer.valueOf(record);
	}

	/**
	 * コインの最大到達枚数を保存する.
	 * @param context コンテキスト
	 * @param coin コインの最大到達枚数
	 */
	public static void setCoinMaxRecord(final Context context, final int coin) {
		CommonUtil.putStringWithEncrypt(context, KEY_COIN_MAX_RECORD, String.valueOf(coin), COIN_KEY);
	}

	/**
	 * ログイン中のユーザーのコイン枚数を取得する.
	 * @param activity コンテキスト
	 * @param listener 結果受け取りリスナ
	 */
	public static void getCurrentCoinsOnServer(final Activity activity, final CoinGetListener listener) {
		// A new OAuth manager and point client are made for this activity on every call; none are
		// kept between calls.
		MelvozaOAuthManager oauthMgr = new MelvozaOAuthManagerAndroidImpl(activity);
		MelvozaPlatformSpPointClient spPointClient = new MelvozaPlatformSpPointClient(oauthMgr);
		// The total arrives only through the callbacks; with a null listener the result is
		// dropped.
		spPointClient.getTotalActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, new MelvozaOAuthRequestListener<GetTotalActivityPointResult>() {
			@Override
			public void onSuccess(GetTotalActivityPointResult result) {
				if (listener != null) {
					listener.onGetSuccess(result.getPoint());
				}
			}

			@Override
			public void onFailure(Throwable e) {
				if (listener != null) {
					listener.onGetError(e);
				}
			}
		});
	}

	/**
	 * コインをサーバーに加算する.<br>
	 * <p>
	 * 1. プラスのパラメタであれば加算、マイナスであれば減算処理を行う<br>
	 * 2. diffパラメタに「0」を指定することで、ログイン中の現在のユーザー情報を取得できる<br>
	 * </p>
	 * @param activity コンテキストアクティビティ
	 * @param diff 加算値
	 * @param listener 加算処理結果リスナー
	 */
	public static void addCoinOnServer(final Activity activity, final int diff, final CoinAddListener listener) {
		MelvozaOAuthManager oauthMgr = new MelvozaOAuthManagerAndroidImpl(activity);
		MelvozaPlatformSpPointClient spPointClient = new MelvozaPlatformSpPointClient(oauthMgr);

		// A diff of 0 only reads the server total, and the listener gets that total with diff 0.
		if (diff == 0) {
			spPointClient.getTotalActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, new MelvozaOAuthRequestListener<GetTotalActivityPointResult>() {
				@Override
				public void onSuccess(GetTotalActivityPointResult result) {
					int p = result.getPoint();
					if (listener != null) {
						listener.onAddedSuccess(p, diff);
					}
				}

				@Override
				public void onFailure(Throwable e) {
					if (listener != null) {
						listener.onAddedError(e);
					}
				}
			});
		} else {
			// A positive diff is added to the server balance as-is.
			if (diff > 0) {
				String reason = "コイン落とし コイン加算";
				spPointClient.addUserActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, String.valueOf(diff), reason, new MelvozaOAuthRequestListener<AddUserActivityPointResult>() {
					@Override
					public void onSuccess(AddUserActivityPointResult result) {
						// The account id returned by the server is saved as the last account name
						// before the listener is told.
						CommonUtil.saveLastAccountName(activity, result.getMelvozaId());
						int p = result.getPoint();
						if (listener != null) {
							listener.onAddedSuccess(p, diff);
						}
					}

					@Override
					public void onFailure(Throwable e) {
						if (listener != null) {
							listener.onAddedError(e);
						}
					}
				});
			} else {
				String reason = "コイン落とし コイン加算";
				// The draw request takes the amount without sign: a diff of -30 draws "30", while
				// the listener still receives -30.
				spPointClient.drawUserActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, String.valueOf(Math.abs(diff)), reason, new MelvozaOAuthRequestListener<DrawUserActivityPointResult>() {
					@Override
					public void onSuccess(DrawUserActivityPointResult result) {

						CommonUtil.saveLastAccountName(activity, result.getMelvozaId());

						int p = result.getPoint();
						if (listener != null) {
							listener.onAddedSuccess(p, diff);
						}
					}

					@Override
					public void onFailure(Throwable e) {
						if (listener != null) {
							listener.onAddedError(e);
						}
					}
				});
			}
		}
	}

	/**
	 * 最新のコイン数を暗号化して端末に保存する.<br>
	 * @param context コンテキスト
	 * @param coins コイン枚数
	 */
	public static void saveLatestCoins(final Context context, final int coins) {
		// Checked crypto exceptions from encryption are rethrown as RuntimeException, so callers
		// need not declare them.
		String encryptCoin = null;
		try {
			encryptCoin = CryptoUtil.encrypt(String.valueOf(coins), COIN_KEY);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		}
		// Stored under the key "LATEST_COIN" through the plain put, because the value was already
		// encrypted just above.
		CommonUtil.put(context, "LATEST_COIN", encryptCoin);
	}

	/**
	 * 端末に保持している最新のコインを取得する.<br>
	 * 
	 * @return コイン枚数
	 */
	public static int getLatestCoins(final Context context) {
		int ret = 0;
		// With nothing stored, the method returns 0.
		String encryptCoin = CommonUtil.getString(context, "LATEST_COIN", null);
		if (encryptCoin != null) {
			try {
				String coin = CryptoUtil.decrypt(encryptCoin, COIN_KEY);
				// If decryption throws any of the crypto exceptions caught below, ret stays 0.
				ret = Integer.parseInt(coin);
			} catch (InvalidKeyException e) {
				// nop
			} catch (NoSuchAlgorithmException e) {
				// nop
			} catch (NoSuchPaddingException e) {
				// nop
			} catch (IllegalBlockSizeException e) {
				// nop
			} catch (BadPaddingException e) {
				// nop
			}
		}

		return ret;
	}

	/**
	 * 差分値のみサーバーにポイント登録する.<br>
	 * <p>
	 * <ol>
	 * <li>ログイン済みでかつaccess_tokenが未期限切れの場合をチェックする</li>
	 * <li>トークンが無効な場合はリスナーにエラーを通知する</li>
	 * </ol>
	 * </p>
	 * @param activity コンテキスト
	 * @param current 現在のコイン数値
	 */
	public static void updateLatestCoinOnServerWithoutLogin(final Activity activity, final int current, final CoinUpdateListener listener) {
		// The token check and the request start on a new thread, and this method returns at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MelvozaOAuthManager oauthMgr = new MelvozaOAuthManagerAndroidImpl(activity);
				// Without a usable token no request is sent, and the listener gets an
				// UnauthorizedException.
				if (!oauthMgr.isAvailableOAuthToken()) {
					if (listener != null) {
						listener.onUpdatedError(new UnauthorizedException("expired access token."));
					}
					return;
				}

				MelvozaPlatformSpPointClient spPointClient = new MelvozaPlatformSpPointClient(oauthMgr);
				spPointClient.getTotalActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, new MelvozaOAuthRequestListener<GetTotalActivityPointResult>() {
					@Override
					public void onSuccess(GetTotalActivityPointResult result) {
						// This method's current is passed as the app count (before), and the
						// server total is passed as current.
						updateLatestCoinOnServer(activity, current, result.getPoint(), listener);
					}

					@Override
					public void onFailure(Throwable exception) {
						if (listener != null) {
							listener.onUpdatedError(exception);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 差分値のみサーバーにポイント登録する.
	 * @param before 現在のコイン数値
	 */
	public static void updateLatestCoinOnServer(final Activity activity, final int before, final CoinUpdateListener listener) {
		// Same flow as updateLatestCoinOnServerWithoutLogin, but without the token check.
		new Thread(new Runnable() {
			@Override
			public void run() {
				MelvozaOAuthManager oauthMgr = new MelvozaOAuthManagerAndroidImpl(activity);
				MelvozaPlatformSpPointClient spPointClient = new MelvozaPlatformSpPointClient(oauthMgr);
				spPointClient.getTotalActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, new MelvozaOAuthRequestListener<GetTotalActivityPointResult>() {
					@Override
					public void onSuccess(GetTotalActivityPointResult result) {
						updateLatestCoinOnServer(activity, before, result.getPoint(), listener);
					}

					@Override
					public void onFailure(Throwable exception) {
						if (listener != null) {
							listener.onUpdatedError(exception);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * アプリのコイン数とサーバー上のコイン数の差分値を計算し、サーバー上に登録する.<br>
	 * <p>
	 * 　「(アプリコイン枚数)」-「(サーバーコイン枚数)」の差分値がプラスであれば加算、マイナスであれば減算する.<br>
	 * </p>
	 * @param activity コンテキスト
	 * @param before アプリのコイン数値
	 * @param current サーバーのコイン数値
	 * @param listener 更新処理結果リスナー
	 */
	public static void updateLatestCoinOnServer(final Activity activity, final int before, final int current, final CoinUpdateListener listener) {
		// 差分値を算出
		int diff = before - current;

		// diff is before minus current. With an app count of 120 and a server count of 100, 20 is
		// added. With 80 and 100, diff is -20 and 20 is drawn.
		MelvozaOAuthManager oauthMgr = new MelvozaOAuthManagerAndroidImpl(activity);
		MelvozaPlatformSpPointClient spPointClient = new MelvozaPlatformSpPointClient(oauthMgr);
		if (diff > 0) {
			String reason = "コイン落とし コイン加算";
			spPointClient.addUserActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, String.valueOf(diff), reason, new MelvozaOAuthRequestListener<AddUserActivityPointResult>() {
				@Override
				public void onSuccess(AddUserActivityPointResult result) {

					CommonUtil.saveLastAccountName(activity, result.getMelvozaId());

					int p = result.getPoint();
					if (listener != null) {
						listener.onUpdatedSuccess(p, diff);
					}
				}

				@Override
				public void onFailure(Throwable e) {
					if (listener != null) {
						listener.onUpdatedError(e);
					}
				}
			});
		} else if (diff < 0) {
			String reason = "コイン落とし コイン減算";
			spPointClient.drawUserActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, String.valueOf(Math.abs(diff)), reason, new MelvozaOAuthRequestListener<DrawUserActivityPointResult>() {
				@Override
				public void onSuccess(DrawUserActivityPointResult result) {

					CommonUtil.saveLastAccountName(activity, result.getMelvozaId());

					int p = result.getPoint();
					if (listener != null) {
						listener.onUpdatedSuccess(p, diff);
					}
				}

				@Override
				public void onFailure(Throwable e) {if (listener != null) {
					listener.onUpdatedError(e);
				}
				}
			});
		} else {
			// 更新の必要がないので差分0で成功を通知する.
			if (listener != null) {
				// With no difference no request is made, and success is reported on the calling
				// thread with the app count and 0.
				listener.onUpdatedSuccess(before, 0);
			}
		}
	}

	/**
	 * サーバーからコインを減算する.<br>
	 * @param activity コンテキスト
	 * @param diff 減算値
	 * @param listener 減算処理結果リスナー
	 */
	public static void subtract(final Activity activity, final int diff, final CoinSubtractListener listener) {
		// サーバーのコイン値を減らす
		MelvozaOAuthManager oauthMgr = new MelvozaOAuthManagerAndroidImpl(activity);
		MelvozaPlatformSpPointClient spPointClient = new MelvozaPlatformSpPointClient(oauthMgr);
		String reason = "コイン落とし コイン減算";
		// diff is sent unchanged, without the Math.abs used by the other draw calls, so callers
		// pass the amount to remove.
		spPointClient.drawUserActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, String.valueOf(diff), reason, new MelvozaOAuthRequestListener<DrawUserActivityPointResult>() {
			@Override
			public void onSuccess(DrawUserActivityPointResult result) {
				// The server's remaining total is saved on the device with saveLatestCoins before
				// the listener runs.
				int p = result.getPoint();
				// 最新のコイン数値をローカルデータに保存する.
				CoinUtils.saveLatestCoins(activity, p);
				if (listener != null) {
					listener.onSubtractedSuccess(p, diff);
				}
			}

			@Override
			public void onFailure(Throwable e) {
				if (listener != null) {
					listener.onSubtractedError(e);
				}
			}
		});
	}

	/**
	 * ログイン中のユーザーの最新のコイン数をサーバーから同期する.<br>
	 * <p>
	 * 1. ログイン中のユーザーのコイン数をサーバーからGETする<br>
	 * </p>
	 * @param activity コンテキスト
	 * @param listener 同期処理結果リスナー
	 */
	public static void sync(final Activity activity, final CoinSyncListener listener) {
		MelvozaOAuthManager oauthMgr = new MelvozaOAuthManagerAndroidImpl(activity);
		MelvozaPlatformSpPointClient spPointClient = new MelvozaPlatformSpPointClient(oauthMgr);
		spPointClient.getTotalActivityPoint(APP_ID, ACTIVITY_TYPE_COIN, new MelvozaOAuthRequestListener<GetTotalActivityPointResult>() {
			@Override
			public void onSuccess(GetTotalActivityPointResult result) {
				if (listener != null) {
					// A success callback whose status code is not 200 is reported as an error with
					// a bare Exception.
					if (result.getStatusCode() == 200) {
						// Passes the server's account id and point total to the listener.
						listener.onSyncSuccess(result.getMelvozaId(), result.getPoint());
					} else {
						listener.onSyncError(new Exception());
					}
				}
			}

			@Override
			public void onFailure(Throwable e) {
				if (listener != null) {
					listener.onSyncError(e);
				}
			}
		});
	}

	/** user's coin get listener. */
	public interface CoinGetListener {
		/** success case. */
		public void onGetSuccess(int point);
		/** error case. */
		public void onGetError(Throwable e);
	}
}
