/*
 * Static helpers that read and write account, mailbox and message rows through EmailProvider,
 * start the refresh services, arm the periodic refresh alarm and push read or delete flags back to
 * IMAP or POP3 servers. Account passwords are stored as DESPlus hex and decrypted while a row
 * becomes an Account. The default account, found by default_account=1, drives the alarm, bulk read
 * marking and server deletion. For IMAP and POP3, insertMessage writes a header row first, and
 * insertMessageContent later fills in the body by matching the same uid and user name. Exchange
 * items go through the MessageItem overload instead, into either the message table or the
 * update_message table of pending changes.
 */
package com.prinotix.tools.finalmail.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.mail.pop3.POP3Folder;
import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.activity.StartupPageActivity;
import com.prinotix.tools.finalmail.globaltheme.GlobalThemeUtil;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.model.Address;
import com.prinotix.tools.finalmail.model.Mailbox;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.model.ParseMail;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.services.ExchangeReceiveService;
import com.prinotix.tools.finalmail.services.UpdateMessageService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;

public class Utils {
	/**
	 * The password column must have been encrypted with this same key string. With any other key,
	 * decryption fails and readAccount stores a null password.
	 */
	private static final String DES_KEY = "final_email";
	/**
	 * Every notification uses this one id, so a new one replaces the previous one, and
	 * clearNotification removes it.
	 */
	private static final int NOTIFICATION_ID = 1;
	/** Request code of the refresh alarm, apart from the code 0 the exchange read/delete alarms use. */
	private static final int ALARM_REQUEST_CODE = 1;
	/** Refresh intervals in minutes for the codes "0" to "8"; "9" means manual. */
	private static final int[] INTERVAL_MINUTES = { 2, 5, 10, 30, 60, 180, 360, 720, 1440 };
	/**
	 * The local part allows letters, digits and ._%+-. The domain is labels of letters, digits and
	 * hyphens joined by dots, and no dot is required, so "a@b" matches.
	 */
	private static final Pattern EMAIL_ADDRESS = Pattern
			.compile("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*");

	/* ---------------- accounts ---------------- */

	private static Account readAccount(Cursor c) {
		// Fills an Account from the cursor's current row. Columns are looked up by name, so the
		// projection must include every one of them.
		Account a = new Account();
		a.user_name = c.getString(c.getColumnIndex("user_name"));
		try {
			// Any failure here (null column, bad hex, wrong key) leaves the password null instead
			// of aborting the read, so callers must allow user_password to be null.
			a.user_password = new DESPlus(DES_KEY).decrypt(c.getString(c.getColumnIndex("user_password")));
		} catch (Exception e) {
			a.user_password = null;
		}
		a.recv_protocol = c.getString(c.getColumnIndex("recv_protocol"));
		a.recv_host = c.getString(c.getColumnIndex("recv_host"));
		a.recv_security_type = c.getInt(c.getColumnIndex("recv_security_type"));
		a.recv_port = c.getInt(c.getColumnIndex("recv_port"));
		a.send_host = c.getString(c.getColumnIndex("send_host"));
		a.send_port = c.getInt(c.getColumnIndex("send_port"));
		a.send_security_type = c.getInt(c.getColumnIndex("send_security_type"));
		a.is_default_account = c.getInt(c.getColumnIndex("default_account"));
		a.account_name = c.getString(c.getColumnIndex("account_name"));
		a.show_name = c.getString(c.getColumnIndex("show_name"));
		a.sync_day = c.getInt(c.getColumnIndex("sync_day"));
		a.sync_key = c.getString(c.getColumnIndex("sync_key"));
		a.exchange_version = c.getDouble(c.getColumnIndex("exchange_version"));
		a.show_signature = c.getString(c.getColumnIndex("show_signature"));
		a.mail_domain = c.getString(c.getColumnIndex("mail_domain"));
		a.notification = c.getInt(c.getColumnIndex("notification"));
		a.sync_delete = c.getInt(c.getColumnIndex("is_sycn_delete_server"));
		a.server_back = c.getInt(c.getColumnIndex("is_open_save_server"));
		a.mail_font_size = c.getInt(c.getColumnIndex("mail_font_size"));
		a.mail_ssl = c.getInt(c.getColumnIndex("mail_ssl"));
		a.mail_trustssl = c.getInt(c.getColumnIndex("mail_trustssl"));
		return a;
	}

	private static ArrayList<Account> queryAccounts(ContentResolver cr, String where, String[] args) {
		ArrayList<Account> list = new ArrayList<Account>();
		// Sorting by _id makes get(0) in the single-account lookups the matching row with the
		// smallest _id.
		Cursor c = cr.query(EmailProvider.ACCOUNTCONTENT_URI, null, where, args, "_id");
		if (c != null) {
			while (c.moveToNext()) {
				list.add(readAccount(c));
			}
			c.close();
		}
		return list;
	}

