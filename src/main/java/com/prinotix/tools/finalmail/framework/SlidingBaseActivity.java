package com.prinotix.tools.finalmail.framework;

import android.os.Bundle;
import android.text.TextUtils;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * Base of the screens with a sliding menu. Subclasses set their content and behind views
 * themselves; the title given to the constructor is applied when it is not empty.
 */
public class SlidingBaseActivity extends SlidingFragmentActivity {
	private String mTitle;

	public SlidingBaseActivity(String title) {
		mTitle = title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!TextUtils.isEmpty(mTitle)) {
			setTitle(mTitle);
		}
	}
}
