/*
 * Collects an email address and password and turns them into an account setup step. Next probes
 * the servers of a provider found for the address's domain and falls back to the account-type
 * screen when none is found. Manual goes straight to the account-type screen. For a probe,
 * CheckTask fills the shared server fields on the UI thread, connects a store and an SMTP
 * transport in the background, and posts the outcome to mHandler. mHandler then hides the progress
 * dialog and either opens the account insert screen with those fields or shows an error dialog.
 * Typing in either field re-evaluates whether both buttons are enabled.
 */
package com.prinotix.tools.finalmail.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.provider.EmailServerInfo;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.EmailUtils;
import com.prinotix.tools.finalmail.utils.Utils;

import java.util.ArrayList;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;

public class CreateAccountActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Message codes for mHandler: SHOW_PROGRESS_DIALOG shows the dialog; HIDE_PROGRESS_DIALOG
	 * hides it and acts on the result string carried in Message.obj.
	 */
	private static final int SHOW_PROGRESS_DIALOG = 0x00;
	private static final int HIDE_PROGRESS_DIALOG = 0x01;
	private Button mNextButton;
	private Button mManualButton;

	private EditText mEditMail;
	private EditText mEditPassword;
	private Context mContext;
	private ProgressDialog mDialog;
	private SharedPreferences mPreferences;
	/**
	 * Fallback connection settings (plain IMAP on 143, SMTP on 25, no security).
	 * CheckTask.onPreExecute resets them to these same values before applying provider data, so an
	 * earlier probe never leaks into the next one.
	 */
	private String recv_port = "143";
	private String recv_security_type = "None";
	private String protocol_type = "imap";
	private String send_port = "25";
	private String send_security_type = "None";

	/**
	 * Written by CheckTask.onPreExecute on the UI thread, read by doInBackground and getProperties
	 * on the worker thread, and read again by mHandler when the probe succeeds.
	 */
	private String recv_host;
	private String send_host;
	private String userName;
	private String password;
	private ImageView mConfigHelp;
	/**
	 * Closes this screen when a refresh broadcast carries refreshtype "refreshLogin". It is
	 * registered in onStart and unregistered in onDestroy.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.final.email.refresh")) {
				if (intent.getExtras().getString(
						"refreshtype").equals(
						"refreshLogin")) {
					finish();
				}
			}
		}
	};
	private TextWatcher textWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_account);
		mPreferences = getSharedPreferences("sharePreferences_fmail",
				Context.MODE_PRIVATE);
		textWatcher = new TextChangeListener();
		mContext = this;
		mNextButton = (Button) findViewById(R.id.next);
		mNextButton.setOnClickListener(this);
		// Both buttons start disabled. EnableButton only restyles when the enabled state flips, so
		// the first valid input switches both buttons to the enabled look.
		mNextButton.setEnabled(false);
		mManualButton = (Button) findViewById(R.id.manual_setup);
		mManualButton.setOnClickListener(this);
		mManualButton.setEnabled(false);
		mEditMail = (EditText) findViewById(R.id.edit_email);
		mEditPassword = (EditText) findViewById(R.id.edit_password);
		mDialog = new ProgressDialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The user can cancel the dialog. mHandler then finds it not showing and drops the probe
		// result.
		mDialog.setCancelable(true);
		mDialog.setMessage(getString(R.string.check_account));
		mEditMail.addTextChangedListener(textWatcher);
		mEditPassword.addTextChangedListener(textWatcher);
		mConfigHelp = (ImageView) findViewById(R.id.tips_config);
		mConfigHelp.setOnClickListener(this);
		EnableButton();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The permission argument limits delivery to senders holding
		// Constants.BROADCAST_PERMISSION.
		registerReceiver(mReceiver, new IntentFilter(
				"android.final.email.refresh"), Constants.BROADCAST_PERMISSION, null);
		// The flag defaults to true and is stored as false before EnterPointActivity starts, so
		// that screen opens only on the first start with these preferences.
		boolean isFirstRun = mPreferences.getBoolean(
				"APP_ISFIRST_RUN", true);
		if (isFirstRun) {
			mPreferences.edit()
					.putBoolean("APP_ISFIRST_RUN", false)
					.commit();
			startActivity(new Intent(this, EnterPointActivity.class));
		}
		// Analytics session start, paired with activityStop in onStop.
		EasyTracker.getInstance(mContext).activityStart(this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(mContext).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	public void showToast(Context context, int resId) {
		String msg = context.getResources().getString(resId);
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		String temp = mEditMail.getText().toString();
		String address = "";
		if (temp != null && temp.contains("@")) {
			address = temp.substring(temp.indexOf("@") + 1, temp.length());
		}
		// The duplicate check runs before any button is told apart, so the help icon also just
		// shows the toast when the typed address already exists.
		if (accountExists()) {
			showToast(this, R.string.account_exit);
		} else {
			if (v.equals(mNextButton)) {
				// Without a network, both buttons offer a dialog whose positive button opens the
				// system wireless settings.
				if (Utils.isNetworkAvailable(this) == false) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.cannotconnection)
							.setMessage(R.string.networkunavailible)
							.setPositiveButton(R.string.settings,
									new OnClick())
							.setNegativeButton(R.string.cancel, null).create()
							.show();
				} else {
					// A known provider triggers a live login probe. An unknown domain goes to the
					// account-type screen with only address and password.
					EmailServerInfo info = findProvider(address, mContext);
					if (info != null) {
						new CheckTask(info).execute();
					} else {
						startActivity();
					}
				}
			} else if (v.equals(mManualButton)) {
				if (Utils.isNetworkAvailable(this) == false) {
					new AlertDialog.Builder(this)
							.setTitle(R.string.cannotconnection)
							.setMessage(R.string.networkunavailible)
							.setPositiveButton(R.string.settings,
									new OnClick())
							.setNegativeButton(R.string.cancel, null).create()
							.show();
				} else {
					startActivity();
				}
			} else if (v.equals(mConfigHelp)) {
				Intent intent = new Intent();
				intent.setClass(CreateAccountActivity.this,
						TipsConfigActivity.class);
				CreateAccountActivity.this.startActivity(intent);
			}
		}
	}

	/**
	 * Dialog button handler that opens the system wireless settings screen with request code 0.
	 */
	private class OnClick implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			CreateAccountActivity.this
					.startActivityForResult(
							new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS),
							0);
		}
	}

	private boolean accountExists() {
		String temp = mEditMail.getText().toString();
		boolean exists = false;
		String address;
		try {
			if (temp != null) {
				if (temp.contains("@")) {
					address = temp.toLowerCase();
					ArrayList<Account> aList = Utils
							.getAccounts(getContentResolver());
					if (aList != null && aList.size() != 0) {
						for (Account account : aList) {
							if (account != null && account.user_name == null) {
								continue;
							} else if (account == null) {
								continue;
							}
							String storedName = account.user_name.toLowerCase();
							if (account != null && address != null
									&& address.equals(storedName)) {
								exists = true;
								return true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exists;
	}

	private boolean isCommonMail() {
		boolean result = false;
		String temp = mEditMail.getText().toString();
		if (temp != null && temp.contains("@")) {
			String address = temp.substring(0, temp.indexOf("@") + 1)
					+ temp.substring(temp.indexOf("@") + 1).toLowerCase();
			if (address.endsWith("@gmail.com") || address.endsWith("@qq.com")
					|| address.endsWith("@163.com")
					|| address.endsWith("@126.com")
					|| address.endsWith("@hotmail.com")
					|| address.endsWith("@msn.cn")
					|| address.endsWith("@msn.com")
					|| address.endsWith("@sina.com")
					|| address.endsWith("@sina.cn")
					|| address.endsWith("@yahoo.com.cn")
					|| address.endsWith("@yahoo.com")
					|| address.endsWith("@yahoo.cn")) {
				result = true;
			}
		}
		return result;
	}

	private EmailServerInfo findProvider(String domainname, Context context) {
		return EmailUtils.findProviderForDomain(domainname, context);
	}

	/**
	 * Enables the buttons only when both fields are non-empty and Utils.isEmailAddress accepts the
	 * address.
	 */
	private boolean checkInput() {
		return !"".equals(mEditMail.getText().toString())
				&& !"".equals(mEditPassword.getText().toString())
				&& Utils.isEmailAddress(mEditMail.getText().toString());
	}

	private void startActivity() {
		Bundle bundle = new Bundle();
		String address;
		String temp = mEditMail.getText().toString();
		if (temp != null && temp.contains("@")) {
			address = temp.substring(0, temp.indexOf("@") + 1)
					+ temp.substring(temp.indexOf("@") + 1).toLowerCase();
		} else {
			address = temp;
		}
		bundle.putString("mail_address", address);
		bundle.putString("mail_password", mEditPassword
				.getText().toString());
		Intent intent = new Intent(this, AccountTypeActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * onPreExecute fills the activity's shared connection fields from info. doInBackground tests
	 * them. onPostExecute forwards the result string to mHandler.
	 */
	private class CheckTask extends AsyncTask<String, String, String> {
		private EmailServerInfo info;

		public CheckTask() {
		}

		public CheckTask(EmailServerInfo info) {
			this.info = info;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
			String address;
			String temp = mEditMail.getText().toString();
			if (temp != null && temp.contains("@")) {
				address = temp.substring(0, temp.indexOf("@") + 1)
						+ temp.substring(temp.indexOf("@") + 1).toLowerCase();
			} else {
				address = temp;
			}
			userName = address;
			password = mEditPassword.getText().toString();
			recv_host = "imap."
					+ userName.substring(userName.indexOf("@") + 1);
			send_host = "smtp."
					+ userName.substring(userName.indexOf("@") + 1);
			protocol_type = "imap";
			recv_port = "143";
			recv_security_type = "None";
			send_port = "25";
			send_security_type = "None";
			if ((info.getReceServer() != null)
					&& (!info.getReceServer().trim().equals(""))) {
				recv_host = info.getReceServer();
				// A provider receive host beginning with "pop", such as "pop.mail.com", switches
				// the protocol to pop3. Any other host keeps imap.
				if ((recv_host.startsWith("pop") || recv_host
						.startsWith("pop3"))) {
					protocol_type = "pop3";
				}
			}
			// Ports are kept as strings. They are parsed back with Integer.parseInt in
			// doInBackground and copied as-is into socketFactory.port properties.
			if (info.getReceServerPort() != null) {
				recv_port = "" + info.getReceServerPort();
			}

			// Only the exact strings "SSL" and "TLS" are recognised. Any other value, in any
			// letter case, leaves security at "None".
			if (info.getReceEncryMethod() != null
					&& info.getReceEncryMethod().equals("SSL")) {
				recv_security_type = "SSL";
			} else if (info.getReceEncryMethod() != null
					&& info.getReceEncryMethod().equals("TLS")) {
				recv_security_type = "TLS";
			}

			if ((info.getSendServer() != null)
					&& (!info.getSendServer().trim().equals(""))) {
				send_host = info.getSendServer();
			}
			if (info.getSendServerPort() != null) {
				send_port = "" + info.getSendServerPort();
			}
			if (info.getSendEncryMethod() != null
					&& info.getSendEncryMethod().equals("SSL")) {
				send_security_type = "SSL";
			} else if (info.getSendEncryMethod() != null
					&& info.getSendEncryMethod().equals("TLS")) {
				send_security_type = "TLS";
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Success requires both the receive store and the SMTP transport to connect. The catch
			// order matters: AuthenticationFailedException and NoSuchProviderException are caught
			// before the generic case. Everything else, including a non-numeric port, becomes
			// "connection refused". The finally block closes whichever connections were opened.
			Properties properties;
			Store store = null;
			Transport transport = null;
			String result = "";
			try {
				properties = getProperties();
				Session session = Session.getInstance(properties);
				URLName urlName = new URLName(protocol_type, recv_host,
						Integer.parseInt(recv_port), null, userName, password);
				store = session.getStore(urlName);
				store.connect();
				transport = session.getTransport("smtp");
				transport.connect(send_host, Integer.parseInt(send_port),
						userName, password);
				result = "ok";
			} catch (AuthenticationFailedException e1) {
				e1.printStackTrace();
				// These result strings are matched literally in mHandler, so they must change
				// together.
				result = "incorrect password";
			} catch (NoSuchProviderException e2) {
				e2.printStackTrace();
				result = "unsupport type";
			} catch (Exception e) {
				e.printStackTrace();
				result = "connection refused";
			} finally {
				if (store != null) {
					try {
						store.close();
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				}
				if (transport != null) {
					try {
						transport.close();
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Routes the result through mHandler, whose HIDE branch both dismisses the dialog and
			// chooses the next screen.
			Message message = mHandler.obtainMessage();
			message.what = HIDE_PROGRESS_DIALOG;
			message.obj = result;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Builds JavaMail session properties from the shared fields, with 30000 ms timeouts. "SSL"
	 * installs the SSL socket factory on the same port with fallback disabled. "TLS" requires
	 * STARTTLS. Receive settings are added only for imap or pop3; SMTP authentication is always
	 * on.
	 */
	private Properties getProperties() {
		Properties properties = new Properties();
		properties.setProperty("mail.smtp.auth", "true");
		properties.setProperty("mail.smtp.timeout", "30000");
		if (protocol_type.equals("imap")) {
			properties.setProperty("mail.imap.host", recv_host);
			properties.setProperty("mail.imap.timeout", "30000");
			if (recv_security_type.equals("SSL")) {
				properties.setProperty("mail.imap.socketFactory.class",
						"javax.net.ssl.SSLSocketFactory");
				properties.setProperty("mail.imap.socketFactory.fallback",
						"false");
				properties.setProperty("mail.imap.socketFactory.port",
						recv_port);
			} else if (recv_security_type.equals("TLS")) {
				properties.setProperty("mail.imap.starttls.enable", "true");
				properties.setProperty("mail.imap.starttls.required", "true");
			}
		} else if (protocol_type.equals("pop3")) {
			properties.setProperty("mail.pop3.host", recv_host);
			properties.setProperty("mail.pop3.timeout", "30000");
			if (recv_security_type.equals("SSL")) {
				properties
						.setProperty("mail.pop3.socketFactory.class",
								"javax.net.ssl.SSLSocketFactory");
				properties.setProperty("mail.pop3.socketFactory.fallback",
						"false");
				properties
						.setProperty("mail.pop3.socketFactory.port", recv_port);
			} else if (recv_security_type.equals("TLS")) {
				properties.setProperty("mail.pop3.starttls.enable", "true");
				properties.setProperty("mail.pop3.starttls.required", "true");
			}
		}
		if (send_security_type.equals("SSL")) {
			properties
					.setProperty("mail.smtp.socketFactory.class",
							"javax.net.ssl.SSLSocketFactory");
			properties.setProperty("mail.smtp.socketFactory.fallback", "false");
			properties.setProperty("mail.smtp.socketFactory.port", send_port);
		} else if (send_security_type.equals("TLS")) {
			properties.setProperty("mail.smtp.starttls.enable", "true");
			properties.setProperty("mail.smtp.starttls.required", "true");
		}
		return properties;
	}

	/**
	 * Hands the probed settings to AccountInsertActivity. The receiving screen must read these
	 * exact keys, including the capital S in "mail_recv_Security_type".
	 */
	private void startActivity(String mail_address, String mail_password,
			String mail_recv_host, String mail_recv_port,
			String mail_recv_Security_type, String mail_protocol_type,
			String mail_send_host, String mail_send_port,
			String mail_send_security_type) {
		Bundle bundle = new Bundle();
		bundle.putString("mail_address", mail_address);
		bundle.putString("mail_password", mail_password);
		bundle.putString("mail_type", mail_protocol_type);
		bundle.putString("mail_recv_host", mail_recv_host);
		bundle.putString("mail_recv_Security_type",
				mail_recv_Security_type);
		bundle.putString("mail_recv_port", mail_recv_port);
		bundle.putString("mail_send_host", mail_send_host);
		bundle.putString("mail_send_security_type",
				mail_send_security_type);
		bundle.putString("mail_send_port", mail_send_port);
		Intent intent = new Intent(this, AccountInsertActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Only onTextChanged acts: every edit in either field re-runs EnableButton.
	 */
	private class TextChangeListener implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			EnableButton();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	/**
	 * Acts only when checkInput disagrees with the Next button's current state, so repeated
	 * keystrokes do not restyle the buttons. The Manual button is switched together with Next:
	 * white text when enabled, black when disabled.
	 */
	private void EnableButton() {
		if (checkInput()) {
			if (!mNextButton.isEnabled()) {
				mNextButton.setEnabled(true);
				mNextButton.setBackgroundResource(R.drawable.button_selector);
				mNextButton.setTextColor(Color.parseColor("#ffffff"));
				mManualButton.setEnabled(true);
				mManualButton.setBackgroundResource(R.drawable.button_selector);
				mManualButton.setTextColor(Color.parseColor("#ffffff"));
			}
		} else {
			if (mNextButton.isEnabled()) {
				mNextButton.setEnabled(false);
				mNextButton
						.setBackgroundResource(R.drawable.next_button_unable);
				mNextButton.setTextColor(Color.parseColor("#000000"));
				mManualButton.setEnabled(false);
				mManualButton
						.setBackgroundResource(R.drawable.next_button_unable);
				mManualButton.setTextColor(Color.parseColor("#000000"));
			}
		}
	}

	/**
	 * Created in a field initializer while the activity is built on the main thread, so its
	 * messages are handled on the UI thread and may touch views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				if (!isFinishing() && mDialog != null) {
					mDialog.show();
				}
				break;
			case HIDE_PROGRESS_DIALOG:
				// If the activity is finishing or the dialog was already cancelled, the result is
				// ignored and neither navigation nor an error dialog follows.
				if (!isFinishing() && mDialog != null && mDialog.isShowing()) {
					try {
						mDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					String result = (String) msg.obj;
					// "ok" passes the same fields that were probed, as set in onPreExecute, to
					// AccountInsertActivity.
					if ("ok".equals(result)) {
						startActivity(userName, password, recv_host, recv_port,
								recv_security_type, protocol_type, send_host,
								send_port, send_security_type);
					} else if ("incorrect password".equals(result)) {
						new AlertDialog.Builder(CreateAccountActivity.this)
								.setTitle(R.string.cannotconnection)
								.setMessage(R.string.errorpassword)
								.setNegativeButton(R.string.dialogok, null)
								.create().show();
					} else if ("unsupport type".equals(result)) {
						new AlertDialog.Builder(CreateAccountActivity.this)
								.setTitle(R.string.cannotconnection)
								.setMessage(R.string.not_support_protocol)
								.setNegativeButton(R.string.dialogok, null)
								.create().show();
					} else {
						new AlertDialog.Builder(CreateAccountActivity.this)
								.setTitle(R.string.cannotconnection)
								.setMessage(R.string.connect_error)
								.setNegativeButton(R.string.dialogok, null)
								.create().show();
					}
				}
				break;
			default:
				break;
			}
		}
	};
}
