/*
 * Keeps the player's cheat item counts in an SQLite table, one row per type code, with each count
 * stored as a string that CryptoUtil encrypts under a fixed class key. The database opens lazily
 * on the first getItemCount or addItem and stays open until destroy(). purchase() charges either
 * through AmeGoldManager, asynchronously by callback, or against a coin total the caller passes,
 * then raises the count with addItem. use() checks the count and lowers it with a negative
 * addItem. Results reach the optional OnPurchaseListener and OnUseListener and are not returned.
 */
package jp.co.cyberagent.common.shop;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.cyberagent.common.AmeGoldManager;
import jp.co.cyberagent.common.CoinManager;
import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.util.CryptoUtil;

/**
 * チートアイテムの所有、購入処理を行う。
 */
public class CheatItemManager implements CommonConstants {

	/** クラス名。ログ出力用に使用 */
	@SuppressWarnings({ "unused", "hiding" })
	private static final String TAG = CheatItemManager.class.getSimpleName();

    /**チートアイテムデータベースファイル名(コインプッシャー) */
    public static final String ITEM_DB_FILE_NAME = "item_db";

    /**チートアイテムデータベースファイル名(ブラックジャック) */
    public static final String ITEM_DB_FILE_NAME_BLACKJACK = "bj_item_db";

	/** Activity */
	private Activity activity;

    /**チートアイテムデータベースファイル名 */
    private String dbFileName = null;

	/**　保持コイン数 */
	private int coins;
	
	/**　CoinManager */
	private CoinManager coinMgr;
	
	/**　AmeGoldManager */
	private AmeGoldManager ameGoldMgr;

	/** アイテムデータベース */
	private CheatItemDBOpenHelper dbHelper;

	/** データベースアクセス用のデータベースインタフェース */
	private SQLiteDatabase db;

	/**
	 * 所持しているアイテム数に関わる情報を暗号化するための暗号鍵。
	 */
	private static final String CHEATITEM_KEY = "CHEATITEM_KEY_PLACEHOLDER";

	/** OnPurchaseListener クラスのインスタンス */
	private OnPurchaseListener onPurchaseListener;

	/** OnUseListener クラスのインスタンス */
	private OnUseListener onUseListener;

	/**
	 * コンストラクタ
	 * 
	 * @param activity アクティビティ
	 * @param coinMgr コインマネージャ
	 * @param ameGoldMgr アメゴールドマネージャ
	 * @param dbFileName チートアイテムデータベースファイル名
	 */
	public CheatItemManager(Activity activity, CoinManager coinMgr, AmeGoldManager ameGoldMgr, String dbFileName) {
		this.activity = activity;
		this.coinMgr = coinMgr;
		this.ameGoldMgr = ameGoldMgr;
		this.dbFileName = dbFileName;

		// Uses database version 2 and the default cursor factory; building the helper opens
		// nothing, and the first query does.
		dbHelper = new CheatItemDBOpenHelper(activity, this.dbFileName, null, 2);
	}
	
    /**
     * コンストラクタ
     * @param activity
     * @param coinMgr
     * @param ameGoldMgr
     */
    public CheatItemManager(Activity activity, CoinManager coinMgr, AmeGoldManager ameGoldMgr) {
        // Defaults to the coin-pusher file; the blackjack file name must be passed through the
        // other constructor.
        this(activity, coinMgr, ameGoldMgr, ITEM_DB_FILE_NAME);
    }

