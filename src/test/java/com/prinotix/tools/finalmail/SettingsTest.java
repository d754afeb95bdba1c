/*
 * Exercises the account list screen and one account's settings screen under Robolectric. Accounts
 * are added through TestSupport and a screen is built. Taps and picked values are simulated by
 * calling the listeners the screen set on its preferences, then idling the main looper. Results
 * are read back from the account rows in EmailProvider, from the "sharePreferences_fmail"
 * preferences, and from broadcasts, dialogs and started activities. The logout tests also check
 * that the account's mail rows are removed and that another account, if any, becomes the default.
 */
package com.prinotix.tools.finalmail;

import static com.prinotix.tools.finalmail.TestSupport.await;
import static com.prinotix.tools.finalmail.TestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.prinotix.tools.finalmail.activity.AccountDetailSettingActivity;
import com.prinotix.tools.finalmail.activity.CreateAccountActivity;
import com.prinotix.tools.finalmail.activity.EmailMainActivity;
import com.prinotix.tools.finalmail.activity.GlobalSettingActivity;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** The settings screens: the account list (AccountDetailSettingActivity) and one account's settings (GlobalSettingActivity). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private static final String ANN = "ann@local.test";
	private static final String BOB = "bob@local.test";

	private GreenMail mail;

	@Before
	public void setUp() {
		mail = TestSupport.startMailServer();
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	@Test
	public void accountListOpensAnAccountAddsAnAccountAndSwitchesThePullSound() throws Exception {
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		TestSupport.addAccount(BOB, "pw", "imap", mail);
		final AccountDetailSettingActivity settings = Robolectric.buildActivity(AccountDetailSettingActivity.class)
				.setup().get();
		// The list fills in after setup, so the test polls until the second account's row is
		// there.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return settings.findPreference(BOB) != null;
			}
		});
		// The row is keyed by the address but titled with the part before the @.
		assertEquals("ann", settings.findPreference(ANN).getTitle().toString());

		CheckBoxPreference pull = (CheckBoxPreference) settings.findPreference("key_global_setting_pullfresh_sound");
		// The box starts checked. click() calls only the listener, so the unchecked state
		// afterwards comes from the listener itself.
		assertTrue(pull.isChecked());
		click(settings, pull);
		assertFalse(pull.isChecked());
		// The default read here is true, so only a stored false passes.
		assertFalse(prefs().getBoolean("global_setting_pullfresh_sound", true));
		// The change is also announced by a switch_pull_effect broadcast carrying the new value,
		// false.
		Intent effect = lastBroadcast();
		assertEquals("switch_pull_effect", effect.getStringExtra("refreshtype"));
		assertFalse(effect.getBooleanExtra("switch_pull_effect_value", true));

		click(settings, settings.findPreference("key_add_account"));
		assertEquals(CreateAccountActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// Tapping an account row opens that account's settings and passes the address in
		// send_account_username.
		click(settings, settings.findPreference(ANN));
		Intent account = shadowOf(settings).getNextStartedActivity();
		assertEquals(GlobalSettingActivity.class.getName(), account.getComponent().getClassName());
		assertEquals(ANN, account.getStringExtra("send_account_username"));
	}

	@Test
	public void accountSettingsStoreNameAndSignature() throws Exception {
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		GlobalSettingActivity settings = open(ANN);
		// An IMAP account has no sync-day setting.
		assertNull(settings.findPreference("key_exchange_sync_day"));

		Preference name = settings.findPreference("key_accountname_setup");
		click(settings, name);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.setup_sign)).setText("Work");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the dialog stores the name in account_name and shows it as the summary.
		assertEquals("Work", column(ANN, "account_name"));
		assertEquals("Work", name.getSummary().toString());

		// The listener returns false, so the preference does not persist the value itself; the
		// listener writes show_signature on its own.
		assertFalse(change(settings.findPreference("nick_setup"), "-- Ann"));
		assertEquals("-- Ann", column(ANN, "show_signature"));
	}

	@Test
	public void exchangeAccountOffersSyncDaysAndNotServerDelete() throws Exception {
		// An exchange account is added without a mail server.
		TestSupport.addAccount(ANN, "pw", "exchange", null);
		GlobalSettingActivity settings = open(ANN);

		assertFalse(settings.findPreference("key_sync_delete").isEnabled());
		ListPreference days = (ListPreference) settings.findPreference("key_exchange_sync_day");
		// This listener accepts the value: "4" is stored in sync_day and shown as "1 month".
		assertTrue(change(days, "4"));
		assertEquals("4", column(ANN, "sync_day"));
		assertEquals("1 month", days.getSummary().toString());
	}

	@Test
	public void logoutClearsTheAccountAndItsMailAndMakesTheOtherDefault() throws Exception {
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		TestSupport.addAccount(BOB, "pw", "imap", mail);
		// ANN gets one mail row and BOB two, so logging out BOB must remove only BOB's rows.
		addMail(ANN, "1");
		addMail(BOB, "1");
		addMail(BOB, "2");

		GlobalSettingActivity settings = logout(BOB);

		assertTrue(settings.isFinishing());
		assertNull(Utils.getAccountByUserName(resolver(), BOB));
		assertEquals(0, count(EmailProvider.MESSAGECONTENT_URI, "user_name=?", BOB));
		assertEquals(1, count(EmailProvider.MESSAGECONTENT_URI, "user_name=?", ANN));
		assertEquals(ANN, Utils.getDefaultAccount(resolver()).user_name);
	}

	@Test
	public void logoutOfTheLastAccountSendsTheMailListBackToAccountSetup() throws Exception {
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		addMail(ANN, "1");
		// The mail list is open while the last account logs out and must react on its own.
		final EmailMainActivity list = Robolectric.buildActivity(EmailMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		logout(ANN);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return list.isFinishing();
			}
		});

		// No login remains, no mail row of any account is left, and the list starts account setup.
		assertFalse(Utils.isLogin(resolver()));
		assertEquals(0, count(EmailProvider.MESSAGECONTENT_URI, null));
		assertEquals(CreateAccountActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());
	}

	/** With no account name the notification box is disabled: a tap would find no account to read. */
	@Test
	public void noAccountNameDisablesTheNotificationBox() {
		GlobalSettingActivity settings = open("");
		assertFalse(settings.findPreference("key_notification").isEnabled());
	}

	// ---- helpers ----

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ContentResolver resolver() {
		return app().getContentResolver();
	}

	private static android.content.SharedPreferences prefs() {
		// The app's own preferences file, which holds the pull-sound switch.
		return app().getSharedPreferences("sharePreferences_fmail", Context.MODE_PRIVATE);
	}

	/** A received inbox mail's header row, as the receive code stores it. */
	private static void addMail(String user, String uid) {
		ContentValues row = new ContentValues();
		row.put("user_name", user);
		row.put("uid", uid);
		row.put("fold_id", 0);
		row.put("message_from", "Carl<carl@x.test>");
		row.put("subject", "mail " + uid);
		row.put("time", "23-11-14 22:13");
		// The row is inserted straight through the provider, with no server involved.
		resolver().insert(EmailProvider.MESSAGECONTENT_URI, row);
	}

	private static GlobalSettingActivity open(String user) {
		Intent intent = new Intent(app(), GlobalSettingActivity.class).putExtra("send_account_username", user);
		GlobalSettingActivity settings = Robolectric.buildActivity(GlobalSettingActivity.class, intent).setup().get();
		// Idling runs the work the screen posted, so its preferences are in place.
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	private static GlobalSettingActivity logout(String user) throws Exception {
		final GlobalSettingActivity settings = open(user);
		// Logout only happens after the positive button of the confirm dialog is pressed, and the
		// test then waits until the screen finishes.
		click(settings, settings.findPreference("key_logout"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return settings.isFinishing();
			}
		});
		return settings;
	}

	/** A tap on a preference row: the listener the screen set on it. */
	private static void click(PreferenceActivity screen, Preference preference) {
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		// Idling lets any work the listener posted to the main looper run before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A value picked in a preference's dialog: the change listener the screen set on it decides. */
	private static boolean change(Preference preference, String value) {
		// This returns the listener's verdict: true lets the preference keep the value, and false
		// leaves storing to the listener.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	private static Intent lastBroadcast() {
		// This is the last broadcast the app sent; the list must not be empty.
		java.util.List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static String column(String user, String column) {
		Cursor c = resolver().query(EmailProvider.ACCOUNTCONTENT_URI, new String[] { column }, "user_name=?",
				new String[] { user }, null);
		try {
			// The account row must exist, and the cursor is closed even when the assertion fails.
			assertTrue(c.moveToFirst());
			return c.getString(0);
		} finally {
			c.close();
		}
	}

}
