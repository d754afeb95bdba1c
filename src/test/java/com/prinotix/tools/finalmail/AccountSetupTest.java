package com.prinotix.tools.finalmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.prinotix.tools.finalmail.activity.AccountInsertActivity;
import com.prinotix.tools.finalmail.activity.AccountTypeActivity;
import com.prinotix.tools.finalmail.activity.CreateAccountActivity;
import com.prinotix.tools.finalmail.activity.EmailMainActivity;
import com.prinotix.tools.finalmail.activity.EnterPointActivity;
import com.prinotix.tools.finalmail.activity.RecvHostSettingActivity;
import com.prinotix.tools.finalmail.activity.SendHostSettingActivity;
import com.prinotix.tools.finalmail.activity.StartupPageActivity;
import com.prinotix.tools.finalmail.activity.TipsConfigActivity;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.services.UpdateMessageService;
import com.prinotix.tools.finalmail.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** Account setup (issues 2 and 4): first run, later starts, and accounts set up through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {
	private static final String USER = "ann@example.org";
	private static final String PASSWORD = "s3cret";

	private Application app;
	private GreenMail mail;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		mail = TestSupport.startMailServer();
		mail.setUser(USER, USER, PASSWORD);
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	/** Issue 2: the launcher's activity on a fresh install opens CreateAccountActivity, which shows the welcome once. */
	@Test
	public void firstRunFromLauncher() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		StartupPageActivity start = open(StartupPageActivity.class, launcher);
		assertTrue(start.isFinishing());
		CreateAccountActivity create = open(CreateAccountActivity.class, nextStarted());
		EnterPointActivity welcome = open(EnterPointActivity.class, nextStarted());
		welcome.findViewById(R.id.enter_point_start).performClick();
		assertTrue(welcome.isFinishing());

		create.findViewById(R.id.tips_config).performClick();
		open(TipsConfigActivity.class, nextStarted());

		Robolectric.buildActivity(CreateAccountActivity.class).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Later starts: the start page opens the setup screen while no account is stored, the mail list once one is. */
	@Test
	public void laterStartsFollowTheStoredAccounts() throws Exception {
		app.getSharedPreferences("sharePreferences_fmail", Context.MODE_PRIVATE).edit()
				.putBoolean("APP_ISFIRST_RUN", false).commit();
		Robolectric.buildActivity(StartupPageActivity.class).setup();
		assertEquals(CreateAccountActivity.class.getName(), awaitStarted().getComponent().getClassName());

		TestSupport.addAccount(USER, PASSWORD, "imap", mail);
		shadowOf(app).clearNextStartedActivities();
		Robolectric.buildActivity(StartupPageActivity.class).setup();
		assertEquals(EmailMainActivity.class.getName(), awaitStarted().getComponent().getClassName());
	}

	/** A manual IMAP account through the four screens, checked against GreenMail, ends stored and receiving. */
	@Test
	public void manualImapAccountIsStoredAndReceives() throws Exception {
		CreateAccountActivity create = typeAccount(PASSWORD);
		create.findViewById(R.id.manual_setup).performClick();
		AccountTypeActivity type = open(AccountTypeActivity.class, nextStarted());
		type.findViewById(R.id.imap).performClick();
		RecvHostSettingActivity recv = open(RecvHostSettingActivity.class, nextStarted());
		type(recv, R.id.edit_host, "127.0.0.1");
		type(recv, R.id.edit_port, String.valueOf(mail.getImap().getPort()));
		recv.findViewById(R.id.next).performClick();
		SendHostSettingActivity send = open(SendHostSettingActivity.class, awaitStarted());
		type(send, R.id.edit_host, "127.0.0.1");
		type(send, R.id.edit_port, String.valueOf(mail.getSmtp().getPort()));
		send.findViewById(R.id.next).performClick();
		AccountInsertActivity insert = open(AccountInsertActivity.class, awaitStarted());
		insert.findViewById(R.id.ok).performClick();
		idle();

		assertEquals(EmailMainActivity.class.getName(), nextStarted().getComponent().getClassName());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedService() != null;
			}
		});
		Intent receive = shadowOf(app).getNextStartedService();
		assertEquals(UpdateMessageService.class.getName(), receive.getComponent().getClassName());
		assertEquals(USER, receive.getStringExtra("user_name_flag"));
		assertEquals(0, receive.getIntExtra("load_data_type", -1));
		idle();
		for (Activity screen : new Activity[] { create, type, recv, send, insert }) {
			assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
		}

		List<Account> accounts = Utils.getAccounts(app.getContentResolver());
		assertEquals(1, accounts.size());
		Account account = accounts.get(0);
		assertEquals(USER, account.user_name);
		assertEquals(PASSWORD, account.user_password);
		assertEquals("imap", account.recv_protocol);
		assertEquals(mail.getImap().getPort(), account.recv_port);
		assertEquals(mail.getSmtp().getPort(), account.send_port);
		assertEquals(1, account.is_default_account);
	}

	/** A wrong password fails the receive check: errorpassword is shown and nothing is stored. */
	@Test
	public void wrongPasswordShowsErrorAndStoresNothing() throws Exception {
		CreateAccountActivity create = typeAccount("wrong");
		create.findViewById(R.id.manual_setup).performClick();
		open(AccountTypeActivity.class, nextStarted()).findViewById(R.id.imap).performClick();
		RecvHostSettingActivity recv = open(RecvHostSettingActivity.class, nextStarted());
		type(recv, R.id.edit_host, "127.0.0.1");
		type(recv, R.id.edit_port, String.valueOf(mail.getImap().getPort()));
		recv.findViewById(R.id.next).performClick();

		AlertDialog error = awaitDialog();
		assertEquals(app.getString(R.string.errorpassword), shadowOf(error).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(Utils.isLogin(app.getContentResolver()));
	}

	/** An unknown domain goes to the account type choice; an address already stored is refused. */
	@Test
	public void unknownDomainChoosesTypeAndStoredAddressIsRefused() {
		CreateAccountActivity create = typeAccount(PASSWORD);
		create.findViewById(R.id.next).performClick();
		idle();
		assertEquals(AccountTypeActivity.class.getName(), nextStarted().getComponent().getClassName());

		TestSupport.addAccount(USER, PASSWORD, "imap", mail);
		shadowOf(app).clearNextStartedActivities();
		create = typeAccount(PASSWORD);
		create.findViewById(R.id.next).performClick();
		idle();
		assertEquals(app.getString(R.string.account_exit), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Opens CreateAccountActivity after the first run and types the address and a password. */
	private CreateAccountActivity typeAccount(String password) {
		app.getSharedPreferences("sharePreferences_fmail", Context.MODE_PRIVATE).edit()
				.putBoolean("APP_ISFIRST_RUN", false).commit();
		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		idle();
		type(create, R.id.edit_email, USER);
		type(create, R.id.edit_password, password);
		return create;
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		assertNotNull("no screen started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Types into a field after the screen has settled (its spinners reset the port on their first selection). */
	private static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.setText(text);
		idle();
		assertEquals(text, field.getText().toString());
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	private Intent awaitStarted() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		return nextStarted();
	}

	/** Waits for the dialog a server check ends with (not its progress dialog). */
	private static AlertDialog awaitDialog() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main looper until the condition holds: the screens check servers on AsyncTasks and threads. */
	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 30000000000L;
		while (!condition.call()) {
			assertTrue("timed out", System.nanoTime() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