	/**
	 * アイテム所持数を取得する。アイテムタイプを指定する
	 * 
	 * @param type アイテムのタイプ
	 * @return 所持数
	 */
	public int getItemCount(String type) {

		// Opened lazily and kept open; destroy() closes it and resets db, so the next call reopens
		// it.
		if (db == null) {
			db = dbHelper.getWritableDatabase();
		}

		String[] columns = { "count" };
		String where = "type=?";
		String[] whereArgs = { type };
		Cursor cursor = null;

		try {
			cursor = db.query(TABLE_NAME_ITEM_COUNT, columns, where, whereArgs, null, null, null);

			// No row for the type means the item was never added, which reads as 0.
			if (cursor.moveToFirst()) {
				// Decrypt failures surface as RuntimeException or NumberFormatException and are
				// caught below, so a corrupt row also reads as 0.
				return decrypt(cursor.getString(0));
			}
		} catch (Exception e) {
			// 取得に失敗した場合は0を返す
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}

	/**
	 * 指定したアイテムが購入可能かどうか判定する
	 * 
	 * @param item アイテム
	 * @return 購入可能な場合はtrue
	 */
	public boolean isPurchasable(CheatItem item) {
		return isPurchasable(item, 1);
	}

    /**
     * 指定したアイテムが購入可能かどうか判定する
     * @param item アイテム
     * @param num 購入する数
     * @return 購入可能な場合true
     */
    public boolean isPurchasable(CheatItem item, int num) {
        switch (item.money) {
        case CheatItem.MONEY_AMEGOLD: // アメゴールド
            // The price comes from getCurrentPrice with the coins field, which starts at 0 and
            // changes only in a coin purchase; for example, price 30 with num 3 needs at least 90
            // golds. A currency code outside the two cases falls out of the switch and returns
            // false.
            if (ameGoldMgr.getCurrentGolds() >= item.getCurrentPrice(coins) * num) {
                return true;
            }
            break;
        case CheatItem.MONEY_COIN: // コイン
            if (coinMgr.getCurrentCoins() >= item.getCurrentPrice(coins) * num) {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * アイテムを1つ購入する
     * @param item アイテム
     * @param coins 現在保持しているコインの数
     * @param golds 現在所持しているゴールド数
     */
    public void purchase(CheatItem item, int coins, int golds) {
        purchase(item, 1, coins, golds);
    }

	/**
	 * 指定したタイプのアイテムを購入する
	 * 
	 * @param item アイテム
	 * @param num 購入するアイテム数
	 * @param coins 現在保持しているコインの数
	 * @param golds 現在所持しているゴールド数
	 */
	public void purchase(final CheatItem item, final int num, final int coins, final int golds) {

		// A money value outside the two cases matches nothing, so nothing is charged and no
		// listener is called.
		final int money = item.money;

		switch (money) {
		case CheatItem.MONEY_AMEGOLD: // アメゴールド

				// The charge is asynchronous and passes the item name along with the total; the
				// count is raised only in onSubtractSuccess, after the golds have been taken.
				ameGoldMgr.subtractGolds(item.getCurrentPrice(coins) * num, item.getItemName(), new AmeGoldManager.OnSubtractGoldsListener() {
					
					@Override
					public void onSubtractSuccess(int currentGolds, int remain) {
						// If the add fails after the subtraction, the error carries currentGolds
						// from the callback.
						if (!addItem(item.type, num)) {
							callOnPurchaseListenerError(coins, currentGolds, new Exception("failed to add the item."));
							return;
						}
						// Success reports the gold total read from the manager now, not the
						// callback's currentGolds.
						callOnPurchaseListenerSuccess(item, num, coins, ameGoldMgr.getCurrentGolds());
						
					}
					
					@Override
					public void onSubtractError(int currentGolds, Throwable e) {
						callOnPurchaseListenerError(coins, currentGolds, e);
					}
				});
			break;

		case CheatItem.MONEY_COIN: // コイン

			// Checked against the coins argument, not coinMgr; for example, coins 100 with price
			// 30 and num 2 passes and leaves 40.
			if (coins >= item.getCurrentPrice(coins) * num) {

				int current = coins - item.getCurrentPrice(coins) * num;
				// Stored so that later isPurchasable calls price items with this remaining total;
				// coinMgr is left unchanged, and the new total reaches the caller through
				// onPurchaseSuccess.
				this.coins = current;

				if (!addItem(item.type, num)) {
					// The error reports the coin count from before the purchase.
					callOnPurchaseListenerError(coins, golds, new Exception("failed to add the item."));
					break;
				}

				callOnPurchaseListenerSuccess(item, num, current, ameGoldMgr.getCurrentGolds());
			} else {
				callOnPurchaseListenerError(coins, golds, new Exception("number of coins is not enough."));
			}
			break;
		}
	}

	private void callOnPurchaseListenerSuccess(final CheatItem item, final int num,
			final int coins, final int golds) {
		if (onPurchaseListener != null) {
			onPurchaseListener.onPurchaseSuccess(item, num, coins, golds);
		}
	}

	private void callOnPurchaseListenerError(final int coins, final int golds,
			final Throwable e) {
		if (onPurchaseListener != null) {
			onPurchaseListener.onPurchaseError(coins, golds, e);
		}

	}

	/**
	 * アイテム数を暗号化する。
	 * 
	 * @param num 元の値
	 * @return 暗号化されたデータ
	 */
	private String encrypt(int num) {
		try {
			// The count is encrypted as its decimal string; checked crypto exceptions become
			// RuntimeException, which addItem catches and turns into false.
			return CryptoUtil.encrypt(String.valueOf(num), CheatItemManager.CHEATITEM_KEY);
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

	/**
	 * アイテム数を復号する。
	 * 
	 * @param encrypted 暗号化されたデータ
	 * @return 復号されたデータ
	 */
	private int decrypt(String encrypted) {
		try {
			String coin = CryptoUtil.decrypt(encrypted, CheatItemManager.CHEATITEM_KEY);
			// The decrypted text must be a decimal integer, otherwise NumberFormatException is
			// thrown; the callers in this class catch it.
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

	/**
	 * 指定したタイプのアイテムを1つ消費する
	 * 
	 * @param item アイテムのタイプ
	 */
	public void use(CheatItem item) {
		use(item, 1);
	}

	/**
	 * 指定したタイプのアイテムを引数で指定した個数分消費する。
	 * 
	 * @param item アイテムのタイプ
	 * @param num 消費するアイテムの数
	 */
	public void use(final CheatItem item, final int num) {
		final String type = item.type;
		final int money = item.money;

		switch (money) {

		
		case CheatItem.MONEY_COIN:
		// Both currencies share one path, so the count check and decrement do not depend on how
		// the item was bought.
		case CheatItem.MONEY_AMEGOLD:
			int currentCount = this.getItemCount(item.type);
			
			// For example, a count of 2 with num 3 reports an error and leaves the count
			// unchanged, while num 2 proceeds and stores 0.
			if(currentCount < num){
				Throwable e = new Exception("number of item is not enough.");
				if (onUseListener != null){
					onUseListener.onUseError(e);
				}
				break;
			}
			
			// Negated so that count + amount in addItem subtracts.
			final int amount = num * -1;
			
			if (!addItem(type,amount)) {
				if (onUseListener != null){
					onUseListener.onUseError(new Exception("failed to use the item."));
				}
				break;
			}
			
		// A successful decrement falls through into default to report success; a money value
		// outside the two cases reaches here directly and reports success without touching the
		// database.
		default:
			if(onUseListener != null){
				onUseListener.onUseSuccess(item, num);
			}
			break;
        }
	}

	/**
	 * 指定したタイプのアイテムを引数で指定した個数分加算する。
	 * 
	 * @param type アイテムのタイプ
	 * @param amount 加算するアイテムの数
	 * @return 更新に成功した場合はtrue
	 */
	public boolean addItem(String type, int amount) {

		if (db == null) {
			db = dbHelper.getWritableDatabase();
		}

		String[] columns = { "_id", "count" };
		String selection = "type=?";
		String[] selectionArgs = { type };
		Cursor cursor = null;

		try {
			cursor = db.query(TABLE_NAME_ITEM_COUNT, columns, selection, selectionArgs, null, null, null);

			// For an existing row, the count is decrypted, amount is added (negative when called
			// from use), and the result is re-encrypted and updated by _id; success requires
			// exactly one updated row.
			if (cursor.moveToFirst()) {

				int id = cursor.getInt(0);
				int count = decrypt(cursor.getString(1));
				String action = "_id=" + id;

				ContentValues values = new ContentValues();
				values.put("count", encrypt(count + amount));
				return db.update(TABLE_NAME_ITEM_COUNT, values, action, null) == 1;

			} else {

				// With no row yet, a new row is inserted with the encrypted amount as its count;
				// insert returns -1 on failure.
				ContentValues contentValues = new ContentValues();
				contentValues.put("type", type);
				contentValues.put("count", encrypt(amount));
				return db.insert(TABLE_NAME_ITEM_COUNT, null, contentValues) != -1;
			}
		} catch (Exception e) {
			// 更新に失敗した場合はfalseを返す
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Reached after any exception, including crypto errors from encrypt or decrypt; the cursor
		// is closed in every case.
		return false;
	}

	/**
	 * Closes the database; a later getItemCount or addItem reopens it through dbHelper.
	 */
	public void destroy() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * CoinManager インスタンスを取得する
	 * 
	 * @return coinMgr
	 */
	public CoinManager getCoinMgr() {
		return coinMgr;
	}

	/**
	 * AmeGoldManager インスタンスを取得する
	 * 
	 * @return ameGoldMgr
	 */
	public AmeGoldManager getAmeGoldMgr() {
		return ameGoldMgr;
	}

	/**
	 * OnPurchaseListener インスタンスを設定する
	 * 
	 * @param listener
	 */
	public void setOnPurchaseListener(OnPurchaseListener listener) {
		onPurchaseListener = listener;
	}

	/**
	 * OnUseListener インスタンスを設定する
	 * 
	 * @param listener
	 */
	public void setOnUseListener(OnUseListener listener) {
		onUseListener = listener;
	}

	/**
	 * OnPurchaseListener Interface
	 */
	public interface OnPurchaseListener {

		/**
		 * アイテム購入成功時に呼ばれる
		 * 
		 * @param item アイテム
		 * @param amount 購入したアイテム数
		 * @param coins 現在のコイン所持数
		 * @param golds 現在のアメゴールド所持数
		 */
		void onPurchaseSuccess(CheatItem item, int amount, int coins, int golds);

		/**
		 * アイテム購入失敗時に呼ばれる
		 * 
		 * @param coins 現在のコイン所持数
		 * @param golds 現在のアメゴールド所持数
		 * @param e
		 */
		void onPurchaseError(int coins, int golds, Throwable e);
	}

	/**
	 * OnUseListener Interface
	 */
	public interface OnUseListener {
		/**
		 * 
		 * @param item 消費したアイテム
		 * @param amount 消費したアイテム数
		 */
		void onUseSuccess(CheatItem item, int amount);

		/**
		 * 
		 * @param e
		 */
		void onUseError(Throwable e);
	}

}
