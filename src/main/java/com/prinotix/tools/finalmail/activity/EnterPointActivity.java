package com.prinotix.tools.finalmail.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.prinotix.tools.finalmail.R;

/**
 * Guide shown once, on the first start of the account setup; finishing it returns there.
 */
public class EnterPointActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_point);
		findViewById(R.id.enter_point_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
