/*
 * Robolectric tests that drive CreateMailActivity the way a user or another app would, run the
 * SendTextService it starts against a GreenMail server begun for each test, and then check what
 * the server received and which EmailProvider rows remain. setUp registers a receiver that keeps
 * only refresh broadcasts of type "refreshsend", and send() blocks on that list until one carries
 * a nonzero sendtype. The assertions treat sendtype 1 as delivered and 2 as failed, and fold_id 1
 * as the sent folder and 2 as drafts. Small helpers type into fields, pick files, answer dialogs
 * and read single message rows by subject. tearDown stops the server after each test.
 */
package com.prinotix.tools.finalmail;

import static com.prinotix.tools.finalmail.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.prinotix.tools.finalmail.activity.CreateMailActivity;
import com.prinotix.tools.finalmail.activity.DetailMailActivity;
import com.prinotix.tools.finalmail.activity.EmailAddressList;
import com.prinotix.tools.finalmail.activity.EmailMainActivity;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.services.SendTextService;
import com.prinotix.tools.finalmail.utils.Utils;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/** Compose and send: new mail, reply, forward, drafts, attachments, recipients. */
@RunWith(RobolectricTestRunner.class)
public class ComposeMailTest {
	/**
	 * GreenMail knows only this login and password. A test that gives TestSupport.addAccount a
	 * different password gets a failing SMTP login.
	 */
	private static final String USER = "me@example.com";
	private static final String PASSWORD = "secret";