	public static Account getDefaultAccount(ContentResolver cr) {
		// If several rows carry default_account=1, the one with the smallest _id wins. When no row
		// does, the result is null.
		ArrayList<Account> list = queryAccounts(cr, "default_account=1", null);
		return list.isEmpty() ? null : list.get(0);
	}

	public static Account getAccountByUserName(ContentResolver cr, String userName) {
		// Guards the selection argument. A null would otherwise be bound into the query.
		if (userName == null) {
			return null;
		}
		ArrayList<Account> list = queryAccounts(cr, "user_name=?", new String[] { userName });
		return list.isEmpty() ? null : list.get(0);
	}

	public static ArrayList<Account> getAccounts(ContentResolver cr) {
		return queryAccounts(cr, null, null);
	}

	public static boolean isLogin(ContentResolver cr) {
		// The user counts as logged in as soon as any account row exists.
		return exists(cr, EmailProvider.ACCOUNTCONTENT_URI, null, null);
	}

	public static void changeDefaultAccount(ContentResolver cr, String userName) {
		ContentValues values = new ContentValues();
		// Clears the flag on every row before setting it on one, so at most one default remains.
		// An unknown userName leaves no default at all.
		values.put("default_account", 0);
		cr.update(EmailProvider.ACCOUNTCONTENT_URI, values, null, null);
		// The same ContentValues is reused. This put replaces the 0, so only default_account is
		// written.
		values.put("default_account", 1);
		cr.update(EmailProvider.ACCOUNTCONTENT_URI, values, "user_name=?", new String[] { userName });
	}

	/**
	 * Removes the user's account row, mail, pending changes and mailboxes (the only caller passes
	 * deleteAccount true). A remaining account becomes the default if none is.
	 */
	public static void clearData(ContentResolver cr, boolean deleteAccount, String userName) {
		String[] args = new String[] { userName };
		// Rows are deleted in this order: messages, pending changes, mailboxes, then the account.
		// The mailbox table keys the user on account_name, and the others on user_name.
		cr.delete(EmailProvider.MESSAGECONTENT_URI, "user_name=?", args);
		cr.delete(EmailProvider.UPDATE_MESSAGE_CONTENT_URI, "user_name=?", args);
		cr.delete(EmailProvider.MAILBOXCONTENT_URI, "account_name=?", args);
		cr.delete(EmailProvider.ACCOUNTCONTENT_URI, "user_name=?", args);
		// If the deleted account was the default, the remaining account with the smallest _id is
		// promoted. That way getDefaultAccount keeps finding an account while any exist.
		if (getDefaultAccount(cr) == null) {
			ArrayList<Account> accounts = getAccounts(cr);
			if (!accounts.isEmpty()) {
				changeDefaultAccount(cr, accounts.get(0).user_name);
			}
		}
		// Only the message URI is notified, so observers of the account or mailbox tables get no
		// change event from here.
		cr.notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
	}

	public static String getUpdateInterval(ContentResolver cr) {
		Account account = getDefaultAccount(cr);
		String value = account == null ? null : getUpdateInterval(cr, account.user_name);
		// Gives "" instead of null when there is no default account or no stored updateindex, so
		// callers can compare it without a null check.
		return value == null ? "" : value;
	}

