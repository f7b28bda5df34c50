/*
 * Keeps the game's persistent state (coins, counters, flags, timestamps, the last account name) in
 * a bound service, and derives coin regeneration and daily-incentive rules from that state plus a
 * server clock. Every getter and setter goes through the static binder that load() obtains. Until
 * the connection completes, writes are dropped and reads return defaults. Many numeric values are
 * stored as CryptoUtil ciphertext of their decimal text, so each encrypted setter must be read
 * back with the matching decrypt or decryptStringToLong getter. Time-based rules prefer the server
 * time from getServerTime(), which blocks on an HTTP request.
 */
package jp.co.cyberagent.common;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.melvoza.amebasp.common.android.util.NetworkUtil;
import jp.co.cyberagent.common.shop.CheatItem;
import jp.co.cyberagent.common.util.CoinUtils;
import jp.co.cyberagent.common.util.CryptoUtil;
import jp.co.cyberagent.common.util.DateUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class CommonUtil implements CommonConstants {

	/**
	 * Key shared by every encrypt/decrypt helper and by the account-name methods; values written
	 * under one key will not read back under another.
	 */
	private static final String COMMON_KEY = "CHANGE_ME_KEY_16";

	/**
	 * Shared by every caller in the process; it stays null until onServiceConnected fires and is
	 * cleared again on disconnect or unbind.
	 */
	private static ICommonService binder = null;

	/** The screen that bound the service; only it unbinds, so the others keep the binder. */
	private static Context boundContext = null;

	/**
	 * One connection object for the whole process, so unbind() must pass this same instance to
	 * unbindService.
	 */
	private static ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Listeners are told only after the binder is set, so they can call the get and put
			// helpers at once.
			binder = ICommonService.Stub.asInterface(service);
			// Iterates the list directly, so a listener must not add or remove listeners from
			// inside onConnectService.
			for (OnConnectServiceListener listener : connListeners) {
				listener.onConnectService(binder);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
		}
	};

	/**
	 * Listeners stay registered until removeServiceConnection is called, and each one is told
	 * again on every later connect and on each load() while already bound.
	 */
	private static List<OnConnectServiceListener> connListeners = new ArrayList<OnConnectServiceListener>();

	/**
	 * Returns the server time when online, otherwise the local time.
	 */
	public static long getTime(Context context) {
		long time;

		// The server fetch runs on the calling thread, so this can wait for the connect and read
		// timeouts before falling back to the device clock.
		if (NetworkUtil.isConnected(context)) {
			try {
				time = getServerTime();
			} catch (Exception e) {
				time = System.currentTimeMillis();
			}
		} else {
			time = System.currentTimeMillis();
		}

		return time;
	}

	/**
	 * The trial type's toString() is the storage key, and any count above zero counts as added.
	 */
	public static boolean isAddedTrial(Context context, CheatItem.Trial trialType) {
		return getInt(context, trialType.toString(), 0) > 0;
	}

	public static void incAddedTrialCount(Context context, CheatItem.Trial trialType) {
		int count = getInt(context, trialType.toString(), 0);
		put(context, trialType.toString(), count + 1);
	}

	public static void saveFirstLaunchCoin(Context context, int coin) {
		put(context, KEY_FIRST_LAUNCH_COIN, coin);
	}

	public static int getFirstLaunchCoin(Context context) {
		return getInt(context, KEY_FIRST_LAUNCH_COIN, -1);
	}

	public static void saveLastNetworkMode(Context context, boolean isOnline) {
		put(context, KEY_LAST_NETWORK_MODE, isOnline);
	}

	public static boolean isLastNetworkModeOnline(Context context) {
		return getBoolean(context, KEY_LAST_NETWORK_MODE, false);
	}

	/**
	 * A null name is ignored, so the previously stored name stays in place.
	 */
	public static void saveLastAccountName(Context context, String accountName) {
		if (accountName != null) {
			String encryptName;
			try {
				encryptName = CryptoUtil.encrypt(accountName, COMMON_KEY);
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

			put(context, KEY_ACCOUNT_NAME, encryptName);
		}
	}

	public static String getLastAccountName(Context context) {
		// With no binder getString returns null, which is treated the same as nothing stored.
		String encryptName = getString(context, KEY_ACCOUNT_NAME, NO_NAME);
		String s;
		// A missing value or any decryption failure yields NO_NAME rather than an exception.
		if (encryptName == null || encryptName.equals(NO_NAME)) {
			s = NO_NAME;
		} else {
			try {
				s = CryptoUtil.decrypt(encryptName, COMMON_KEY);
			} catch (InvalidKeyException e) {
				s = NO_NAME;
			} catch (NoSuchAlgorithmException e) {
				s = NO_NAME;
			} catch (NoSuchPaddingException e) {
				s = NO_NAME;
			} catch (IllegalBlockSizeException e) {
				s = NO_NAME;
			} catch (BadPaddingException e) {
				s = NO_NAME;
			}
		}

		return s;
	}

	public static void countPost(Context context) {
		int c = getPostCount(context);
		c++;
		setPostCount(context, c);
	}

	public static void resetPostCount(Context context) {
		setPostCount(context, 0);
	}

	/**
	 * The count is stored encrypted, so it must be read through getPostCount, not getInt.
	 */
	public static void setPostCount(Context context, int c) {
		put(context, KEY_COUNT_POST, encrypt(c));
	}

	public static int getPostCount(Context context) {

		String encryptCount = getString(context, KEY_COUNT_POST, null);
		// A missing value counts as zero, and stored text that is not an integer after decryption
		// throws NumberFormatException.
		return encryptCount == null ? 0 : decrypt(encryptCount);
	}

	/**
	 * Counts a post and tells whether it still earns the daily incentive.
	 */
	public static boolean canGetPostIncentive(Context context) {
		// When nothing is stored, the last date is the epoch, so the first call takes the new-day
		// branch. Each getTime call may perform its own server request.
		Date last = getLastPostIncentiveDate(context);
		Date now = new Date(getTime(context));

		// first post of a new day restarts the count
		if (DateUtils.compareYMD(last, now) == -1) {
			setPostCount(context, 1);
			setLastPostIncentiveDate(context, new Date(getTime(context)));
		} else {
			// c is read before countPost increments the store, so it equals the new stored count:
			// a stored 4 gives c = 5, which still earns the incentive, while a stored 5 gives c =
			// 6, which returns false.
			int c = getPostCount(context);
			c += 1;

			// The count is incremented even when the post earns nothing, so later posts that day
			// keep returning false.
			countPost(context);

			if (1 <= c && c <= 5) {
				setLastPostIncentiveDate(context, new Date(getTime(context)));
			} else {
				return false;
			}
		}

		return true;
	}

	public static Date getLastPostIncentiveDate(Context context) {

		String encryptDate = getString(context, KEY_DATE_LAST_POST_INCENTIVE, null);
		// A missing value maps to the epoch, so it compares as earlier than any real day.
		return encryptDate == null ? new Date(0) : new Date(decryptStringToLong(encryptDate));
	}

	public static void setLastPostIncentiveDate(Context context, Date d) {
		put(context, KEY_DATE_LAST_POST_INCENTIVE, encrypt(d.getTime()));
	}

	public static int getFollowCanceledCount(Context context) {
		return getInt(context, KEY_COUNT_FOLLOW_CANCELED, 0);
	}

	public static void setFollowCanceledCount(Context context, int n) {
		put(context, KEY_COUNT_FOLLOW_CANCELED, n);
	}

	public static void plusFollowCanceledCount(Context context) {
		int n = getFollowCanceledCount(context);
		n++;

		setFollowCanceledCount(context, n);
	}


	/**
	 * Schedules a broadcast for when the coins regenerate to the maximum.
	 */
	public static void startCoinGenerationNotPlay(Context context, long startTime, String action) {

		int coin = CoinUtils.getLatestCoins(context);

		// When coins are already at or above the limit, no alarm is set and any earlier one is
		// left as it is.
		if (coin < LIMIT_COIN_AUTO_GENERATION) {
			Intent intent = new Intent();
			intent.setAction(action);
			intent.putExtra("date", startTime);
			// A fixed request code and FLAG_UPDATE_CURRENT mean repeated calls with the same
			// action reuse one PendingIntent and replace its start time extra.
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// One interval per missing coin. For example, three coins below the limit gives
			// startTime plus three intervals.
			long alarmTime = startTime + (LIMIT_COIN_AUTO_GENERATION - coin) * TIME_COIN_AUTO_GENERATION_NOT_PLAY;
			AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// Setting an alarm with an equal PendingIntent replaces the earlier one, so only the
			// latest schedule fires. RTC does not wake the device.
			am.set(AlarmManager.RTC, alarmTime, sender);
		}
	}

	public static void setPlayingFlag(Context context, boolean flag) {
		put(context, KEY_FLAG_PLAYING, flag);
	}

	public static boolean isPlaying(Context context) {
		return getBoolean(context, KEY_FLAG_PLAYING, false);
	}

	public static void setPausingFlag(Context context, boolean flag) {
		put(context, KEY_FLAG_PAUSING, flag);
	}

	public static boolean isPausing(Context context) {
		return getBoolean(context, KEY_FLAG_PAUSING, false);
	}

	/**
	 * Returns the coins generated since the last game finished, capped at the maximum.
	 */
	public static int getGeneratedCoinsNotPlay(Context context, long currentTime) {

		int coin = 0;
		int lastCoins = CoinUtils.getLatestCoins(context);
		// At or above the limit nothing is generated, and the notification flag is left untouched.
		if (lastCoins < LIMIT_COIN_AUTO_GENERATION) {
			boolean isNotify = CommonUtil.isNotify(context);
			// The flag is consumed here, so a second call falls back to the elapsed-time
			// calculation.
			CommonUtil.setNotificationFlag(context, false);
			if (isNotify) {
				// A set notification flag grants exactly the coins missing up to the limit.
				coin = LIMIT_COIN_AUTO_GENERATION - lastCoins;
			} else {
				long lastTime = CommonUtil.getLastFinishTime(context);
				if (lastTime != 0) {
					long blank = currentTime - lastTime;
					// One minute is added to the elapsed time before dividing by the per-coin
					// interval. For example, 240000 ms elapsed with a 300000 ms interval gives
					// 300000 / 300000, which is one coin.
					coin = (int) Math.ceil((60000L + blank) / TIME_COIN_AUTO_GENERATION_NOT_PLAY);
					// Caps the result so that lastCoins plus the generated coins never exceeds the
					// limit.
					coin = (coin >= LIMIT_COIN_AUTO_GENERATION - lastCoins) ? (LIMIT_COIN_AUTO_GENERATION - lastCoins) : coin;
					// A currentTime earlier than the saved finish time by more than the minute
					// allowance would give a negative count; this clamps it to zero.
					coin = (coin >= 0) ? coin : 0;
				}
			}
		}
		return coin;
	}

	public static void saveFinishTime(Context context, long time) {
		put(context, KEY_DATE_LAST_GAME_FINISH, encrypt(time));
	}

	public static long getLastFinishTime(Context context) {

		String time = getString(context, KEY_DATE_LAST_GAME_FINISH, null);
		// Zero means no finish time was saved, and getGeneratedCoinsNotPlay then generates
		// nothing.
		return time == null ? 0 : decryptStringToLong(time);
	}

	public static void saveDailyChallengeTime(Context context, long time) {
		put(context, KEY_DATE_LAST_DAILY_CHALLENGE, encrypt(time));
	}

	public static int getDailyChallengeCoin(Context context) {

		String encryptCount = getString(context, KEY_DAILY_CHALLENGE_COIN, null);
		return encryptCount == null ? 0 : decrypt(encryptCount);
	}

	public static int getLoginCount(Context context) {

		String encryptCount = getString(context, KEY_LOGIN_COUNT, null);
		return encryptCount == null ? 0 : decrypt(encryptCount);
	}

	public static int getFirstLoginBonusCoin(Context context) {

		String encryptCount = getString(context, KEY_FIRST_LOGIN_BONUS_COIN, null);
		return encryptCount == null ? 0 : decrypt(encryptCount);
	}

	public static void resetDailyChallengeCoin(Context context) {
		saveDailyChallengeCoin(context, 0);
	}

	public static void saveDailyChallengeCoin(Context context, int coins) {
		put(context, KEY_DAILY_CHALLENGE_COIN, encrypt(coins));
	}

	public static void saveLoginCount(Context context, int count) {
		put(context, KEY_LOGIN_COUNT, encrypt(count));
	}

	public static void saveFirstLoginBonusCoin(Context context, int coins) {
		put(context, KEY_FIRST_LOGIN_BONUS_COIN, encrypt(coins));
	}


	public static int getPostInsen(Context context) {
		String encryptCount = getString(context, KEY_POST_INSEN, null);
		return encryptCount == null ? 0 : decrypt(encryptCount);
	}

	public static void savePostInsen(Context context, int coins) {
		put(context, KEY_POST_INSEN, encrypt(coins));
	}

	public static boolean isAbort(Context context) {
		return getBoolean(context, KEY_ABORT_FLAG, false);
	}

	public static void saveAbortFlg(Context context, boolean isAbort) {
		put(context, KEY_ABORT_FLAG, isAbort);
	}

	public static boolean isLoggedIn(Context context) {
		return getBoolean(context, KEY_IS_LOGGED_IN, false);
	}

	public static void saveLoginFlag(Context context, boolean flag) {
		put(context, KEY_IS_LOGGED_IN, flag);
	}

	public static boolean isFirstLaunch(Context context) {
		// Also true while the binder is missing, because getInt then returns the default of 0.
		return getLaunchCount(context) <= 0;
	}

	public static int getLaunchCount(Context context) {
		return getInt(context, KEY_COUNT_LAUNCH, 0);
	}

	public static void plusLaunchCount(Context context) {
		int count = getLaunchCount(context);
		// Stops counting at Integer.MAX_VALUE, so the stored value never wraps to a negative
		// number.
		if (count < Integer.MAX_VALUE) {
			count++;
			put(context, KEY_COUNT_LAUNCH, count);
		}
	}

	public static int getFinishCount(Context context) {
		return getInt(context, KEY_COUNT_FINISH, 0);
	}

	public static void plusFinishCount(Context context) {
		int count = getFinishCount(context);
		if (count < Integer.MAX_VALUE) {
			count++;
			put(context, KEY_COUNT_FINISH, count);
		}
	}

	public static boolean isNotify(Context context) {
		return getBoolean(context, KEY_IS_NOTIFY_GENERATION_END, false);
	}

	public static void setNotificationFlag(Context context, boolean flag) {
		put(context, KEY_IS_NOTIFY_GENERATION_END, flag);
	}

	/**
	 * True when a day has passed since the last daily challenge, judged by server time.
	 */
	public static boolean isAvailableDailyChallenge(Context context) {
		// If the server time cannot be fetched, the challenge is reported as unavailable even when
		// none was ever played.
		boolean b = false;
		Long time = null;
		try {
			time = getServerTime();
		} catch (Exception e) {

		}
		if (time != null) {
			String lastTime = getString(context, KEY_DATE_LAST_DAILY_CHALLENGE, null);
			// No stored challenge time means the challenge has never been taken, so it is
			// available.
			if (lastTime == null) {
				b = true;
			} else {
				long t = decryptStringToLong(lastTime);
				if ((time - t) >= DAILY_CHALLENGE_BLANK) {
					b = true;
				}
			}
		}
		return b;
	}

	public static boolean isAvailableDailyChallenge(Context context, long time) {
		// Unlike the server-time overload, this starts from true and uses the caller's clock, so
		// it only turns false when a stored time lies within DAILY_CHALLENGE_BLANK of time.
		boolean b = true;
		String lastTime = getString(context, KEY_DATE_LAST_DAILY_CHALLENGE, null);
		if (lastTime != null) {
			long t = decryptStringToLong(lastTime);
			if ((time - t) < DAILY_CHALLENGE_BLANK) {
				b = false;
			}
		}
		return b;
	}

	public static float getDensity(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.density;
	}

	/**
	 * Fetches the current server time; throws when it cannot be obtained.
	 */
	public static long getServerTime() throws Exception
	{
		HttpURLConnection http = null;
		try {
			URL url = new URL("http://platform.example/api/time/getServerTime/xml");
			http = (HttpURLConnection) url.openConnection();
			// A 200 response is required; any other status, or a body without a serverTime text
			// node, ends at the generic throw below.
			http.setRequestMethod("GET");
			http.setConnectTimeout(4000);
			http.setReadTimeout(4000);
			http.connect();

			int status = http.getResponseCode();
			if (status == 200){
			    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			    // Entity references in the response are left unexpanded while parsing.
			    factory.setExpandEntityReferences(false);
			    DocumentBuilder builder = factory.newDocumentBuilder();
			    Document document = builder.parse(http.getInputStream());

			    // Only the first serverTime element is read, and its first text child holds the
			    // timestamp.
			    NodeList nodes = document.getElementsByTagName("serverTime");
			    if (nodes.getLength() > 0) {
			    	Node node = nodes.item(0);
				    NodeList textNodes = node.getChildNodes();
			    	for (int i = 0; i < textNodes.getLength(); i++) {
			    		node = textNodes.item(i);
			    		if (node.getNodeType() == Node.TEXT_NODE) {
			    			String text = node.getNodeValue();

			    			// The pattern carries no zone, so the text is read in the device's
			    			// default time zone.
			    			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    			return df.parse(text).getTime();
			    		}
			    	}
			    }
			}

			// Every outcome that did not return a value reaches this throw, so callers only ever
			// get a parsed time or an exception.
			throw new Exception();
		} catch (Exception e) {
		    throw e;
		} finally {
			// The connection is released on success and on failure alike.
			if (http != null) {
				http.disconnect();
			}
		}
	}


	/**
	 * Fetches the server time on a background thread.
	 * @param listener
	 */
	public static void getServerTime(final ServerTimeListener listener){
		// Each call starts a new thread, so the listener is called off the caller's thread and
		// must switch threads itself before touching views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long t = getServerTime();
					if (listener != null) {
						listener.onSuccess(t);
					}
				} catch (Exception e) {
					if (listener != null) {
						listener.onError(e);
					}
				}
			}
		}).start();
	}

	/**
	 * Builds a row of digit images for the number, one image per decimal digit.
	 * @param context
	 * @param num
	 * @param resources digit images indexed 0 to 9
	 * @return
	 */
	public static ViewGroup getNumberViews(Context context, int num, int[] resources) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(0, 0, 0, 0);
        // Digits are peeled from the lowest place up: for each place k, k is subtracted while t is
        // not a multiple of 10k, and the number of subtractions is that digit. For 305 the steps
        // give 5, then 0, then 3.
        int t = num;
        int k = 1;
        while(true) {
            int count = 0;
            // At most nine subtractions per place, so count stays within 0 to 9 and indexes
            // resources safely only if the array holds ten entries.
            for(int i = 1; i < 10; i++) {
                if ((t != 0) && (t % (k * 10)) != 0) {
                    t -= k;
                    count++;
                } else break;
            }
            ImageView numberView = new ImageView(context);
            numberView.setImageResource(resources[count]);
            numberView.setPadding(0, 0, 0, 0);
            // Inserting at index 0 puts each higher place to the left, so 305 shows as 3, 0, 5.
            layout.addView(numberView, 0);

            // Zero or negative input stops after the first place, since t never rises, so exactly
            // one image is added.
            if(t <= 0) break;
            k*=10;
        }
        return layout;
	}

    public static void put(Context context, String key, Object v) {
        if (binder != null) {
            try {
                // Every value is stored as its String.valueOf text, and the typed getters parse it
                // back. With no binder the write is silently dropped.
                binder.setString(key, String.valueOf(v));
            } catch (RemoteException e) {
                Log.e(TAG, "CommonUtil.put() key=" + key, e);
            }
        }
    }

    public static void putStringWithEncrypt(Context context, String name, String value, String encryptKey) {
    	try {
    		String str = CryptoUtil.encrypt(value, encryptKey);
    		CommonUtil.put(context, name, str);
    	}
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the decrypted value, or null when nothing is stored under name
     */
    public static String getStringWithDecrypt(Context context, String name, String decryptKey) {
    	try {
    		String str = CommonUtil.getString(context, name, null);
    		// Returns null when nothing is stored or the binder is missing. Any decryption error
    		// is rethrown unchecked.
    		return (str != null) ? CryptoUtil.decrypt(str, decryptKey) : null;
    	}
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

	public static boolean getBoolean(Context context, String key, boolean def) {
		if (binder != null) {
			try {
				// Boolean.valueOf returns false for any text other than a case-insensitive true,
				// including a corrupted value.
				def = Boolean.valueOf(binder.getString(key, String.valueOf(def)));
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
		}
		return def;
	}

	public static int getInt(Context context, String key, int def) {
		if (binder != null) {
			try {
				// Stored text that is not a decimal integer throws NumberFormatException, which is
				// not caught here.
				def = Integer.valueOf(binder.getString(key, String.valueOf(def)));
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
		}
		return def;
	}

    public static String getString(Context context, String key, String def) {
    	// Without a binder this returns null rather than def, so callers must handle null even
    	// when they pass a default.
    	String s = null;
		if (binder != null) {
			try {
				s = binder.getString(key, def);
			} catch (RemoteException e) {
				Log.e(TAG, "", e);
			}
		}
		return s;
    }

    /**
     * Encrypts the decimal text of the number, so decrypt must parse it back as an int. The long
     * overload below pairs with decryptStringToLong.
     */
    public static String encrypt(int num) {
        try {
            return CryptoUtil.encrypt(String.valueOf(num), COMMON_KEY);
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
    }

    private static String encrypt(long num) {
        try {
            return CryptoUtil.encrypt(String.valueOf(num), COMMON_KEY);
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
    }

    public static int decrypt(String text) {
        try {
            String coin = CryptoUtil.decrypt(text, COMMON_KEY);
            // The plaintext must be the decimal text of an int; a value saved by encrypt(long)
            // that is larger than an int would fail here.
            return Integer.parseInt(coin);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    private static long decryptStringToLong(String text) {
        try {
            String coin = CryptoUtil.decrypt(text, COMMON_KEY);
            return Long.parseLong(coin);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        }
    }

	private CommonUtil() {}

    public static void addServiceConnection(OnConnectServiceListener listener) {
    	// Duplicates are allowed, so a listener added twice is told twice.
    	connListeners.add(listener);
    }

    public static void removeServiceConnection(OnConnectServiceListener listener) {
    	connListeners.remove(listener);
    }

    /**
     * Binds to CommonService, or notifies the listeners at once when already bound.
     * @param context
     */
    public static void load(Context context) {
    	// While a bind is pending the binder is still null, so a second load() before the
    	// connection arrives issues another bindService.
    	if (binder == null) {
	        Intent intent = new Intent(context, CommonService.class);
	        // Remembered so that unbind() from any other context leaves the shared connection in
	        // place.
	        boundContext = context;
	        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    	} else {
			// Already connected, so listeners are told synchronously on the caller's thread.
			for (OnConnectServiceListener listener : connListeners) {
				listener.onConnectService(binder);
			}
    	}
    }

	public static void unbind(Context context) {
		if (binder != null && context == boundContext) {
			// Cleared here because onServiceDisconnected is not called for a deliberate unbind.
			binder = null;
			context.unbindService(conn);
		}
	}

    /**
     * Returns an unshown dialog with one button that only dismisses it; the caller decides when to
     * show it.
     */
    public static AlertDialog createErrorDialog(Context context) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle("\u304a\u77e5\u3089\u305b");
    	builder.setMessage("\u30b5\u30fc\u30d0\u30fc\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002");
    	builder.setPositiveButton("\u4e86\u89e3", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int which) {
    	    	dialog.dismiss();
    	    }
    	});
    	return builder.create();
    }

    /**
     * Both callbacks run on the background thread started by getServerTime(ServerTimeListener).
     */
    public static interface ServerTimeListener {
        void onSuccess(long time);
        void onError(Throwable e);
    }

    public static interface FirstLoginCheckListener {
        void onSuccess(boolean isFirst);
        void onFailure(Throwable e);
    }

    public static interface OnConnectServiceListener {
    	void onConnectService(ICommonService binder);
    }
}
