/*
 * Drives the mail app's account screens under Robolectric against local GreenMail servers,
 * checking which screen each step starts, what ends up stored and which dialog or toast a failed
 * check shows. setUp gives each test a fresh GreenMail with one user and tearDown stops it;
 * tearDown also restores the JVM default SSLContext if trustAnyCertificate replaced it. Screens
 * are chained by popping the next started intent from the application shadow and building that
 * activity with open. The main looper is idled after each click or edit so posted work runs, and
 * background checks are polled through TestSupport.await via awaitStarted and awaitDialog.
 */
package com.prinotix.tools.finalmail;

import static com.prinotix.tools.finalmail.TestSupport.await;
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
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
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
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Account setup: first run, later starts, and accounts set up through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {
	private static final String USER = "ann@example.org";
	private static final String PASSWORD = "s3cret";

	private Application app;
	private GreenMail mail;
	/**
	 * Set only by trustAnyCertificate; it stays null otherwise, so tearDown restores the default
	 * only when a test swapped it.
	 */
	private SSLContext defaultSsl;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		mail = TestSupport.startMailServer();
		// The login equals the address, so the app authenticates with the address as user name;
		// the wrong-password test fails against this same user.
		mail.setUser(USER, USER, PASSWORD);
	}

	@After
	public void tearDown() {
		mail.stop();
		// Without this restore, the trust-all context would stay the JVM default for later tests
		// in the same process.
		if (defaultSsl != null) {
			SSLContext.setDefault(defaultSsl);
		}
	}

	/** The launcher's activity on a fresh install opens CreateAccountActivity, which shows the welcome once. */
	@Test
	public void firstRunFromLauncher() {
		// Uses the manifest's launcher intent, so open's class check proves StartupPageActivity is
		// the launcher screen.
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		StartupPageActivity start = open(StartupPageActivity.class, launcher);
		assertTrue(start.isFinishing());
		// Started intents come off the queue in order: the start page's intent first, then the
		// welcome screen's.
		CreateAccountActivity create = open(CreateAccountActivity.class, nextStarted());
		EnterPointActivity welcome = open(EnterPointActivity.class, nextStarted());
		welcome.findViewById(R.id.enter_point_start).performClick();
		assertTrue(welcome.isFinishing());

		create.findViewById(R.id.tips_config).performClick();
		open(TipsConfigActivity.class, nextStarted());

		// A second CreateAccountActivity starting nothing is what shows the welcome is not opened
		// again after the first run.
		Robolectric.buildActivity(CreateAccountActivity.class).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Later starts: the start page opens the setup screen while no account is stored, the mail list once one is. */
	@Test
	public void laterStartsFollowTheStoredAccounts() throws Exception {
		// Same preferences file and key the app reads; commit writes synchronously, so the flag is
		// in place before the activity is built.
		app.getSharedPreferences("sharePreferences_fmail", Context.MODE_PRIVATE).edit()
				.putBoolean("APP_ISFIRST_RUN", false).commit();
		Robolectric.buildActivity(StartupPageActivity.class).setup();
		// awaitStarted, not nextStarted, because the start page opens its next screen after a
		// delay.
		assertEquals(CreateAccountActivity.class.getName(), awaitStarted().getComponent().getClassName());

		TestSupport.addAccount(USER, PASSWORD, "imap", mail);
		// Drops anything still queued so the next wait sees only the second start page's intent.
		shadowOf(app).clearNextStartedActivities();
		Robolectric.buildActivity(StartupPageActivity.class).setup();
		assertEquals(EmailMainActivity.class.getName(), awaitStarted().getComponent().getClassName());
	}

	/** A manual IMAP account through the four screens, checked against GreenMail, ends stored and receiving. */
	@Test
	public void manualImapAccountIsStoredAndReceives() throws Exception {
		CreateAccountActivity create = typeAccount(USER, PASSWORD);
		create.findViewById(R.id.manual_setup).performClick();
		AccountTypeActivity type = open(AccountTypeActivity.class, nextStarted());
		type.findViewById(R.id.imap).performClick();
		RecvHostSettingActivity recv = open(RecvHostSettingActivity.class, nextStarted());
		type(recv, R.id.edit_host, "127.0.0.1");
		// GreenMail's IMAP port is assigned per run, so it is read back rather than fixed; type
		// waits for the spinners to settle first.
		type(recv, R.id.edit_port, String.valueOf(mail.getImap().getPort()));
		recv.findViewById(R.id.next).performClick();
		// The receive check runs off the main thread, so the next screen has to be waited for.
		SendHostSettingActivity send = open(SendHostSettingActivity.class, awaitStarted());
		type(send, R.id.edit_host, "127.0.0.1");
		type(send, R.id.edit_port, String.valueOf(mail.getSmtp().getPort()));
		send.findViewById(R.id.next).performClick();
		AccountInsertActivity insert = open(AccountInsertActivity.class, awaitStarted());
		insert.findViewById(R.id.ok).performClick();
		idle();

		assertEquals(EmailMainActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The service starts asynchronously; peek leaves the intent queued for the read below.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedService() != null;
			}
		});
		Intent receive = shadowOf(app).getNextStartedService();
		assertEquals(UpdateMessageService.class.getName(), receive.getComponent().getClassName());
		assertEquals(USER, receive.getStringExtra("user_name_flag"));
		// The default of -1 makes a missing extra fail instead of passing as 0.
		assertEquals(0, receive.getIntExtra("load_data_type", -1));
		// Lets the pending finish calls run before each screen's finishing state is checked.
		idle();
		for (Activity screen : new Activity[] { create, type, recv, send, insert }) {
			assertTrue(screen.getClass().getSimpleName(), screen.isFinishing());
		}

		// Read back through the content resolver, the same store the app writes the account to.
		List<Account> accounts = Utils.getAccounts(app.getContentResolver());
		assertEquals(1, accounts.size());
		Account account = accounts.get(0);
		assertEquals(USER, account.user_name);
		assertEquals(PASSWORD, account.user_password);
		assertEquals("imap", account.recv_protocol);
		assertEquals(mail.getImap().getPort(), account.recv_port);
		assertEquals(mail.getSmtp().getPort(), account.send_port);
		assertEquals(1, account.is_default_account);
		// Guards against the password leaking through logging of the account object.
		assertFalse(account.toString().contains(PASSWORD));
	}

	/** A wrong password fails the receive check: errorpassword is shown and nothing is stored. */
	@Test
	public void wrongPasswordShowsErrorAndStoresNothing() throws Exception {
		CreateAccountActivity create = typeAccount(USER, "wrong");
		create.findViewById(R.id.manual_setup).performClick();
		open(AccountTypeActivity.class, nextStarted()).findViewById(R.id.imap).performClick();
		RecvHostSettingActivity recv = open(RecvHostSettingActivity.class, nextStarted());
		type(recv, R.id.edit_host, "127.0.0.1");
		type(recv, R.id.edit_port, String.valueOf(mail.getImap().getPort()));
		recv.findViewById(R.id.next).performClick();

		// awaitDialog skips the progress dialog shown while the check runs.
		AlertDialog error = awaitDialog();
		assertEquals(app.getString(R.string.errorpassword), shadowOf(error).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		// isLogin false confirms no account was written.
		assertFalse(Utils.isLogin(app.getContentResolver()));
	}

	/** TLS chosen, but GreenMail offers no STARTTLS: the receive and the send checks fail instead of logging in in clear. */
	@Test
	public void tlsNotOfferedFailsTheChecks() throws Exception {
		CreateAccountActivity create = typeAccount(USER, PASSWORD);
		create.findViewById(R.id.manual_setup).performClick();
		open(AccountTypeActivity.class, nextStarted()).findViewById(R.id.imap).performClick();
		RecvHostSettingActivity recv = open(RecvHostSettingActivity.class, nextStarted());
		type(recv, R.id.edit_host, "127.0.0.1");
		((Spinner) recv.findViewById(R.id.spin_security)).setSelection(2);
		// Idling runs the spinner's selection handling, which resets the port, before the port is
		// typed.
		idle();
		type(recv, R.id.edit_port, String.valueOf(mail.getImap().getPort()));
		recv.findViewById(R.id.next).performClick();
		AlertDialog error = awaitDialog();
		assertEquals(app.getString(R.string.connect_error), shadowOf(error).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Dismissed so the later awaitDialog cannot return this dialog, which would still be
		// showing.
		error.dismiss();

		// The receive screen never advanced, so the send screen is opened directly with the extras
		// it would have passed on.
		SendHostSettingActivity send = open(SendHostSettingActivity.class, new Intent(app, SendHostSettingActivity.class)
				.putExtra("mail_address", USER).putExtra("mail_password", PASSWORD).putExtra("mail_type", "imap"));
		type(send, R.id.edit_host, "127.0.0.1");
		((Spinner) send.findViewById(R.id.spin_security)).setSelection(2);
		idle();
		type(send, R.id.edit_port, String.valueOf(mail.getSmtp().getPort()));
		send.findViewById(R.id.next).performClick();
		error = awaitDialog();
		assertEquals(app.getString(R.string.connect_error), shadowOf(error).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * A gmail.com address is checked against its serviceproviders.xml entry (imap.gmail.com:993 and
	 * smtp.gmail.com:465 over SSL; the test hosts file maps them to GreenMail here) and goes straight to
	 * AccountInsertActivity with those settings. Conscrypt off: GreenMail's SSL server needs the JDK's provider.
	 */
	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void knownProviderIsCheckedAndInserted() throws Exception {
		String address = "someone@gmail.com";
		// Ports 993 and 465 match the provider entry, so they must be free on the test machine.
		GreenMail provider = new GreenMail(new ServerSetup[] {
				new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
				new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS) });
		provider.setUser(address, address, "pw");
		provider.start();
		try {
			trustAnyCertificate();
			CreateAccountActivity create = typeAccount(address, "pw");
			// next instead of manual_setup takes the provider lookup path.
			create.findViewById(R.id.next).performClick();
			Intent insert = awaitStarted();
			assertEquals(AccountInsertActivity.class.getName(), insert.getComponent().getClassName());
			assertEquals(address, insert.getStringExtra("mail_address"));
			assertEquals("pw", insert.getStringExtra("mail_password"));
			assertEquals("imap", insert.getStringExtra("mail_type"));
			assertEquals("imap.gmail.com", insert.getStringExtra("mail_recv_host"));
			assertEquals("993", insert.getStringExtra("mail_recv_port"));
			assertEquals("SSL", insert.getStringExtra("mail_recv_Security_type"));
			assertEquals("smtp.gmail.com", insert.getStringExtra("mail_send_host"));
			assertEquals("465", insert.getStringExtra("mail_send_port"));
			assertEquals("SSL", insert.getStringExtra("mail_send_security_type"));
		} finally {
			// Stopped in finally so the fixed ports are released even when an assertion fails.
			provider.stop();
		}
	}

	/** An unknown domain goes to the account type choice; an address already stored is refused. */
	@Test
	public void unknownDomainChoosesTypeAndStoredAddressIsRefused() {
		// USER's domain has no provider entry, so next falls through to the account type choice.
		CreateAccountActivity create = typeAccount(USER, PASSWORD);
		create.findViewById(R.id.next).performClick();
		idle();
		assertEquals(AccountTypeActivity.class.getName(), nextStarted().getComponent().getClassName());

		TestSupport.addAccount(USER, PASSWORD, "imap", mail);
		shadowOf(app).clearNextStartedActivities();
		// A fresh screen is built so the second attempt starts from the same state as the first.
		create = typeAccount(USER, PASSWORD);
		create.findViewById(R.id.next).performClick();
		idle();
		assertEquals(app.getString(R.string.account_exit), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Opens CreateAccountActivity after the first run and types an address and a password. */
	private CreateAccountActivity typeAccount(String address, String password) {
		app.getSharedPreferences("sharePreferences_fmail", Context.MODE_PRIVATE).edit()
				.putBoolean("APP_ISFIRST_RUN", false).commit();
		// setup runs the whole create, start and resume sequence, as a real launch would.
		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		// Idling before typing lets the screen's posted setup finish so it cannot overwrite the
		// typed text.
		idle();
		type(create, R.id.edit_email, address);
		type(create, R.id.edit_password, password);
		return create;
	}

	/** CreateAccountActivity's check uses the JVM's default SSLSocketFactory: let it accept GreenMail's self-signed certificate. */
	private void trustAnyCertificate() throws Exception {
		// Saved before the swap so tearDown can put it back.
		defaultSsl = SSLContext.getDefault();
		SSLContext trusting = SSLContext.getInstance("TLS");
		// A trust manager whose checks never throw, so any server chain, self-signed included, is
		// accepted.
		trusting.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				// An empty issuer list; no client certificate is needed for these servers.
				return new X509Certificate[0];
			}
		} }, null);
		SSLContext.setDefault(trusting);
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// Fails with a clear message when a step started no screen, instead of a
		// NullPointerException on getComponent.
		assertNotNull("no screen started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building the activity from the captured intent hands it the extras the previous screen
		// set.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Types into a field after the screen has settled (its spinners reset the port on their first selection). */
	private static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.setText(text);
		idle();
		// Checks the text survived the idle, in case posted work reset the field.
		assertEquals(text, field.getText().toString());
	}

	private Intent nextStarted() {
		// Pops the intent, so each started screen can be read only once.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for the next started screen; the clock moves on too, as the splash screen starts its next one after a delay. */
	private Intent awaitStarted() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll moves the fake clock 100 ms, so delayed starts come due; without it
				// the splash's delayed start would never run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
				// ProgressDialog is itself an AlertDialog, so it is excluded; isShowing skips a
				// dialog already dismissed.
				return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
			}
		});
		// Read again after the wait, returning the dialog that satisfied the condition.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void idle() {
		// Runs only tasks already due; delayed ones wait for awaitStarted's clock advance.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