	/**
	 * A new server is created in each setUp and stopped in tearDown, so received messages never
	 * carry over between tests.
	 */
	private GreenMail greenMail;
	private Application app;
	/**
	 * This list is filled by the receiver on the main thread and is never cleared within a test.
	 * send() therefore always returns the earliest final broadcast, and a second send() in the
	 * same test would see the first result again.
	 */
	private final List<Intent> sendBroadcasts = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		greenMail = TestSupport.startMailServer();
		greenMail.setUser(USER, USER, PASSWORD);
		// The receiver is registered on the application, so broadcasts sent by the service reach
		// it. Refresh broadcasts of any other type are dropped here and cannot satisfy the waits
		// in send() or twoSendsInARow.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("refreshsend".equals(intent.getStringExtra("refreshtype"))) {
					sendBroadcasts.add(intent);
				}
			}
		}, new IntentFilter("android.final.email.refresh"));
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	@Test
	public void newMailWithAttachmentIsSentAndMovesToSent() throws Exception {
		// This test and most others create an account with the matching password first; without
		// one the composer leaves at once, as withoutAccountComposeGoesToLogin shows.
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		CreateMailActivity cma = compose(new Intent(app, CreateMailActivity.class));
		text(cma, R.id.receiver, "bob@example.com");
		text(cma, R.id.title, "Quarterly report");
		text(cma, R.id.content, "Numbers attached");
		pickAttachment(cma, file("report.txt", "1,2,3"));

		// The final broadcast for a successful SMTP send carries sendtype 1.
		assertEquals(1, send(cma).getIntExtra("sendtype", -1));

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Quarterly report", received[0].getSubject());
		assertEquals("bob@example.com", received[0].getRecipients(RecipientType.TO)[0].toString());
		// The body is body part 0 of the multipart, and the file is body part 1.
		String html = html(received[0]);
		// The plain text is sent as HTML: each space becomes &nbsp; and the line ends with <br>,
		// so "Numbers attached" arrives as "Numbers&nbsp;attached<br>".
		assertTrue(html, html.contains("Numbers&nbsp;attached<br>"));
		// The default signature is appended with the same space escaping.
		assertTrue(html, html.contains(app.getString(R.string.default_signature).replace(" ", "&nbsp;")));
		Part att = ((Multipart) received[0].getContent()).getBodyPart(1);
		// The file name is passed through decodeText in case it arrives MIME-encoded.
		assertEquals("report.txt", MimeUtility.decodeText(att.getFileName()));
		assertEquals("1,2,3", IOUtils.toString(att.getInputStream(), "UTF-8"));
		// After success the stored row for the subject moves to fold 1; foldOf also asserts that
		// exactly one row has that subject.
		assertEquals(1, foldOf("Quarterly report"));
	}

	@Test
	public void wrongPasswordBroadcastsFailureAndKeepsDraft() throws Exception {
		// The account stores "wrong" while GreenMail expects PASSWORD, so authentication fails
		// during the send.
		TestSupport.addAccount(USER, "wrong", "imap", greenMail);
		CreateMailActivity cma = compose(new Intent(app, CreateMailActivity.class));
		text(cma, R.id.receiver, "bob@example.com");
		text(cma, R.id.title, "Hello");

		Intent failed = send(cma);

		// The failure broadcast repeats the recipients and title and names the saved row through
		// message_uid, while the row stays in fold 2 as a draft.
		assertEquals(2, failed.getIntExtra("sendtype", -1));
		assertEquals("bob@example.com", failed.getStringExtra("tos"));
		assertEquals("Hello", failed.getStringExtra("title"));
		assertEquals(0, greenMail.getReceivedMessages().length);
		assertEquals(2, foldOf("Hello"));
		// message_uid is the row's uid column rendered as a string, not its _id.
		assertEquals(String.valueOf(column("uid", "Hello")), failed.getStringExtra("message_uid"));
	}

	@Test
	public void backSavesDraftThatReopensAndSendsFromTheSameRow() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		CreateMailActivity cma = compose(new Intent(app, CreateMailActivity.class));
		text(cma, R.id.receiver, "bob@example.com");
		text(cma, R.id.title, "Plans");
		text(cma, R.id.content, "Draft");
		// Pressing back and answering the dialog with the positive button saves a draft and
		// finishes the screen.
		cma.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(cma.isFinishing());
		assertEquals(2, foldOf("Plans"));

		// the drafts list opens a draft this way (EmailMainActivity)
		Intent edit = new Intent(app, CreateMailActivity.class).putExtra("send_flag", 4)
				.putExtra("send_object_edit", idOf("Plans"));
		// Reopening with send_flag 4 and the row id fills the fields from the stored draft.
		CreateMailActivity draft = compose(edit);
		assertEquals("bob@example.com", textOf(draft, R.id.receiver));
		assertEquals("Draft", textOf(draft, R.id.content));
		text(draft, R.id.title, "Plans v2");
		draft.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer(DialogInterface.BUTTON_POSITIVE);
		// Saving again overwrites the subject of the same row, which is why foldOf finds exactly
		// one "Plans v2" row.
		assertEquals(2, foldOf("Plans v2"));
		// A fresh activity from the same intent sends that draft. The row then moves to fold 1,
		// and count() proves no second row was inserted.
		draft = compose(edit);
		assertEquals(1, send(draft).getIntExtra("sendtype", -1));
		assertEquals(1, foldOf("Plans v2"));
		assertEquals(1, count());
	}

	@Test
	public void twoSendsInARowKeepTheirOwnMails() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		List<Intent> sends = new ArrayList<Intent>();
		// Each pass only taps send, which queues a SendTextService start; the service does not run
		// until both intents are collected.
		for (String subject : new String[] { "First", "Second" }) {
			CreateMailActivity cma = compose(new Intent(app, CreateMailActivity.class));
			text(cma, R.id.receiver, "bob@example.com");
			text(cma, R.id.title, subject);
			cma.findViewById(R.id.issue).performClick();
			sends.add(startedService(SendTextService.class));
		}
		// Both intents go to one service instance with start ids 1 and 2, so the second start
		// arrives while the first may still be sending.
		SendTextService service = Robolectric.buildService(SendTextService.class).create().get();
		service.onStartCommand(sends.get(0), 0, 1);
		service.onStartCommand(sends.get(1), 0, 2);
		// The wait needs two success broadcasts; a failure (sendtype 2) would leave it waiting
		// until await gives up.
		await(() -> sendBroadcasts.stream().filter(intent -> intent.getIntExtra("sendtype", 0) == 1).count() == 2);
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		// The two received subjects must differ, so neither send reused the other's mail.
		assertFalse(received[0].getSubject(), received[0].getSubject().equals(received[1].getSubject()));
	}

	@Test
	public void attachmentDeletedBeforeSendingIsASendFailure() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		CreateMailActivity cma = compose(new Intent(app, CreateMailActivity.class));
		text(cma, R.id.receiver, "bob@example.com");
		text(cma, R.id.title, "Report");
		File report = file("gone.txt", "1,2,3");
		pickAttachment(cma, report);
		// The file is deleted after it was accepted into the list, so only the sending step finds
		// it missing; the result must be a failure with nothing received.
		report.delete();

		assertEquals(2, send(cma).getIntExtra("sendtype", -1));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void starttlsAccountDoesNotFallBackToPlainText() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		// A null selection updates every account row, and only one exists here. The test name ties
		// send_security_type 2 to STARTTLS, which the server cannot offer, so the send must fail
		// rather than go out unencrypted.
		ContentValues tls = new ContentValues();
		tls.put("send_security_type", 2);
		app.getContentResolver().update(EmailProvider.ACCOUNTCONTENT_URI, tls, null, null);
		CreateMailActivity cma = compose(new Intent(app, CreateMailActivity.class));
		text(cma, R.id.receiver, "bob@example.com");
		text(cma, R.id.title, "Plain");

		// GreenMail's SMTP offers no STARTTLS
		assertEquals(2, send(cma).getIntExtra("sendtype", -1));
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void replyFromDetailViewFillsSenderAndQuotesOriginal() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		// receive() stores a mail with the given subject and HTML, and fromDetail taps the reply
		// button in the detail screen.
		int id = receive("Lunch", "<p>Original body</p>");
		CreateMailActivity cma = compose(fromDetail(id, R.id.detail_replay));
		// The sender is written as display name directly followed by the address in angle
		// brackets, the subject gets "Re:" with no space, and the quoted original is shown.
		assertEquals("Bob<bob@example.com>", textOf(cma, R.id.receiver));
		assertEquals("Re:Lunch", textOf(cma, R.id.title));
		assertEquals(View.VISIBLE, cma.findViewById(R.id.quto_content).getVisibility());

		// A reply's final broadcast carries send_flag 1.
		assertEquals(1, send(cma).getIntExtra("send_flag", -1));
		MimeMessage reply = greenMail.getReceivedMessages()[0];
		assertEquals("Re:Lunch", reply.getSubject());
		assertEquals("bob@example.com", ((InternetAddress) reply.getRecipients(RecipientType.TO)[0]).getAddress());
		// With the quote visible, the original HTML is copied unchanged into the sent body.
		assertTrue(html(reply).contains("<p>Original body</p>"));
	}

	@Test
	public void quoteTurnedOffIsNotSent() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		int id = receive("Lunch", "<p>Original body</p>");
		CreateMailActivity cma = compose(fromDetail(id, R.id.detail_replay));
		// Tapping choose_source hides the quoted part, and the sent body then leaves it out.
		cma.findViewById(R.id.choose_source).performClick();
		assertEquals(View.GONE, cma.findViewById(R.id.quto_content).getVisibility());

		send(cma);
		assertFalse(html(greenMail.getReceivedMessages()[0]).contains("Original body"));
	}

	@Test
	public void replyAllLeavesOutOwnAddress() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		int id = receive("Lunch", "<p>Original body</p>");
		// receive() addressed the original to USER and one other recipient and copied one more.
		// Reply-all lists the sender and the other recipient, each ended by ';', leaves USER out,
		// and puts the copied address into cc.
		CreateMailActivity cma = compose(fromDetail(id, R.id.detail_replyAll));
		assertEquals("Bob<bob@example.com>;<ann@example.com>;", textOf(cma, R.id.receiver));
		assertEquals("<carl@example.com>", textOf(cma, R.id.cc));

		send(cma);
		MimeMessage reply = greenMail.getReceivedMessages()[0];
		// Exactly two TO recipients are sent: the sender and the other original recipient.
		assertEquals(2, reply.getRecipients(RecipientType.TO).length);
		assertEquals("carl@example.com", ((InternetAddress) reply.getRecipients(RecipientType.CC)[0]).getAddress());
	}

	@Test
	public void forwardSendsTheDownloadedAttachment() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		int id = receive("Minutes", "<p>See attached</p>");
		// as DetailMailActivity leaves a downloaded attachment: <uid>_<name> under FinalMail/download
		ContentValues values = new ContentValues();
		// The stored name is the file name prefixed with the message uid "41" that receive() used,
		// followed by a size in parentheses. The file on disk has the prefix but not the size, and
		// the forwarded attachment is named without either.
		values.put("attachment_name", "41_plan.txt(1K)");
		app.getContentResolver().update(EmailProvider.MESSAGECONTENT_URI, values, "_id=" + id, null);
		// External storage must report mounted before its directory is used for the download
		// folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "FinalMail/download");
		dir.mkdirs();
		write(new File(dir, "41_plan.txt"), "step one");
		// Only _id is set; the composer loads subject, body and attachment from the provider, as
		// the "Fw:Minutes" title shows.
		MessageItem original = new MessageItem();
		original._id = id;
		Intent forward = new Intent(app, CreateMailActivity.class).putExtra("send_flag", 3)
				.putExtra("send_object_forword", original).putExtra("is_forword_att", true);

		CreateMailActivity cma = compose(forward);
		assertEquals("Fw:Minutes", textOf(cma, R.id.title));
		text(cma, R.id.receiver, "dan@example.com");
		// One attachment row means the downloaded file was found and attached.
		assertEquals(1, ((ViewGroup) cma.findViewById(R.id.showattach)).getChildCount());
		send(cma);

		MimeMessage sent = greenMail.getReceivedMessages()[0];
		Part att = ((Multipart) sent.getContent()).getBodyPart(1);
		assertEquals("plan.txt", MimeUtility.decodeText(att.getFileName()));
		assertEquals("step one", IOUtils.toString(att.getInputStream(), "UTF-8"));
		// A forward quotes the original HTML body, as a reply does.
		assertTrue(html(sent).contains("<p>See attached</p>"));
	}

	@Test
	public void sendChecksWarnBeforeSending() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		CreateMailActivity cma = compose(new Intent(app, CreateMailActivity.class));
		// With no recipient, tapping send only shows the towarn toast, with no dialog.
		text(cma, R.id.title, "Hi");
		cma.findViewById(R.id.issue).performClick();
		assertEquals(app.getString(R.string.towarn), ShadowToast.getTextOfLatestToast());

		text(cma, R.id.receiver, "bob");
		// Each warning is raised in turn by fixing the previous field: a TO address without a
		// domain, then a cc ending in "@", then an empty subject. assertWarns answers each dialog
		// negatively, so nothing is sent.
		assertWarns(cma, R.string.tosillegal);
		text(cma, R.id.receiver, "bob@example.com");
		text(cma, R.id.cc, "carl@");
		assertWarns(cma, R.string.ccsillegal);
		text(cma, R.id.cc, "");
		text(cma, R.id.title, "");
		assertWarns(cma, R.string.nosubject);
		assertFalse(cma.isFinishing());
		// nextStarted drains the queued service starts, including the update service started when
		// the account was added, and finds no SendTextService.
		assertNull(nextStarted(SendTextService.class));

		cma.findViewById(R.id.issue).performClick();
		// Confirming the empty-subject dialog sends anyway and finishes the screen; startedService
		// then fails if no send was queued.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(cma.isFinishing());
		startedService(SendTextService.class);
	}

	@Test
	public void attachmentOpensRemovesAndRefusesOversize() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		CreateMailActivity cma = compose(new Intent(app, CreateMailActivity.class));
		ViewGroup list = (ViewGroup) cma.findViewById(R.id.showattach);
		File big = new File(Environment.getExternalStorageDirectory(), "big.bin");
		// new char[2000001] holds NUL characters, each written as one UTF-8 byte, so the file is
		// 2,000,001 bytes. The test expects that size to be refused with the outsize toast and
		// nothing added.
		write(big, new String(new char[2000001]));
		pickAttachment(cma, big);
		assertEquals(0, list.getChildCount());
		assertEquals(app.getString(R.string.outsize), ShadowToast.getTextOfLatestToast());

		File notes = file("notes.txt", "x");
		pickAttachment(cma, notes);
		assertEquals(1, list.getChildCount());
		// Tapping the name opens the file with ACTION_VIEW; the .txt file is expected to be typed
		// text/plain.
		list.getChildAt(0).findViewById(R.id.attachment_name).performClick();
		Intent view = shadowOf(cma).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(notes), view.getData());
		assertEquals("text/plain", view.getType());
		// The delete button removes the row from the attachment list.
		list.getChildAt(0).findViewById(R.id.attachment_delete).performClick();
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void intentsFromOtherAppsFillTheScreen() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		// A mailto URI fills to, cc, subject and body; the %20 escapes are decoded, and each
		// address is followed by "; ".
		CreateMailActivity mailto = compose(new Intent(Intent.ACTION_VIEW,
				Uri.parse("mailto:bob@example.com?cc=carl@example.com&subject=Tea%20time&body=At%20four")));
		assertEquals("bob@example.com; ", textOf(mailto, R.id.receiver));
		assertEquals("carl@example.com; ", textOf(mailto, R.id.cc));
		assertEquals("Tea time", textOf(mailto, R.id.title));
		assertEquals("At four", textOf(mailto, R.id.content));

		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Look").putExtra(Intent.EXTRA_SUBJECT, "Link")
				.putExtra(Intent.EXTRA_EMAIL, new String[] { "bob@example.com" })
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("a.txt", "a")));
		// An ACTION_SEND share fills the same fields from the standard extras and attaches the
		// EXTRA_STREAM file.
		CreateMailActivity shared = compose(share);
		assertEquals("Look", textOf(shared, R.id.content));
		assertEquals("Link", textOf(shared, R.id.title));
		assertEquals("bob@example.com; ", textOf(shared, R.id.receiver));
		assertEquals(1, ((ViewGroup) shared.findViewById(R.id.showattach)).getChildCount());
	}

	@Test
	public void sendMultipleRefusesTheAppsPrivateFiles() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		// This file sits in the app's own data directory, while the other stream lies on external
		// storage. Only the external file may be attached.
		File secret = new File(app.getApplicationInfo().dataDir, "databases/x.db");
		secret.getParentFile().mkdirs();
		write(secret, "private");
		ArrayList<Uri> streams = new ArrayList<Uri>();
		streams.add(Uri.fromFile(file("b.txt", "b")));
		streams.add(Uri.fromFile(secret));
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
		CreateMailActivity cma = compose(share);
		ViewGroup list = (ViewGroup) cma.findViewById(R.id.showattach);
		assertEquals(1, list.getChildCount());
		assertEquals("b.txt", ((TextView) list.getChildAt(0).findViewById(R.id.attachment_name)).getText().toString());
	}

	@Test
	public void withoutAccountComposeGoesToLogin() {
		// No account was added, so the composer finishes and sends the user to EmailMainActivity.
		CreateMailActivity cma = compose(new Intent(app, CreateMailActivity.class));
		assertTrue(cma.isFinishing());
		assertEquals(EmailMainActivity.class.getName(), shadowOf(cma).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recipientsAreSuggestedFromStoredMailsAndContacts() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		// FakeContacts answers every query to the contacts authority, so suggestions can come from
		// both the stored mail and the contacts data.
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		receive("Lunch", "<p>x</p>");
		CreateMailActivity cma = compose(new Intent(app, CreateMailActivity.class));
		MultiAutoCompleteTextView to = (MultiAutoCompleteTextView) cma.findViewById(R.id.receiver);
		// The address adapter is set some time after the screen starts, so the test waits for it
		// before reading items.
		await(() -> to.getAdapter() != null);
		List<String> suggested = new ArrayList<String>();
		for (int i = 0; i < to.getAdapter().getCount(); i++) {
			suggested.add(String.valueOf(to.getAdapter().getItem(i)));
		}
		assertTrue(suggested.toString(), suggested.contains("bob@example.com"));
		assertTrue(suggested.toString(), suggested.contains("ann@home.example"));
	}

	@Test
	public void contactWithSeveralAddressesIsChosenInEmailAddressList() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		// The pick intent needs a resolvable activity here, so tapping add_tos finds a contact
		// picker.
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "com.android.contacts";
		picker.activityInfo.name = "ContactPicker";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), picker);
		CreateMailActivity cma = compose(new Intent(app, CreateMailActivity.class));

		cma.findViewById(R.id.add_tos).performClick();
		Intent pick = shadowOf(cma).getNextStartedActivity();
		// Contact 7 is returned; it has two addresses, so the composer asks which one through
		// EmailAddressList.
		shadowOf(cma).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		Intent choose = shadowOf(cma).getNextStartedActivity();
		assertEquals(EmailAddressList.class.getName(), choose.getComponent().getClassName());
		EmailAddressList list = Robolectric.buildActivity(EmailAddressList.class, choose).setup().get();
		ListView addresses = (ListView) list.findViewById(R.id.address_list);
		// Position 1 is the second address the provider lists for contact 7. The chooser's result
		// is then handed back to the composer as the picker's reply.
		addresses.performItemClick(null, 1, 1);
		assertTrue(list.isFinishing());
		shadowOf(cma).receiveResult(choose, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("ann@work.example; ", textOf(cma, R.id.receiver));
	}

	@Test
	public void feedbackFromMainMenuAddressesTheFeedbackMail() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		EmailMainActivity main = Robolectric.buildActivity(EmailMainActivity.class).setup().get();
		main.findViewById(R.id.menu_feedback_item).performClick();
		Intent feedback = shadowOf(main).getNextStartedActivity();
		// The main menu's feedback item opens the composer with send_flag 5, which fills a fixed
		// receiver and the feedback title and shows no quote.
		assertEquals(5, feedback.getIntExtra("send_flag", 0));
		CreateMailActivity cma = compose(feedback);
		assertEquals("feedback@support.example", textOf(cma, R.id.receiver));
		assertEquals(app.getString(R.string.finalkiller_feedback), textOf(cma, R.id.title));
		assertEquals(View.GONE, cma.findViewById(R.id.quto_content).getVisibility());
	}

	/** The system contacts as the picker and the suggestions read them: contact 7 has two addresses. */
	public static class FakeContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has the columns the caller asked for. Email.CONTENT_URI filtered by
			// contact_id 7 gives two rows, and a Data query whose first argument is the email item
			// type gives one; any other query returns an empty cursor.
			MatrixCursor c = new MatrixCursor(projection);
			if (ContactsContract.CommonDataKinds.Email.CONTENT_URI.equals(uri) && "contact_id=?".equals(selection)
					&& "7".equals(args[0])) {
				c.addRow(row(projection, "ann@home.example"));
				c.addRow(row(projection, "ann@work.example"));
			} else if (ContactsContract.Data.CONTENT_URI.equals(uri)
					&& ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(args[0])) {
				c.addRow(row(projection, "ann@home.example"));
			}
			return c;
		}

		/**
		 * The data1 column gets the address and every other requested column gets "7", so contact
		 * id and the rest all read as contact 7.
		 */
		private static Object[] row(String[] projection, String email) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = "data1".equals(projection[i]) ? email : "7";
			}
			return row;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Writes are ignored; insert returns null and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * setup() takes the activity through create, start and resume, and idling the main looper then
	 * runs work it posted, such as filling fields from the intent, before the test reads the
	 * views.
	 */
	private CreateMailActivity compose(Intent intent) {
		CreateMailActivity cma = Robolectric.buildActivity(CreateMailActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return cma;
	}

	/** Opens the mail in the detail view, waits for it to show, taps the buttons and returns the screen it starts. */
	private Intent fromDetail(int id, int button) throws Exception {
		// The id array holds just this mail, so the detail screen has no neighbour to move to.
		Intent intent = new Intent(app, DetailMailActivity.class).putExtra("_id", id).putExtra("_id_array", new int[] { id });
		DetailMailActivity dma = Robolectric.buildActivity(DetailMailActivity.class, intent).setup().get();
		TextView title = (TextView) dma.findViewById(R.id.detail_mail_title);
		// The detail screen loads the mail after it starts, so tapping a button before the title
		// appears could start the composer with nothing to reply to.
		await(() -> title.getText().length() > 0);
		dma.findViewById(button).performClick();
		return shadowOf(dma).getNextStartedActivity();
	}

	/** Stores a downloaded inbox mail from Bob the way UpdateMessageService does; returns its row id. */
	private int receive(String subject, String html) throws Exception {
		// A Session with empty properties is enough to build the message; nothing is sent over the
		// network.
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		msg.setFrom(new InternetAddress("bob@example.com", "Bob"));
		// USER is among the recipients so that reply-all has its own address to leave out.
		msg.setRecipients(RecipientType.TO, USER + ", ann@example.com");
		msg.setRecipients(RecipientType.CC, "carl@example.com");
		msg.setSubject(subject);
		msg.setContent(html, "text/html; charset=utf-8");
		msg.saveChanges();
		Account account = Utils.getDefaultAccount(app.getContentResolver());
		// The mail is stored in fold 0 with uid "41"; the forward test names its downloaded file
		// with that uid.
		Utils.insertMessage(app.getContentResolver(), msg, 0, "41", 1, "imap", account);
		Utils.insertMessageContent(app.getContentResolver(), msg, "41", account);
		// The row id is looked up by subject, so each subject must be unique in the table.
		return idOf(subject);
	}

	private void pickAttachment(CreateMailActivity cma, File file) {
		// Tapping write_add starts a picker; the chosen file URI is then returned through
		// receiveResult, the path a real picker's answer takes.
		cma.findViewById(R.id.write_add).performClick();
		Intent picker = shadowOf(cma).getNextStartedActivity();
		shadowOf(cma).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private void assertWarns(CreateMailActivity cma, int message) {
		cma.findViewById(R.id.issue).performClick();
		// The newest dialog is the warning from this tap. The negative button closes it without
		// sending.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	private static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Idling after the click runs the work the dialog posted, such as saving the draft.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps send, runs the SendTextService the screen started and waits for its final refreshsend broadcast. */
	private Intent send(CreateMailActivity cma) throws Exception {
		// The tap only queues a start; the service is built and started here with start id 1.
		cma.findViewById(R.id.issue).performClick();
		Intent service = startedService(SendTextService.class);
		Robolectric.buildService(SendTextService.class, service).create().startCommand(0, 1);
		// Progress broadcasts carry no sendtype and read as 0, so only the final success or
		// failure matches.
		Predicate<Intent> last = intent -> intent.getIntExtra("sendtype", 0) != 0;
		await(() -> sendBroadcasts.stream().anyMatch(last));
		return sendBroadcasts.stream().filter(last).findFirst().get();
	}

	private Intent startedService(Class<?> type) {
		Intent intent = nextStarted(type);
		if (intent == null) {
			throw new AssertionError(type.getSimpleName() + " not started");
		}
		return intent;
	}

	/** The next start of that service, skipping others (adding an account starts the update service). */
	private Intent nextStarted(Class<?> type) {
		Intent intent;
		// Service starts of other types are taken off the queue and lost to later calls.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	private static void text(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	private static String textOf(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String html(MimeMessage message) throws Exception {
		// Body part 0 is assumed to be the text part, holding the HTML as a String.
		return (String) ((Multipart) message.getContent()).getBodyPart(0).getContent();
	}

	private File file(String name, String content) throws IOException {
		// Files live on external storage, where the picker and share tests can reach them.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		write(file, content);
		return file;
	}

	private static void write(File file, String content) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
	}

	private int idOf(String subject) {
		return (int) column("_id", subject);
	}

	private int foldOf(String subject) {
		return (int) column("fold_id", subject);
	}

	/**
	 * The query must match exactly one row; zero or duplicate rows fail the assertion before the
	 * value is read.
	 */
	private long column(String name, String subject) {
		Cursor c = app.getContentResolver().query(EmailProvider.MESSAGECONTENT_URI, new String[] { name },
				"subject=?", new String[] { subject }, null);
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	private int count() {
		// All rows are counted, with no filter on account or folder.
		Cursor c = app.getContentResolver().query(EmailProvider.MESSAGECONTENT_URI, new String[] { "_id" }, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
