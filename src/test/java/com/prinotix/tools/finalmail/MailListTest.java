/*
 * Robolectric tests drive the mail list activity against a per-test GreenMail server and the app's
 * content provider. Each test seeds accounts and message rows through Utils (directly, or via
 * store and receiveInbox), opens the screen with showList, then acts through clicks, broadcasts,
 * touch and key events. It then checks list contents, view visibility, started activities and
 * services, provider row counts and the server's mailbox. The list reloads through delayed
 * main-looper work, so idle must run after each action before the list is read, and background
 * work is polled with TestSupport.await. setUp and tearDown bracket every test with a fresh
 * server, which the receiveInbox and seenOnServer helpers read.
 */
package com.prinotix.tools.finalmail;

import static com.prinotix.tools.finalmail.TestSupport.await;
import static com.prinotix.tools.finalmail.TestSupport.count;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.prinotix.tools.finalmail.activity.AccountDetailSettingActivity;
import com.prinotix.tools.finalmail.activity.CreateAccountActivity;
import com.prinotix.tools.finalmail.activity.CreateMailActivity;
import com.prinotix.tools.finalmail.activity.DeleteStatusActivity;
import com.prinotix.tools.finalmail.activity.DetailMailActivity;
import com.prinotix.tools.finalmail.activity.EmailMainActivity;
import com.prinotix.tools.finalmail.globaltheme.WidgetThemeManageActivity;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.model.Mailbox;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.services.ExchangeReceiveService;
import com.prinotix.tools.finalmail.services.SendTextService;
import com.prinotix.tools.finalmail.services.UpdateMessageService;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.Utils;
import com.sun.mail.imap.IMAPFolder;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** The mail list screen (EmailMainActivity) and its sliding menu, driven as a user does on rows in the provider. */
@RunWith(RobolectricTestRunner.class)
public class MailListTest {
	/**
	 * Used as account user names; the part before the at sign is what the screen shows as the
	 * account label ("ann").
	 */
	private static final String ANN = "ann@local.test";
	private static final String BOB = "bob@local.test";
	/**
	 * Base sent time in milliseconds; tests add steps of 60000 (one minute) so sorting by time has
	 * a fixed result.
	 */
	private static final long T = 1700000000000L;

	/**
	 * Accounts added with this server point at it; failedSendShowsNoteAndRetrySendsAgain stops it
	 * early so sending fails.
	 */
	private GreenMail mail;

	@Before
	public void setUp() {
		// A new server per test keeps mail and flags from leaking between tests.
		mail = TestSupport.startMailServer();
	}

	@After
	public void tearDown() {
		mail.stop();
	}

