/*
 * Finishes adding a mail account: it takes server settings from the intent extras, lets the user
 * name the account and the display name, and on OK writes a new row through EmailProvider.
 * onCreate copies the extras into fields and sets up the hints and the Exchange sync-day spinner.
 * The click handler reads the typed text, checks whether any account existed, calls insertDb,
 * notifies observers and starts the Exchange or the generic update service. insertDb first sets
 * default_account to 0 on all existing rows and then inserts the new row with 1, so the new
 * account becomes the default.
 */
package com.prinotix.tools.finalmail.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.DESPlus;
import com.prinotix.tools.finalmail.utils.Utils;

public class AccountInsertActivity extends Activity {

    private Button mOkButton;
    private EditText mEditShowName;
    private EditText mEditAccountName;
    private Spinner mSpinner;
    private boolean mIsInsert = false;
    private Boolean mIsNeedStartDesk = false;

    /**
     * Holds the mail address from the "mail_address" extra; it is stored as user_name and passed
     * to the update services.
     */
    private String name;
    private String mail_account_name;
    private String mail_password;
    private String mail_recv_host;
    private String mail_recv_Security_type;
    private String mail_recv_port;
    private String mail_type;
    private String mail_send_host;
    private String mail_send_security_type;
    private String mail_send_port;
    private String mail_show_name;
    private String mail_domain;
    /**
     * Read from the "ssl" and "trustssl" extras and stored as 1 or 0, only for Exchange accounts.
     */
    private boolean mSslRequired;
    private boolean mTrustCertificates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_show_setting);

        mEditAccountName = (EditText) findViewById(R.id.edit_account_name);
        mEditShowName = (EditText) findViewById(R.id.edit_show_name);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            name = bundle.getString("mail_address");
            mail_password = bundle.getString("mail_password");
            mail_recv_host = bundle.getString("mail_recv_host");
            mail_recv_Security_type = bundle.getString("mail_recv_Security_type");
            mail_recv_port = bundle.getString("mail_recv_port");
            mail_type = bundle.getString("mail_type");
            mail_send_host = bundle.getString("mail_send_host");
            mail_send_security_type = bundle.getString("mail_send_security_type");
            mail_send_port = bundle.getString("mail_send_port");
            mail_domain = bundle.getString("mail_domain");

            // A leading backslash is dropped from the domain, e.g. "\sales" becomes "sales".
            if(mail_domain!=null && mail_domain.startsWith("\\")){
                mail_domain = mail_domain.substring(1);
            }

            mSslRequired = bundle.getBoolean("ssl");
            mTrustCertificates = bundle.getBoolean("trustssl");
        }

        // The sync-day spinner is shown only for Exchange; it starts at position 2, the third
        // entry of exchange_sync_day_items, and the selected position is stored as sync_day.
        if ("exchange".equals(mail_type)) {
            findViewById(R.id.exchange_sync_day).setVisibility(View.VISIBLE);
            mSpinner = (Spinner) findViewById(R.id.spinner_day);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
                    android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.exchange_sync_day_items));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(adapter);
            mSpinner.setSelection(2);
        }

        // The hints show the part before "@", e.g. "user@host" gives "user"; an address without
        // "@" is used whole.
        if (name != null && !"".equals(name)) {
            String userName = name.trim();
            int index = userName.indexOf("@");
            if (userName.contains("@") && index != -1) {
                mEditAccountName.setHint(userName.substring(0, index));
                mEditShowName.setHint(userName.substring(0, index));
            } else {
                mEditAccountName.setHint(userName);
                mEditShowName.setHint(userName);
            }
        }
        // Empty strings mean nothing was typed; insertDb then derives account_name from the
        // address and stores show_name empty.
        mail_show_name = "";
        mail_account_name = "";

        mOkButton = (Button) findViewById(R.id.ok);
        mOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A hint is not returned by getText, so an untouched field leaves the empty
                // default in place.
                if (!"".equals(mEditShowName.getText().toString())) {
                    mail_show_name = mEditShowName.getText().toString();
                }

                if (!"".equals(mEditAccountName.getText().toString())) {
                    mail_account_name = mEditAccountName.getText().toString();
                }

                // This check must come before insertDb, otherwise the new row would count and the
                // main screen would never open for a first account.
                boolean isHasAccount = Utils.isLogin(getContentResolver());
                insertDb();
                Toast.makeText(AccountInsertActivity.this, R.string.account_config_success, Toast.LENGTH_SHORT).show();
                // Observers of the message URI are notified so they reload.
                getContentResolver().notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
                if (!isHasAccount) {
                    Intent mainIntent = new Intent(AccountInsertActivity.this, EmailMainActivity.class);
                    startActivity(mainIntent);
                }
                // Exchange accounts broadcast and start their service right away; other types do
                // both on a new thread, starting the update service with Constants.LOAD_FIRST and
                // 0.
                if (mail_type != null && "exchange".equals(mail_type)) {
                    sendBroadcast();
                    Utils.startExchangeUpdateService(getApplicationContext(), name);
                } else {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            sendBroadcast();
                            Utils.startUpdateService(AccountInsertActivity.this, Constants.LOAD_FIRST, name, 0);
                        }
                    }).start();
                }
                // The activity finishes at once; the started thread carries on by itself.
                finish();
            }
        });
    }

    /**
     * Announces a login refresh ("refreshLogin") to receivers that hold
     * Constants.BROADCAST_PERMISSION.
     */
    private void sendBroadcast() {
        Bundle bundle = new Bundle();
        bundle.putString("refreshtype", "refreshLogin");
        Intent intent = new Intent("android.final.email.refresh");
        intent.putExtras(bundle);
        sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
    }

    private void insertDb() {
        ContentValues value = new ContentValues();
        value.put("default_account", 0);
        // A null selection makes this update apply to every account row.
        getContentResolver().update(EmailProvider.ACCOUNTCONTENT_URI, value, null, null);

        ContentValues contentValues = new ContentValues();
        contentValues.put("user_name", name);
        // The password is encrypted with DESPlus; if that throws, the exception is printed and the
        // row is inserted without user_password.
        try {
            DESPlus des = new DESPlus("final_email");
            contentValues.put("user_password", des.encrypt(mail_password));
        } catch (Exception e) {
            e.printStackTrace();
        }
        contentValues.put("default_account", 1);
        contentValues.put("recv_host", mail_recv_host);
        contentValues.put("recv_protocol", mail_type);

        if (mail_type != null && "exchange".equals(mail_type)) {
            contentValues.put("mail_domain", mail_domain);
            contentValues.put("mail_ssl", mSslRequired ? 1 : 0);
            contentValues.put("mail_trustssl", mTrustCertificates ? 1 : 0);
            contentValues.put("exchange_version", Constants.ourVersion);
        } else {
            if (mail_recv_port != null && !"".equals(mail_recv_port)) {
                // The port is stored only when non-empty; a non-numeric value throws
                // NumberFormatException out of the click handler before any insert.
                contentValues.put("recv_port", Integer.parseInt(mail_recv_port));
            }

            // Maps "None", "SSL" and "TLS" to 0, 1 and 2; any other string keeps 0.
            int recvSecurityType = 0;
            if (mail_recv_Security_type.equals("None")) {
                recvSecurityType = 0;
            } else if (mail_recv_Security_type.equals("SSL")) {
                recvSecurityType = 1;
            } else if (mail_recv_Security_type.equals("TLS")) {
                recvSecurityType = 2;
            }
            contentValues.put("recv_security_type", recvSecurityType);
            contentValues.put("send_host", mail_send_host);

            if (mail_send_port != null && !"".equals(mail_send_port)) {
                contentValues.put("send_port", Integer.parseInt(mail_send_port));
            }
            int sendSecurityType = 0;
            if (mail_send_security_type.equals("None")) {
                sendSecurityType = 0;
            } else if (mail_send_security_type.equals("SSL")) {
                sendSecurityType = 1;
            } else if (mail_send_security_type.equals("TLS")) {
                sendSecurityType = 2;
            }
            contentValues.put("send_security_type", sendSecurityType);
        }
        contentValues.put("show_name", mail_show_name);
        // The stored signature is "-- " and a newline followed by the default_signature text.
        contentValues.put("show_signature", "-- \n"
                + getResources().getString(R.string.default_signature));
        if (mSpinner != null) {
            contentValues.put("sync_day", mSpinner.getSelectedItemPosition());
        }

        // The account name is chosen in this order: the typed name, then the part of the address
        // before "@", then the whole address.
        if (!"".equals(mail_account_name)) {
            contentValues.put("account_name", mail_account_name);
        } else {
            if (name != null && name.contains("@")) {
                contentValues.put("account_name",
                        name.substring(0, name.indexOf("@")));
            } else {
                contentValues.put("account_name", name);
            }
        }
        // 更新邮件方式
        contentValues.put("updateindex", "9");
        // 字体大小
        contentValues.put("mail_font_size", 1);
        // 是否保存到服务器
        contentValues.put("is_open_save_server", 1);
        // IMAP、EXCHANGE默认同步删除到服务器，其他默认不同步
        if (!"imap".equals(mail_type) && !"exchange".equals(mail_type)) {
            // Server-side delete sync is 1 only for imap and exchange; every other type, including
            // a null mail_type, gets 0.
            contentValues.put("is_sycn_delete_server", 0);
        } else {
            contentValues.put("is_sycn_delete_server", 1);
        }
        // 新邮件提醒默认允许
        contentValues.put("notification", 1);

        // The row is inserted only after all values are set and after the earlier rows lost their
        // default flag.
        getContentResolver().insert(EmailProvider.ACCOUNTCONTENT_URI, contentValues);
    }
}
