package com.ixlevio.trapcall.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.List;

/**
 * Stand-in for the device's contacts provider, registered with Robolectric under its authority:
 * keeps the raw contacts and data rows inserted, and answers phone lookups by number, the phone
 * rows (all, or one picked), and the data rows.
 */
public class ContactsProvider extends ContentProvider {
	
	private SQLiteDatabase db;
	
	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, is_super_primary INTEGER, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
		return true;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 1 && path.get(0).equals("raw_contacts")) {
			return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insert("raw_contacts", "display_name", values));
		}
		values = new ContentValues(values);
		if (path.get(0).equals("raw_contacts")) {
			values.put(ContactsContract.Data.RAW_CONTACT_ID, Long.parseLong(path.get(1)));
		}
		return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, values));
	}
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() == 1 && path.get(0).equals("data")) {
			return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
		}
		// Outside the data table, the selection, its arguments and the sort order are ignored,
		// unlike in Android's contacts provider.
		String lookup = path.get(0).equals("phone_lookup") ? path.get(1) : null;
		String picked = path.size() == 3 ? path.get(2) : null;
		Cursor phones = db.rawQuery("SELECT p._id, n.data1, p.data1 FROM data p LEFT JOIN data n"
				+ " ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = ? WHERE p.mimetype = ?",
				new String[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE });
		MatrixCursor result = new MatrixCursor(projection);
		while (phones.moveToNext()) {
			if ((lookup != null && !PhoneNumberUtils.compare(phones.getString(2), lookup))
					|| (picked != null && !picked.equals(phones.getString(0)))) {
				continue;
			}
			MatrixCursor.RowBuilder row = result.newRow();
			for (String column : projection) {
				row.add(column.equals("_id") ? phones.getString(0) : column.equals("display_name") ? phones.getString(1) : phones.getString(2));
			}
		}
		phones.close();
		return result;
	}
	
	/**
	 * getType answers null for every URI, whereas Android's contacts provider gives a MIME type
	 * for its contact and data URIs.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	/**
	 * delete here, and update below, change nothing and report 0 rows, where Android's provider
	 * removes or edits the matching rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
}
