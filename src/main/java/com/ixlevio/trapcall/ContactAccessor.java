/*
 * Builds a pick intent over phone-number rows, and reads the display name and number of the picked
 * row into a ContactInfo. One lazily created shared instance serves every caller.
 */
package com.ixlevio.trapcall;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Picks a contact's phone number and reads back the picked row.
 */
public class ContactAccessor {
	
	private static ContactAccessor sInstance;
	
	public static ContactAccessor getInstance() {
		if (sInstance == null) {
			sInstance = new ContactAccessor();
		}
		return sInstance;
	}
	
	public Intent getPickContactIntent() {
		return new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI);
	}
	
	public ContactInfo loadContact(ContentResolver contentResolver, Uri contactUri) {
		ContactInfo contactInfo = new ContactInfo();
		Cursor cursor = contentResolver.query(contactUri, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		try {
			// When the URI matches no row, the returned ContactInfo keeps whatever its constructor
			// set, since neither setter is called.
			if (cursor.moveToFirst()) {
				contactInfo.setDisplayName(cursor.getString(0));
				contactInfo.setPhoneNumber(cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		return contactInfo;
	}
	
}
