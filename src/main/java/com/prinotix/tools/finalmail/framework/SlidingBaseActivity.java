package com.prinotix.tools.finalmail.framework;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * Base of the screens with a sliding menu. Subclasses set their content and behind views
 * themselves. The title is not used: the only subclass passes "".
 */
public class SlidingBaseActivity extends SlidingFragmentActivity {

	public SlidingBaseActivity(String title) {
	}
}
