/*
 * Collects and verifies the incoming mail server settings for an account, then passes them on to
 * the outgoing server screen. onCreate reads the address, password and protocol from the launching
 * intent. It pre-fills host, port and security from the domain and any provider record, and
 * attaches a text watcher that keeps the Next button enabled only while checkInput passes.
 * Pressing Next starts CheckTask, which copies the fields on the UI thread, opens and closes a
 * JavaMail Store in the background, and posts a result string to mHandler. The handler hides the
 * progress dialog and either forwards every setting to SendHostSettingActivity or shows an error
 * dialog.
 */
package com.prinotix.tools.finalmail.activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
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
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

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
import javax.mail.Store;
import javax.mail.URLName;

public class RecvHostSettingActivity extends Activity {

    private String TAG = "RecvHostSettingActivity";

    private String mail_address;
    private String mail_password;
    private String mail_type;
    /**
     * Holds the text of the selected spinner entry. getProperties compares it only to "SSL" and
     * "TLS", so either the localized none label or this default "None" adds no encryption
     * properties.
     */
    private String recv_security_type = "None";

    private EditText mEditName;
    private EditText mEditPassword;
    private EditText mEditHost;
    private EditText mEditPort;
    private EditText mEditMailAddress;
    private Spinner mSpinner;
    /**
     * Labels behind the spinner; their order decides which position means which protocol, and
     * SpinnerSelectedListener and setHostByEmailConfiguration index into that order.
     */
    private String[] securityType;
    private ArrayAdapter<String> adapter;

    /**
     * Message codes for mHandler: CheckTask sends the first before the check and the second, with
     * its result, after it.
     */
    private static final int SHOW_PROGRESS_DIALOG = 0;
    private static final int HIDE_PROGRESS_DIALOG = 1;
    private ProgressDialog mDialog;

    private TextWatcher textWatcher;
    private Button mNext;
    private ImageView mConfigHelp;
    private TextView mHostTextView;
    private Context context;

