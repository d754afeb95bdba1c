package com.prinotix.tools.finalmail;

import static com.prinotix.tools.finalmail.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prinotix.tools.finalmail.activity.AccountInsertActivity;
import com.prinotix.tools.finalmail.activity.AccountSetupExchange;
import com.prinotix.tools.finalmail.activity.AccountTypeActivity;
import com.prinotix.tools.finalmail.activity.CreateMailActivity;
import com.prinotix.tools.finalmail.activity.DeleteStatusActivity;
import com.prinotix.tools.finalmail.activity.DetailMailActivity;
import com.prinotix.tools.finalmail.exchange.adapter.EmailSyncAdapter;
import com.prinotix.tools.finalmail.exchange.mail.Serializer;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.services.ExchangeReceiveService;
import com.prinotix.tools.finalmail.services.ExchangeSendService;
import com.prinotix.tools.finalmail.services.SyncReadExchangeService;
import com.prinotix.tools.finalmail.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import easserver.EasServer;

/** Exchange ActiveSync against the stand-in server on 127.0.0.1 port 80: setup, receive, local changes, send, attachments. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
	/**
	 * USER is the account address the app stores, while the server knows the user as LOGIN.
	 */
	private static final String USER = "bob@example.com";
	/** The server user: AccountSetupExchange logs in as "example.com\bob" and the server compares the part after '\'. */
	private static final String LOGIN = "bob";
	/**
	 * The bytes of this attachment are delivered as report.pdf and must come back unchanged after
	 * download.
	 */
	private static final String PASSWORD = "secret";
	private static final byte[] REPORT = "%PDF-1.4 quarterly figures\n".getBytes();

	/**
	 * A new server is started in each setUp and stopped in tearDown, so mailboxes never carry
	 * over.
	 */
	private EasServer server;
	/**
	 * Every refresh broadcast is kept for the whole test, whatever its type. count() and
	 * lastRefresh() scan this list.
	 */
	private final List<Intent> refreshes = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		server = new EasServer("127.0.0.1", 80);
		server.addUser(LOGIN, PASSWORD);
		server.start();
		// Mounted storage is needed for the shared files and the download folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshes.add(intent);
			}
		}, new IntentFilter("android.final.email.refresh"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void setupChecksPasswordWithServerAndStartsSync() throws Exception {
		// The wrong password is rejected by the server: an errorpassword dialog appears and no
		// account screen opens. The same setup screen is then retried.
		AccountSetupExchange setup = openExchangeSetup("wrong");
		AccountInsertActivity insert = checkSettings(setup, "wrong");
		assertNull(insert);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.errorpassword), shadowOf(dialog).getMessage().toString());
		dialog.dismiss();

		insert = checkSettings(setup, PASSWORD);
		assertNotNull(insert);
		insert.findViewById(R.id.ok).performClick();
		// The sync is expected to be the first service started after confirming the account, with
		// exchange_sync_flag 0.
		Intent sync = shadowOf(app()).getNextStartedService();
		assertEquals(ExchangeReceiveService.class.getName(), sync.getComponent().getClassName());
		assertEquals(USER, sync.getStringExtra("user_name_flag"));
		assertEquals(0, sync.getIntExtra("exchange_sync_flag", -1));
		ContentValues account = query(EmailProvider.ACCOUNTCONTENT_URI, "user_name=?", USER).get(0);
		assertEquals("exchange", account.getAsString("recv_protocol"));
		assertEquals("127.0.0.1", account.getAsString("recv_host"));
		// The domain column keeps the user name exactly as typed, domain and backslash included.
		assertEquals("example.com\\bob", account.getAsString("mail_domain"));
		// The password is compared through Utils.getAccountByUserName rather than the raw row.
		assertEquals(PASSWORD, Utils.getAccountByUserName(resolver(), USER).user_password);
	}

	@Test
	public void firstSyncStoresMailsWithBodiesAndAttachments() throws Exception {
		Intent sync = setUpAccount();
		deliverThree();
		runSync(sync);

		assertEquals(3, query(EmailProvider.MESSAGECONTENT_URI, "user_name=?", USER).size());
		ContentValues plain = mail("Plain hello");
		// The plain mail's text is stored without markup, with sender and recipient lists copied
		// from the headers.
		assertEquals("Hello Bob", plain.getAsString("text_content").trim());
		assertTrue(plain.getAsString("message_from").contains("ann@example.org"));
		assertTrue(plain.getAsString("to_list").contains(USER));
		// is_read follows the server's flag: deliverThree marks the plain mail read, and the HTML
		// mail stays unread.
		assertEquals(1, (int) plain.getAsInteger("is_read"));
		assertEquals(1, (int) plain.getAsInteger("isdownload"));
		// The time column is expected as year-month-day hours:minutes, with no seconds.
		assertTrue(plain.getAsString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		ContentValues html = mail("Html news");
		assertTrue(html.getAsString("html_content").contains("<b>news</b>"));
		assertEquals(0, (int) html.getAsInteger("is_read"));
		ContentValues attached = mail("Quarterly report");
		assertEquals(1, (int) attached.getAsInteger("is_contain_attachment"));
		// The attachment name is followed by a size in parentheses, and attach_location records
		// where to fetch it later.
		assertTrue(attached.getAsString("attachment_name").startsWith("report.pdf("));
		assertNotNull(attached.getAsString("attach_location"));
		assertEquals(attached.getAsString("sync_server_id"), attached.getAsString("uid"));
	}

	@Test
	public void firstSyncReadsEas25Shapes() throws Exception {
		Intent sync = setUpAccount();
		ContentValues version = new ContentValues();
		// Setting exchange_version to 2.5 before the first sync makes this sync use the 2.5
		// message shapes.
		version.put("exchange_version", 2.5);
		resolver().update(EmailProvider.ACCOUNTCONTENT_URI, version, "user_name=?", new String[] { USER });
		String[] ids = deliverThree();
		runSync(sync);

		assertEquals(3, query(EmailProvider.MESSAGECONTENT_URI, "user_name=?", USER).size());
		assertEquals("Hello Bob", mail("Plain hello").getAsString("text_content").trim());
		// For the HTML mail, text_content holds the text with its tags removed.
		assertEquals("Big news", mail("Html news").getAsString("text_content").trim());
		ContentValues attached = mail("Quarterly report");
		assertTrue(attached.getAsString("attachment_name").startsWith("report.pdf("));
		// attach_location starts with the mail's server id and a colon.
		assertTrue(attached.getAsString("attach_location").startsWith(ids[2] + ":"));
	}

	@Test
	public void syncRepeatsWhileServerHasMore() throws Exception {
		Intent sync = setUpAccount();
		// All 30 mails must be stored after one runSync, which waits for a single stop broadcast,
		// so any follow-up rounds must happen within that one service start.
		for (int i = 0; i < 30; i++) {
			server.deliver(LOGIN, mime("Batch " + i, "Mail " + i, null, null));
		}
		runSync(sync);

		assertEquals(30, query(EmailProvider.MESSAGECONTENT_URI, "user_name=?", USER).size());
	}

	@Test
	public void localReadAndDeleteReachServerAndServerChangesReachApp() throws Exception {
		Intent sync = setUpAccount();
		String[] ids = deliverThree();
		runSync(sync);

		// Opening the mail marks it read and queues a change row with its server id; the test
		// waits until that row exists.
		openMail(mail("Html news"));
		await(() -> !query(EmailProvider.UPDATE_MESSAGE_CONTENT_URI, "sync_server_id=?", ids[1]).isEmpty());
		Intent delete = new Intent(app(), DeleteStatusActivity.class);
		// DeleteStatusActivity takes the row ids in dul_ids; confirming its dialog queues a
		// fold_id 3 row for the deleted mail.
		delete.putIntegerArrayListExtra("dul_ids", new ArrayList<Integer>(Arrays.asList(mail("Quarterly report").getAsInteger("_id"))));
		delete.putExtra("dul_show_type", 0);
		Robolectric.buildActivity(DeleteStatusActivity.class, delete).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> !query(EmailProvider.UPDATE_MESSAGE_CONTENT_URI, "sync_server_id=? and fold_id=3", ids[2]).isEmpty());
		// A server-side change made before the sync must come down while the local changes go up.
		server.setRead(LOGIN, ids[0], false);
		runSync(sync);

		assertTrue(serverMail(ids[1]).isRead());
		assertNull(serverMail(ids[2]));
		assertEquals(ids[2], server.deletedItems(LOGIN).get(0).serverId());
		assertEquals(0, (int) mail("Plain hello").getAsInteger("is_read"));
		// After the sync nothing is left queued for this account.
		assertTrue(query(EmailProvider.UPDATE_MESSAGE_CONTENT_URI, "user_name=?", USER).isEmpty());

		server.delete(LOGIN, ids[0]);
		runSync(sync);
		// A mail deleted on the server disappears locally on the next sync.
		assertNull(mail("Plain hello"));
	}

	@Test
	public void serverChangesReachOnlyTheirOwnAccount() throws Exception {
		Intent sync = setUpAccount();
		String carol = "carol@example.com";
		// The second user is added to the server under the full address and gets its own account
		// and sync intent.
		server.addUser(carol, PASSWORD);
		TestSupport.addAccount(carol, PASSWORD, "exchange", null);
		Intent carolSync = shadowOf(app()).getNextStartedService();
		String plan = server.deliver(LOGIN, mime("Floor plan", "Rooms", null, null));
		String memo = server.deliver(LOGIN, mime("Memo", "Notes", null, null));
		server.deliver(carol, mime("Garden plan", "Beds", null, null));
		server.deliver(carol, mime("Recipe", "Soup", null, null));
		runSync(carolSync);
		runSync(sync);
		// both users' mails have the same server ids
		server.delete(LOGIN, plan);
		server.setRead(LOGIN, memo, true);
		runSync(sync);

		assertNull(mail("Floor plan"));
		assertEquals(1, (int) mail("Memo").getAsInteger("is_read"));
		// Deleting or marking mails of the first user must not touch the second user's rows, even
		// with equal server ids: both of its mails stay unread.
		assertEquals(2, query(EmailProvider.MESSAGECONTENT_URI, "user_name=? and is_read=0", carol).size());
	}

	@Test
	public void deleteInReadingScreenReachesServerForDeletedMailAndMarksNextRead() throws Exception {
		Intent sync = setUpAccount();
		String budget = server.deliver(LOGIN, mime("Budget review", "Figures", null, null));
		String floor = server.deliver(LOGIN, mime("Floor plan", "Rooms", null, null));
		runSync(sync);
		int floorId = mail("Floor plan").getAsInteger("_id");
		Intent intent = new Intent(app(), DetailMailActivity.class);
		intent.putExtra("_id", floorId);
		// The array lists the mail shown first and then the other mail, so deleting the first
		// moves the screen to the second.
		intent.putExtra("_id_array", new int[] { floorId, mail("Budget review").getAsInteger("_id") });
		DetailMailActivity detail = Robolectric.buildActivity(DetailMailActivity.class, intent).setup().get();
		TextView title = (TextView) detail.findViewById(R.id.detail_mail_title);
		await(() -> "Floor plan".equals(title.getText().toString()));
		// Showing the first mail queues its read change before the delete is tapped.
		await(() -> !query(EmailProvider.UPDATE_MESSAGE_CONTENT_URI, "sync_server_id=?", floor).isEmpty());

		detail.findViewById(R.id.detail_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the dialog posts the click: run the main thread only up to it, so that, as on a phone,
		// the worker threads it starts get ahead of the main thread showing the next mail
		while (mail("Floor plan") != null) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// A fixed pause gives the started worker threads time to run.
		Thread.sleep(500);
		await(() -> "Budget review".equals(title.getText().toString()));
		// Both changes must be queued before the sync: the delete for the removed mail and the
		// read mark for the mail now shown.
		await(() -> !query(EmailProvider.UPDATE_MESSAGE_CONTENT_URI, "sync_server_id=? and fold_id=3", floor).isEmpty()
				&& !query(EmailProvider.UPDATE_MESSAGE_CONTENT_URI, "sync_server_id=?", budget).isEmpty());
		runSync(sync);

		assertNull(serverMail(floor));
		assertEquals(floor, server.deletedItems(LOGIN).get(0).serverId());
		// The server must hold the deletion and the read flag of the mail shown next.
		assertTrue(serverMail(budget).isRead());
	}

	@Test
	public void changesQueuedWhileSyncRoundTripRunsAreKept() throws Exception {
		Intent sync = setUpAccount();
		String[] ids = deliverThree();
		runSync(sync);
		MessageItem html = new MessageItem();
		html.mServerId = ids[1];
		html.is_read = true;
		// Fold argument 0 queues a read change. The fold 3 rows added below are the deletions that
		// the other tests wait for.
		Utils.insertMessage(resolver(), EmailProvider.UPDATE_MESSAGE_CONTENT_URI, html, 0, USER);
		EmailSyncAdapter adapter = new EmailSyncAdapter(app(), Utils.getAccountByUserName(resolver(), USER));
		// The adapter serializes the pending changes here, before any server answer arrives.
		adapter.sendLocalChanges(new Serializer());
		// before the server answers, the mail just read is deleted, and so is another one
		Utils.insertMessage(resolver(), EmailProvider.UPDATE_MESSAGE_CONTENT_URI, html, 3, USER);
		MessageItem report = new MessageItem();
		report.mServerId = ids[2];
		Utils.insertMessage(resolver(), EmailProvider.UPDATE_MESSAGE_CONTENT_URI, report, 3, USER);
		// cleanup must keep the two deletions queued after sendLocalChanges; only changes already
		// sent may be removed.
		adapter.cleanup();

		assertEquals(2, query(EmailProvider.UPDATE_MESSAGE_CONTENT_URI, "user_name=? and fold_id=3", USER).size());
	}

	@Test
	public void badSyncKeyStartsOverWithoutDuplicates() throws Exception {
		Intent sync = setUpAccount();
		deliverThree();
		runSync(sync);
		ContentValues key = new ContentValues();
		// "stale-1" replaces the stored key with one the server does not know, forcing the next
		// sync to start over.
		key.put("sync_key", "stale-1");
		resolver().update(EmailProvider.ACCOUNTCONTENT_URI, key, "user_name=?", new String[] { USER });
		server.deliver(LOGIN, mime("Late news", "Still here", null, null));
		runSync(sync);

		// Four rows: the three earlier mails are not stored twice, and the new one arrives.
		assertEquals(4, query(EmailProvider.MESSAGECONTENT_URI, "user_name=?", USER).size());
		assertNotNull(mail("Late news"));
		String newKey = query(EmailProvider.ACCOUNTCONTENT_URI, "user_name=?", USER).get(0).getAsString("sync_key");
		// The stored key must be a fresh one, neither the stale value nor "0".
		assertFalse("stale-1".equals(newKey) || "0".equals(newKey));
	}

	@Test
	public void sentMailWithAttachmentArrivesOnNextSync() throws Exception {
		Intent sync = setUpAccount();
		File file = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		Files.write(file.toPath(), "meeting notes".getBytes());
		// The share addresses USER, so the sent mail comes back to the same inbox.
		compose("To myself", file);
		runSend();

		assertEquals(1, lastRefresh("refreshsend").getIntExtra("sendtype", -1));
		// A successful send moves the local row to fold 1, and the server records it as sent.
		assertEquals(1, (int) mail("To myself").getAsInteger("fold_id"));
		assertEquals("To myself", server.sent(LOGIN).get(0).getSubject());
		runSync(sync);
		// The next sync brings the delivered copy into fold 0 with the body text and the
		// attachment.
		List<ContentValues> inbox = query(EmailProvider.MESSAGECONTENT_URI, "subject=? and fold_id=0", "To myself");
		assertEquals(1, inbox.size());
		assertTrue(inbox.get(0).getAsString("html_content").contains("Greetings"));
		assertTrue(inbox.get(0).getAsString("attachment_name").startsWith("notes.txt("));
	}

	@Test
	public void sendRejectedWithUnauthorizedBroadcastsFailure() throws Exception {
		setUpAccount();
		// The server user is given a new password, so the stored one no longer matches.
		server.addUser(LOGIN, "changed");
		compose("Not sent", null);
		runSend();

		Intent failed = lastRefresh("refreshsend");
		assertEquals(2, failed.getIntExtra("sendtype", -1));
		assertEquals("exchange", failed.getStringExtra("send_mail_type"));
		// On failure the row stays in fold 2 and the broadcast names the exchange send path.
		assertEquals(2, (int) mail("Not sent").getAsInteger("fold_id"));
		assertTrue(server.sent(LOGIN).isEmpty());
	}

	@Test
	public void secondSendWhileFirstRunsSendsBothMails() throws Exception {
		setUpAccount();
		compose("First", null);
		compose("Second", null);
		// The two shares queued two ExchangeSendService starts, taken here in order.
		Intent first = shadowOf(app()).getNextStartedService();
		Intent second = shadowOf(app()).getNextStartedService();
		ServiceController<ExchangeSendService> send = Robolectric.buildService(ExchangeSendService.class, first).create();
		// the stand-in answers nothing while the test holds it, so the first send is still running
		synchronized (server) {
			send.startCommand(0, 1);
			send.withIntent(second).startCommand(0, 2);
		}
		await(() -> count("refreshsend", "sendtype", 1) == 2);

		assertEquals(1, (int) mail("First").getAsInteger("fold_id"));
		assertEquals(1, (int) mail("Second").getAsInteger("fold_id"));
	}

	@Test
	public void readSyncAlarmStartsReceiveService() throws Exception {
		// No account is needed; starting this service schedules an alarm.
		Robolectric.buildService(SyncReadExchangeService.class, SyncReadExchangeService.getIntent(app())).create().startCommand(0, 1);
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);

		// The alarm's PendingIntent must start ExchangeReceiveService as a service.
		PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
		assertTrue(shadowOf(alarm).isServiceIntent());
		assertEquals(ExchangeReceiveService.class.getName(), shadowOf(alarm).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void attachmentDownloadsByReference() throws Exception {
		Intent sync = setUpAccount();
		deliverThree();
		runSync(sync);

		DetailMailActivity detail = openMail(mail("Quarterly report"));
		ViewGroup attachments = (ViewGroup) detail.findViewById(R.id.show_attachment);
		// The test waits for more than one child and uses the one at index 1 for the attachment.
		await(() -> attachments.getChildCount() > 1);
		attachments.getChildAt(1).findViewById(R.id.download_attach).performClick();
		// The download is confirmed in a dialog, and the open button becomes visible and enabled
		// only once the file is saved.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View open = attachments.getChildAt(1).findViewById(R.id.open_attach);
		await(() -> open.getVisibility() == View.VISIBLE && open.isEnabled());

		// The file is saved under its plain name in FinalMail/download and must match REPORT byte
		// for byte.
		File saved = new File(Environment.getExternalStorageDirectory(), "FinalMail/download/report.pdf");
		assertArrayEquals(REPORT, Files.readAllBytes(saved.toPath()));
	}

	// ---- driving the app

	/** CreateAccountActivity's manual setup opens AccountTypeActivity; its Exchange button opens the Exchange screen. */
	private static AccountSetupExchange openExchangeSetup(String password) {
		// The address and password arrive as extras, as from the manual setup; the web_dav button
		// leads to AccountSetupExchange.
		Intent intent = new Intent(app(), AccountTypeActivity.class);
		intent.putExtra("mail_address", USER);
		intent.putExtra("mail_password", password);
		AccountTypeActivity type = Robolectric.buildActivity(AccountTypeActivity.class, intent).setup().get();
		type.findViewById(R.id.web_dav).performClick();
		Intent next = shadowOf(type).getNextStartedActivity();
		AccountSetupExchange setup = Robolectric.buildActivity(AccountSetupExchange.class, next).setup().get();
		setup.findViewById(R.id.account_ssl).performClick();
		return setup;
	}

	/** Types the settings, clicks next and waits for the check; returns the account screen it opens, or null. */
	private static AccountInsertActivity checkSettings(AccountSetupExchange setup, String password) throws Exception {
		((EditText) setup.findViewById(R.id.account_username)).setText("example.com\\bob");
		((EditText) setup.findViewById(R.id.account_password)).setText(password);
		((EditText) setup.findViewById(R.id.account_server)).setText("127.0.0.1");
		// The previous latest dialog is kept so the wait can tell a newly shown dialog from an old
		// one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		setup.findViewById(R.id.next).performClick();
		// The check ends either with the screen finishing on success or with a new dialog that is
		// not the progress dialog, meaning an error.
		await(() -> setup.isFinishing() || (ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		// No started activity means the check failed, and null is returned.
		Intent next = shadowOf(setup).getNextStartedActivity();
		return next == null ? null : Robolectric.buildActivity(AccountInsertActivity.class, next).setup().get();
	}

	/** Sets the account up through the screens and returns the sync intent AccountInsertActivity started. */
	private static Intent setUpAccount() throws Exception {
		AccountInsertActivity insert = checkSettings(openExchangeSetup(PASSWORD), PASSWORD);
		insert.findViewById(R.id.ok).performClick();
		// The sync intent is assumed to be the first service started after confirming.
		return shadowOf(app()).getNextStartedService();
	}

	private void runSync(Intent sync) throws Exception {
		// Stop broadcasts from earlier syncs are counted first, so only a new one ends the wait.
		int stops = count("progressbar", "refreshstate", 0);
		Robolectric.buildService(ExchangeReceiveService.class, sync).create().startCommand(0, 1);
		await(() -> count("progressbar", "refreshstate", 0) > stops);
	}

	/** Starts the send service with the intent CreateMailActivity sent and waits for its result broadcast. */
	private void runSend() throws Exception {
		// The next queued start must be the send; nothing is skipped, unlike a filtered search.
		Intent send = shadowOf(app()).getNextStartedService();
		assertEquals(ExchangeSendService.class.getName(), send.getComponent().getClassName());
		Robolectric.buildService(ExchangeSendService.class, send).create().startCommand(0, 1);
		// The latest refreshsend must carry a nonzero sendtype; progress broadcasts without one do
		// not count.
		await(() -> lastRefresh("refreshsend") != null && lastRefresh("refreshsend").getIntExtra("sendtype", 0) != 0);
	}

	/** Shares text (and a file) into the composer, as another app does, and taps send. */
	private static void compose(String subject, File attachment) {
		// The explicit class sends the share straight to the composer. EXTRA_EMAIL is USER, so the
		// mail goes to the account itself.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setClass(app(), CreateMailActivity.class);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { USER });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, "Greetings");
		if (attachment != null) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
		}
		CreateMailActivity compose = Robolectric.buildActivity(CreateMailActivity.class, intent).setup().get();
		// Tapping send only queues ExchangeSendService; idling runs the posted work, and the
		// service itself runs later in runSend or the test.
		compose.findViewById(R.id.issue).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the mail in DetailMailActivity as the list does; showing it marks it read. */
	private static DetailMailActivity openMail(ContentValues row) throws Exception {
		int id = row.getAsInteger("_id");
		Intent intent = new Intent(app(), DetailMailActivity.class);
		intent.putExtra("_id", id);
		intent.putExtra("_id_array", new int[] { id });
		DetailMailActivity detail = Robolectric.buildActivity(DetailMailActivity.class, intent).setup().get();
		TextView title = (TextView) detail.findViewById(R.id.detail_mail_title);
		// The row's subject is compared with the title, so the wait ends only once this mail is
		// shown.
		await(() -> row.getAsString("subject").equals(title.getText().toString()));
		return detail;
	}

	// ---- mails

	/** Delivers a plain mail (already read on the server), an HTML mail and one with report.pdf; returns their server ids. */
	private String[] deliverThree() throws Exception {
		// The order of the returned ids is fixed, and tests index them as plain, HTML, attachment.
		String plain = server.deliver(LOGIN, mime("Plain hello", "Hello Bob", null, null));
		server.setRead(LOGIN, plain, true);
		String html = server.deliver(LOGIN, mime("Html news", null, "<p>Big <b>news</b></p>", null));
		String attached = server.deliver(LOGIN, mime("Quarterly report", "See attached", null, REPORT));
		return new String[] { plain, html, attached };
	}

	private static MimeMessage mime(String subject, String text, String html, byte[] pdf) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom("Ann <ann@example.org>");
		m.setRecipients(Message.RecipientType.TO, USER);
		m.setSubject(subject);
		// Without a PDF the message is single-part: the text as plain if given, otherwise the HTML
		// as html. With a PDF, callers must pass the text for the first part.
		if (pdf == null) {
			m.setText(text != null ? text : html, "UTF-8", text != null ? "plain" : "html");
		} else {
			Multipart parts = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			body.setText(text, "UTF-8");
			parts.addBodyPart(body);
			MimeBodyPart file = new MimeBodyPart();
			file.setContent(pdf, "application/pdf");
			file.setFileName("report.pdf");
			file.setDisposition(Part.ATTACHMENT);
			parts.addBodyPart(file);
			m.setContent(parts);
		}
		// saveChanges writes the MIME headers before the message is delivered.
		m.saveChanges();
		return m;
	}

	/**
	 * The server's inbox is searched linearly; null means the mail is no longer in the inbox.
	 */
	private EasServer.Mail serverMail(String id) {
		for (EasServer.Mail m : server.inbox(LOGIN)) {
			if (m.serverId().equals(id)) {
				return m;
			}
		}
		return null;
	}

	// ---- looking at the app

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ContentResolver resolver() {
		return app().getContentResolver();
	}

	private static List<ContentValues> query(Uri uri, String where, String... args) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// A null projection returns all columns, and each row is copied so the cursor can be
		// closed before returning.
		Cursor c = resolver().query(uri, null, where, args, null);
		try {
			while (c.moveToNext()) {
				ContentValues row = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(c, row);
				rows.add(row);
			}
		} finally {
			c.close();
		}
		return rows;
	}

	private static ContentValues mail(String subject) {
		// Only USER's account is searched; the first match is returned, or null when there is
		// none.
		List<ContentValues> rows = query(EmailProvider.MESSAGECONTENT_URI, "subject=? and user_name=?", subject, USER);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private int count(String type, String key, int value) {
		int n = 0;
		for (Intent i : refreshes) {
			// A missing extra reads as -1, so a broadcast without the key never matches 0 or 1.
			if (type.equals(i.getStringExtra("refreshtype")) && i.getIntExtra(key, -1) == value) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Returns the most recent broadcast of that type, or null if none has arrived.
	 */
	private Intent lastRefresh(String type) {
		Intent last = null;
		for (Intent i : refreshes) {
			if (type.equals(i.getStringExtra("refreshtype"))) {
				last = i;
			}
		}
		return last;
	}

}