	@Test
	public void listShowsDefaultInboxNewestFirstAndOpensMailInShownOrder() throws Exception {
		// Ann is added last and her inbox is what the list shows, so the account added last
		// becomes the default.
		TestSupport.addAccount(BOB, "pw", "imap", mail);
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		// Fold 0 is the inbox; the uid strings only need to be unique per user so id can find the
		// rows again.
		store(ANN, 0, "1", mime("Carl <carl@x.test>", "a-oldest", T, false));
		store(ANN, 0, "2", mime("Dora <dora@x.test>", "c-middle", T + 60000, true));
		store(ANN, 0, "3", mime("Eve <eve@x.test>", "b-newest", T + 120000, false));
		// A fold 1 row and Bob's row must both stay out of Ann's inbox list.
		store(ANN, 1, "4", mime(ANN, "sent by ann", T, true));
		store(BOB, 0, "5", mime("Carl <carl@x.test>", "to bob", T, false));

		EmailMainActivity activity = showList();
		// Default order is newest sent time first: T+120000, then T+60000, then T.
		assertEquals(Arrays.asList("b-newest", "c-middle", "a-oldest"), subjects(activity));
		assertEquals("ann", ((TextView) activity.findViewById(R.id.email_log)).getText().toString());
		// Position 0 is the pull header, so position 1 is b-newest (unseen, unread mark) and 2 is
		// c-middle (seen, read mark).
		assertEquals(R.drawable.message_unread, markOf(activity, 1));
		assertEquals(R.drawable.message_read, markOf(activity, 2));

		// The sort button only reveals the sort panel; the order changes when a sort choice is
		// tapped.
		activity.findViewById(R.id.mail_sort).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sort_layout).getVisibility());
		// Sorting by subject is ascending by text: a-oldest, b-newest, c-middle.
		activity.findViewById(R.id.sort_subjict).performClick();
		assertEquals(Arrays.asList("a-oldest", "b-newest", "c-middle"), subjects(activity));

		// Row 1 is now a-oldest, stored with uid "1".
		clickRow(activity, 1);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailMailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(id(ANN, "1"), detail.getIntExtra("_id", -1));
		// The id array follows the shown order (uids 1, 3, 2), so the detail screen can page
		// through mails in the same order as the list.
		assertArrayEquals(new int[] { id(ANN, "1"), id(ANN, "3"), id(ANN, "2") }, detail.getIntArrayExtra("_id_array"));

		// The chosen order is kept for the next start.
		assertEquals(Arrays.asList("a-oldest", "b-newest", "c-middle"), subjects(showList()));
	}

	@Test
	public void emptyExchangeInboxShowsTipStartsExchangeSyncAndFillsWhenMailArrives() throws Exception {
		// No server is passed because this account syncs through ExchangeReceiveService, not
		// GreenMail.
		TestSupport.addAccount(ANN, "pw", "exchange", null);
		// Clears services started while adding the account, so the next started service is the one
		// the list starts.
		shadowOf(app()).clearStartedServices();

		EmailMainActivity activity = showList();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_tip_frame).getVisibility());
		Intent sync = shadowOf(app()).getNextStartedService();
		assertEquals(ExchangeReceiveService.class.getName(), sync.getComponent().getClassName());
		assertEquals(ANN, sync.getStringExtra("user_name_flag"));

		MessageItem item = new MessageItem();
		item.mServerId = "5:1";
		item.subject = "first exchange mail";
		item.message_from = "Carl<carl@x.test>";
		item.time = "23-11-14 22:13";
		// Inserting straight into the provider stands in for a finished sync; idle then lets the
		// list's delayed query pick up the row and hide the tip.
		Utils.insertMessage(resolver(), EmailProvider.MESSAGECONTENT_URI, item, 0, ANN);
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.empty_tip_frame).getVisibility());
		assertEquals(Arrays.asList("first exchange mail"), subjects(activity));
	}

	@Test
	public void menuAccountTapListsThatAccountsMail() throws Exception {
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		TestSupport.addAccount(BOB, "pw", "imap", mail);
		store(ANN, 0, "1", mime("Carl <carl@x.test>", "to ann", T, false));
		store(BOB, 0, "1", mime("Carl <carl@x.test>", "to bob", T, false));
		EmailMainActivity activity = showList();
		// Bob was added last, so his inbox is shown first.
		assertEquals(Arrays.asList("to bob"), subjects(activity));

		// The same switch sent by another installed app is not taken.
		Intent outside = new Intent("CHANGE_ACCOUNT_ACTION");
		// An intent built the same way the menu switch is; only its sending package differs.
		outside.putExtra("CHANGE_ACCOUNT_DOMAIN", ANN);
		otherApp().sendBroadcast(outside);
		idle();
		assertEquals(BOB, Utils.getDefaultAccount(resolver()).user_name);

		ListView accounts = accountMenu(activity);
		// Two accounts give three menu rows.
		assertEquals(3, accounts.getCount());
		// Finds Ann's row by name rather than by position, since the row order is not asserted
		// here.
		accounts.performItemClick(null, rowOf(accounts, ANN), 0);
		idle();

		// The tap changes the default account stored in the provider, not just the shown list.
		assertEquals(ANN, Utils.getDefaultAccount(resolver()).user_name);
		assertEquals(Arrays.asList("to ann"), subjects(activity));
		assertEquals("ann", ((TextView) activity.findViewById(R.id.email_log)).getText().toString());
	}

	@Test
	public void menuAddAccountRowClearsItsDotAndOpensAccountSetup() throws Exception {
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		EmailMainActivity activity = showList();
		ListView accounts = accountMenu(activity);
		// With one account, position 1 is the add-account row, whose dot marks it as not yet
		// tapped.
		View addRow = accounts.getAdapter().getView(1, null, accounts);
		assertEquals(View.VISIBLE, addRow.findViewById(R.id.menuNewPoint).getVisibility());

		accounts.performItemClick(null, 1, 1);
		idle();

		// The default true means the assertion passes only if the tap wrote false under
		// FIRST_SHOW_ADDACCOUNT.
		assertFalse(app().getSharedPreferences("sharePreferences_fmail", Context.MODE_PRIVATE)
				.getBoolean("FIRST_SHOW_ADDACCOUNT", true));
		addRow = accounts.getAdapter().getView(1, null, accounts);
		assertEquals(View.GONE, addRow.findViewById(R.id.menuNewPoint).getVisibility());
		assertEquals(CreateAccountActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuTakesItsLookFromTheThemeBroadcast() throws Exception {
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		EmailMainActivity activity = showList();

		// The extras name drawables and colours that are looked up in the package given as
		// pkgName; this app's own package makes them resolve to its R.drawable entries.
		Intent theme = new Intent("OPENMENU_INIT_ACTION");
		theme.putExtra("pkgName", app().getPackageName());
		theme.putExtra("drawableString", "list_selector");
		theme.putExtra("list_down_drawable", "menu_bg");
		theme.putExtra("list_default_drawable", "list_transparent");
		theme.putExtra("account_name_color", "#ff0000");
		theme.putExtra("account_icon_drawable", "theme_change");
		// Sent with the app's broadcast permission, as the theme screen sends it.
		app().sendBroadcast(theme, Constants.BROADCAST_PERMISSION);
		idle();

		ListView accounts = accountMenu(activity);
		View row = accounts.getAdapter().getView(0, null, accounts);
		// "#ff0000" is parsed into opaque ARGB 0xffff0000.
		assertEquals(0xffff0000, ((TextView) row.findViewById(R.id.menuText)).getCurrentTextColor());
		// list_down_drawable becomes the row background and account_icon_drawable the icon
		// background.
		assertEquals(R.drawable.menu_bg, shadowOf(row.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.theme_change,
				shadowOf(row.findViewById(R.id.menuIcon).getBackground()).getCreatedFromResId());
	}

	@Test
	public void folderListSwitchesToDraftsWhereMoreEndsAndDraftOpensInEditor() throws Exception {
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		// Mailbox type 0 is the inbox and type 2 the drafts folder; the folder list reads these
		// rows.
		mailbox(ANN, 0, "INBOX");
		mailbox(ANN, 2, "Drafts");
		store(ANN, 0, "1", mime("Carl <carl@x.test>", "in the inbox", T, false));
		store(ANN, 2, "1400000000000", mime(ANN, "half written", T, true));
		EmailMainActivity activity = showList();

		ListView folders = (ListView) activity.findViewById(R.id.folder_list);
		// One entry per mailbox row; the inbox is shown as "Inbox".
		assertEquals(2, folders.getCount());
		assertEquals("Inbox", ((TextView) folders.getAdapter().getView(0, null, folders).findViewById(R.id.menuText))
				.getText().toString());
		// Position 1 is the Drafts mailbox inserted second.
		folders.performItemClick(null, 1, 1);
		idle();
		assertEquals(Arrays.asList("half written"), subjects(activity));

		// In drafts the loading bar shows at once and is hidden again after idle, with the more
		// button left visible.
		activity.findViewById(R.id.more_id).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.load_id).getVisibility());
		idle();
		assertEquals(View.GONE, activity.findViewById(R.id.load_id).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.more_id).getVisibility());

		clickRow(activity, 1);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(CreateMailActivity.class.getName(), edit.getComponent().getClassName());
		// send_flag 4 opens the editor on an existing draft; send_object_edit is that draft's
		// provider _id.
		assertEquals(4, edit.getIntExtra("send_flag", 0));
		assertEquals(id(ANN, "1400000000000"), edit.getIntExtra("send_object_edit", -1));

		activity.findViewById(R.id.main_addnew).performClick();
		Intent compose = shadowOf(activity).getNextStartedActivity();
		assertEquals(CreateMailActivity.class.getName(), compose.getComponent().getClassName());
		// A plain compose carries no send_flag at all.
		assertFalse(compose.hasExtra("send_flag"));
	}

	@Test
	public void refreshStartsReceiveAndProgressDrivesSpinnerAndNote() throws Exception {
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		store(ANN, 0, "1", mime("Carl <carl@x.test>", "old mail", T, false));
		EmailMainActivity activity = showList();
		// Drops services started while the screen opened, so assertReceive sees only the refresh.
		shadowOf(app()).clearStartedServices();

		activity.findViewById(R.id.main_refresh).performClick();
		// The refresh button asks UpdateMessageService for load type 2 on Ann's inbox (folderId
		// 0).
		assertReceive(2);

		// State 1 means a receive is running and shows the spinner.
		progress(1, null, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingbar).getVisibility());
		// State 0 ends the receive; result "success" with count 2 hides the spinner and shows "2
		// new mails".
		progress(0, "success", 2);
		assertEquals(View.GONE, activity.findViewById(R.id.loadingbar).getVisibility());
		TextView note = (TextView) activity.findViewById(R.id.note_text);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.note_frame).getVisibility());
		assertEquals("2 new mails", note.getText().toString());

		// A pull gesture requests the same load type 2 as the refresh button.
		pullDown(activity);
		assertReceive(2);

		// The more button requests load type 1 instead.
		activity.findViewById(R.id.more_id).performClick();
		assertReceive(1);
	}

	@Test
	public void multiSelectDeleteRemovesRowsHereAndOnTheImapServer() throws Exception {
		// The user must exist on the server before mail is delivered to it.
		GreenMailUser user = mail.setUser(ANN, ANN, "pw");
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		user.deliver(mime("Carl <carl@x.test>", "keep", T, false));
		user.deliver(mime("Dora <dora@x.test>", "drop one", T + 60000, false));
		user.deliver(mime("Eve <eve@x.test>", "drop two", T + 120000, false));
		// Rows are stored under their real IMAP uids so a server-side delete can match them.
		List<String> uids = receiveInbox(ANN);
		EmailMainActivity activity = showList();
		assertEquals(Arrays.asList("drop two", "drop one", "keep"), subjects(activity));

		ListView list = list(activity);
		// A long press enters selection mode and shows the selection title bar.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dul_title_view).getVisibility());
		// Rows 1 and 2 are drop two and drop one, which the "2 selected" count then reports.
		clickRow(activity, 1);
		clickRow(activity, 2);
		assertEquals("2 selected", ((TextView) activity.findViewById(R.id.dul_mail_show)).getText().toString());
		activity.findViewById(R.id.dul_delete).performClick();

		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeleteStatusActivity.class.getName(), delete.getComponent().getClassName());
		// The delete screen must be built from the captured intent, since Robolectric does not
		// start it; it asks for confirmation in a dialog.
		Robolectric.buildActivity(DeleteStatusActivity.class, delete).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete finishes in the background: done when one local row and one server mail are
		// left and the dul_delete_action broadcast has been sent.
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return count(EmailProvider.MESSAGECONTENT_URI, "user_name=?", ANN) == 1
						&& mail.getReceivedMessagesForDomain("local.test").length == 1 && sent("dul_delete_action");
			}
		});
		idle();

		assertEquals(Arrays.asList("keep"), subjects(activity));
		assertEquals("keep", mail.getReceivedMessagesForDomain("local.test")[0].getSubject());
		// deletedMails keeps, per user, a comma-joined list of deleted uids.
		String deleted = app().getSharedPreferences("deletedMails", Context.MODE_PRIVATE).getString(ANN, "");
		// uids 1 and 2 are drop one and drop two in delivery order; sets are compared because the
		// stored order is not fixed.
		assertEquals(new java.util.HashSet<String>(uids.subList(1, 3)),
				new java.util.HashSet<String>(Arrays.asList(deleted.split(","))));
	}

	@Test
	public void exchangeDeleteQueuesServerDeletes() throws Exception {
		TestSupport.addAccount(ANN, "pw", "exchange", null);
		MessageItem item = new MessageItem();
		item.mServerId = "5:7";
		item.subject = "from exchange";
		item.time = "23-11-14 22:13";
		Utils.insertMessage(resolver(), EmailProvider.MESSAGECONTENT_URI, item, 0, ANN);
		int id = id(ANN, "5:7");

		// The intent is built by hand with the selected _ids and show type 0, as the list builds
		// it.
		Intent delete = new Intent(app(), DeleteStatusActivity.class);
		delete.putIntegerArrayListExtra("dul_ids", new ArrayList<Integer>(Arrays.asList(id)));
		delete.putExtra("dul_show_type", 0);
		Robolectric.buildActivity(DeleteStatusActivity.class, delete).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Exchange deletes wait for the next sync, so completion shows up as a queued row in the
		// update table.
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return count(EmailProvider.UPDATE_MESSAGE_CONTENT_URI, "user_name=?", ANN) == 1;
			}
		});

		assertEquals(0, count(EmailProvider.MESSAGECONTENT_URI, "user_name=?", ANN));
		// The queued row keeps the server id given at insert, so the sync can name the mail to the
		// server.
		assertEquals(1, count(EmailProvider.UPDATE_MESSAGE_CONTENT_URI,
				"user_name=? and sync_server_id=? and fold_id=3", ANN, "5:7"));
	}

	@Test
	public void multiSelectMarkReadSetsReadHereAndOnTheServer() throws Exception {
		GreenMailUser user = mail.setUser(ANN, ANN, "pw");
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		user.deliver(mime("Carl <carl@x.test>", "unread one", T, false));
		user.deliver(mime("Dora <dora@x.test>", "unread two", T + 60000, false));
		receiveInbox(ANN);
		EmailMainActivity activity = showList();

		// Select-all enters selection mode, which brings up the mark-read button.
		activity.findViewById(R.id.main_selectall).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dul_read).getVisibility());
		clickRow(activity, 1);
		clickRow(activity, 2);
		activity.findViewById(R.id.dul_read).performClick();
		// Done only when both rows are read locally, both mails carry SEEN on the server and the
		// dul_read_action broadcast has gone out.
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return count(EmailProvider.MESSAGECONTENT_URI, "user_name=? and is_read=1", ANN) == 2
						&& seenOnServer() == 2 && sent("dul_read_action");
			}
		});
		idle();

		assertEquals(R.drawable.message_read, markOf(activity, 1));
		assertEquals(R.drawable.message_read, markOf(activity, 2));
		// Finishing the action clears the selection, so the count falls back to zero.
		assertEquals("0 selected", ((TextView) activity.findViewById(R.id.dul_mail_show)).getText().toString());
	}

	@Test
	public void menuItemsOpenSettingsFeedbackThemesAndMarketForMissingCompanion() throws Exception {
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		EmailMainActivity activity = showList();

		activity.findViewById(R.id.menu_setup_item).performClick();
		assertEquals(AccountDetailSettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.menu_feedback_item).performClick();
		Intent feedback = shadowOf(activity).getNextStartedActivity();
		assertEquals(CreateMailActivity.class.getName(), feedback.getComponent().getClassName());
		// send_flag 5 opens the editor as a feedback mail.
		assertEquals(5, feedback.getIntExtra("send_flag", 0));
		activity.findViewById(R.id.theme_layout).performClick();
		assertEquals(WidgetThemeManageActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The companion package is not installed in the test, so the tap opens a store page with a
		// view intent instead of the app.
		activity.findViewById(R.id.finalkiller_layout).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.prinotix.tools.optimization", market.getDataString());
	}

	@Test
	public void failedSendShowsNoteAndRetrySendsAgain() throws Exception {
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		EmailMainActivity activity = showList();
		// Stopping the server after the screen opens makes the send below fail.
		mail.stop();

		Intent send = SendTextService.getIntent(app());
		send.putExtra("account_flag", Utils.getDefaultAccount(resolver()));
		send.putExtra("message_uid", "1400000000001");
		send.putExtra("tos", "carl@x.test;");
		send.putExtra("title", "lunch");
		send.putExtra("content", "at noon");
		// An empty attachment list is still passed, so the service gets a list rather than a
		// missing extra.
		send.putParcelableArrayListExtra("attachment_obj", new ArrayList<CreateMailActivity.Attachment>());
		// The service is run directly so its status broadcasts reach the open screen.
		Robolectric.buildService(SendTextService.class, send).create().startCommand(0, 1);
		idle();
		// The sending note appears as soon as the service starts, before the send has failed.
		assertEquals("Sending…", ((TextView) activity.findViewById(R.id.sending_text)).getText().toString());
		// The failure comes from the background send, so each poll runs the looper to deliver its
		// broadcast.
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				idle();
				return activity.findViewById(R.id.send_fail).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Sending failed", ((TextView) activity.findViewById(R.id.fail_message)).getText().toString());

		shadowOf(app()).clearStartedServices();
		// Retry restarts SendTextService with the failed mail's recipients, title and account.
		activity.findViewById(R.id.retry).performClick();
		Intent again = shadowOf(app()).getNextStartedService();
		assertEquals(SendTextService.class.getName(), again.getComponent().getClassName());
		assertEquals("carl@x.test;", again.getStringExtra("tos"));
		assertEquals("lunch", again.getStringExtra("title"));
		assertEquals(ANN, ((Account) again.getSerializableExtra("account_flag")).user_name);
	}

	@Test
	public void firstBackWarnsAndSecondExits() throws Exception {
		TestSupport.addAccount(ANN, "pw", "imap", mail);
		EmailMainActivity activity = showList();

		// The first back only shows a toast and leaves the screen open.
		back(activity);
		assertFalse(activity.isFinishing());
		assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
		// A second back right after the first finishes the activity.
		back(activity);
		assertTrue(activity.isFinishing());
	}

	// ---- helpers ----

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ContentResolver resolver() {
		return app().getContentResolver();
	}

	/** The context of another installed app, which sends as an outsider does. */
	private static Context otherApp() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// Installing the package lets createPackageContext return a context whose broadcasts come
		// from that package.
		shadowOf(app().getPackageManager()).installPackage(other);
		return app().createPackageContext(other.packageName, 0);
	}

	private static MimeMessage mime(String from, String subject, long time, boolean seen) throws Exception {
		// A fresh session without server settings is enough to build and serialize a message.
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress(from));
		m.setRecipients(Message.RecipientType.TO, ANN);
		m.setSubject(subject);
		m.setSentDate(new Date(time));
		m.setText("text of " + subject);
		m.saveChanges();
		// SEEN is set after saveChanges on the in-memory copy; store reads it to set the row's
		// read state.
		m.setFlag(Flags.Flag.SEEN, seen);
		return m;
	}

	/** Stores the header row as the IMAP receive does (UpdateMessageService through Utils.insertMessage). */
	private static void store(String user, int fold, String uid, MimeMessage message) throws Exception {
		Account account = Utils.getAccountByUserName(resolver(), user);
		// insertMessage returns whether the row was written; the account's own receive protocol
		// decides how the row is stored.
		assertTrue(Utils.insertMessage(resolver(), message, fold, uid, 0, account.recv_protocol, account));
	}

	/** Reads the GreenMail inbox over IMAP and stores each mail under its IMAP uid; returns the uids in order. */
	private List<String> receiveInbox(String user) throws Exception {
		// Connects to GreenMail's IMAP port on localhost with the same password addAccount was
		// given.
		Store imap = Session.getInstance(new Properties()).getStore(
				new URLName("imap", "127.0.0.1", mail.getImap().getPort(), null, user, "pw"));
		imap.connect();
		try {
			IMAPFolder inbox = (IMAPFolder) imap.getFolder("INBOX");
			// Opened read-only so reading the mails does not set SEEN on the server, which keeps
			// seenOnServer at 0 until the app marks them.
			inbox.open(Folder.READ_ONLY);
			List<String> uids = new ArrayList<String>();
			for (Message m : inbox.getMessages()) {
				String uid = String.valueOf(inbox.getUID(m));
				store(user, 0, uid, (MimeMessage) m);
				uids.add(uid);
			}
			// Closing with false leaves the folder without an expunge.
			inbox.close(false);
			return uids;
		} finally {
			// The store is closed even if storing a row throws.
			imap.close();
		}
	}

	private int seenOnServer() throws Exception {
		int seen = 0;
		// Counts SEEN mails across all users on the server, not only Ann's.
		for (MimeMessage m : mail.getReceivedMessages()) {
			seen += m.isSet(Flags.Flag.SEEN) ? 1 : 0;
		}
		return seen;
	}

	private static boolean sent(String refreshType) {
		// Scans every broadcast sent since the test began, so an earlier matching broadcast also
		// counts.
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			if (refreshType.equals(intent.getStringExtra("refreshtype"))) {
				return true;
			}
		}
		return false;
	}

	private static void mailbox(String user, int type, String name) {
		Mailbox mb = new Mailbox();
		mb.account_name = user;
		mb.type = type;
		mb.display_name = name;
		// A sync time is set so the row is a complete mailbox record.
		mb.sync_time = T;
		Utils.insertMailbox(resolver(), mb, false);
	}

	private static int id(String user, String uid) {
		Cursor c = resolver().query(EmailProvider.MESSAGECONTENT_URI, new String[] { "_id" },
				"user_name=? and uid=?", new String[] { user, uid }, null);
		try {
			// Fails the test when no row has this user and uid; otherwise the first match's _id is
			// returned.
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** Starts the list screen and waits until it shows the first query's result: rows or the empty tip. */
	private static EmailMainActivity showList() throws Exception {
		// setup runs the activity through create, start and resume before the first query
		// finishes.
		final EmailMainActivity activity = Robolectric.buildActivity(EmailMainActivity.class).setup().get();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The top view shows once the first result arrives; an empty account shows the
				// tip, otherwise rows appear.
				return activity.findViewById(R.id.top_view).getVisibility() == View.VISIBLE
						&& (activity.findViewById(R.id.empty_tip_frame).getVisibility() == View.VISIBLE
								|| !subjects(activity).isEmpty());
			}
		});
		// Runs any delayed follow-up work queued after the first result.
		idle();
		return activity;
	}

	/** Runs the main looper through the list handler's delayed queries. */
	private static void idle() {
		// Advances main-looper time by three seconds, running tasks posted with delays up to that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	private static ListView list(EmailMainActivity activity) {
		// The inner ListView carries the adapter and the pull header at position 0.
		return ((PullToRefreshListView) activity.findViewById(R.id.pull_list_view)).getRefreshableView();
	}

	private static List<String> subjects(EmailMainActivity activity) {
		ListView list = list(activity);
		List<String> subjects = new ArrayList<String>();
		// Walks the adapter, so only items of type MessageItem count as mails and the header is
		// skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MessageItem) {
				subjects.add(((MessageItem) item).subject);
			}
		}
		return subjects;
	}

	private static View row(ListView list, int position) {
		// Passes no recycled view, so each call builds a fresh row.
		return list.getAdapter().getView(position, null, list);
	}

	/** A tap on a row; position 0 is the pull-to-refresh header. */
	private static void clickRow(EmailMainActivity activity, int position) {
		ListView list = list(activity);
		// The position is also passed as the row id.
		list.performItemClick(row(list, position), position, position);
	}

	/** The read mark of a row drawn into another row's recycled view, as a scrolled list draws it. */
	private static int markOf(EmailMainActivity activity, int position) {
		ListView list = list(activity);
		// Row 1 is drawn into row 2's view and any other row into row 1's view, so a mark left
		// over from the recycled row would show up, e.g. unread b-newest drawn over read c-middle.
		View recycled = row(list, position == 1 ? 2 : 1);
		View mark = list.getAdapter().getView(position, recycled, list).findViewById(R.id.message_folder);
		return shadowOf(mark.getBackground()).getCreatedFromResId();
	}

	private static ListView accountMenu(EmailMainActivity activity) {
		// The menu frame's first child is the list or a container whose first child is the list.
		View fragment = ((ViewGroup) activity.findViewById(R.id.menu_frame)).getChildAt(0);
		return (ListView) (fragment instanceof ListView ? fragment : ((ViewGroup) fragment).getChildAt(0));
	}

	@SuppressWarnings("unchecked")
	private static int rowOf(ListView menu, String user) {
		for (int i = 0; i < menu.getCount(); i++) {
			// Menu items are maps whose "menuText" value is a String array; index 2 holds the
			// account user name.
			String[] text = (String[]) ((Map<String, Object>) menu.getAdapter().getItem(i)).get("menuText");
			if (user.equals(text[2])) {
				return i;
			}
		}
		// Fails the test when no menu row names the user.
		throw new AssertionError("no menu row for " + user);
	}

	private static void progress(int state, String result, int newCount) {
		Intent intent = new Intent("android.final.email.refresh");
		intent.putExtra("refreshtype", "progressbar");
		intent.putExtra("refreshstate", state);
		// Only a finished receive (state 0) carries the load type, the result and the new-mail
		// count.
		if (state == 0) {
			intent.putExtra("load_data_type", 2);
			intent.putExtra("refresh_result", result);
			intent.putExtra("refresh_new_count", newCount);
		}
		app().sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
		// Runs only tasks already due, so the screen's response to this one broadcast can be
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertReceive(int loadType) {
		// Each call takes the next started service, so repeated calls check successive requests in
		// order.
		Intent receive = shadowOf(app()).getNextStartedService();
		assertNotNull(receive);
		assertEquals(UpdateMessageService.class.getName(), receive.getComponent().getClassName());
		assertEquals(loadType, receive.getIntExtra("load_data_type", -1));
		assertEquals(ANN, receive.getStringExtra("user_name_flag"));
		// folderId 0 is the inbox; all three receive triggers ask for it.
		assertEquals(0, receive.getIntExtra("folderId", -1));
	}

	/** Lays the screen out and drags the list down from its top, as a pull-to-refresh. */
	private static void pullDown(EmailMainActivity activity) {
		// Layout gives the list a real size, without which the drag would not register as a pull.
		TestSupport.layOut(activity);
		PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.pull_list_view);
		long now = SystemClock.uptimeMillis();
		// The drag starts at y 20 near the top of the list.
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 20, 0));
		// Fifteen moves of 40 pixels reach y 600, far enough to pass the pull threshold.
		for (int y = 40; y <= 600; y += 40) {
			pull.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 200, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 200, 600, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back(EmailMainActivity activity) {
		// A full press is a down followed by an up event.
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
