/*
 * A preference screen that views and edits one mail account's settings, which live in the account
 * rows of the email content provider and are keyed by user_name. onCreate reads the user name from
 * the intent extras, shows a spinner and posts CHECK_FINISH to a main-thread Handler. That handler
 * inflates the preference XML, runs init to fill the widgets from queryAccount, and dismisses the
 * spinner. Click and change callbacks write each edited field back with an update on the row whose
 * user_name equals the trimmed account name. Logout clears data on a worker thread, then posts
 * LOGOUT_FINISH back to the same handler, which closes the screen.
 */
package com.prinotix.tools.finalmail.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.Utils;

/**
 * Implements both listener interfaces so this one instance receives every preference callback,
 * telling preferences apart by comparing their keys with the key strings that init loads.
 */
public class GlobalSettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * Codes for msg.what, compared only in the handler's switch.
	 */
	private static final int CHECK_FINISH = 0;
	private static final int CLEAR_FINISH = 1;
	private static final int LOGOUT_FINISH = 2;
	/**
	 * Selectors for showProgressDialog's text; they share numbers with the message codes but are
	 * only compared against showType.
	 */
	private static final int SHOW_INIT = 0;
	private static final int SHOW_CLEAR_DATA = 1;
	/**
	 * Shared by the account-name and display-name dialogs: each click inflates a fresh view, and
	 * the positive button reads edit_text when it is pressed.
	 */
	private View textEntryView;
	private EditText edit_text;
	private Handler mHandler;

	/**
	 * Preference keys, loaded from string resources in init; they stay null until CHECK_FINISH has
	 * been handled, so key comparisons depend on init having run first.
	 */
	private String showname_setup;
	private String key_accountname_setup;
	private Bundle mReceiveBundle;
	private String nick_setup;
	private String key_notification;
	private String key_sync_delete;
	private String key_updateInterval;
	private String key_logout;
	private String key_exchange_sync_day;
	/**
	 * Null means no progress dialog is showing, which keeps at most one on screen at a time.
	 */
	private ProgressDialog mSpinner = null;
	private String accountName;
	/**
	 * True when a non-empty user name arrived in the extras; when false, init disables the
	 * editable items.
	 */
	private boolean mIsLogin = false;
	private static final String TAG = "qqweibo_setting";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.accountSetting));
		mReceiveBundle = getIntent().getExtras();
		// May be null or empty, which puts the screen in the not-logged-in state decided below.
		accountName = mReceiveBundle.getString("send_account_username");
		initHandler();
		showProgressDialog(SHOW_INIT);
		if (accountName == null || "".equals(accountName)) {
			mIsLogin = false;
		} else {
			mIsLogin = true;
		}
		// Posting the message instead of calling init directly defers inflation and init until
		// onCreate has returned and the main looper reaches the message.
		Message message = mHandler.obtainMessage();
		message.what = CHECK_FINISH;
		mHandler.sendMessage(message);
	}

	/**
	 * Returns null for a null or empty name. If no row matches, it returns an Account that keeps
	 * its default field values. Otherwise it copies the selected columns from the first matching
	 * row.
	 */
	private Account queryAccount(boolean isShow, String name) {

		Account account = null;
		if (name != null && !"".equals(name)) {
			account = new Account();
			String[] columns = { "recv_protocol", "recv_host", "recv_security_type", "recv_port",
					"send_host", "send_port", "send_security_type", "show_name", "show_signature",
					"is_open_save_server", "is_sycn_delete_server", "account_name", "notification",
					"sync_day", "mail_font_size" };
			// The name is trimmed before matching, so " bob " finds the row stored as "bob".
			Cursor cur = getContentResolver().query(EmailProvider.ACCOUNTCONTENT_URI, columns,
					"user_name=?", new String[] { name.trim() }, null);
			// When several rows share the user name, only the first is read.
			if (cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				account.show_signature = cur.getString(cur.getColumnIndex("show_signature"));
				account.recv_protocol = cur.getString(cur.getColumnIndex("recv_protocol"));
				account.recv_host = cur.getString(cur.getColumnIndex("recv_host"));
				account.recv_security_type = cur.getInt(cur.getColumnIndex("recv_security_type"));
				account.recv_port = cur.getInt(cur.getColumnIndex("recv_port"));
				account.send_host = cur.getString(cur.getColumnIndex("send_host"));
				account.send_security_type = cur.getInt(cur.getColumnIndex("send_security_type"));
				account.show_name = cur.getString(cur.getColumnIndex("show_name"));
				account.server_back = cur.getInt(cur.getColumnIndex("is_open_save_server"));
				account.sync_delete = cur.getInt(cur.getColumnIndex("is_sycn_delete_server"));
				account.account_name = cur.getString(cur.getColumnIndex("account_name"));
				account.notification = cur.getInt(cur.getColumnIndex("notification"));
				account.sync_day = cur.getInt(cur.getColumnIndex("sync_day"));
				account.mail_font_size = cur.getInt(cur.getColumnIndex("mail_font_size"));
			}
			// The cursor is closed whether or not it held rows.
			if (cur != null)
				cur.close();
		}

		return account;
	}

	/**
	 * Must run after addPreferencesFromResource, because every findPreference below looks up items
	 * from that XML; the handler's CHECK_FINISH case keeps this order.
	 */
	private void init() {
		key_logout = getString(R.string.key_logout);
		key_updateInterval = getString(R.string.key_update_interval);
		key_notification = getString(R.string.key_notification);
		nick_setup = getString(R.string.nick_setup);
		showname_setup = getString(R.string.showname_setup);
		key_sync_delete = getString(R.string.key_sync_delete);
		key_accountname_setup = getString(R.string.key_accountname_setup);
		key_exchange_sync_day = getString(R.string.key_exchange_sync_day);
		Preference accountnamePreference = findPreference(key_accountname_setup);
		ListPreference updateListPreference = (ListPreference) findPreference(key_updateInterval);
		Preference logoutPreference = findPreference(key_logout);
		CheckBoxPreference notification = (CheckBoxPreference) findPreference(key_notification);
		EditTextPreference nickeditText = (EditTextPreference) findPreference(nick_setup);
		Preference namePreference = findPreference(showname_setup);
		CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(key_sync_delete);
		ListPreference syncday = (ListPreference) findPreference(key_exchange_sync_day);
		Account account = queryAccount(false, accountName);
		// With no account, the items keep their XML defaults, except for the interval and
		// notification values set further down.
		if (account != null) {
			if (account.account_name != null && !"".equals(account.account_name)) {
				accountnamePreference.setSummary(account.account_name);
			} else {
				accountnamePreference.setSummary(R.string.accountnameSummery);
			}
			if (account.show_name != null && !"".equals(account.show_name)) {
				namePreference.setSummary(account.show_name);
			} else {
				namePreference.setSummary(R.string.shownameSummery);
			}
			if (account.show_signature != null && !"".equals(account.show_signature)) {
				nickeditText.setText(account.show_signature);
			}
			if (account.sync_delete == 1) {
				checkBoxPreference.setChecked(true);
			} else {
				checkBoxPreference.setChecked(false);
			}

			// The stored sync_day is used as an entry index, and the summary shows that entry's
			// label; for example, sync_day 2 selects and displays the third entry.
			syncday.setValueIndex(account.sync_day);
			syncday.setSummary(syncday.getEntry());
			syncday.setOnPreferenceChangeListener(this);
			// Only exchange accounts keep the sync-day item, while other protocols have it removed
			// from the update category; for exchange accounts the delete-on-server checkbox is
			// disabled instead.
			if (!"exchange".equals(account.recv_protocol)) {
				PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.key_category_update));
				category.removePreference(syncday);
			}else{
				checkBoxPreference.setEnabled(false);}
		}

		// The logout item is not in this list, so it stays usable without a user name.
		if (!mIsLogin) {
			updateListPreference.setEnabled(false);
			nickeditText.setEnabled(false);
			namePreference.setEnabled(false);
			accountnamePreference.setEnabled(false);
			checkBoxPreference.setEnabled(false);
			notification.setEnabled(false);
		}
		// A non-empty stored interval is applied as the list value; a null or empty one falls back
		// to entry index 6.
		String update_index = Utils.getUpdateInterval(getContentResolver(), accountName);
		if (!"".equals(update_index) && update_index != null) {
			updateListPreference.setValue(update_index);
		} else {
			updateListPreference.setValueIndex(6);
		}
		if (account != null && account.notification == 1) {
			notification.setChecked(true);
		} else {
			notification.setChecked(false);
		}
		// Interval, sync day and signature go through onPreferenceChange; the dialogs, checkboxes
		// and logout go through onPreferenceClick.
		updateListPreference.setOnPreferenceClickListener(this);
		updateListPreference.setOnPreferenceChangeListener(this);
		notification.setOnPreferenceClickListener(this);
		accountnamePreference.setOnPreferenceClickListener(this);
		logoutPreference.setOnPreferenceClickListener(this);
		nickeditText.setOnPreferenceChangeListener(this);
		namePreference.setOnPreferenceClickListener(this);
		checkBoxPreference.setOnPreferenceClickListener(this);
	}

	/**
	 * Resource-id overload; the overload below takes a ready string.
	 */
	public void showToast(Context context, int id) {
		String string = context.getResources().getString(id);
		Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Created on the main thread in onCreate, so messages posted from the logout worker thread are
	 * handled on the UI thread.
	 */
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CHECK_FINISH:
					// Inflation has to come before init, which looks up these items.
					addPreferencesFromResource(R.xml.settings);
					init();
					dismissProgressDialog();
					break;
				case CLEAR_FINISH:
					showToast(GlobalSettingActivity.this, R.string.cleansussful);
					dismissProgressDialog();
					finish();
					break;
				case LOGOUT_FINISH:
					showToast(GlobalSettingActivity.this, R.string.logoutsussful);
					dismissProgressDialog();
					// Goes through the overridden onBackPressed, which just finishes.
					onBackPressed();
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setListAdapter(null);
	}

	public void showToast(Context context, String name) {
		Toast.makeText(context, name, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returning true lets the preference keep newValue; returning false leaves its stored value
	 * unchanged.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals(key_updateInterval)) {
			// The list's value string is parsed as an int and used both as the stored updateindex
			// and as the index into update_interal_items; a value of "3" stores 3 and shows the
			// fourth label in the toast.
			int index = Integer.parseInt(newValue.toString());
			String[] stringArray = getResources().getStringArray(R.array.update_interal_items);
			ContentValues values = new ContentValues();
			values.put("updateindex", index);
			ContentResolver resolver = getApplicationContext().getContentResolver();
			resolver.update(EmailProvider.ACCOUNTCONTENT_URI, values, "user_name=?",
					new String[] { accountName.trim() });
			// The update schedule is restarted only when the edited account is the default
			// account.
			Account account = Utils.getDefaultAccount(getContentResolver());
			if (account != null && accountName != null && account.user_name.equals(accountName))
				Utils.startUpdateInterval(this, String.valueOf(index));
			showToast(this, getString(R.string.updatetime) + stringArray[index]);
		} else if (preference.getKey().equals(key_exchange_sync_day)) {
			// The new index is applied to the list by hand so that getEntry returns the new label
			// for the summary and toast.
			int index = Integer.parseInt(newValue.toString());
			ListPreference syncday = (ListPreference) preference;
			syncday.setValueIndex(index);
			syncday.setSummary(syncday.getEntry());
			ContentValues values = new ContentValues();
			values.put("sync_day", index);
			ContentResolver resolver = getApplicationContext().getContentResolver();
			resolver.update(EmailProvider.ACCOUNTCONTENT_URI, values, "user_name=?",
					new String[] { accountName.trim() });
			showToast(getApplicationContext(),
					getString(R.string.sync_day_setting) + syncday.getEntry());
		} else if (preference.getKey().equals(nick_setup)) {
			// The signature is saved to the provider and shown as the summary. Returning false
			// stops the EditTextPreference from saving the text itself, so the provider stays the
			// source that init and the click branch read back.
			String value = newValue.toString();
			preference.setSummary(value);
			ContentValues values = new ContentValues();
			values.put("show_signature", value);
			getContentResolver().update(EmailProvider.ACCOUNTCONTENT_URI, values,
					"user_name=?", new String[] { accountName.trim() });
			showToast(this, R.string.setupsuccess);
			return false;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Returns true for every key, which marks each click as handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {

		if (preference.getKey().equals(key_accountname_setup)) {
			LayoutInflater factory = LayoutInflater.from(this);
			textEntryView = factory.inflate(R.layout.setup_sign, null);
			edit_text = (EditText) textEntryView.findViewById(R.id.setup_sign);
			// Pre-fills the field with the current stored account name.
			Account account = queryAccount(false, accountName);
			if (account != null)
				edit_text.setText(account.account_name);
			new AlertDialog.Builder(this)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

						}
					})
					.setTitle(R.string.input_account_name)
					.setIcon(android.R.drawable.ic_dialog_info).setView(textEntryView)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The text is saved as typed, without trimming; an empty entry is
							// stored and shown as an empty summary.
							String mText = edit_text.getText().toString();
							ContentValues values = new ContentValues();
							values.put("account_name", mText);
							getContentResolver()
									.update(EmailProvider.ACCOUNTCONTENT_URI, values,
											"user_name=?",
											new String[] { accountName.trim() });
							showToast(GlobalSettingActivity.this, R.string.setup_dispaly_success);
							preference.setSummary(mText);

							// Notifies observers of the message URI after a rename; the
							// display-name dialog below does not.
							getContentResolver().notifyChange(
									EmailProvider.MESSAGECONTENT_URI, null);
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).show();
		} else if (preference.getKey().equals(key_logout)) {
			new AlertDialog.Builder(this)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

						}
					})
					.setTitle(R.string.warning)
					.setMessage(R.string.logoutinfo)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Logout runs only after the user confirms.
							logout();
						}
					})
					.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).show();
		} else if (preference.getKey().equals(nick_setup)) {
			// Reloads the editor text from the provider on each click, because the change handler
			// above returns false and the preference never keeps the text itself.
			Account account = queryAccount(true, accountName);
			if (account.show_signature != null && !"".equals(account.show_signature)) {
				EditTextPreference signature = (EditTextPreference) preference;
				signature.setText(account.show_signature);
			}
		} else if (preference.getKey().equals(showname_setup)) {
			LayoutInflater factory = LayoutInflater.from(this);
			textEntryView = factory.inflate(R.layout.setup_sign, null);
			edit_text = (EditText) textEntryView.findViewById(R.id.setup_sign);
			Account account = queryAccount(false, accountName);
			if (account != null)
				edit_text.setText(account.show_name);
			new AlertDialog.Builder(this)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {

						}
					})
					.setTitle(R.string.input_display_name)
					.setIcon(android.R.drawable.ic_dialog_info).setView(textEntryView)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String mText = edit_text.getText().toString();
							ContentValues values = new ContentValues();
							values.put("show_name", mText);
							getContentResolver()
									.update(EmailProvider.ACCOUNTCONTENT_URI, values,
											"user_name=?",
											new String[] { accountName.trim() });
							showToast(GlobalSettingActivity.this, R.string.setup_dispaly_success);
							preference.setSummary(mText);
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).show();
		} else if (preference.getKey().equals(key_sync_delete)) {
			// Toggles from the stored flag rather than from the checkbox state, then sets the
			// checkbox explicitly so it matches what was written.
			Account account = queryAccount(false, accountName);
			if (account.server_back == 1) {
				if (account.sync_delete == 1) {
					ContentValues values = new ContentValues();
					values.put("is_sycn_delete_server", 0);
					getContentResolver().update(EmailProvider.ACCOUNTCONTENT_URI, values,
							"user_name=?", new String[] { accountName.trim() });
					CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
					checkBoxPreference.setChecked(false);
				} else {
					ContentValues values = new ContentValues();
					values.put("is_sycn_delete_server", 1);
					getContentResolver().update(EmailProvider.ACCOUNTCONTENT_URI, values,
							"user_name=?", new String[] { accountName.trim() });
					CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
					checkBoxPreference.setChecked(true);
				}
			} else {
				// Deleting on the server requires the server backup option
				ContentValues values = new ContentValues();
				values.put("is_sycn_delete_server", 0);
				getContentResolver().update(EmailProvider.ACCOUNTCONTENT_URI, values,
						"user_name=?", new String[] { accountName.trim() });
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
				checkBoxPreference.setChecked(false);
				showToast(this, R.string.open_back_warn);
			}
		} else if (preference.getKey().equals(key_notification)) {
			// Like the delete-on-server toggle, this flips the stored value and forces the
			// checkbox to match it.
			Account account = queryAccount(false, accountName);

			if (account.notification == 1) {
				ContentValues values = new ContentValues();
				values.put("notification", 0);
				getContentResolver().update(EmailProvider.ACCOUNTCONTENT_URI, values,
						"user_name=?", new String[] { accountName.trim() });
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
				checkBoxPreference.setChecked(false);
			} else {
				ContentValues values = new ContentValues();
				values.put("notification", 1);
				getContentResolver().update(EmailProvider.ACCOUNTCONTENT_URI, values,
						"user_name=?", new String[] { accountName.trim() });
				CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
				checkBoxPreference.setChecked(true);
			}
		}
		return true;
	}

	/**
	 * Shows the wait spinner, then on a worker thread clears this account's data, broadcasts a
	 * refresh with refreshtype "refreshlogout", and posts LOGOUT_FINISH so the toast, dismissal
	 * and finish happen on the UI thread.
	 */
	private void logout() {
		showProgressDialog(SHOW_CLEAR_DATA);
		new Thread() {
			public void run() {
				Utils.clearData(getContentResolver(), true, accountName);
				Bundle refreshBundle = new Bundle();
				refreshBundle.putString("refreshtype", "refreshlogout");
				Intent refreshIntent = new Intent("android.final.email.refresh");
				refreshIntent.putExtras(refreshBundle);
				// Only receivers holding Constants.BROADCAST_PERMISSION get this broadcast.
				sendBroadcast(refreshIntent, Constants.BROADCAST_PERMISSION);
				mHandler.sendEmptyMessage(LOGOUT_FINISH);
			};
		}.start();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Does nothing if a dialog is already up or the activity is finishing; a showType other than
	 * the two known values shows nothing.
	 */
	private void showProgressDialog(int showType) {
		if (mSpinner == null && !isFinishing()) {
			if (showType == SHOW_INIT) {
				mSpinner = ProgressDialog.show(GlobalSettingActivity.this, null,
						getString(R.string.initinprogress), true);
			} else if (showType == SHOW_CLEAR_DATA) {
				mSpinner = ProgressDialog.show(GlobalSettingActivity.this, null,
						getString(R.string.wait), true);
			}
		}
	}

	/**
	 * Skipped while the activity is finishing, in which case mSpinner keeps its reference; an
	 * exception from dismiss is printed and the reference is still cleared.
	 */
	private void dismissProgressDialog() {
		if (mSpinner != null && !isFinishing()) {
			try {
				mSpinner.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSpinner = null;
		}
	}

}
