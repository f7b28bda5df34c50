/*
 * Keeps a count for each item type in a content provider at CONTENT_URI, one row per type, with
 * the count column holding the number as text encrypted by CryptoUtil under CHEATITEM_KEY. Reads
 * decrypt that text and parse it as an int, and writes encrypt the new total before an update or
 * an insert. Adding creates the row when no row matches the type. Subtracting needs an existing
 * row that holds at least the amount taken. The checked exceptions caught around CryptoUtil are
 * rethrown wrapped in RuntimeException, so callers only see unchecked failures.
 */
package jp.co.cyberagent.coinplaza.coinpusher.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.cyberagent.common.data.ItemManager;
import jp.co.cyberagent.common.util.CryptoUtil;

public class CoinPusherItemManager implements ItemManager {
	/**
	 * Both encrypt and decrypt use this key, so each row's count is read back under the same key
	 * it was written with.
	 */
	private static final String CHEATITEM_KEY = "YOUR_ITEM_KEY";
	public static final String CONTENT_URI = "content://jp.co.cyberagent.coinplaza.coinpusher.item";
	/**
	 * Taken from the context in the constructor; every query, update and insert below goes through
	 * it.
	 */
	public ContentResolver resolver;
	public Context context;
	
	public CoinPusherItemManager(Context context) {
		this.context = context;
		this.resolver = this.context.getContentResolver();
	}

	@Override
	public void addItemCount(String type, int add) {
		Uri uri = Uri.parse(CONTENT_URI);
		String where = "type=?";
		String[] whereArgs = { type };
		Cursor c = resolver.query(uri, null, where, whereArgs, null);
		if (null != c) {
			if (c.moveToFirst()) {
				ContentValues values = new ContentValues();
				values.put("count", encrypt(getItemCount(type) + add));
				resolver.update(uri, values, where, whereArgs);
			} else {
				ContentValues values = new ContentValues();
				values.put("type", type);
				values.put("count", encrypt(add));
				// A type with no row starts at add itself, so a first add of 3 stores encrypt(3).
				resolver.insert(uri, values);
			}
			c.close();
		}
	}
	
	@Override
	public void subtractItemCount(String type, int sub) {      
		Uri uri = Uri.parse(CONTENT_URI);
		String[] projection = { "count" };
		String where = "type=?";
		String[] whereArgs = { type };
		Cursor c = resolver.query(uri, projection, where, whereArgs, null);
		
		if (c == null) {
			ContentValues values = new ContentValues();	
			values.put("type", type);
			values.put("count", encrypt(sub));
			resolver.insert(uri, values);
			
		} else {
			if (c.moveToFirst()) {
				String cipherText = c.getString(0);
				int coin = decrypt(cipherText);
				if (coin >= sub) {
					ContentValues values = new ContentValues();
					values.put("count", encrypt(coin - sub));
					resolver.update(uri, values, where, whereArgs);
					c.close();
					
				} else {	
					// The cursor is closed before the throw, because nothing after the exception
					// would close it.
					c.close();
					throw new RuntimeException("not enough count of item: " + type);
				}              
			} else {
				c.close();
				throw new RuntimeException("not enough count of item: " + type);  
			}
		}   
	}

	@Override
	public int getItemCount(String type) {
		Uri uri = Uri.parse(CONTENT_URI);
		String[] projection = { "count" };
		String where = "type=?";
		String[] whereArgs = { type };
		Cursor c = resolver.query(uri, projection, where, whereArgs, null);
		
		if (c == null) {
			return 0;
		}
		int count = 0;
		if(c.moveToFirst()){
			String cipherText = c.getString(0);
			count = decrypt(cipherText);
		}
		c.close();
		return count;
	}

	/**
	 * Turns the int into its decimal text before encrypting, so 8 becomes "8".
	 */
	private String encrypt(int coin) {
		try {
			return CryptoUtil.encrypt(String.valueOf(coin), CHEATITEM_KEY);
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
	 * Reverses encrypt. If the decrypted text is not a decimal int, Integer.parseInt throws
	 * NumberFormatException, and that exception passes through uncaught.
	 */
	private int decrypt(String cipherText) {
		try {
			String coinStr = CryptoUtil.decrypt(cipherText, CHEATITEM_KEY);
			return Integer.parseInt(coinStr);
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

}
