package com.prinotix.tools.finalmail.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.prinotix.tools.finalmail.R;

/**
 * Help page on the server settings of the account setup screens.
 */
public class TipsConfigActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tips_config);
		findViewById(R.id.tips_config_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
