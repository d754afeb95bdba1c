/*
 * Gathers an Exchange username, password and server, builds an eas URI from them, and checks it
 * against the server before handing the settings to AccountInsertActivity. onCreate fills the
 * fields from the mail_address and mail_password extras through loadFields. One TextWatcher reruns
 * validateFields on each edit, so Next is enabled only when getUri succeeds. Next records the SSL
 * choices and starts CheckRunnable on a new thread, which tries the incoming Store and then the
 * outgoing Sender. The worker never touches views; it posts SHOW and HIDE messages to mHandler,
 * and the HIDE message carries a result key that the handler turns into the next screen or an
 * error dialog.
 */
package com.prinotix.tools.finalmail.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.exchange.AuthenticationFailedException;
import com.prinotix.tools.finalmail.exchange.CertificateValidationException;
import com.prinotix.tools.finalmail.exchange.Sender;
import com.prinotix.tools.finalmail.exchange.Store;
import com.prinotix.tools.finalmail.exchange.mail.MessagingException;
import com.prinotix.tools.finalmail.utils.Utils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Collects the Exchange login and server settings, checks them against the
 * server and passes them on to account creation.
 */
public class AccountSetupExchange extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	static final String EXTRA_DISABLE_AUTO_DISCOVER = "disableAutoDiscover";

	private EditText mUsernameView;
	private EditText mPasswordView;
	private TextWatcher textWatcher;
	private ProgressDialog mDialog;

	private EditText mServerView;
	private CheckBox mSslSecurityView;
	private CheckBox mTrustCertificatesView;

	private Button mNextButton;
	private boolean mDestroyed;

	private boolean mCanceled;
	private boolean mSslRequired;
    private boolean mTrustCertificates;
    private String  mail_address;
    private String  mail_password;
    
	/**
	 * Result code for a failed authentication during auto discovery.
	 */
	public static final int RESULT_AUTO_DISCOVER_AUTH_FAILED = RESULT_FIRST_USER;

	/**
	 * Result code for a user cancel when the server requires security settings.
	 */
	public static final int RESULT_SECURITY_REQUIRED_USER_CANCEL = RESULT_FIRST_USER + 1;

	/**
	 * With all three debug flags false, both server checks run, and the success branch is reached
	 * only when neither check throws.
	 */
	private static final boolean DBG_SKIP_CHECK_OK = false;
	private static final boolean DBG_SKIP_CHECK_ERR = false;
	private static final boolean DBG_FORCE_RESULT_OK = false;

	public static final String LOG_TAG = "Email";

	/**
	 * Message codes for mHandler; HIDE_PROGRESS_DIALOG also carries the check result in msg.obj.
	 */
	private static final int SHOW_PROGRESS_DIALOG = 0;
	private static final int HIDE_PROGRESS_DIALOG = 1;

	private Handler mHandler;

	public AccountSetupExchange() {
		// The Handler is created in the constructor, so it binds to the looper of the thread
		// building the activity, and its messages are handled there rather than on the checking
		// thread.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOW_PROGRESS_DIALOG:
					if (!isFinishing() && mDialog != null) {
						mDialog.show();
					}
					break;
				case HIDE_PROGRESS_DIALOG:
					// Results are acted on only while the progress dialog is still up. The dialog
					// is cancelable, so a result that arrives after the user backs out of it is
					// dropped.
					if (!isFinishing() && mDialog != null && mDialog.isShowing()) {
						try{
							mDialog.dismiss();
						}catch(Exception exs){
							exs.printStackTrace();
						}
						// msg.obj is "ok", "incorrect password", "unsupport type", "unsupport
						// version", an exception message or "errorconnection ".
						String strErrorMsg = (String)msg.obj;
						if("ok".equals(strErrorMsg))
						{
							// The URI string checked by CheckRunnable is passed on unchanged to
							// the next activity, and this screen then closes.
							String uri = msg.getData().getString("exchange_uri");
							startActivity(uri);
							finish();
						}else if("incorrect password".equals(strErrorMsg)){
							new AlertDialog.Builder(AccountSetupExchange.this)
							.setTitle(R.string.cannotconnection)
							.setMessage(R.string.errorpassword)
							.setNegativeButton(R.string.dialogok, null).create()
							.show();
						}else if("unsupport type".equals(strErrorMsg)){
							new AlertDialog.Builder(AccountSetupExchange.this)
							.setTitle(R.string.cannotconnection)
							.setMessage(R.string.not_support_protocol)
							.setNegativeButton(R.string.dialogok, null).create()
							.show();
						}else if("unsupport version".equals(strErrorMsg)){
							new AlertDialog.Builder(AccountSetupExchange.this)
							.setTitle(R.string.cannotconnection)
							.setMessage(R.string.not_support_version)
							.setNegativeButton(R.string.dialogok, null).create()
							.show();
						}else{
							// Reached for an exception message or for "errorconnection ", whose
							// trailing space keeps it from matching any key above, so the text
							// itself becomes the dialog message.
							try{
								new AlertDialog.Builder(AccountSetupExchange.this)
								.setTitle(R.string.cannotconnection)
								.setMessage(strErrorMsg)
								.setNegativeButton(R.string.dialogok, null).create()
								.show();
							}catch(Exception sxx){
								sxx.printStackTrace();
							}
						}
						
					}
					break;
				}
			}
		};

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_setup_exchange);
		mUsernameView = (EditText) findViewById(R.id.account_username);
		mPasswordView = (EditText) findViewById(R.id.account_password);

		mServerView = (EditText) findViewById(R.id.account_server);
		mSslSecurityView = (CheckBox) findViewById(R.id.account_ssl);
		mSslSecurityView.setOnCheckedChangeListener(this);
		mTrustCertificatesView = (CheckBox) findViewById(R.id.account_trust_certificates);

		mNextButton = (Button) findViewById(R.id.next);
		mNextButton.setOnClickListener(this);

        mDialog = new ProgressDialog(this);
        // The dialog is created once here and reused by every check; only the handler shows and
        // dismisses it.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        mDialog.setCancelable(true);
        mDialog.setMessage(getString(R.string.check_account));
        
        // Extras are read without a null check, so the launching intent must carry a bundle;
        // AccountTypeActivity supplies mail_address and mail_password.
        Bundle bundle = getIntent().getExtras();
        mail_address = bundle.getString("mail_address");
        mail_password = bundle.getString("mail_password");
        textWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void afterTextChanged(Editable s) {
				validateFields();
			}
		};

		// One watcher serves all three fields, so any edit re-evaluates the whole form.
		mUsernameView.addTextChangedListener(textWatcher);
		mPasswordView.addTextChangedListener(textWatcher);
		mServerView.addTextChangedListener(textWatcher);
		// Fields are loaded before the first validation, so Next starts enabled when the prefilled
		// values already form a URI.
		loadFields(mail_address, mail_password);
		validateFields();
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
	}

	/**
	 * A lone backslash counts as empty, because loadFields turns an empty address into just "\".
	 */
	private boolean usernameFieldValid(EditText usernameView) {
		return Utils.requiredFieldValid(usernameView)
				&& !usernameView.getText().toString().equals("\\");
	}

	/**
	 * Load the given address and password into the UI.
	 */
	void loadFields(String username, String password) {
		String userName = null;
		if (username != null) {
			userName = username;
			// insure that mUsername is in the form <domain><userid> while we
			// edit
			// it in the UI
			int index = userName.indexOf('\\');
			if (index < 0) {
				if (userName.contains("@")) {
					// Move the domain name to the beginning
					index = userName.indexOf("@");
					userName = userName.substring(index + 1) + "\\"
							+ userName.substring(0, index);
				} else {
					// Just add a backslash, assuming we have username only
					userName = "\\" + userName;
				}
			}
			mUsernameView.setText(userName);
		}

		if (password != null) {
			mPasswordView.setText(password);
		}
		String serverAddress = null;
		// The server defaults to the text after the first @. With no @, indexOf gives -1, so the
		// whole username is used; for example, "jo" gives the server "jo".
		serverAddress = username.substring(username.indexOf("@") + 1);
		mServerView.setText(serverAddress);
		// SSL starts on and the trust-all box starts off but visible, which matches what
		// onCheckedChanged shows for a checked SSL box.
		mSslSecurityView.setChecked(true);
		mTrustCertificatesView.setChecked(false);
		mTrustCertificatesView.setVisibility(View.VISIBLE);
	}

	/**
	 * Check the values in the fields and decide if it makes sense to enable the
	 * "next" button
	 * 
	 * @return true if all fields are valid
	 */
	private boolean validateFields() {
		boolean enabled;
		// The cheap emptiness checks come first. getUri is tried only when they pass, and whether
		// it throws, not what it returns, decides validity.
		enabled = usernameFieldValid(mUsernameView)
				&& Utils.requiredFieldValid(mPasswordView)
				&& Utils.requiredFieldValid(mServerView);
		if (enabled) {
			try {
				getUri();
			} catch (URISyntaxException use) {
				enabled = false;
			}
		}
		mNextButton.setEnabled(enabled);
		return enabled;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Returns a URI based on the UI elements. If a URI can't be created, the
	 * user information is incomplete.
	 */
	private URI getUri() throws URISyntaxException {
		boolean sslRequired = mSslSecurityView.isChecked();
		boolean trustCertificates = mTrustCertificatesView.isChecked();
		String scheme;

		// Trust-all is honoured only with SSL on, so the hidden checkbox has no effect when SSL is
		// off.
		if (sslRequired) {
			if (trustCertificates) {
				scheme = "eas+ssl+trustallcerts";
			} else {
				scheme = "eas+ssl+";
			}
		} else {
			scheme = "eas";
		}
		String userName = mUsernameView.getText().toString().trim();
		// A leading backslash means there is no domain, so it is stripped: "\jo" with password
		// "pw" gives the user info "jo:pw", while "example.com\jo" is kept whole as
		// "example.com\jo:pw".
		if (userName.startsWith("\\")) {
			userName = userName.substring(1);
		}
		String userInfo = userName + ":"
				+ mPasswordView.getText().toString().trim();
		String host = mServerView.getText().toString().trim();
		String path = null;

		// The multi-argument constructor quotes illegal characters in the user info but parses the
		// host strictly, so a server entry that is not a valid host name throws here.
		URI uri = new URI(scheme, userInfo, host, 0, // port
				path, null, null); // we don't have any params/query/fragment
									// info
		return uri;
	}

	/**
	 * Starts checking the entered settings on a background thread.
	 */
	private void onNext() {
		try {
			URI uri = getUri();

			// The SSL choices are copied here so that startActivity reports the settings that were
			// actually checked, even if the boxes change during the check.
			mSslRequired = mSslSecurityView.isChecked();
			mTrustCertificates = mTrustCertificatesView.isChecked();
			// Each tap starts a new thread, which keeps the network checks off the UI thread.
			new Thread(new CheckRunnable(uri)).start();
		} catch (URISyntaxException use) {
			/*
			 * It's unrealistic to expect the user to figure this out on their
			 * own. There is no way to enter an "invalid" URI using the UI.
			 */
			throw new Error(use);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next:
			onNext();
			break;
		case R.id.cancel:
			onCancel();
			break;
		}
	}

	/**
	 * Only the SSL box is listened to. Unchecking it hides the trust-all option, which getUri then
	 * ignores.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.account_ssl:
			mTrustCertificatesView.setVisibility(isChecked ? View.VISIBLE
					: View.GONE);
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A running CheckRunnable reads both flags between its steps, so it stops before its next
		// step and posts no success.
		mDestroyed = true;
		mCanceled = true;
	}

	private void onCancel(){
		// Stops a running check only at its next flag test; nothing here interrupts a server call
		// that is already in progress.
		mCanceled = true;
	}
	
	private void startActivity(String uri) {
		
		Bundle bundle = new Bundle();
		bundle.putString("mail_address", mail_address);
		// Password, domain-form username and host come from the fields as they are now, trimmed;
		// the address is the one received from the launching screen.
		bundle.putString("mail_password", mPasswordView.getText().toString().trim());
		bundle.putString("mail_domain",mUsernameView.getText().toString().trim());
		bundle.putString("mail_recv_host", mServerView.getText().toString().trim());
		bundle.putString("mail_type", "exchange");
		bundle.putString("mail_exchange_uri", uri);
		bundle.putBoolean("ssl", mSslRequired);
		bundle.putBoolean("trustssl", mTrustCertificates);

		Intent it = new Intent(AccountSetupExchange.this,AccountInsertActivity.class);
		it.putExtras(bundle);
		startActivity(it);
	}
	
	class CheckRunnable implements Runnable {
		private URI uri;

		public CheckRunnable(URI uri) {
			this.uri = uri;
		}

		@Override
		public void run() {
			
			// Showing the dialog is posted to mHandler because views may only be touched on the
			// thread that owns them.
			mHandler.sendEmptyMessage(SHOW_PROGRESS_DIALOG);
			
			android.os.Process
			.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try {
				// Destroyed takes priority over canceled: a destroyed screen is left alone, while
				// a canceled but live one is finished.
				if (mDestroyed) {
					return;
				}
				if (mCanceled) {
					finish();
					return;
				}
				if (!DBG_SKIP_CHECK_OK && !DBG_SKIP_CHECK_ERR) {
					Log.d(LOG_TAG, "Begin check of incoming email settings");
					// The incoming check runs first. Any exception from it skips the outgoing
					// check and lands in the catch blocks below.
					Store store = Store.getInstance(uri.toString(),
							getApplication(), null);
					store.checkSettings();

					if (mDestroyed) {
						return;
					}
					if (mCanceled) {
						finish();
						return;
					}

					Log.d(LOG_TAG, "Begin check of outgoing email settings");
					Sender sender = Sender.getInstance(getApplication(),
							uri.toString());
					// The sender is closed, opened and closed again, so the outgoing check passes
					// exactly when open succeeds.
					sender.close();
					sender.open();
					sender.close();
				}
				if (DBG_FORCE_RESULT_OK || DBG_SKIP_CHECK_OK
						|| !DBG_SKIP_CHECK_ERR) {
					if (mDestroyed) {
						return;
					}
					// The result is set before the message is posted, so it is in place before the
					// handler calls finish.
					setResult(RESULT_OK);
					Message message = mHandler.obtainMessage();
					message.what = HIDE_PROGRESS_DIALOG;
					message.obj = "ok";
					Bundle bData = new Bundle();
					bData.putString("exchange_uri", uri.toString());
					message.setData(bData);
					mHandler.sendMessage(message);
				}
			} catch (AuthenticationFailedException afe) {
				// Each failure maps to a key that the handler recognises; a MessagingException of
				// any other type passes its own message through instead.
				Message mess = mHandler.obtainMessage();
				mess.what = HIDE_PROGRESS_DIALOG;
				mess.obj = "incorrect password";
				mHandler.sendMessage(mess);
			} catch (CertificateValidationException cve) {
				Message mess = mHandler.obtainMessage();
				mess.what = HIDE_PROGRESS_DIALOG;
				mess.obj = "unsupport type";
				mHandler.sendMessage(mess);
			} catch (MessagingException me) {
				String message = "";
				int type = me.getExceptionType();
				if(type == MessagingException.SECURITY_POLICIES_REQUIRED) {
					
					Message mess = mHandler.obtainMessage();
					mess.what = HIDE_PROGRESS_DIALOG;
					mess.obj = "unsupport type";
					mHandler.sendMessage(mess);
				}else if (type == MessagingException.PROTOCOL_VERSION_UNSUPPORTED){
					Message mess = mHandler.obtainMessage();
					mess.what = HIDE_PROGRESS_DIALOG;
					mess.obj = "unsupport version";
					mHandler.sendMessage(mess);
				}else{
					message = me.getMessage();
					Message mess = mHandler.obtainMessage();
					mess.what = HIDE_PROGRESS_DIALOG;
					mess.obj = message;
					mHandler.sendMessage(mess);
				}
			}catch(Exception exs){
				Message mess = mHandler.obtainMessage();
				mess.what = HIDE_PROGRESS_DIALOG;
				mess.obj = "errorconnection ";
				mHandler.sendMessage(mess);
			}
			
		}
	}
}
