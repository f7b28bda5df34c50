/*
 * Creates the item_count table when the database is first created, and reruns that same creation
 * on each version upgrade.
 */
package jp.co.cyberagent.common.shop;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.cyberagent.common.CommonConstants;

/**
 * アイテム所持数のDB. テーブル item_count(_id, type, count) の count は暗号化した数値の文字列.
 */
public class CheatItemDBOpenHelper extends SQLiteOpenHelper {

	public CheatItemDBOpenHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade run this on a database that already has the table.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CommonConstants.TABLE_NAME_ITEM_COUNT
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, count TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table keeps its rows across versions.
		onCreate(db);
	}
}