	public static String getUpdateInterval(ContentResolver cr, String userName) {
		String value = null;
		if (userName == null) {
			return null;
		}
		// Only this lookup trims userName. The other user_name queries bind the name exactly as
		// given.
		Cursor c = cr.query(EmailProvider.ACCOUNTCONTENT_URI, new String[] { "updateindex" }, "user_name=?",
				new String[] { userName.trim() }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				// Reads the first matching row only. The result is null when no row matches or
				// when the column is null.
				value = c.getString(0);
			}
			c.close();
		}
		return value;
	}

	public static void updateDesktopExit(int value, ContentResolver cr) {
		ContentValues values = new ContentValues();
		values.put("destop_exit", value);
		// With no where clause, every account row gets the same destop_exit value.
		cr.update(EmailProvider.ACCOUNTCONTENT_URI, values, null, null);
	}

	/* ---------------- checks ---------------- */

	/**
	 * A whole To/Cc field: entries separated by ';', each "addr" or "Name <addr>". Blank entries
	 * are skipped; at least one address is required.
	 */
	public static boolean isEmail(String field) {
		if (field == null) {
			return false;
		}
		boolean found = false;
		for (String entry : field.split(";")) {
			if (entry.trim().length() == 0) {
				continue;
			}
			if (!isEmailAddress(new Address(entry).getAddress())) {
				return false;
			}
			found = true;
		}
		return found;
	}

	public static boolean isEmailAddress(String address) {
		// Surrounding spaces are trimmed first, and matches() requires the whole remaining string
		// to fit the pattern.
		return address != null && EMAIL_ADDRESS.matcher(address.trim()).matches();
	}

	public static boolean requiredFieldValid(TextView view) {
		// Text made only of whitespace counts as empty.
		return view != null && view.getText() != null && view.getText().toString().trim().length() > 0;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both give false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isSDCARDMounted() {
		return GlobalThemeUtil.isExistSdCard();
	}

	public static boolean isCnUser(Context context) {
		// The locale's country is checked first. Otherwise the SIM's country ISO decides, so a
		// device in another locale with a CN SIM still returns true.
		if ("CN".equalsIgnoreCase(Locale.getDefault().getCountry())) {
			return true;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && "cn".equalsIgnoreCase(tm.getSimCountryIso());
	}

	public static String getMIMEType(String name) {
		if (name != null) {
			// Without a dot, lastIndexOf gives -1 and the whole name becomes the extension.
			// Example: "a.PDF " yields "pdf", which maps to application/pdf.
			String ext = name.substring(name.lastIndexOf('.') + 1).trim().toLowerCase(Locale.US);
			// The table is scanned in order, and the first entry with an equal extension wins.
			for (String[] entry : MimeUtility.MIME_TYPE_BY_EXTENSION_MAP) {
				if (entry[0].equals(ext)) {
					return entry[1];
				}
			}
		}
		// A null name or an unknown extension gives the wildcard type.
		return "*/*";
	}

	public static String inputStream2String(InputStream in, String charset) throws IOException {
		// The whole stream is read into memory. IOUtils.toString does not close the stream, so the
		// caller must.
		return IOUtils.toString(in, charset);
	}

	/* ---------------- services, alarm, notification ---------------- */

	private static Intent updateIntent(Context context, int loadType, String userName, int folderId) {
		Intent intent = new Intent(context, UpdateMessageService.class);
		// These literal keys equal Constants.LOAD_DATA_TYPE, USER_NAME_FLAG and FOLDER_FLAG, so
		// they must be kept in step with those constants.
		intent.putExtra("load_data_type", loadType);
		intent.putExtra("user_name_flag", userName);
		intent.putExtra("folderId", folderId);
		return intent;
	}

	private static Intent exchangeIntent(Context context, String userName) {
		Intent intent = new Intent(context, ExchangeReceiveService.class);
		intent.putExtra("user_name_flag", userName);
		// Marks this start as a refresh rather than an EXCHANGE_SYNC_READ_DELETE run.
		intent.putExtra("exchange_sync_flag", Constants.EXCHANGE_SYNC_REFRESH);
		return intent;
	}

	public static void startUpdateService(Context context, int loadType, String userName, int folderId) {
		context.startService(updateIntent(context, loadType, userName, folderId));
	}

	public static void startExchangeUpdateService(Context context, String userName) {
		context.startService(exchangeIntent(context, userName));
	}

	/**
	 * Re-arms the repeating refresh alarm of the default account for an interval code ("0" to
	 * "8"); "9" or any other code only cancels it.
	 */
	public static void startUpdateInterval(Context context, String code) {
		// Both service alarms are cancelled before the code is parsed, so a bad, manual or null
		// code leaves no alarm. PendingIntent matching ignores extras, so these extra-free intents
		// still match the armed one with the same component and request code.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getService(context, ALARM_REQUEST_CODE,
				new Intent(context, UpdateMessageService.class), PendingIntent.FLAG_UPDATE_CURRENT));
		am.cancel(PendingIntent.getService(context, ALARM_REQUEST_CODE,
				new Intent(context, ExchangeReceiveService.class), PendingIntent.FLAG_UPDATE_CURRENT));
		int index;
		try {
			// A null code throws on trim, and it is caught here just like a parse failure.
			index = Integer.parseInt(code.trim());
		} catch (Exception e) {
			return;
		}
		Account account = getDefaultAccount(context.getContentResolver());
		// Example: code "3" gives index 3, which is 30 minutes. Code "9" is past the nine-entry
		// table, so it only cancels, and so does having no default account.
		if (index < 0 || index >= INTERVAL_MINUTES.length || account == null) {
			return;
		}
		// Exchange accounts are refreshed by ExchangeReceiveService. All other accounts use
		// UpdateMessageService with LOAD_AUTO_REFRESH and folder 0.
		Intent intent = "exchange".equals(account.recv_protocol) ? exchangeIntent(context, account.user_name)
				: updateIntent(context, Constants.LOAD_AUTO_REFRESH, account.user_name, 0);
		// The 60L forces long arithmetic. For code "8" this is 1440 × 60 × 1000 = 86,400,000 ms.
		// The first run comes one interval from now, not at once.
		long interval = INTERVAL_MINUTES[index] * 60L * 1000L;
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval,
				PendingIntent.getService(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public static void notification(String userName, Context context, StringBuilder text) {
		Account account = getAccountByUserName(context.getContentResolver(), userName);
		// Only an account whose notification column is exactly 1 is notified.
		if (account == null || account.notification != 1) {
			return;
		}
		Intent intent = new Intent(context, StartupPageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With request code 0 and flags 0, an existing matching PendingIntent is reused as it
		// stands.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(text)
				.setContentTitle(userName)
				.setContentText(text)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Because the id is fixed, a notification for one account replaces one already showing for
		// another account.
		nm.notify(NOTIFICATION_ID, notification);
	}

	public static void clearNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}

	/* ---------------- mailboxes ---------------- */

	private static ArrayList<Mailbox> queryMailboxes(ContentResolver cr, String where, String[] args, String order) {
		ArrayList<Mailbox> list = new ArrayList<Mailbox>();
		// Maps every row of the query to a Mailbox, and an empty list means no match. Only these
		// six columns are copied.
		Cursor c = cr.query(EmailProvider.MAILBOXCONTENT_URI, null, where, args, order);
		if (c != null) {
			while (c.moveToNext()) {
				Mailbox mb = new Mailbox();
				mb.type = c.getInt(c.getColumnIndex("type"));
				mb.display_name = c.getString(c.getColumnIndex("display_name"));
				mb.account_name = c.getString(c.getColumnIndex("account_name"));
				mb.server_id = c.getString(c.getColumnIndex("server_id"));
				mb.sync_key = c.getString(c.getColumnIndex("sync_key"));
				mb.sync_time = c.getLong(c.getColumnIndex("sync_time"));
				list.add(mb);
			}
			c.close();
		}
		return list;
	}

	/**
	 * The user's server folders. Rows without a display name only record a first sync (see
	 * getMailbox) and are left out.
	 */
	public static List<Mailbox> getMailboxByUserName(ContentResolver cr, String userName) {
		return queryMailboxes(cr, "account_name=? and display_name is not null", new String[] { userName }, "_id");
	}

	/**
	 * With sync_time descending, the most recently synced row of that type wins when there are
	 * duplicates.
	 */
	public static Mailbox getMailbox(ContentResolver cr, String userName, int type) {
		ArrayList<Mailbox> list = queryMailboxes(cr, "account_name=? and type=?",
				new String[] { userName, String.valueOf(type) }, "sync_time DESC");
		if (!list.isEmpty()) {
			return list.get(0);
		}
		// The placeholder is returned but not stored. Its sync_time of 0 lets callers treat the
		// folder as never synced until insertMailbox saves it.
		Mailbox mb = new Mailbox();
		mb.account_name = userName;
		mb.type = type;
		mb.sync_time = 0;
		return mb;
	}

	public static Mailbox getMailboxForLocal(ContentResolver cr, String userName, int type) {
		// Only rows with a display name count here, and the result is null when the user has no
		// such folder of that type.
		ArrayList<Mailbox> list = queryMailboxes(cr, "account_name=? and type=? and display_name is not null",
				new String[] { userName, String.valueOf(type) }, "_id");
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * True once the user's server folders have been listed.
	 */
	public static boolean isExistMailboxByUserName(ContentResolver cr, String userName) {
		return exists(cr, EmailProvider.MAILBOXCONTENT_URI, "account_name=? and display_name is not null",
				new String[] { userName });
	}

	public static void insertMailbox(ContentResolver cr, Mailbox mb, boolean update) {
		ContentValues values = new ContentValues();
		values.put("account_name", mb.account_name);
		values.put("type", mb.type);
		values.put("sync_time", mb.sync_time);
		// Null optional fields are left out, so an update keeps the stored display_name, server_id
		// or sync_key.
		if (mb.display_name != null) {
			values.put("display_name", mb.display_name);
		}
		if (mb.server_id != null) {
			values.put("server_id", mb.server_id);
		}
		if (mb.sync_key != null) {
			values.put("sync_key", mb.sync_key);
		}
		// If update is true but no row matches, the code falls through to an insert. If update is
		// false, a new row is inserted even when one already exists for that type.
		if (update && cr.update(EmailProvider.MAILBOXCONTENT_URI, values, "account_name=? and type=?",
				new String[] { mb.account_name, String.valueOf(mb.type) }) > 0) {
			return;
		}
		cr.insert(EmailProvider.MAILBOXCONTENT_URI, values);
	}

	/* ---------------- messages ---------------- */

	private static boolean exists(ContentResolver cr, Uri uri, String where, String[] args) {
		// Projects only _id and checks the row count. A null cursor counts as not found.
		boolean found = false;
		Cursor c = cr.query(uri, new String[] { "_id" }, where, args, null);
		if (c != null) {
			found = c.getCount() > 0;
			c.close();
		}
		return found;
	}

	private static MessageItem readMessage(Cursor c) {
		MessageItem mi = new MessageItem();
		mi._id = c.getInt(c.getColumnIndex("_id"));
		mi.mServerId = c.getString(c.getColumnIndex("sync_server_id"));
		mi.message_id = c.getString(c.getColumnIndex("message_id"));
		mi.uid = c.getString(c.getColumnIndex("uid"));
		mi.time = c.getString(c.getColumnIndex("time"));
		mi.message_from = c.getString(c.getColumnIndex("message_from"));
		mi.to_list = c.getString(c.getColumnIndex("to_list"));
		mi.cc_list = c.getString(c.getColumnIndex("cc_list"));
		mi.bcc_list = c.getString(c.getColumnIndex("bcc_list"));
		mi.reply_to = c.getString(c.getColumnIndex("reply_to"));
		mi.subject = c.getString(c.getColumnIndex("subject"));
		mi.message_type = c.getString(c.getColumnIndex("message_type"));
		// These boolean fields are true only for a stored 1, and any other number reads as false.
		mi.is_contain_attachment = c.getInt(c.getColumnIndex("is_contain_attachment")) == 1;
		mi.attachment_name = c.getString(c.getColumnIndex("attachment_name"));
		mi.html_content = c.getString(c.getColumnIndex("html_content"));
		mi.text_content = c.getString(c.getColumnIndex("text_content"));
		mi.reply_sign = c.getInt(c.getColumnIndex("reply_sign")) == 1;
		mi.is_read = c.getInt(c.getColumnIndex("is_read")) == 1;
		mi.fold_id = c.getInt(c.getColumnIndex("fold_id"));
		mi.attachment_uri = c.getString(c.getColumnIndex("attachment_uri"));
		mi.source_text = c.getString(c.getColumnIndex("source_text"));
		mi.attach_location = c.getString(c.getColumnIndex("attach_location"));
		mi.isDownLoad = c.getInt(c.getColumnIndex("isdownload")) == 1;
		return mi;
	}

	private static MessageItem queryMessage(ContentResolver cr, String where, String[] args) {
		MessageItem mi = null;
		Cursor c = cr.query(EmailProvider.MESSAGECONTENT_URI, null, where, args, null);
		if (c != null) {
			// Takes the first row. The query has no sort order, so which duplicate is returned is
			// up to the provider.
			if (c.moveToFirst()) {
				mi = readMessage(c);
			}
			c.close();
		}
		return mi;
	}

	public static MessageItem findMessage(ContentResolver cr, String uid) {
		// The uid lookup is not narrowed by user or folder.
		return queryMessage(cr, "uid=?", new String[] { uid });
	}

	public static MessageItem findMessageById(ContentResolver cr, int id) {
		return queryMessage(cr, "_id=?", new String[] { String.valueOf(id) });
	}

	public static boolean findMessageIsRead(ContentResolver cr, int id) {
		return exists(cr, EmailProvider.MESSAGECONTENT_URI, "_id=? and is_read=1", new String[] { String.valueOf(id) });
	}

	public static int findDraftId(ContentResolver cr, long uid) {
		MessageItem mi = findMessage(cr, String.valueOf(uid));
		// Returns -1 when no message has that uid.
		return mi == null ? -1 : mi._id;
	}

	/**
	 * Addresses as "personal<addr>" joined by ';', the form ParseMail.getMailAddress writes.
	 */
	private static String joinAddresses(javax.mail.Address[] addresses) {
		StringBuilder sb = new StringBuilder();
		if (addresses != null) {
			for (javax.mail.Address address : addresses) {
				if (sb.length() > 0) {
					sb.append(';');
				}
				if (address instanceof InternetAddress) {
					InternetAddress ia = (InternetAddress) address;
					String personal = ia.getPersonal();
					sb.append(personal == null ? "" : personal).append('<')
							.append(ia.getAddress() == null ? "" : ia.getAddress()).append('>');
				} else {
					// Addresses that are not InternetAddress are written with their own toString.
					sb.append(address.toString());
				}
			}
		}
		return sb.toString();
	}

	private static String recipients(ParseMail pm, String type) {
		try {
			// Any failure becomes "", so one bad recipient header does not stop the insert.
			return pm.getMailAddress(type);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Writes the header row of an IMAP or POP3 message. Returns false if the row for (uid,
	 * user_name, fold_id) already exists.
	 */
	public static boolean insertMessage(ContentResolver cr, Message msg, int foldId, String uid, int indexId,
			String protocol, Account account) throws MessagingException {
		// The duplicate check runs before any parsing, so fetching a known message again costs one
		// query and returns false.
		if (exists(cr, EmailProvider.MESSAGECONTENT_URI, "uid=? and user_name=? and fold_id=?",
				new String[] { uid, account.user_name, String.valueOf(foldId) })) {
			return false;
		}
		// A message that is not a MimeMessage throws ClassCastException here.
		ParseMail pm = new ParseMail((MimeMessage) msg);
		ContentValues values = new ContentValues();
		values.put("uid", uid);
		values.put("fold_id", foldId);
		values.put("index_id", indexId);
		values.put("user_name", account.user_name);
		values.put("message_id", pm.getMessageId());
		String from;
		try {
			// The sender from the message itself is preferred. If reading it throws, ParseMail's
			// own sender text is used.
			from = joinAddresses(msg.getFrom());
		} catch (MessagingException e) {
			from = pm.getFrom();
		}
		values.put("message_from", from);
		values.put("to_list", recipients(pm, "TO"));
		values.put("cc_list", recipients(pm, "CC"));
		values.put("subject", pm.getSubject());
		String time = pm.getSendDate();
		// Falls back to the receive date when there is no sent date.
		values.put("time", time != null ? time : pm.getReceiveDate());
		// POP3 messages are stored unread. IMAP messages are stored read unless pm.isNew() reports
		// them new.
		values.put("is_read", "imap".equals(protocol) && !pm.isNew() ? 1 : 0);
		boolean attachment = false;
		try {
			// An IO failure is only logged, and the message is stored as having no attachment.
			attachment = pm.isContainAttach(msg);
		} catch (IOException e) {
			e.printStackTrace();
		}
		values.put("is_contain_attachment", attachment ? 1 : 0);
		values.put("reply_sign", pm.getReplySign() ? 1 : 0);
		// The row starts as header-only, and insertMessageContent sets the flag to 1 once the body
		// is stored.
		values.put("isdownload", 0);
		// True when the provider returns a Uri for the new row.
		return cr.insert(EmailProvider.MESSAGECONTENT_URI, values) != null;
	}

	/**
	 * Stores the body of a message whose header row exists and marks it downloaded.
	 */
	public static boolean insertMessageContent(ContentResolver cr, Message msg, String uid, Account account)
			throws MessagingException, IOException {
		ParseMail pm = new ParseMail((MimeMessage) msg);
		ContentValues values = new ContentValues();
		values.put("html_content", pm.getHtmlBodyText());
		values.put("text_content", pm.getTxtBodyText());
		values.put("isdownload", 1);
		String where = "uid=? and user_name=?";
		String[] args = new String[] { uid, account.user_name };
		String messageId = pm.getMessageId();
		// When the Message-ID is known, the match is narrowed to the header row stored with that
		// id. Without one, the update matches on uid and user only.
		if (messageId != null) {
			where += " and message_id=?";
			args = new String[] { uid, account.user_name, messageId };
		}
		// False when no header row matched, for example when insertMessage did not run first for
		// this uid.
		return cr.update(EmailProvider.MESSAGECONTENT_URI, values, where, args) > 0;
	}

	/**
	 * Copies the server's \Seen flag of the locally stored messages of an IMAP folder into
	 * is_read.
	 */
	public static void syncMail(ContentResolver cr, String userName, Folder folder, boolean syncDelete)
			throws MessagingException {
		int foldId = 0;
		// INBOX maps to fold_id 0. Any other folder is looked up by name among the user's
		// mailboxes, and its type is used as the fold_id.
		if (!"INBOX".equalsIgnoreCase(folder.getFullName())) {
			Cursor mc = cr.query(EmailProvider.MAILBOXCONTENT_URI, new String[] { "type" },
					"account_name=? and display_name=?", new String[] { userName, folder.getName() }, null);
			if (mc == null) {
				return;
			}
			// -1 marks a folder that has no mailbox row, and the method then returns without
			// changes.
			foldId = mc.moveToFirst() ? mc.getInt(0) : -1;
			mc.close();
			if (foldId < 0) {
				return;
			}
		}
		ArrayList<Long> uids = new ArrayList<Long>();
		ArrayList<Boolean> reads = new ArrayList<Boolean>();
		Cursor c = cr.query(EmailProvider.MESSAGECONTENT_URI, new String[] { "uid", "is_read" },
				"user_name=? and fold_id=?", new String[] { userName, String.valueOf(foldId) }, null);
		if (c != null) {
			while (c.moveToNext()) {
				try {
					// uids and reads grow together, so index i of each refers to the same row. A
					// row whose uid is not a number is skipped in both.
					uids.add(Long.parseLong(c.getString(0).trim()));
					reads.add(c.getInt(1) == 1);
				} catch (Exception e) {
					// not an IMAP uid (e.g. a local draft)
				}
			}
			c.close();
		}
		if (uids.isEmpty()) {
			return;
		}
		long[] uidArray = new long[uids.size()];
		for (int i = 0; i < uidArray.length; i++) {
			uidArray[i] = uids.get(i);
		}
		// The returned array lines up with uidArray and holds null for uids the server no longer
		// has. That alignment is what lets msgs[i] pair with reads.get(i).
		Message[] msgs = ((UIDFolder) folder).getMessagesByUID(uidArray);
		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.FLAGS);
		ArrayList<Message> found = new ArrayList<Message>();
		for (Message m : msgs) {
			if (m != null) {
				found.add(m);
			}
		}
		if (!found.isEmpty()) {
			// Flags of all messages still on the server are fetched in one batch, so the isSet
			// checks below use the fetched flags.
			folder.fetch(found.toArray(new Message[found.size()]), fp);
		}
		boolean changed = false;
		for (int i = 0; i < msgs.length; i++) {
			String[] args = new String[] { String.valueOf(uidArray[i]), userName, String.valueOf(foldId) };
			// Messages gone from the server are skipped, and their local rows stay as they are.
			if (msgs[i] == null) {
				continue;
			}
			boolean seen = msgs[i].isSet(Flags.Flag.SEEN);
			// Example: a row stored with is_read 0 whose message now has \Seen set is updated to
			// 1. Rows that already agree are not written.
			if (seen != reads.get(i)) {
				ContentValues values = new ContentValues();
				values.put("is_read", seen ? 1 : 0);
				cr.update(EmailProvider.MESSAGECONTENT_URI, values, "uid=? and user_name=? and fold_id=?", args);
				changed = true;
			}
		}
		if (changed) {
			// Observers are notified once after all updates, and only if something changed.
			cr.notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
		}
	}

	/**
	 * Writes an item into the table of uri (message or update_message). In message, an existing
	 * (sync_server_id, user_name) row is kept as it is; in update_message it is replaced by the
	 * new change. fold_id 3 in update_message means delete, anything else a read change.
	 */
	public static void insertMessage(ContentResolver cr, Uri uri, MessageItem mi, int foldId, String userName) {
		boolean isMessage = EmailProvider.MESSAGECONTENT_URI.equals(uri);
		ContentValues values = new ContentValues();
		values.put("sync_server_id", mi.mServerId);
		values.put("fold_id", foldId);
		values.put("user_name", userName);
		values.put("message_id", mi.message_id);
		// In the message table a missing uid falls back to the server id, so uid lookups also find
		// these rows. update_message keeps the uid as given.
		values.put("uid", isMessage && (mi.uid == null || "".equals(mi.uid)) ? mi.mServerId : mi.uid);
		values.put("time", mi.time);
		values.put("message_from", mi.message_from);
		values.put("to_list", mi.to_list);
		values.put("cc_list", mi.cc_list);
		values.put("bcc_list", mi.bcc_list);
		values.put("reply_to", mi.reply_to);
		values.put("subject", mi.subject);
		values.put("message_type", mi.message_type);
		values.put("is_contain_attachment", mi.is_contain_attachment ? 1 : 0);
		values.put("attachment_name", mi.attachment_name);
		values.put("html_content", mi.html_content);
		values.put("text_content", mi.text_content);
		values.put("reply_sign", mi.reply_sign ? 1 : 0);
		values.put("is_read", mi.is_read ? 1 : 0);
		values.put("attachment_uri", mi.attachment_uri);
		values.put("source_text", mi.source_text);
		values.put("attach_location", mi.attach_location);
		// Rows in the message table are always marked downloaded, while update_message rows copy
		// isDownLoad.
		values.put("isdownload", isMessage || mi.isDownLoad ? 1 : 0);
		boolean done = false;
		if (mi.mServerId != null) {
			String where = "sync_server_id=? and user_name=?";
			String[] args = new String[] { mi.mServerId, userName };
			// In message, an existing row only stops the insert and is not updated. In
			// update_message, the update replaces the row in place. A null server id always leads
			// to an insert.
			done = isMessage ? exists(cr, uri, where, args) : cr.update(uri, values, where, args) > 0;
		}
		if (!done) {
			cr.insert(uri, values);
		}
		// Notifies the message URI even when the write went to update_message.
		cr.notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
	}

	public static void updatePicContent(Context context, int id, String html) {
		ContentValues values = new ContentValues();
		values.put("html_content", html);
		ContentResolver cr = context.getContentResolver();
		// Replaces only html_content of the row with that _id, then notifies message observers.
		cr.update(EmailProvider.MESSAGECONTENT_URI, values, "_id=?", new String[] { String.valueOf(id) });
		cr.notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
	}

	/* ---------------- server side ---------------- */

	private static Store openStore(Account account) throws MessagingException {
		String protocol = account.recv_protocol;
		Properties props = new Properties();
		// JavaMail reads this value in milliseconds, so it is 30 s.
		props.setProperty("mail." + protocol + ".timeout", "30000");
		// Security type 1 starts SSL on connect, type 2 requires STARTTLS, and any other value
		// connects without either.
		if (account.recv_security_type == 1) {
			props.setProperty("mail." + protocol + ".socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			// With fallback false, a failed SSL socket is not retried as a plain socket.
			props.setProperty("mail." + protocol + ".socketFactory.fallback", "false");
			props.setProperty("mail." + protocol + ".socketFactory.port", String.valueOf(account.recv_port));
		} else if (account.recv_security_type == 2) {
			props.setProperty("mail." + protocol + ".starttls.enable", "true");
			props.setProperty("mail." + protocol + ".starttls.required", "true");
		}
		// A new Session is made on every call. The credentials travel in the URLName, so the
		// connect() below needs no arguments.
		Store store = Session.getInstance(props).getStore(new URLName(protocol, account.recv_host,
				account.recv_port, null, account.user_name, account.user_password));
		store.connect();
		return store;
	}

	/**
	 * Sets flag on the messages with these uids in one IMAP folder, or on the POP3 inbox messages
	 * whose UIDL is listed. Closing with expunge removes messages flagged \Deleted.
	 */
	private static void setServerFlag(Account account, String folderName, List<String> uids, Flags.Flag flag)
			throws MessagingException {
		Store store = openStore(account);
		try {
			Folder folder = store.getFolder(folderName);
			folder.open(Folder.READ_WRITE);
			// POP3 uids are UIDL strings, so every inbox message is fetched with its UIDL and
			// checked against the list. The cost grows with the size of the mailbox.
			if (folder instanceof POP3Folder) {
				POP3Folder pop3 = (POP3Folder) folder;
				Message[] msgs = folder.getMessages();
				FetchProfile fp = new FetchProfile();
				fp.add(UIDFolder.FetchProfileItem.UID);
				folder.fetch(msgs, fp);
				for (Message m : msgs) {
					if (uids.contains(pop3.getUID(m))) {
						m.setFlag(flag, true);
					}
				}
			} else {
				long[] numbers = new long[uids.size()];
				for (int i = 0; i < numbers.length; i++) {
					// Each IMAP uid must parse as a long. A non-numeric one throws
					// NumberFormatException before any flag is set.
					numbers[i] = Long.parseLong(uids.get(i).trim());
				}
				for (Message m : ((UIDFolder) folder).getMessagesByUID(numbers)) {
					// Uids no longer on the server come back as null and are skipped.
					if (m != null) {
						m.setFlag(flag, true);
					}
				}
			}
			// Only a delete expunges on close. A \Seen change closes without expunging.
			folder.close(flag == Flags.Flag.DELETED);
		} finally {
			// The store is closed even when opening or flagging throws.
			store.close();
		}
	}

	/**
	 * Marks the rows read, then the messages on the server (IMAP \Seen, or an update_message row
	 * for Exchange), and reports the count with the dul_read_action refresh broadcast.
	 */
	public static void dulMarkRead(final Context context, final ArrayList<Integer> ids) {
		// Runs on a new thread because setServerFlag does network I/O, so callers return at once.
		new Thread(new Runnable() {
			public void run() {
				ContentResolver cr = context.getContentResolver();
				// The default account is read once, and all server work below uses it.
				Account account = getDefaultAccount(cr);
				Map<Integer, List<String>> uidsByFold = new HashMap<Integer, List<String>>();
				ContentValues values = new ContentValues();
				values.put("is_read", 1);
				for (Integer id : ids) {
					MessageItem mi = findMessageById(cr, id);
					if (mi == null) {
						continue;
					}
					// Every found id is set to read locally. The server side is only touched for
					// rows that were unread before, because mi was read before this update.
					cr.update(EmailProvider.MESSAGECONTENT_URI, values, "_id=?", new String[] { String.valueOf(id) });
					if (account == null || mi.is_read) {
						continue;
					}
					if ("exchange".equals(account.recv_protocol)) {
						// The change row carries is_read true, and fold_id 0 marks it as a read
						// change rather than a delete (3).
						mi.is_read = true;
						insertMessage(cr, EmailProvider.UPDATE_MESSAGE_CONTENT_URI, mi, 0, account.user_name);
					} else if ("imap".equals(account.recv_protocol) && mi.uid != null && !"".equals(mi.uid)) {
						// Uids are grouped by fold_id, so each IMAP folder is opened only once.
						List<String> uids = uidsByFold.get(mi.fold_id);
						if (uids == null) {
							uids = new ArrayList<String>();
							uidsByFold.put(mi.fold_id, uids);
						}
						uids.add(mi.uid);
					}
				}
				cr.notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
				for (Map.Entry<Integer, List<String>> entry : uidsByFold.entrySet()) {
					String folderName = "INBOX";
					// fold 0 is INBOX. Other folds use the local mailbox name, and a fold with no
					// mailbox row is skipped. account is non-null here because the map is only
					// filled when it exists.
					if (entry.getKey() != 0) {
						Mailbox mb = getMailboxForLocal(cr, account.user_name, entry.getKey());
						if (mb == null) {
							continue;
						}
						folderName = mb.display_name;
					}
					try {
						setServerFlag(account, folderName, entry.getValue(), Flags.Flag.SEEN);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent(Constants.REFRESHINTENT);
				intent.putExtra(Constants.REFRESHTYPE, Constants.DUL_READ_ACTION);
				// The count is ids.size(), which includes ids with no row and messages that were
				// already read.
				intent.putExtra(Constants.DUL_READ_NUM, ids.size());
				// Only receivers that hold BROADCAST_PERMISSION get the broadcast.
				context.sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
			}
		}).start();
	}

	/**
	 * Deletes the default account's inbox messages with these uids on the IMAP or POP3 server.
	 */
	public static void deleteSyncEmail(ArrayList<String> uids, Context context) {
		Account account = getDefaultAccount(context.getContentResolver());
		// Returns early with no default account, an empty list or an Exchange account.
		if (account == null || uids == null || uids.isEmpty()
				|| !("imap".equals(account.recv_protocol) || "pop3".equals(account.recv_protocol))) {
			return;
		}
		try {
			// Only INBOX is touched, and the server I/O runs on the caller's thread. Failures are
			// logged, not thrown.
			setServerFlag(account, "INBOX", uids, Flags.Flag.DELETED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
