/*
 * Drives UpdateMessageService under Robolectric against a GreenMail server, then checks what it
 * stores in EmailProvider and what it broadcasts. Each test delivers mail on the server and then
 * either adds an account or asks for a refresh. It takes the service intent the app queued with
 * startedService(), runs it with run(), and waits in finish() until the service has stopped itself
 * and sent its end-of-refresh broadcast. A receiver registered in setUp() collects refresh and
 * content broadcasts into received, and broadcasts() renders them as short strings. rows() and
 * readState() render the stored inbox newest first, so a whole run is compared as a list. Because
 * results arrive asynchronously, every wait goes through await(), which polls while idling the
 * main looper.
 */
package com.prinotix.tools.finalmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.preference.ListPreference;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.prinotix.tools.finalmail.activity.GlobalSettingActivity;
import com.prinotix.tools.finalmail.model.Mailbox;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.services.UpdateMessageService;
import com.prinotix.tools.finalmail.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/** Receiving by IMAP and POP3 (UpdateMessageService), started as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMailTest {
	/**
	 * Every GreenMail user gets this password; accounts are added with it unless a test wants the
	 * login to fail.
	 */
	private static final String PASSWORD = "secret";
	/**
	 * These are the actions of the two broadcasts that are recorded: refresh progress and the
	 * per-mail content download.
	 */
	private static final String REFRESH = "android.final.email.refresh";
	private static final String CONTENT = "android.final.email.contentdownload";

	private GreenMail greenMail;
	private Application app;
	/**
	 * The receiver registered in setUp() fills this list, and run() clears it so that each run
	 * starts empty.
	 */
	private final List<Intent> received = new ArrayList<Intent>();

	@Before
	public void setUp() {
		// Each test gets a fresh server, and tearDown() stops it, so users and mail never carry
		// over between tests.
		greenMail = TestSupport.startMailServer();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(REFRESH);
		filter.addAction(CONTENT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	@Test
	public void imapFirstLoadStoresFoldersHeadersAndBodies() throws Exception {
		String user = "first@local.test";
		GreenMailUser mailUser = greenMail.setUser(user, PASSWORD);
		// This adds a second server folder, so the first load must also create a local non-inbox
		// mailbox, listed after INBOX.
		greenMail.getManagers().getImapHostManager().createMailbox(mailUser, "Archive");
		deliver(mailUser, "one", "two", "three");
		long[] uids = inbox(mailUser).getMessageUids();
		// Only the oldest mail, "one", is marked read on the server.
		inbox(mailUser).setFlags(new Flags(Flags.Flag.SEEN), true, uids[0], null, false);

		TestSupport.addAccount(user, PASSWORD, "imap", greenMail);
		finish(run(startedService()));

		List<String> folders = new ArrayList<String>();
		for (Mailbox mailbox : Utils.getMailboxByUserName(app.getContentResolver(), user)) {
			// In this check, type 0 is reported as the inbox and every other type as "other".
			folders.add(mailbox.display_name + ":" + (mailbox.type == 0 ? "inbox" : "other"));
		}
		assertEquals(Arrays.asList("INBOX:inbox", "Archive:other"), folders);
		// The three rows come newest first under index_id DESC, each with isdownload 1 and its
		// body text.
		assertEquals(Arrays.asList(uids[2] + " three 1 body of three", uids[1] + " two 1 body of two",
				uids[0] + " one 1 body of one"), rows(user));
		// is_read follows \Seen, and fetching the bodies leaves unread mail unread on the server
		assertEquals(Arrays.asList("three 0 false", "two 0 false", "one 1 true"), readState(mailUser));
		// The header phase ends (success, 3 new) before any body arrives; the bodies then follow
		// newest first, with one content broadcast per uid.
		assertEquals(Arrays.asList("progressbar 1", "progressbar 0 success 3", "content " + uids[2],
				"content " + uids[1], "content " + uids[0]), broadcasts());
	}

	@Test
	public void imapRefreshAddsOnlyNewMailAndDropsMailGoneFromServer() throws Exception {
		// The other account's single mail gets a uid equal to this account's old[0], so dropping
		// old[0] later must touch only this user's rows.
		String other = "other@local.test";
		deliver(greenMail.setUser(other, PASSWORD), "other");
		TestSupport.addAccount(other, PASSWORD, "imap", greenMail);
		finish(run(startedService()));
		String user = "refresh@local.test";
		GreenMailUser mailUser = greenMail.setUser(user, PASSWORD);
		deliver(mailUser, "one", "two", "three");
		TestSupport.addAccount(user, PASSWORD, "imap", greenMail);
		finish(run(startedService()));
		// Expunging old[0] and delivering two mails leaves the uids as [old[1], old[2], four,
		// five].
		long[] old = inbox(mailUser).getMessageUids();
		remove(mailUser, old[0]);
		deliver(mailUser, "four", "five");

		// Type 2 on folder 0 is the refresh; folder 0 is what rows() reads as the inbox.
		Utils.startUpdateService(app, 2, user, 0);
		finish(run(startedService()));

		long[] uids = inbox(mailUser).getMessageUids();
		// The new mails four and five are added, "one" is gone, and "two" and "three" keep their
		// rows.
		assertEquals(Arrays.asList(uids[3] + " five 1 body of five", uids[2] + " four 1 body of four",
				old[2] + " three 1 body of three", old[1] + " two 1 body of two"), rows(user));
		// Only the 2 new mails count toward the total, and only they get their bodies fetched.
		assertEquals(Arrays.asList("progressbar 1", "progressbar 0 success 2", "content " + uids[3],
				"content " + uids[2]), broadcasts());
		// the other account's mail with the same uid as the dropped one stays
		assertEquals(Arrays.asList(old[0] + " other 1 body of other"), rows(other));
	}

	@Test
	public void imapRefreshFetchesExactly25NewMails() throws Exception {
		String user = "many@local.test";
		GreenMailUser mailUser = greenMail.setUser(user, PASSWORD);
		deliver(mailUser, "m0");
		TestSupport.addAccount(user, PASSWORD, "imap", greenMail);
		finish(run(startedService()));
		// 25 new mails arrive on top of the one already stored; the refresh must take all of them,
		// giving 26 rows.
		deliver(mailUser, subjects(25));

		Utils.startUpdateService(app, 2, user, 0);
		finish(run(startedService()));

		assertEquals(26, rows(user).size());
	}

	@Test
	public void imapLoadMoreFetchesTheOlderMail() throws Exception {
		String user = "more@local.test";
		GreenMailUser mailUser = greenMail.setUser(user, PASSWORD);
		deliver(mailUser, subjects(27));
		TestSupport.addAccount(user, PASSWORD, "imap", greenMail);
		finish(run(startedService()));
		// The first load stops at 25 of the 27 mails.
		assertEquals(25, rows(user).size());

		Utils.startUpdateService(app, 1, user, 0);
		finish(run(startedService()));

		List<String> rows = rows(user);
		assertEquals(27, rows.size());
		// The spaces around the subject keep " m2 1 " from matching m27 or m21. The two older
		// mails, m2 and m1, now sort last.
		assertTrue(rows.get(0), rows.get(0).contains(" m27 1 "));
		assertTrue(rows.get(25), rows.get(25).contains(" m2 1 "));
		assertTrue(rows.get(26), rows.get(26).contains(" m1 1 "));
	}

	@Test
	public void pop3LoadsByUidlSkipsDeletedMailsAndRefreshes() throws Exception {
		String user = "pop@local.test";
		GreenMailUser mailUser = greenMail.setUser(user, PASSWORD);
		deliver(mailUser, "gone", "one", "two", "three");
		// "gone" is expunged, so uids becomes [one, two, three].
		remove(mailUser, inbox(mailUser).getMessageUids()[0]);
		long[] uids = inbox(mailUser).getMessageUids();
		// This lists uids[1] ("two") under the user in "deletedMails", so the load must skip that
		// mail now and on later refreshes.
		app.getSharedPreferences("deletedMails", Context.MODE_PRIVATE).edit().putString(user, "77," + uids[1])
				.commit();

		TestSupport.addAccount(user, PASSWORD, "pop3", greenMail);
		finish(run(startedService()));

		assertEquals(Arrays.asList(uids[2] + " three 1 body of three", uids[0] + " one 1 body of one"), rows(user));
		// Unlike IMAP, POP3 content broadcasts carry the type "pop3" and come oldest first:
		// uids[0], then uids[2].
		assertEquals(Arrays.asList("progressbar 1", "progressbar 0 success 2", "content pop3 " + uids[0],
				"content pop3 " + uids[2]), broadcasts());

		deliver(mailUser, "four");
		Utils.startUpdateService(app, 2, user, 0);
		finish(run(startedService()));

		// The server holds one, two, three and four, so index 3 is the new mail; "two" stays
		// skipped.
		long newUid = inbox(mailUser).getMessageUids()[3];
		assertEquals(Arrays.asList(newUid + " four 1 body of four", uids[2] + " three 1 body of three",
				uids[0] + " one 1 body of one"), rows(user));
	}

	@Test
	public void wrongPasswordEndsWithError() throws Exception {
		String user = "wrong@local.test";
		deliver(greenMail.setUser(user, PASSWORD), "one");

		// The server knows the user only with PASSWORD, so this login fails: no rows are stored,
		// and the end broadcast reports error with 0 new.
		TestSupport.addAccount(user, "not-" + PASSWORD, "imap", greenMail);
		finish(run(startedService()));

		assertEquals(Arrays.asList("progressbar 1", "progressbar 0 error 0"), broadcasts());
		assertEquals(0, rows(user).size());
	}

	@Test
	public void tlsAccountOnServerWithoutStarttlsEndsWithError() throws Exception {
		String user = "tls@local.test";
		deliver(greenMail.setUser(user, PASSWORD), "one");
		TestSupport.addAccount(user, PASSWORD, "imap", greenMail);
		ContentValues tls = new ContentValues();
		// The stored account row is changed after it was added, so the service run reads the new
		// setting.
		tls.put("recv_security_type", 2);
		app.getContentResolver().update(EmailProvider.ACCOUNTCONTENT_URI, tls, "user_name=?", new String[] { user });

		finish(run(startedService()));

		// GreenMail offers no STARTTLS: the account's TLS setting must not fall back to plain text
		assertEquals(Arrays.asList("progressbar 1", "progressbar 0 error 0"), broadcasts());
		assertEquals(0, rows(user).size());
	}

	@Test
	public void folderWithoutLocalMailboxEndsWithError() throws Exception {
		String user = "nofolder@local.test";
		deliver(greenMail.setUser(user, PASSWORD), "one");
		TestSupport.addAccount(user, PASSWORD, "imap", greenMail);
		finish(run(startedService()));

		// Folder 7 has no local mailbox for this account, so the run must end with error and 0
		// new.
		Utils.startUpdateService(app, 0, user, 7);
		finish(run(startedService()));

		assertEquals(Arrays.asList("progressbar 1", "progressbar 0 error 0"), broadcasts());
	}

	@Test
	public void refreshKeepsItsModeWhenAnotherAccountStartsLoadMore() throws Exception {
		String user = "mode@local.test";
		GreenMailUser mailUser = greenMail.setUser(user, PASSWORD);
		deliver(mailUser, "one");
		TestSupport.addAccount(user, PASSWORD, "imap", greenMail);
		finish(run(startedService()));
		String other = "mode2@local.test";
		deliver(greenMail.setUser(other, PASSWORD), "other");
		TestSupport.addAccount(other, PASSWORD, "imap", greenMail);
		finish(run(startedService()));
		deliver(mailUser, "two");

		Utils.startUpdateService(app, 2, user, 0);
		UpdateMessageService service = run(startedService());
		// While the refresh for user is running, a load-more start for the other account is handed
		// to the same service instance with start id 2.
		Utils.startUpdateService(app, 1, other, 0);
		service.onStart(startedService(), 2);

		// run() cleared received only once, so the list holds the broadcasts of both starts.
		final String two = "content " + inbox(mailUser).getMessageUids()[1];
		await(() -> broadcasts().contains(two) && broadcasts().toString().contains("progressbar 0"));
		long[] uids = inbox(mailUser).getMessageUids();
		// The refresh still fetched "two" despite the load-more start in between.
		assertEquals(Arrays.asList(uids[1] + " two 1 body of two", uids[0] + " one 1 body of one"), rows(user));
	}

	@Test
	public void updateIntervalArmsAutoRefreshThatNotifiesNewMail() throws Exception {
		String user = "auto@local.test";
		GreenMailUser mailUser = greenMail.setUser(user, PASSWORD);
		deliver(mailUser, "one");
		TestSupport.addAccount(user, PASSWORD, "imap", greenMail);
		finish(run(startedService()));
		deliver(mailUser, "two");

		ListPreference interval = intervalPreference(user);
		// The value "0" arms exactly one repeating alarm of 2 * 60 * 1000 = 120000 ms.
		interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "0");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(2 * 60 * 1000L, alarm.interval);
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// This gives every source a default MediaInfo so the shadow player can take the sound, and
		// it records each player created.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Firing the alarm queues a service start of type 3 for this user.
		alarms.fireAlarm(alarm);
		Intent started = startedService();
		assertEquals(3, started.getIntExtra("load_data_type", -1));
		assertEquals(user, started.getStringExtra("user_name_flag"));
		// This calls run() without finish(), because the end condition for type 3 is checked in
		// the wait below.
		run(started);
		// type 3 ends the refresh twice: after the headers and after the bodies
		await(() -> broadcasts().lastIndexOf("progressbar 0 success 1") == 3);

		// There is one notification for one new mail, and one started player playing
		// R.raw.wireless.
		List<Notification> notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals(app.getString(R.string.newemail, 1),
				notifications.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, players.size());
		assertEquals(R.raw.wireless, players.get(0).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		long[] uids = inbox(mailUser).getMessageUids();
		assertEquals(Arrays.asList(uids[1] + " two 1 body of two", uids[0] + " one 1 body of one"), rows(user));

		// The value "9" cancels the alarm, leaving none scheduled.
		interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "9");
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	/* ---------------- helpers ---------------- */

	private ListPreference intervalPreference(String user) {
		Intent intent = new Intent(app, GlobalSettingActivity.class).putExtra("send_account_username", user);
		GlobalSettingActivity settings = Robolectric.buildActivity(GlobalSettingActivity.class, intent).setup().get();
		// Idling runs the work the screen posted, so its preferences exist before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		ListPreference preference = (ListPreference) settings.findPreference(app.getString(R.string.key_update_interval));
		assertNotNull(preference);
		return preference;
	}

	/**
	 * Each sent date is one minute after the previous one, starting at now plus one minute. For
	 * example, "one", "two", "three" get +1, +2 and +3 minutes, so later subjects are newer.
	 */
	private static void deliver(GreenMailUser user, String... subjects) throws Exception {
		long time = System.currentTimeMillis();
		for (String subject : subjects) {
			// A null session is enough because the message is only built and handed to GreenMail.
			MimeMessage message = new MimeMessage((javax.mail.Session) null);
			message.setFrom("ann@local.test");
			message.setRecipients(Message.RecipientType.TO, user.getEmail());
			message.setSubject(subject);
			message.setText("body of " + subject);
			message.setSentDate(new Date(time += 60000));
			// saveChanges() brings the headers in line with the content before delivery.
			message.saveChanges();
			user.deliver(message);
		}
	}

	/** "m1" to "mN". */
	private static String[] subjects(int n) {
		String[] subjects = new String[n];
		for (int i = 0; i < n; i++) {
			subjects[i] = "m" + (i + 1);
		}
		return subjects;
	}

	/**
	 * This is the server-side INBOX; the POP3 test also reads uids and removes mail through it.
	 */
	private MailFolder inbox(GreenMailUser user) throws Exception {
		return greenMail.getManagers().getImapHostManager().getInbox(user);
	}

	/** Removes one message from the server, as another client deleting it would. */
	private void remove(GreenMailUser user, long uid) throws Exception {
		MailFolder inbox = inbox(user);
		// After the flag and the expunge, the remaining mails keep their uids, so the positions in
		// getMessageUids() after the removed one shift down by one.
		inbox.setFlags(new Flags(Flags.Flag.DELETED), true, uid, null, false);
		inbox.expunge();
	}

	/** The service intent the app started last; the account screens start it on a thread. */
	private Intent startedService() throws Exception {
		// A one-element holder lets the lambda return the intent. getNextStartedService() takes
		// the intent off the queue, so each call yields the next start.
		final Intent[] next = new Intent[1];
		await(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
		return next[0];
	}

	/** Runs the service for this intent; broadcasts() then lists only what this run sends. */
	private UpdateMessageService run(Intent intent) {
		assertEquals(UpdateMessageService.class.getName(), intent.getComponent().getClassName());
		received.clear();
		// No flags and start id 1; a later start on the same instance uses a higher id, as
		// onStart(..., 2) does.
		return Robolectric.buildService(UpdateMessageService.class, intent).create().startCommand(0, 1).get();
	}

	/** Waits until the service's worker has stopped it and sent the end of the refresh. */
	private void finish(final UpdateMessageService service) throws Exception {
		// Both conditions are needed, so the assertions see a service that has stopped and has
		// reported its result.
		await(() -> shadowOf(service).isStoppedBySelf() && broadcasts().toString().contains("progressbar 0"));
	}

	private void await(BooleanSupplier done) throws Exception {
		// The wait fails after 120 seconds and includes the broadcasts received so far in the
		// message.
		long end = System.currentTimeMillis() + 120000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!done.getAsBoolean()) {
			assertTrue("timed out; broadcasts: " + broadcasts(), System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the condition holds, another 100 ms and one more idle let work that follows it land
		// before the asserts.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user's inbox rows, newest first: "uid subject isdownload text". */
	private List<String> rows(String user) {
		List<String> rows = new ArrayList<String>();
		// Only inbox rows (fold_id=0) are read, newest first; the text is trimmed, so trailing
		// whitespace in the stored body does not matter.
		Cursor c = app.getContentResolver().query(EmailProvider.MESSAGECONTENT_URI,
				new String[] { "uid", "subject", "isdownload", "text_content" }, "user_name=? and fold_id=0",
				new String[] { user }, "index_id DESC");
		while (c.moveToNext()) {
			rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getString(3).trim());
		}
		c.close();
		return rows;
	}

	/** Per inbox row, newest first: "subject is_read seen-on-server". */
	private List<String> readState(GreenMailUser user) throws Exception {
		MailFolder inbox = inbox(user);
		List<String> list = new ArrayList<String>();
		Cursor c = app.getContentResolver().query(EmailProvider.MESSAGECONTENT_URI,
				new String[] { "uid", "subject", "is_read" }, "user_name=? and fold_id=0",
				new String[] { user.getEmail() }, "index_id DESC");
		while (c.moveToNext()) {
			// The flag comes from the server's copy of each row's uid, not from the database.
			boolean seen = inbox.getMessage(c.getLong(0)).getFlags().contains(Flags.Flag.SEEN);
			list.add(c.getString(1) + " " + c.getInt(2) + " " + seen);
		}
		c.close();
		return list;
	}

	/** The refresh and content broadcasts received, in order. */
	private List<String> broadcasts() {
		List<String> list = new ArrayList<String>();
		for (Intent intent : received) {
			// IMAP content broadcasts carry no content_receserver_type and render as "content
			// <uid>"; POP3 ones render as "content pop3 <uid>".
			if (CONTENT.equals(intent.getAction())) {
				// The extra is read as an Object, so the uid prints the same whatever type it was
				// stored as.
				Object uid = intent.getExtras().get("content_uid");
				String type = intent.getStringExtra("content_receserver_type");
				list.add("content " + (type == null ? "" : type + " ") + uid);
			} else if ("progressbar".equals(intent.getStringExtra("refreshtype"))) {
				int state = intent.getIntExtra("refreshstate", -1);
				// State 1 is the start. Any other state renders with its result and new-mail
				// count, such as "progressbar 0 success 3", and a missing count shows as -1.
				list.add(state == 1 ? "progressbar 1" : "progressbar " + state + " "
						+ intent.getStringExtra("refresh_result") + " " + intent.getIntExtra("refresh_new_count", -1));
			}
		}
		return list;
	}
}
