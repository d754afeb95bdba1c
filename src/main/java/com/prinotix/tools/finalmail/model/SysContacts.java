package com.prinotix.tools.finalmail.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Access to the system contacts: the e-mail picker and the "show or create contact" screen.
 */
public class SysContacts {
	private Context mContext;

	private SysContacts(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * A new instance on each call: it holds only the application context, and each screen asks
	 * once.
	 */
	public static SysContacts getInstance(Context context) {
		return new SysContacts(context);
	}

	/**
	 * Picks a contact, not one address: a contact with several addresses is then shown in
	 * EmailAddressList.
	 */
	public Intent contactPickerIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	public boolean hasContactPicker() {
		return !mContext.getPackageManager()
				.queryIntentActivities(contactPickerIntent(), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * All addresses of the picked contact (its id is the Uri's last segment); null when it has none.
	 */
	public ContactItem extractInfoFromContactPickerIntent(Intent data) {
		Uri uri = data.getData();
		if (uri == null) {
			return null;
		}
		ContactItem item = new ContactItem();
		Cursor c = null;
		try {
			c = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Email.DATA },
					ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
					new String[] { uri.getLastPathSegment() }, null);
			while (c != null && c.moveToNext()) {
				String email = c.getString(0);
				if (!TextUtils.isEmpty(email)) {
					item.emailAddresses.add(email);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return item.emailAddresses.isEmpty() ? null : item;
	}

	public void createContact(Address address) {
		Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
				Uri.fromParts("mailto", address.getAddress(), null));
		if (!TextUtils.isEmpty(address.getPersonal())) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, address.getPersonal());
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
