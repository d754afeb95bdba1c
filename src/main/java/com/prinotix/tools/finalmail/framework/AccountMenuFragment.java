/*
 * Builds the sliding menu's account list from the accounts in the content resolver, with a fixed
 * add row at the end, and hands the rows, the highlighted user name and the theme drawables and
 * colour to MenuListAdapter. A receiver that lives as long as the view changes the look when a
 * theme broadcast arrives and reloads the accounts when a login or logout refresh arrives. A tap
 * on the add row broadcasts a close. A tap on an account highlights it and broadcasts an account
 * change. Broadcasts go only to this app's package and need the app's permission.
 */
package com.prinotix.tools.finalmail.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The account list of the sliding menu: one row per account and a last row that adds an account.
 * It starts in the default look; OPENMENU_INIT_ACTION switches it to a theme package's look.
 */
public class AccountMenuFragment extends Fragment implements OnItemClickListener {
	/**
	 * Stored in slot 1 of the add row's menuText, where account rows hold the user name, so
	 * onItemClick can tell the rows apart.
	 */
	private static final String ADD_TAG = "@add";

	private ListView mListView;
	private MenuListAdapter mAdapter;
	/**
	 * loadAccounts replaces this list whole and refresh gives it to the adapter, so list positions
	 * match the adapter's rows.
	 */
	private List<Map<String, Object>> mItems = new ArrayList<Map<String, Object>>();
	/**
	 * First account flagged as default after a load, or the last tapped row; it stays null when no
	 * account is flagged.
	 */
	private String mDefaultUserName;
	private Drawable mItemSelector;
	private Drawable mAccountIcon;
	/**
	 * Stays 0 until a theme supplies a colour that parses.
	 */
	private int mAccountColor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mListView = new ListView(getActivity());
		mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mAdapter = new MenuListAdapter(getActivity(), mItems, null);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		// Sets the list look and clears the theme fields before the first refresh, which runs
		// inside loadAccounts.
		applyDefaultTheme();
		loadAccounts();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.OPENMENU_INIT_ACTION);
		filter.addAction(Constants.REFRESHINTENT);
		// Only senders that hold BROADCAST_PERMISSION reach the receiver, and onDestroyView undoes
		// this registration.
		getActivity().registerReceiver(mReceiver, filter, Constants.BROADCAST_PERMISSION, null);
		return mListView;
	}

	@Override
	public void onDestroyView() {
		// Unregistering a receiver that is not registered throws, so this call must stay paired
		// with the registration in onCreateView.
		getActivity().unregisterReceiver(mReceiver);
		super.onDestroyView();
	}

	private void loadAccounts() {
		ArrayList<Account> accounts = Utils.getAccounts(getActivity().getContentResolver());
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		mDefaultUserName = null;
		for (Account account : accounts) {
			// Only the first flagged account counts: with two defaults, the earlier one in the
			// list wins.
			if (mDefaultUserName == null && account.is_default_account == 1) {
				mDefaultUserName = account.user_name;
			}
			String userName = account.user_name != null ? account.user_name : "";
			// A null user name becomes "", so slots 1 and 2 are never null. An empty account name
			// shows the user name instead.
			String label = TextUtils.isEmpty(account.account_name) ? userName : account.account_name;
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("menuText", new String[] { label, userName, userName });
			items.add(row);
		}
		Map<String, Object> addRow = new HashMap<String, Object>();
		// The add row always comes last, so with no accounts the list still has exactly one row.
		addRow.put("menuText", new String[] { getString(R.string.menu_add_account), ADD_TAG, "" });
		addRow.put("menuIcon", R.drawable.addtos_selector);
		items.add(addRow);
		mItems = items;
		refresh();
	}

	private void refresh() {
		mAdapter.changeData(mItems, mDefaultUserName, mItemSelector, mAccountIcon, mAccountColor);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Slots are label, user name, user name; the add row holds its label, ADD_TAG and "".
		String[] item = (String[]) mItems.get(position).get("menuText");
		Context context = getActivity();
		if (ADD_TAG.equals(item[1])) {
			context.getSharedPreferences("sharePreferences_fmail", Context.MODE_PRIVATE).edit()
					.putBoolean("FIRST_SHOW_ADDACCOUNT", false).commit();
			mAdapter.notifyDataSetChanged();
			sendLocalBroadcast(new Intent(Constants.CLOSE_ACCOUNT_ACTION_ONLY));
		} else {
			// The tapped row is highlighted before the change broadcast goes out; slot 2 is the
			// user name, or "" when it was null.
			mDefaultUserName = item[2];
			refresh();
			Intent intent = new Intent(Constants.CHANGE_ACCOUNT_ACTION);
			intent.putExtra(Constants.CHANGE_ACCOUNT_DOMAIN, item[2]);
			sendLocalBroadcast(intent);
		}
	}

	private void sendLocalBroadcast(Intent intent) {
		// Limits delivery to this app's receivers, and the permission further requires each
		// receiver to hold BROADCAST_PERMISSION.
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
	}

	private void applyDefaultTheme() {
		Resources res = getResources();
		mListView.setSelector(res.getDrawable(R.drawable.list_selector));
		setListBackground(res.getDrawable(R.drawable.list_transparent));
		mItemSelector = null;
		mAccountIcon = null;
		mAccountColor = 0;
	}

	/**
	 * Takes the list selector, background, default-row highlight, account icon and name color
	 * from the theme package; anything it lacks keeps the default look.
	 */
	private void applyTheme(Intent intent) {
		String pkgName = intent.getStringExtra("pkgName");
		// Resets to the default look first, so anything the new theme lacks doesn't keep the
		// previous theme's value; an empty package name ends in the default look.
		applyDefaultTheme();
		if (TextUtils.isEmpty(pkgName)) {
			return;
		}
		Resources res;
		try {
			// An unknown package keeps the default look just applied.
			res = getActivity().getPackageManager().getResourcesForApplication(pkgName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		Drawable selector = getThemeDrawable(res, intent.getStringExtra("drawableString"), pkgName);
		if (selector != null) {
			mListView.setSelector(selector);
		}
		Drawable background = getThemeDrawable(res, intent.getStringExtra("list_default_drawable"), pkgName);
		if (background != null) {
			setListBackground(background);
		}
		// Either value may be null, and the adapter then receives null.
		mItemSelector = getThemeDrawable(res, intent.getStringExtra("list_down_drawable"), pkgName);
		mAccountIcon = getThemeDrawable(res, intent.getStringExtra("account_icon_drawable"), pkgName);
		String color = intent.getStringExtra("account_name_color");
		// An empty value or "none" means no colour; a string that doesn't parse keeps 0 from the
		// default look.
		if (!TextUtils.isEmpty(color) && !"none".equals(color)) {
			try {
				mAccountColor = Color.parseColor(color);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	private Drawable getThemeDrawable(Resources res, String name, String pkgName) {
		if (TextUtils.isEmpty(name) || "none".equals(name)) {
			return null;
		}
		// getIdentifier returns 0 when the package has no drawable with that name.
		int id = res.getIdentifier(name, "drawable", pkgName);
		if (id == 0) {
			return null;
		}
		try {
			return res.getDrawable(id);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	private void setListBackground(Drawable background) {
		// setBackground only exists from Jelly Bean on, so older systems use
		// setBackgroundDrawable.
		if (Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN) {
			mListView.setBackgroundDrawable(background);
		} else {
			mListView.setBackground(background);
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The theme is applied and then pushed to the adapter. For a refresh broadcast, only
			// the LOGIN and LOGOUT types reload; other types are ignored.
			if (Constants.OPENMENU_INIT_ACTION.equals(intent.getAction())) {
				applyTheme(intent);
				refresh();
			} else {
				String type = intent.getStringExtra(Constants.REFRESHTYPE);
				if (Constants.LOGIN.equals(type) || Constants.LOGOUT.equals(type)) {
					loadAccounts();
				}
			}
		}
	};
}
