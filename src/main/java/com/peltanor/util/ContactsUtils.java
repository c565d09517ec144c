package com.peltanor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Commonly need contacts-related methods that are used in several places in the
 * project.
 */
public class ContactsUtils {

    /**
     * An Android phone-contact-query-helper method that will extract the name
     * and number associated with a contact Uri.
     * 
     * @param context
     *            An Android Context.
     * @param data
     *            The Contact Uri to query.
     * @return A <String,String> Pair. The first is the contact's display name.
     *         The second is the contact's phone number.
     *         At the moment, the method only takes the first row of the query.
     */
	public static Pair<String,String> queryContactNameAndNumber(Context context, Uri data) {

		// These represent data typs, for use in portions of the Android
		// ContetnProvider projection
		String[] projection = new String[] { Phone.NUMBER,
				Phone.DISPLAY_NAME };

		// A handle to the ContentProvider that will execute our query
		ContentResolver resolver = context.getContentResolver();

		// Will contain the cursor that iterates through this query
		Cursor cursor = resolver.query(data, projection, null, null, null);
		if (cursor == null) {
			return null;
		}

		try {
			// Move to the first row
			if (!cursor.moveToFirst()) {
				return null;
			}

			// Index of the phone number
			int numberIndex = cursor.getColumnIndex(Phone.NUMBER);

			// The number itself
			String number = cursor.getString(numberIndex);

			// Index of the contact's display name
			int personIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);

			// The name
			String name = cursor.getString(personIndex);

			// The name comes first and the number second, the reverse of the projection order.
			return new Pair<String, String>(name, number);
		} finally {
			// Only the first row is read; any further matching rows are ignored.
			cursor.close();
		}
	}
}
