/*
 * Collects and verifies the outgoing SMTP settings for a new mail account, then passes them to
 * AccountInsertActivity. onCreate fills in the address, password, host and port from the launching
 * intent's extras and from a provider lookup by domain. A shared TextWatcher keeps the Next button
 * enabled only while checkInput passes. Pressing Next either offers the network settings or runs
 * CheckTask, which reads the form on the UI thread, opens a real SMTP connection in the background
 * and posts a result string to mHandler. The handler closes the progress dialog and, on "ok",
 * forwards the receive settings from the extras together with the chosen send settings.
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.provider.EmailServerInfo;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.EmailUtils;
import com.prinotix.tools.finalmail.utils.Utils;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Transport;

public class SendHostSettingActivity extends Activity {
	private String TAG = SendHostSettingActivity.class.getSimpleName();

	/**
	 * Message codes for mHandler: 0 shows the checking dialog, and 1 hides it and carries the
	 * CheckTask result string in obj.
	 */
	private final static int SHOW_PROGRESS_DIALOG = 0;
	private final static int HIDE_PROGRESS_DIALOG = 1;

	private EditText mEditName;
	private EditText mEditPassword;
	private EditText mEditHost;
	private EditText mEditPort;
	private Spinner mSpinner;
	private Button mNext;
	private ImageView mConfigHelp;
	private TextWatcher textWatcher;
	private ProgressDialog mDialog;
	private String mail_address;
	private String mail_password;
	private String mail_recv_host;

	private ArrayAdapter<String> adapter;

	private String mail_type;

	private String mail_recv_Security_type;

	private String mail_recv_port;

	private Context context;

	/**
	 * Holds the label at the spinner's current position. Only the exact strings "SSL" and "TLS"
	 * change the properties built in getProperties, so the localized none label and this default
	 * both give a plain connection.
	 */
	private String mail_send_security_type = "None";// 默认无

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_host_setting);
		context = SendHostSettingActivity.this;
		textWatcher = new TextChangeListener();
		mEditName = (EditText) findViewById(R.id.edit_name);
		mEditPassword = (EditText) findViewById(R.id.edit_password);
		mEditHost = (EditText) findViewById(R.id.edit_host);
		mEditPort = (EditText) findViewById(R.id.edit_port);
		mSpinner = (Spinner) findViewById(R.id.spin_security);

		// The receive-side values read here are not edited on this screen; startActivity only
		// carries them forward.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mail_type = bundle.getString("mail_type");
			mail_address = bundle.getString("mail_address");
			mail_password = bundle.getString("mail_password");

			mail_recv_host = bundle.getString("mail_recv_host");
			mail_recv_Security_type = bundle.getString("mail_recv_Security_type");
			mail_recv_port = bundle.getString("mail_recv_port");
		}

		mEditName.setText(mail_address);
		mEditPassword.setText(mail_password);
		mEditPort.setText("25");
		mEditHost.setText("smtp." + mail_address.substring(mail_address.indexOf("@") + 1));

		securityType = new String[] { getString(R.string.none), "SSL", "TLS" };

		// Gmail addresses get a two-entry list without the none option, so the spinner positions
		// shift: 0 is SSL and 1 is TLS. SpinnerSelectedListener mirrors this with ports 465 and
		// 587.
		if (mail_address != null && mail_address.contains("gmail")) {
			securityType = new String[] { "SSL", "TLS" };
			mEditPort.setText("465");
		}

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, securityType);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner.setAdapter(adapter);
		mSpinner.setPrompt(getString(R.string.security_type));

		mSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());

		// Settings for a known provider, found by the domain lookup, replace the defaults above
		// when setHostByEmailConfiguration accepts them.
		EmailServerInfo emailServerInfo = EmailUtils.findProviderForDomain(mail_address.substring(mail_address.indexOf("@") + 1), context);

		setHostByEmailConfiguration(emailServerInfo);

		mDialog = new ProgressDialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog is cancelable, so the user can close it with back. mHandler then finds it not
		// showing and drops the check result without navigating.
		mDialog.setCancelable(true);
		mDialog.setMessage(getString(R.string.check_account));

		// The watchers are attached only after all the prefilled text is set, so the button's
		// first state comes from the EnableButton call at the end of onCreate.
		mEditHost.addTextChangedListener(textWatcher);
		mEditName.addTextChangedListener(textWatcher);
		mEditPassword.addTextChangedListener(textWatcher);
		mEditPort.addTextChangedListener(textWatcher);

		mNext = (Button) findViewById(R.id.next);
		mNext.setEnabled(false);
		mNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Without a network, the dialog's Settings button opens the wireless settings
				// through OnClick; otherwise the connection check runs.
				if (!Utils.isNetworkAvailable(SendHostSettingActivity.this)) {
					new AlertDialog.Builder(SendHostSettingActivity.this).setTitle(R.string.cannotconnection).setMessage(R.string.networkunavailible)
							.setPositiveButton(R.string.settings, new OnClick()).setNegativeButton(R.string.cancel, null).create().show();
				} else {
					new CheckTask().execute();
				}
			}
		});
		mConfigHelp = (ImageView) findViewById(R.id.tips_config);

		mConfigHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SendHostSettingActivity.this, TipsConfigActivity.class);
				startActivity(intent);
			}
		});

		EnableButton();
	}

	/**
	 * Maps the provider's send encryption to a spinner index: SSL gives 1, TLS gives 2, and
	 * anything else or null gives 0. Host, port and selection are overwritten with the provider's
	 * send values only when info and its receive-server value are both non-null.
	 */
	private void setHostByEmailConfiguration(EmailServerInfo info) {
		int securityIndex = 0;
		if (info != null && info.getSendEncryMethod() != null && info.getSendEncryMethod().trim().equals("SSL")) {
			securityIndex = 1;
		} else if (info != null && info.getSendEncryMethod() != null && info.getSendEncryMethod().trim().equals("TLS")) {
			securityIndex = 2;
		}

		if (info != null && info.getReceServer() != null) {
			mEditHost.setText(info.getSendServer());
			mEditPort.setText(info.getSendServerPort() + "");
			mSpinner.setSelection(securityIndex);
		}
	}

	private void setHostAndPortByServer(String address) {
		String host = "";

		if (address != null && !address.equals("")) {

			host = address.substring(address.indexOf("@") + 1);
		}

		if (host.trim().equals("live.com") || host.trim().equals("live.cn")) {
			mEditHost.setText("smtp.live.com");
			mEditPort.setText("587");
			// spinner = 587 smtp.live.com//tls
			mSpinner.setSelection(2);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and removed in onDestroy; this action string must match the one
		// checked in mReceiver.
		registerReceiver(mReceiver, new IntentFilter("android.final.email.refresh"), Constants.BROADCAST_PERMISSION, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Closes this screen when a broadcast with refresh type "refreshLogin" arrives, which removes
	 * it from the back stack.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.final.email.refresh")) {
				if (intent.getExtras().getString("refreshtype").equals("refreshLogin")) {
					SendHostSettingActivity.this.finish();
				}
			}
		}
	};

	/**
	 * Filled in onCreate with three entries (none, SSL, TLS), or with two (SSL, TLS) for Gmail,
	 * and indexed by spinner position.
	 */
	private String[] securityType;

	/**
	 * Keeps mail_send_security_type in step with the spinner and resets the port to the usual
	 * value for the choice. For Gmail that is 465 for SSL or 587 for TLS; otherwise it is 25, 465
	 * or 587 for none, SSL and TLS. Any port typed or prefilled earlier is replaced.
	 */
	class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			mail_send_security_type = securityType[position];

			if (mail_address != null && mail_address.contains("gmail")) {//检测服务商为google服务器
				switch (position) {
				case 0:
					mEditPort.setText("465");
					break;
				case 1:
					mEditPort.setText("587");
					break;
				}
			} else {
				switch (position) {
				case 0:
					mEditPort.setText("25");
					break;
				case 1:
					mEditPort.setText("465");
					break;
				case 2:
					mEditPort.setText("587");
					break;
				}
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	/**
	 * All three text fields must be non-empty and the port must parse to an integer in 1..65535.
	 * For example, "587" passes, "0" and "70000" fail the range check, and "" or "abc" throw
	 * NumberFormatException and also fail.
	 */
	private boolean checkInput() {
		boolean valid = true;
		if ("".equals(mEditName.getText().toString()) || "".equals(mEditHost.getText().toString()) || "".equals(mEditPassword.getText().toString())) {
			valid = false;
		} else {
			try {
				int port = Integer.parseInt(mEditPort.getText().toString());
				if (1 <= port && port <= 65535) {
					valid = true;
				} else {
					valid = false;
				}
			} catch (Exception e) {
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * The address comes from the intent extras, trimmed, and not from the name field; the
	 * password, host and port come from the edited fields.
	 */
	private void startActivity() {

		Bundle bundle = new Bundle();

		bundle.putString("mail_address", mail_address.trim());
		bundle.putString("mail_password", mEditPassword.getText().toString());
		bundle.putString("mail_type", mail_type);

		bundle.putString("mail_recv_host", mail_recv_host);
		bundle.putString("mail_recv_Security_type", mail_recv_Security_type);
		bundle.putString("mail_recv_port", mail_recv_port);

		bundle.putString("mail_send_host", mEditHost.getText().toString());
		bundle.putString("mail_send_security_type", mail_send_security_type);
		bundle.putString("mail_send_port", mEditPort.getText().toString());

		Intent intent = new Intent(this, AccountInsertActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * onPreExecute copies the fields on the UI thread, so check() reads the credentials from these
	 * copies rather than from the views. The port parse there depends on Next being enabled only
	 * after checkInput has accepted the port.
	 */
	private class CheckTask extends AsyncTask<String, String, String> {

		private String userName;
		private String password;
		private String host;
		private int port;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);

			userName = mEditName.getText().toString();
			password = mEditPassword.getText().toString();
			host = mEditHost.getText().toString();
			port = Integer.parseInt(mEditPort.getText().toString());
		}

		@Override
		protected String doInBackground(String... params) {

			return check();
		}

		/**
		 * The returned string is a contract with mHandler, which compares it with "ok", "incorrect
		 * password" and "unsupport type". Any other failure, such as a timeout or an unknown host,
		 * becomes "connection refused".
		 */
		private String check() {
			String result = "";
			Transport transport = null;

			try {
				Properties prop = getProperties();
				Session session = Session.getInstance(prop);
				transport = session.getTransport("smtp");
				transport.connect(host, port, userName, password);
				result = "ok";
			} catch (AuthenticationFailedException e) {
				e.printStackTrace();
				result = "incorrect password";
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
				result = "unsupport type";
			} catch (Exception e) {
				e.printStackTrace();
				result = "connection refused";
			} finally {
				// The transport is closed whether or not the connect succeeded, since it serves
				// only as a probe.
				try {
					if (transport != null) {
						transport.close();
					}

				} catch (MessagingException e) {
					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Message msg = mHandler.obtainMessage();
			msg.what = HIDE_PROGRESS_DIALOG;
			msg.obj = result;
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * Authentication is always requested and the socket timeout is 30000 ms. SSL wraps the socket
	 * from the start on the form's port, with no fallback to plain sockets.
	 */
	private Properties getProperties() {
		Properties props = new Properties();
		props.setProperty("mail.smtp.auth", "true");
		props.setProperty("mail.smtp.timeout", "30000");

		if ("SSL".equals(mail_send_security_type)) {
			props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.setProperty("mail.smtp.socketFactory.fallback", "false");
			props.setProperty("mail.smtp.socketFactory.port", mEditPort.getText().toString());
		} else if ("TLS".equals(mail_send_security_type)) {
			// TLS connects in plain text and then upgrades with STARTTLS; a server without it fails.
			props.setProperty("mail.smtp.starttls.enable", "true");
			props.setProperty("mail.smtp.starttls.required", "true");
		}
		return props;
	}

	/**
	 * Created as a field on the UI thread, so both messages are handled there and may safely show
	 * dialogs and start activities.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS_DIALOG:
				if (!SendHostSettingActivity.this.isFinishing() && mDialog != null) {
					mDialog.show();
				}
				break;
			case HIDE_PROGRESS_DIALOG:
				// If the activity is finishing or the dialog is no longer showing, the result is
				// ignored and no screen opens.
				if (!SendHostSettingActivity.this.isFinishing() && mDialog != null && mDialog.isShowing()) {
					try {
						mDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					String result = (String) msg.obj;
					if ("ok".equals(result)) {
						startActivity();
					} else if ("incorrect password".equals(result)) {
						new AlertDialog.Builder(SendHostSettingActivity.this).setTitle(R.string.cannotconnection).setMessage(R.string.errorpassword)
								.setNegativeButton(R.string.dialogok, null).create().show();
					} else if ("unsupport type".equals(result)) {
						new AlertDialog.Builder(SendHostSettingActivity.this).setTitle(R.string.cannotconnection).setMessage(R.string.not_support_protocol)
								.setNegativeButton(R.string.dialogok, null).create().show();
					} else {
						new AlertDialog.Builder(SendHostSettingActivity.this).setTitle(R.string.cannotconnection).setMessage(R.string.connect_error)
								.setNegativeButton(R.string.dialogok, null).create().show();
					}
					return;
				}
				break;
			}
		}
	};

	private class TextChangeListener implements TextWatcher {

		// afterTextChanged在输入框内容发生变化后触发
		@Override
		public void afterTextChanged(Editable s) {

		}

		// beforeTextChanged在输入框内容变化前触发
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		// onTextChanged在输入框内容正在变化时触发
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			EnableButton();
		}

	}
	
	//判断编辑框是否启用下一步按钮
	private void EnableButton() {
		// Changes the button only when its state has to flip, swapping the background and text
		// color together with the enabled flag.
		if (checkInput()) {
			if (!mNext.isEnabled()) {
				mNext.setEnabled(true);
				mNext.setBackgroundResource(R.drawable.button_selector);
				mNext.setTextColor(Color.parseColor("#ffffff"));
			}
		} else {
			if (mNext.isEnabled()) {
				mNext.setEnabled(false);
				mNext.setBackgroundResource(R.drawable.next_button_unable);
				mNext.setTextColor(Color.parseColor("#000000"));
			}
		}
	}

	private class OnClick implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			startActivityForResult(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);

		}

	}
}
