/*
 * Serves the item_count table of the shared item database as a content provider. It opens the
 * table through CheatItemDBOpenHelper with CheatItemManager's file name and version 2. Each
 * operation ignores the URI path and applies the caller's projection, selection and values
 * directly to that one table.
 */
package jp.co.cyberagent.coinplaza.coinpusher.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import jp.co.cyberagent.common.CommonConstants;
import jp.co.cyberagent.common.shop.CheatItemDBOpenHelper;
import jp.co.cyberagent.common.shop.CheatItemManager;

/**
 * コインプッシャーのアイテム所持数 (CoinPusherItemManager.CONTENT_URI).
 * CheatItemManager と同じDB (item_db) の item_count テーブルを読み書きする.
 */
public class CoinPusherItemProvider extends ContentProvider {

	private CheatItemDBOpenHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Opening the same file with a different version number would make the helper run
		// onUpgrade, or fail on a downgrade.
		dbHelper = new CheatItemDBOpenHelper(getContext(), CheatItemManager.ITEM_DB_FILE_NAME, null, 2);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Grouping and having are always null, so callers can only filter and sort.
		return dbHelper.getReadableDatabase().query(CommonConstants.TABLE_NAME_ITEM_COUNT, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = dbHelper.getWritableDatabase().insert(CommonConstants.TABLE_NAME_ITEM_COUNT, null, values);
		// SQLite insert returns -1 on failure, which becomes a null URI. Otherwise the row id is
		// appended, so row 5 gives the request URI plus "/5".
		return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().update(CommonConstants.TABLE_NAME_ITEM_COUNT, values, selection,
				selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().delete(CommonConstants.TABLE_NAME_ITEM_COUNT, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.jp.co.cyberagent.coinplaza.coinpusher.item";
	}
}