    /**
     * Runs on the main thread, so dialogs are shown and dismissed here. Both cases do nothing once
     * the activity is finishing, so no dialog is touched while its window is going away.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SHOW_PROGRESS_DIALOG:
                    if (!RecvHostSettingActivity.this.isFinishing()
                            && mDialog != null) {
                        mDialog.show();
                    }
                    break;
                case HIDE_PROGRESS_DIALOG:
                    if (!RecvHostSettingActivity.this.isFinishing()
                            && mDialog != null) {
                        // The result is acted on only while the dialog is still showing; if the
                        // user cancelled the cancelable dialog, a late result neither opens the
                        // next screen nor shows an error.
                        if (mDialog.isShowing()) {
                            try {
                                mDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // msg.obj holds the string returned by CheckTask.doInBackground; any
                            // value other than the three matched here, such as "connection
                            // refused", gets the generic connection error dialog.
                            String result = (String) msg.obj;
                            if ("ok".equals(result)) {
                                startActivity();
                            } else if ("incorrect password".equals(result)) {
                                Builder builder = new Builder(
                                        RecvHostSettingActivity.this);
                                builder.setTitle(R.string.cannotconnection)
                                        .setMessage(R.string.errorpassword)
                                        .setNegativeButton(R.string.dialogok,
                                                null).create().show();

                            } else if ("unsupport type".equals(result)) {
                                Builder builder = new Builder(
                                        RecvHostSettingActivity.this);
                                builder.setTitle(R.string.cannotconnection)
                                        .setMessage(R.string.not_support_protocol)
                                        .setNegativeButton(R.string.dialogok,
                                                null).create().show();
                            } else {
                                Builder builder = new Builder(
                                        RecvHostSettingActivity.this);
                                builder.setTitle(R.string.cannotconnection)
                                        .setMessage(R.string.connect_error)
                                        .setNegativeButton(R.string.dialogok,
                                                null).create().show();
                            }
                        }
                    }

                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recv_host_setting);
        textWatcher = new TextChangeListener();
        context = this;

        mEditName = (EditText) findViewById(R.id.edit_name);
        mEditPassword = (EditText) findViewById(R.id.edit_password);
        mEditHost = (EditText) findViewById(R.id.edit_host);
        mEditPort = (EditText) findViewById(R.id.edit_port);
        mHostTextView = (TextView) findViewById(R.id.host);
        mEditMailAddress = (EditText) findViewById(R.id.edit_emailAddress);

        mSpinner = (Spinner) findViewById(R.id.spin_security);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mail_address = bundle.getString("mail_address");
            mail_password = bundle.getString("mail_password");
            mail_type = bundle.getString("mail_type");
        }
        // For most addresses, positions 0, 1 and 2 mean none, SSL and TLS.
        securityType = new String[] { getString(R.string.none), "SSL", "TLS" }; // Security
        // protocol
        if (mail_address != null && mail_address.contains("gmail")) { // gmail
            securityType = new String[] { "SSL", "TLS" };
        }
        adapter = new ArrayAdapter<String>(RecvHostSettingActivity.this,
                android.R.layout.simple_spinner_item, securityType);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setPrompt(getString(R.string.security_type));
        mSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());

        // The address fills both the name field and the mailbox field, but CheckTask logs in with
        // mEditMailAddress, while mEditName only feeds checkInput.
        mEditName.setText(mail_address);
        mEditPassword.setText(mail_password);
        mEditMailAddress.setText(mail_address);
        // Runs after the adapter is attached, because it may call mSpinner.setSelection. It also
        // runs before the watchers are added, since a watcher would call EnableButton while mNext
        // is still unassigned.
        setHost();

        // mEditMailAddress gets no watcher, so editing it does not re-evaluate the Next button.
        mEditHost.addTextChangedListener(textWatcher);
        mEditName.addTextChangedListener(textWatcher);
        mEditPassword.addTextChangedListener(textWatcher);
        mEditPort.addTextChangedListener(textWatcher);

        mDialog = new ProgressDialog(RecvHostSettingActivity.this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Cancelable, so the user can dismiss the dialog while the check runs; the handler then
        // ignores the result.
        mDialog.setCancelable(true);
        mDialog.setMessage(getString(R.string.check_account));

        mNext = (Button) findViewById(R.id.next);
        mNext.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Without a network the check is not started; the dialog offers system settings
                // instead, and the user must press Next again afterwards.
                if (!Utils.isNetworkAvailable(RecvHostSettingActivity.this)) {
                    Builder builder = new Builder(
                            RecvHostSettingActivity.this);
                    builder.setTitle(R.string.cannotconnection)
                            .setMessage(R.string.networkunavailible)
                            .setPositiveButton(R.string.settings,
                                    new OnClick())
                            .setNegativeButton(R.string.cancel, null).create()
                            .show();
                } else {
                    // Each press starts a new CheckTask.
                    new CheckTask().execute();
                }

            }
        });

        mConfigHelp = (ImageView) findViewById(R.id.tips_config);
        mConfigHelp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(RecvHostSettingActivity.this,
                        TipsConfigActivity.class);
                startActivity(intent);
            }
        });
        // Sets the starting button state from the pre-filled fields, since setText calls made
        // before the watchers were attached triggered no check.
        EnableButton();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only broadcasts from senders holding Constants.BROADCAST_PERMISSION are delivered to
        // this receiver.
        registerReceiver(mReceiver, new IntentFilter("android.final.email.refresh"), Constants.BROADCAST_PERMISSION, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver stays registered from onStart until destruction, so a refresh broadcast
        // also closes this screen while it is in the background.
        unregisterReceiver(mReceiver);
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getExtras() and the refreshtype value are used without null checks, so a matching
            // broadcast must carry that extra.
            if (intent.getAction().equals("android.final.email.refresh")) {
                if (intent.getExtras().getString("refreshtype").equals("refreshLogin")) {
                    RecvHostSettingActivity.this.finish();
                }
            }
        }
    };

    /**
     * Positive button of the no-network dialog; it opens the system wireless settings.
     */
    private class OnClick implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            startActivityForResult(new Intent(
                    Settings.ACTION_WIRELESS_SETTINGS), 0);
        }

    }

    /**
     * Keeps recv_security_type in step with the spinner and resets the port to the usual one for
     * the protocol: SSL uses 993 for IMAP and 995 for POP3, while none and TLS use 143 and 110.
     * For any other mail_type, only the security label changes.
     */
    class SpinnerSelectedListener implements OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long i) {
             recv_security_type = securityType[pos];
             // Same gmail test as in onCreate, so pos is read against the two-entry list built
             // there.
             if (mail_address != null && mail_address.contains("gmail")) { // gmail
                 switch (pos) {
                     case 0: // SSL
                         if ("imap".equals(mail_type)) {
                             mEditPort.setText("993");
                         } else if ("pop3".equals(mail_type)) {
                             mEditPort.setText("995");
                         }
                         break;
                     case 1: // TLS
                         if ("imap".equals(mail_type)) {
                             mEditPort.setText("143");
                         } else if ("pop3".equals(mail_type)) {
                             mEditPort.setText("110");
                         }
                         break;
                     default:
                         break;
                 }
             } else {
                 switch (pos) {
                 // Positions 0 and 2 share one body through fall-through; for example, a pop3
                 // account that picks TLS gets port 110.
                 case 0: // None
                 case 2: // TLS
                     if ("imap".equals(mail_type)) {
                         mEditPort.setText("143");
                     } else if ("pop3".equals(mail_type)) {
                         mEditPort.setText("110");
                     }
                     break;

                 case 1: // SSL
                     if ("imap".equals(mail_type)) {
                         mEditPort.setText("993");
                     } else if ("pop3".equals(mail_type)) {
                         mEditPort.setText("995");
                     }
                     break;
                 default:
                     break;
                 }
             }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }

    }

    /**
     * Private no-argument overload, separate from Activity.startActivity(Intent), which it calls
     * at the end. It sends the edited fields, the unchanged mail_type and the selected security
     * label to SendHostSettingActivity.
     */
    private void startActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("mail_address", mEditMailAddress.getText().toString());
        bundle.putString("mail_password", mEditPassword.getText().toString());
        bundle.putString("mail_type", mail_type);
        bundle.putString("mail_recv_host", mEditHost.getText().toString());
        bundle.putString("mail_recv_Security_type", recv_security_type);
        bundle.putString("mail_recv_port", mEditPort.getText().toString());
        Intent intent = new Intent(RecvHostSettingActivity.this,
                SendHostSettingActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Guesses the server as a protocol prefix plus the text after the first @: for a domain D,
     * imap gives imap.D on 143, pop3 gives pop.D on 110, and any other type gives mail.D labelled
     * WEBDAV, with no provider lookup. With no @, indexOf returns -1, so the whole address is
     * used. mail_address must be non-null here.
     */
    private void setHost() {
        String domain = mail_address.substring(mail_address.indexOf("@") + 1);
        EmailServerInfo info = EmailUtils.findProviderForDomain(domain, context);
        if ("imap".equals(mail_type)) {
            mEditHost.setText("imap."
                    + mail_address.substring(mail_address.indexOf("@") + 1));
            mEditPort.setText("143");
            mHostTextView.setText("IMAP" + " " + getString(R.string.server));
            // Gmail IMAP uses the SSL port, which matches SSL as the first entry of the Gmail
            // list.
            if (mail_address != null && mail_address.contains("gmail")) { // gmail
                mEditPort.setText("993");
            }
            setHostByEmailConfiguration(info, "imap");
        } else if ("pop3".equals(mail_type)) {
            mEditHost
                    .setText("pop."
                            + mail_address.substring(mail_address
                                    .indexOf("@") + 1));
            mEditPort.setText("110");
            mHostTextView.setText("POP3" + " " + getString(R.string.server));
            if (mail_address != null && mail_address.contains("gmail")) { // gmail
                mEditPort.setText("993");
            }
            // The pop prefix also matches provider servers named pop3.something.
            setHostByEmailConfiguration(info, "pop");
        } else {
            mEditHost.setText("mail."
                    + mail_address.substring(mail_address.indexOf("@") + 1));
            mEditPort.setText("110");
            mHostTextView.setText("WEBDAV" + " " + getString(R.string.server));
        }
    }

    /**
     * Applies a provider record only when its incoming server name starts with the expected
     * prefix, so a record for the other protocol leaves the guessed values in place. The
     * encryption text, after trimming, maps to position 1 for SSL, 2 for TLS and 0 otherwise,
     * following the none, SSL, TLS order.
     */
    private void setHostByEmailConfiguration(EmailServerInfo info, String serverPrefix) {
        int securityIndex = 0;
        if(info != null && info.getReceEncryMethod() != null &&
                info.getReceEncryMethod().trim().equals("SSL")){
            securityIndex = 1;
        } else if(info != null && info.getReceEncryMethod() != null &&
                info.getReceEncryMethod().trim().equals("TLS")){
            securityIndex = 2;
        }
        if(info != null && info.getReceServer() != null &&
                info.getReceServer().startsWith(serverPrefix)){
            mEditHost.setText(info.getReceServer());
            mEditPort.setText(info.getReceServerPort() + "");
            mSpinner.setSelection(securityIndex);
        }
    }

    private void setHostByEmailAddress(String mail_address) {
        String mailServerStr = "";
        if (mail_address != null && !mail_address.equals("")){
            mailServerStr= mail_address.substring(mail_address.indexOf("@") + 1);
        }
        if (mailServerStr.trim().equals("live.com")
                || mailServerStr.trim().equals("live.cn")) {
            mEditHost.setText("pop3.live.com");
            mEditPort.setText("995");
            mSpinner.setSelection(1);
        }
    }

    /**
     * True only when name, host and password are non-empty and the port parses as an integer from
     * 1 to 65535; for example 0, 70000 or 99a all give false. Whitespace-only text counts as
     * non-empty.
     */
    private boolean checkInput() {
        boolean result = false;
        int port = 0;
        if (!"".equals(mEditName.getText().toString())
                && !"".equals(mEditHost.getText().toString())
                && !"".equals(mEditPassword.getText().toString())) {
            try {
                port = Integer.parseInt(mEditPort.getText().toString());
                if (1 <= port && port <= 65535) {
                    result = true;
                }
            } catch (Exception e) {
                result = false;

            }

        }
        return result;
    }

    /**
     * Re-evaluates the Next button on every text change in the watched fields.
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
     * Builds JavaMail session properties under mail.imap.* or mail.pop3.*, depending on mail_type;
     * any other type returns empty properties. The 30000 ms timeout limits how long a socket read
     * may block. For SSL the socket factory becomes an SSL factory with fallback to plain sockets
     * turned off and server identity checking on, and the factory port follows the port field.
     */
    private Properties getProperties() {
        Properties prop = new Properties();
        if ("imap".equals(mail_type)) {
            prop.setProperty("mail.imap.host", mEditHost.getText().toString());
            prop.setProperty("mail.imap.timeout", "30000");
            if ("SSL".equals(recv_security_type)) {
                prop.setProperty("mail.imap.socketFactory.class",
                        "javax.net.ssl.SSLSocketFactory");
                prop.setProperty("mail.imap.ssl.checkserveridentity", "true");
                prop.setProperty("mail.imap.socketFactory.fallback", "false");
                prop.setProperty("mail.imap.socketFactory.port",
                        mEditPort.getText().toString());
            } else if ("TLS".equals(recv_security_type)) {
                // STARTTLS upgrades a plain connection, which is why TLS shares ports 143 and 110
                // with no encryption; required makes a server without STARTTLS fail the check.
                prop.setProperty("mail.imap.starttls.enable", "true");
                prop.setProperty("mail.imap.starttls.required", "true");
            }
        } else if ("pop3".equals(mail_type)) {
            prop.setProperty("mail.pop3.host", mEditHost.getText().toString());
            prop.setProperty("mail.pop3.timeout", "30000");
            if ("SSL".equals(recv_security_type)) {
                prop.setProperty("mail.pop3.socketFactory.class",
                        "javax.net.ssl.SSLSocketFactory");
                prop.setProperty("mail.pop3.ssl.checkserveridentity", "true");
                prop.setProperty("mail.pop3.socketFactory.fallback", "false");
                prop.setProperty("mail.pop3.socketFactory.port",
                        mEditPort.getText().toString());
            } else if ("TLS".equals(recv_security_type)) {
                prop.setProperty("mail.pop3.starttls.enable", "true");
                prop.setProperty("mail.pop3.starttls.required", "true");
            }
        }
        return prop;
    }

    /**
     * Verifies the settings by logging in once. Fields are copied in onPreExecute on the UI
     * thread, the connection is made in doInBackground, and the outcome goes back through
     * mHandler.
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
            userName = mEditMailAddress.getText().toString();
            password = mEditPassword.getText().toString();
            host = mEditHost.getText().toString();
            // Next is enabled only while checkInput accepts the port, so this parse should succeed
            // when the task is started from the button.
            port = Integer.parseInt(mEditPort.getText().toString());
        }

        @Override
        protected String doInBackground(String... arg0) {
            Store store = null;
            String result = "other";
            try {
                Properties prop = getProperties();
                // Session.getInstance creates a new session on each call rather than reusing the
                // shared default session, so each attempt uses only the current properties.
                Session session = Session.getInstance(prop);
                // mail_type is the URL protocol, so it must name a JavaMail provider such as imap
                // or pop3; otherwise getStore throws NoSuchProviderException, reported as
                // unsupport type.
                URLName urlName = new URLName(mail_type, host, port, null,
                        userName, password);
                store = session.getStore(urlName);
                // connect() with no arguments uses the host, port, user and password held in the
                // URLName.
                store.connect();
                result = "ok";
            } catch (AuthenticationFailedException e) {
                result = "incorrect password";
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                result = "unsupport type";
                e.printStackTrace();
            } catch (Exception e) {
                result = "connection refused";
                e.printStackTrace();
            } finally {
                // The store is closed whatever the outcome; the task only proves that the settings
                // work and keeps no connection.
                try {
                    if (store != null) {
                        store.close();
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
            // The result string travels in m.obj to the HIDE_PROGRESS_DIALOG case, which decides
            // between the next screen and an error dialog.
            Message m = mHandler.obtainMessage();
            m.what = HIDE_PROGRESS_DIALOG;
            m.obj = result;
            mHandler.sendMessage(m);
        }
    }

    /**
     * Changes the Next button and its background and text colour only when the enabled state
     * actually flips, so they are not reset on every keystroke.
     */
    public void EnableButton() {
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
}
