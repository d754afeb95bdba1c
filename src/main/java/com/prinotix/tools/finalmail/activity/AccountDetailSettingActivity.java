/*
 * Shows a settings screen that lists the stored mail accounts and two global sound switches.
 * onCreate shows a progress dialog and loads the accounts on a background thread; the list is
 * posted to mHandler, which inflates the preference XML, builds the account entries in init and
 * dismisses the dialog. Every click reaches onPreferenceClick, which opens account creation, flips
 * a sound flag in the "sharePreferences_fmail" store, or opens the settings screen of the clicked
 * account. The preference screen exists only after the handler message arrives, so init must run
 * after addPreferencesFromResource.
 */
package com.prinotix.tools.finalmail.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import com.google.analytics.tracking.android.EasyTracker;
import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

public class AccountDetailSettingActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    /**
     * Private store for global_setting_receive_sound and global_setting_pullfresh_sound; both read
     * as true when the key is absent.
     */
    private SharedPreferences mPreferences;
    /**
     * Non-null only while a dialog is showing, which is how showProgressDialog avoids opening a
     * second one.
     */
    private ProgressDialog mSpinner = null;
    /**
     * These three keys are read from string resources in init and stay null until the load message
     * has been handled.
     */
    private String key_add_account;
    private String key_global_setting_receive_sound;
    private String key_global_setting_pullfresh_sound;

    /**
     * SHOW_INIT and SHOW_CLEAR_DATA choose which text showProgressDialog displays.
     */
    private static final int SHOW_INIT = 0;
    private static final int SHOW_CLEAR_DATA = 1;

    /**
     * The message code the loader thread sends when the account list is ready.
     */
    private static final int CHECK_FINISH = 0;
    private Handler mHandler;
    /**
     * Replaced by the loaded list; onPreferenceClick searches it to map a clicked key back to an
     * account.
     */
    private ArrayList<Account> accountsList = new ArrayList<Account>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.emailsetting));
        mPreferences = this.getSharedPreferences("sharePreferences_fmail", Context.MODE_PRIVATE);
        // The handler is created before the thread starts because the thread posts its result
        // through mHandler.
        initHandler();
        showProgressDialog(SHOW_INIT);
        // Accounts are read through the content resolver off the main thread; the result goes to
        // the main thread only through the handler message.
        new Thread() {
            public void run() {
                ArrayList<Account> aList = Utils.getAccounts(getContentResolver());
                Message m = mHandler.obtainMessage();
                m.obj = aList;
                m.what = CHECK_FINISH;
                mHandler.sendMessage(m);
            };
        }.start();
    }

    private void init(ArrayList<Account> aLists) {
        key_add_account = getString(R.string.key_add_account);
        key_global_setting_receive_sound = getString(R.string.key_global_setting_receive_sound);
        key_global_setting_pullfresh_sound = getString(R.string.key_global_setting_pullfresh_sound);
        // The category key is spelled exactly as it is looked up here.
        PreferenceCategory showAccountPreference = (PreferenceCategory) getPreferenceScreen().findPreference(
                "key_mail_acoount");
        showAccountPreference.setTitle(R.string.accountSetting);
        for (Iterator<Account> iterator = aLists.iterator(); iterator.hasNext();) {
            Account account = iterator.next();
            Preference emailPreference = new Preference(this);
            emailPreference.setTitle(account.account_name);
            emailPreference.setSummary(account.user_name);
            // The key is the account's user_name, which onPreferenceClick compares to find the
            // account again.
            emailPreference.setKey(account.user_name);
            try {
                // The icon is set only above Honeycomb (SDK_INT > 11); any exception is logged and
                // the entry is still added.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB) {
                    emailPreference.setIcon(R.drawable.menu_setting);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            showAccountPreference.addPreference(emailPreference);
            emailPreference.setOnPreferenceClickListener(this);
        }

        Preference addAccountPreference = findPreference(key_add_account);
        addAccountPreference.setOnPreferenceClickListener(this);

        CheckBoxPreference receiveCB = (CheckBoxPreference) findPreference(key_global_setting_receive_sound);
        CheckBoxPreference pullCB = (CheckBoxPreference) findPreference(key_global_setting_pullfresh_sound);

        // Each checkbox is set from the stored flag, with true as the default when nothing has
        // been saved.
        boolean isPlayReceive = mPreferences.getBoolean("global_setting_receive_sound", true);
        if (isPlayReceive) {
            receiveCB.setChecked(true);
        } else {
            receiveCB.setChecked(false);
        }

        boolean isPlayPull = mPreferences.getBoolean("global_setting_pullfresh_sound", true);
        if (isPlayPull) {
            pullCB.setChecked(true);
        } else {
            pullCB.setChecked(false);
        }

        receiveCB.setOnPreferenceClickListener(this);
        pullCB.setOnPreferenceClickListener(this);
    }

    private void initHandler() {
        mHandler = new Handler() {
            public void handleMessage(android.os.Message message) {
                switch (message.what) {
                case CHECK_FINISH:
                    // obj is the ArrayList the loader thread attached, so this cast matches what
                    // was sent.
                    accountsList = (ArrayList<Account>) message.obj;
                    // The XML is inflated here, after loading, so the list appears only together
                    // with its account entries.
                    AccountDetailSettingActivity.this.addPreferencesFromResource(R.xml.email_settings);
                    init(accountsList);
                    dismissProgressDialog();
                    break;
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the adapter behind the preference list when the activity is destroyed.
        setListAdapter(null);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Preferences without a key are ignored; the method returns true in every case, so each
        // click counts as handled.
        if (preference.getKey() != null) {
            if (key_add_account.equals(preference.getKey())) {
                addAccount();
                finish();
            } else if (key_global_setting_receive_sound.equals(preference.getKey())) {
                // The new value is the inverse of the stored flag, not of the checkbox state; e.g.
                // stored true sets the box unchecked and commits false.
                boolean isPlayReceive = mPreferences.getBoolean("global_setting_receive_sound", true);
                if (isPlayReceive) {
                    ((CheckBoxPreference) preference).setChecked(false);
                    mPreferences.edit().putBoolean("global_setting_receive_sound", false).commit();
                } else {
                    ((CheckBoxPreference) preference).setChecked(true);
                    mPreferences.edit().putBoolean("global_setting_receive_sound", true).commit();
                }
            } else if (key_global_setting_pullfresh_sound.equals(preference.getKey())) {
                boolean isPlayPull = mPreferences.getBoolean("global_setting_pullfresh_sound", true);
                if (isPlayPull) {
                    ((CheckBoxPreference) preference).setChecked(false);
                    mPreferences.edit().putBoolean("global_setting_pullfresh_sound", false).commit();
                    // A change to the pull-refresh sound is also broadcast with its new value.
                    playSoundPullEffect(false);
                } else {
                    ((CheckBoxPreference) preference).setChecked(true);
                    mPreferences.edit().putBoolean("global_setting_pullfresh_sound", true).commit();
                    playSoundPullEffect(true);
                }
            } else {
                // Any other key is treated as an account key; a user_name match opens
                // GlobalSettingActivity with "send_account_username" and closes this screen.
                for (Iterator<Account> iterator = accountsList.iterator(); iterator.hasNext();) {
                    Account account = iterator.next();
                    if (preference.getKey().equals(account.user_name)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("send_account_username", account.user_name);
                        Intent intent = new Intent(AccountDetailSettingActivity.this, GlobalSettingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        }
        return true;
    }

    private void addAccount() {
        Intent intent = new Intent(AccountDetailSettingActivity.this, CreateAccountActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Does nothing when a dialog is already showing or the activity is finishing; an unknown
     * showType leaves mSpinner null.
     */
    private void showProgressDialog(int showType) {
        if (mSpinner == null && !isFinishing()) {
            if (showType == SHOW_INIT) {
                mSpinner = ProgressDialog.show(this, null, getString(R.string.initinprogress), true);
            } else if (showType == SHOW_CLEAR_DATA) {
                mSpinner = ProgressDialog.show(this, null, getString(R.string.wait), true);
            }
        }
    }

    private void dismissProgressDialog() {
        if (mSpinner != null) {
            try {
                // Errors from dismiss are logged, and mSpinner is cleared either way so a later
                // call can show a new dialog.
                mSpinner.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mSpinner = null;
        }
    }

    private void playSoundPullEffect(boolean isSwitchPullEffect) {
        Bundle bundle = new Bundle();
        bundle.putString("refreshtype", "switch_pull_effect");
        bundle.putBoolean("switch_pull_effect_value", isSwitchPullEffect);
        Intent intent = new Intent("android.final.email.refresh");
        intent.putExtras(bundle);
        // The refresh broadcast reaches only receivers that hold Constants.BROADCAST_PERMISSION.
        sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
    }

}
