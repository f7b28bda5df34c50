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
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthManager;
import jp.melvoza.amebasp.common.oauth.MelvozaOAuthRequestListener;
import jp.melvoza.amebasp.core.platform.gold.MelvozaPlatformGoldClient;
import jp.melvoza.amebasp.core.platform.gold.GetTotalPointResult;
import jp.co.cyberagent.common.AmeGoldManager;
import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.CommonUtil;

/**
 * Utility class with Methods of AmeGold processing.
 *
 */
public final class AmeGoldUtils implements CommonConstants {
	/**
	 * Key shared by saveLastAmeGolds and getLatestAmeGolds; a value saved under one key cannot be
	 * read back under another, so changing it makes getLatestAmeGolds return 0 for existing data.
	 */
	private static final String AMEGOLD_KEY = "PLACEHOLDER_KEY0";

	// Prohibit instantiation. 
	private AmeGoldUtils() {
	}

	/**
	 * Syncing current AmeGolds on the server.
	 *
	 * @param activity An instance of Activity.
	 * @param listener An interface of the synchronization result callback.
	 */
	public static void getCurrentGoldsOnServer(final Activity activity, final AmeGoldManager.OnSyncListener listener) {

		// A new OAuth manager and gold client are built on every call; nothing is cached between
		// syncs.
		final MelvozaOAuthManager oauthMgr = new MelvozaOAuthManagerAndroidImpl(activity);
		final MelvozaPlatformGoldClient goldClient = new MelvozaPlatformGoldClient(oauthMgr);

		goldClient.getTotalPoint(new MelvozaOAuthRequestListener<GetTotalPointResult>() {
			@Override
			public void onSuccess(GetTotalPointResult result) {
				// The listener may be null, in which case the result is dropped.
				if (listener != null) {
					listener.onSyncSuccess(result.getPoint());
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

	/**
	 * Save AmeGolds encrypted.
	 * 
	 * @param context An instance of context.
	 * @param golds Current AmeGolds owned by the user. You need to make sure that the value is correct.
	 */
	public static void saveLastAmeGolds(final Context context, final int golds) {

		String encryptGold = null;
		try {
			// The count is stored as its decimal text, so getLatestAmeGolds must parse it back with
			// Integer.parseInt.
			encryptGold = CryptoUtil.encrypt(String.valueOf(golds), AMEGOLD_KEY);
		} catch (InvalidKeyException e) {
			// Any crypto failure is rethrown unchecked, so nothing is written and the previously
			// stored value stays in place.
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
		// This preference name must match the one read in getLatestAmeGolds.
		CommonUtil.put(context, KEY_LATEST_AMEGOLDS, encryptGold);
	}

	/**
	 * Get AmeGolds saved lately and decrypted.
	 * 
	 * @param context An instance of context.
	 * @return Current AmeGolds owned by the user. If not correct value to be saved before, 0 is returned.
	 */
	public static int getLatestAmeGolds(final Context context) {

		// Also returned when nothing was saved or decryption fails, so 0 cannot be told apart from
		// a real balance of 0.
		int latestGolds = 0;

		final String encryptGold = CommonUtil.getString(context, KEY_LATEST_AMEGOLDS, null);
		if (encryptGold != null) {
			try {
				final String gold = CryptoUtil.decrypt(encryptGold, AMEGOLD_KEY);
				latestGolds = Integer.parseInt(gold);
			} catch (InvalidKeyException e) {
			} catch (NoSuchAlgorithmException e) {
			} catch (NoSuchPaddingException e) {
			} catch (IllegalBlockSizeException e) {
			} catch (BadPaddingException e) {
			}
		}
		return latestGolds;
	}

}
