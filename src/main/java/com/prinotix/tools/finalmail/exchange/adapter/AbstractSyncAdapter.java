package com.prinotix.tools.finalmail.exchange.adapter;

import android.content.ContentValues;
import android.content.Context;

import com.prinotix.tools.finalmail.exchange.mail.Serializer;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.provider.EmailProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the collection adapters that EasSyncService drives. The sync key lives in the account
 * row's sync_key column.
 */
public abstract class AbstractSyncAdapter {
	protected Context mContext;
	protected Account mAccount;

	public AbstractSyncAdapter(Context context, Account account) {
		mContext = context;
		mAccount = account;
	}

	public abstract boolean parse(InputStream is) throws IOException;

	public abstract boolean isLooping();

	public abstract boolean isSyncable();

	public abstract String getCollectionName();

	public abstract void cleanup();

	public abstract boolean sendLocalChanges(Serializer s) throws IOException;

	/**
	 * Nothing reads the count of changes, so none is kept.
	 */
	public void incrementChangeCount() {
	}

	/**
	 * Returns the stored sync key, or "0" when there is none.
	 */
	public String getSyncKey() throws IOException {
		String key = mAccount.sync_key;
		if (key == null || key.length() == 0) {
			return "0";
		}
		return key;
	}

	public void setSyncKey(String syncKey, boolean inCommands) throws IOException {
		mAccount.sync_key = syncKey;
		ContentValues cv = new ContentValues();
		cv.put("sync_key", syncKey);
		mContext.getContentResolver().update(EmailProvider.ACCOUNTCONTENT_URI, cv,
				"user_name=?", new String[] { mAccount.user_name });
	}
}
