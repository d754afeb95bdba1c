/*
 * Lets the user pick POP3, IMAP or Exchange, and forwards the address and password it received,
 * plus the chosen type, to the matching setup screen; the help icon opens TipsConfigActivity
 * instead. A broadcast receiver registered in onStart closes the screen when a login refresh is
 * announced.
 */
package com.prinotix.tools.finalmail.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.utils.Constants;

public class AccountTypeActivity extends Activity implements View.OnClickListener {
	private Button mPopButton;
	private Button mImapButton;
	private Button mWebDAVButton;
	private ImageView mConfigHelp;

	private String mail_address;
	private String mail_password;
	
	/**
	 * Closes this screen when the refresh broadcast carries refreshtype "refreshLogin"; any other
	 * refresh type is ignored.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.final.email.refresh")) {
				if(intent.getExtras().getString("refreshtype").equals("refreshLogin")) {
					finish();
				}
			} 
		}
		
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.account_type);
		mPopButton = (Button) findViewById(R.id.pop3);
		mImapButton = (Button) findViewById(R.id.imap);
		mWebDAVButton = (Button) findViewById(R.id.web_dav);
		mPopButton.setOnClickListener(this);
		mImapButton.setOnClickListener(this);
		mWebDAVButton.setOnClickListener(this);

		mConfigHelp = (ImageView) findViewById(R.id.tips_config);
		mConfigHelp.setOnClickListener(this);

		Intent it = getIntent();
		Bundle bundle = it.getExtras();
		// Extras are optional here; without them, address and password stay null and are forwarded
		// as null.
		if (bundle != null) {
			mail_address = bundle.getString("mail_address");
			mail_password = bundle.getString("mail_password");
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Passing Constants.BROADCAST_PERMISSION means that only senders holding that permission
		// reach the receiver.
		registerReceiver(mReceiver, new IntentFilter("android.final.email.refresh"), Constants.BROADCAST_PERMISSION, null);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	public void onClick(View v) {
		// A click on any other view keeps the empty type and falls through to
		// RecvHostSettingActivity.
		String accountType = "";
		if (v.equals(mPopButton)) {
			accountType = "pop3";
		} else if (v.equals(mImapButton)) {
			accountType = "imap";
		} else if (v.equals(mWebDAVButton)) {
			accountType = "exchange";
		} else if (v.equals(mConfigHelp)) {
			Intent intent = new Intent();
			intent.setClass(this, TipsConfigActivity.class);
			startActivity(intent);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("mail_address", mail_address);
		bundle.putString("mail_password", mail_password);
		bundle.putString("mail_type", accountType);

		// Only the Exchange choice goes to AccountSetupExchange, which reads mail_address and
		// mail_password from these extras. POP3 and IMAP share RecvHostSettingActivity and receive
		// the type in mail_type.
		if (accountType == "exchange") {
			Intent it = new Intent(this, AccountSetupExchange.class);
			it.putExtras(bundle);
			startActivity(it);
		} else {
			Intent it = new Intent(this, RecvHostSettingActivity.class);
			it.putExtras(bundle);
			startActivity(it);
		}
	}

}
