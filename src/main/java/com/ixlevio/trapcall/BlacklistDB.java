/*
 * Keeps one SQLite table of blacklisted number strings. insert adds a row, deleteAll empties the
 * table, and contains answers whether any stored number ends with the digits it is given.
 */
package com.ixlevio.trapcall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The blacklisted numbers, as setblacklist stores them (digits only).
 */
public class BlacklistDB extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "blacklist.db";
	private static final String TABLE_NAME = "blacklist";
	
	public BlacklistDB(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The number column has no uniqueness constraint, so inserting the same number twice
		// stores two rows; contains still answers true for it.
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY, number TEXT)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public void insert(String number) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		getWritableDatabase().insert(TABLE_NAME, null, values);
	}
	
	public void deleteAll() {
		getWritableDatabase().delete(TABLE_NAME, null, null);
	}
	
	/**
	 * Callers check a number of more than five digits without its first three digits, so a
	 * stored number matches when it ends with the digits checked; an empty number matches nothing.
	 */
	public boolean contains(String number) {
		// Each ? is its own parameter, so the number is bound three times. substr with a negative
		// start takes the last length(?) characters: for stored 2125550100 and argument 25550100,
		// the last 8 characters are 25550100, so a row is found. The length(?) > 0 guard keeps an
		// empty argument from matching.
		Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM " + TABLE_NAME
				+ " WHERE length(?) > 0 AND substr(number, -length(?)) = ?", new String[] { number, number, number });
		try {
			// moveToFirst is true exactly when the query returned a row, and the finally closes
			// the cursor on both paths.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}
	
}
