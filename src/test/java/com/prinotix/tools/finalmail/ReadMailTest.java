/*
 * Robolectric tests that read mail from a GreenMail server through DetailMailActivity, plus one
 * sent mail from CreateMailActivity and the FileOpenerDialog file picker. setUp starts a fresh
 * server and mailbox for each test, and tearDown stops whichever server the greenMail field holds
 * at the end. A typical test adds an account with TestSupport, delivers messages built by message,
 * plain, withAttachments or withPicture, and copies the INBOX into the email provider with
 * receive, which returns row ids. It then launches the screen with open and checks views, shadow
 * toasts, dialogs, started intents and provider columns read through columnText and column.
 * receive reads the default account, so addAccount must come before it, and messages must be
 * delivered before they can be received.
 */
package com.prinotix.tools.finalmail;

import static com.prinotix.tools.finalmail.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.prinotix.tools.finalmail.activity.CreateMailActivity;
import com.prinotix.tools.finalmail.activity.DetailMailActivity;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.services.SendTextService;
import com.prinotix.tools.finalmail.services.UpdateMessageService;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.EmailUtils;
import com.prinotix.tools.finalmail.utils.FileOpenerDialog;
import com.prinotix.tools.finalmail.utils.MyDialogListener;
import com.prinotix.tools.finalmail.utils.Utils;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/** Reading a mail in DetailMailActivity: body, attachments, pictures, reply, delete, previous/next, secured accounts; the file dialog. */
@RunWith(RobolectricTestRunner.class)
public class ReadMailTest {
	/**
	 * USER is the login, the mail address and the provider's user_name filter in idOf; it is also
	 * the folder name under DOWNLOAD_MAIL_PIC_PATH where inline pictures are saved.
	 */
	private static final String USER = "reader@localhost";
	private static final String PASSWORD = "secret";
	/**
	 * Display-name form, so the contact test can check that the name "Ann Sender" and the address
	 * ann@localhost are passed on separately.
	 */
	private static final String SENDER = "Ann Sender <ann@localhost>";

	/**
	 * Reassigned by the SSL test, which swaps in a server with an IMAPS port; tearDown stops the
	 * current instance.
	 */
	private GreenMail greenMail;
	/**
	 * Held so tests can change the server password (the login-failure test) or deliver to the
	 * mailbox after the server is replaced.
	 */
	private GreenMailUser user;
	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		greenMail = TestSupport.startMailServer();
		// Creates the mailbox on the server only; the app's account row is added by each test
		// through TestSupport.addAccount.
		user = greenMail.setUser(USER, USER, PASSWORD);
		// Mounted storage is needed for the download folder, the report.pdf file and the file
		// dialog's docs/notes.txt, all written under getExternalStorageDirectory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		greenMail.stop();
	}

	@Test
	public void imapBodyNotDownloadedIsFetchedShownAndMarkedRead() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		MimeMessage lunch = plain("Lunch", "See you at noon");
		lunch.setRecipients(Message.RecipientType.CC, "bob@localhost");
		deliver(lunch);
		// read and body are false, so the row holds headers only, and the test expects the screen
		// to fetch the body itself.
		int[] ids = receive("imap", false, false);
		// receive skipped insertMessageContent, so the row starts with isdownload 0.
		assertEquals(0, column(ids[0], "isdownload"));

		// open only waits for the title; the body loads later, so the await below polls the
		// WebView's last loaded data.
		final DetailMailActivity dma = open(ids[0], ids);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shownBody(dma).contains("See you at noon");
			}
		});

		assertEquals("Lunch", text(dma, R.id.detail_mail_title));
		assertTrue(text(dma, R.id.detail_from), text(dma, R.id.detail_from).contains("ann@localhost"));
		assertTrue(text(dma, R.id.detail_tos), text(dma, R.id.detail_tos).contains(USER));
		assertEquals(View.VISIBLE, dma.findViewById(R.id.cc_parent).getVisibility());
		assertTrue(text(dma, R.id.detail_ccs), text(dma, R.id.detail_ccs).contains("bob@localhost"));
		// Both values come from the sent date set in message(), 5 March 2024 at 14:30, which is
		// built in the default time zone.
		assertEquals("2024.03.05", text(dma, R.id.year_date));
		assertEquals("14:30", text(dma, R.id.time));
		// isdownload is checked at once because the body is already shown; is_read is polled
		// instead of asserted directly.
		assertEquals(1, column(ids[0], "isdownload"));
		waitForColumn(ids[0], "is_read", 1);
	}

	@Test
	public void mailWithoutSubjectShowsNoSubject() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		// A null subject makes message() call setSubject(null), which leaves the message without a
		// Subject header.
		deliver(plain(null, "No subject here"));
		int[] ids = receive("imap", true, true);
		// Same intent as open(), but this test waits on the body rather than on a non-empty title.
		Intent intent = new Intent(app, DetailMailActivity.class).putExtra("_id", ids[0]).putExtra("_id_array", ids);
		final DetailMailActivity dma = Robolectric.buildActivity(DetailMailActivity.class, intent).setup().get();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shownBody(dma).contains("No subject here");
			}
		});
		assertEquals(app.getString(R.string.no_subject), text(dma, R.id.detail_mail_title));
	}

	@Test
	public void pop3BodyIsShownWhenTheReceiveServiceHasStoredIt() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "pop3", greenMail);
		deliver(plain("Minutes", "Notes of the meeting"));
		// POP3 headers only, so the screen shows its progress bar until something stores the body.
		int[] ids = receive("pop3", false, false);
		final DetailMailActivity dma = open(ids[0], ids);
		assertEquals(View.VISIBLE, dma.findViewById(R.id.progress_id).getVisibility());

		// The first load goes on: headers are stored already, the bodies come now.
		Intent load = new Intent(app, UpdateMessageService.class).putExtra("load_data_type", 0)
				.putExtra("user_name_flag", USER).putExtra("folderId", 0);
		// Robolectric does not run started services, so the service is built and given one command
		// by hand: flags 0, start id 1.
		Robolectric.buildService(UpdateMessageService.class, load).create().startCommand(0, 1);

		await(new Callable<Boolean>() {
			public Boolean call() {
				return shownBody(dma).contains("Notes of the meeting");
			}
		});
		// The progress bar is hidden once the stored body reaches the screen.
		assertEquals(View.GONE, dma.findViewById(R.id.progress_id).getVisibility());
	}

	@Test
	public void attachmentIsListedDownloadedAndOpened() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		// Zero, 0xfe, 0xff and a CR LF pair make the byte-for-byte comparison below fail if the
		// content is altered as text anywhere between server and file.
		byte[] bytes = { 0, 1, 2, (byte) 0xfe, (byte) 0xff, '\r', '\n' };
		deliver(withAttachments("Figures", "notes.bin", bytes));
		final int[] ids = receive("imap", true, true);
		// The uid is the prefix of both the saved attachment name and the downloaded file name.
		final String uid = uidOf(ids[0]);
		EmailUtils.createSaveFilePath(); // EmailMainActivity makes FinalMail/ on start

		DetailMailActivity dma = open(ids[0], ids);
		// Index 1 is the first attachment: show_attachment keeps one other child at index 0, which
		// is why the secured-account check expects a count of 1 when listing fails.
		View row = attachmentRow(dma, 1);
		assertTrue(text(row, R.id.attachment_name).startsWith("notes.bin("));
		await(new Callable<Boolean>() {
			public Boolean call() {
				// The saved name takes the form "<uid>_notes.bin(" followed by more text, so only
				// the prefix is matched.
				String names = columnText(ids[0], "attachment_name");
				return names != null && names.startsWith(uid + "_notes.bin(");
			}
		});

		View open = download(dma, row);
		// Downloads are saved as FinalMail/download/<uid>_<name> under external storage.
		File file = new File(Environment.getExternalStorageDirectory(), "FinalMail/download/" + uid + "_notes.bin");
		assertArrayEquals(bytes, FileUtils.readFileToByteArray(file));
		open.performClick();
		// The Open control starts an ACTION_VIEW intent on the saved file's file URI.
		Intent view = shadowOf(dma).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(file), view.getData());
	}

	@Test
	public void reopenedMailListsAttachmentsFromSavedNamesAndDownloadsThem() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		deliver(withAttachments("Two files", "a.txt", "first".getBytes("UTF-8"), "b.txt", "second".getBytes("UTF-8")));
		final int[] ids = receive("imap", true, true);
		String uid = uidOf(ids[0]);
		EmailUtils.createSaveFilePath();
		// The first opening only serves to list the attachments and store attachment_name; the
		// second opening must list them again from that column.
		attachmentRow(open(ids[0], ids), 2);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return columnText(ids[0], "attachment_name") != null;
			}
		});

		DetailMailActivity again = open(ids[0], ids);
		View row = attachmentRow(again, 2);
		// Row 2 is the second file, b.txt, matching the order the parts were added in
		// withAttachments.
		assertTrue(text(row, R.id.attachment_name).startsWith("b.txt("));
		download(again, row);

		File file = new File(Environment.getExternalStorageDirectory(), "FinalMail/download/" + uid + "_b.txt");
		assertEquals("second", FileUtils.readFileToString(file, "UTF-8"));
	}

	@Test
	public void downloadThatCannotLogInShowsTheFailure() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		deliver(withAttachments("Files", "a.txt", "first".getBytes("UTF-8")));
		final int[] ids = receive("imap", true, true);
		EmailUtils.createSaveFilePath();
		attachmentRow(open(ids[0], ids), 1);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return columnText(ids[0], "attachment_name") != null;
			}
		});
		// Changes the server password only; the account row still holds PASSWORD, so the
		// download's login fails.
		user.setPassword("changed");

		View row = attachmentRow(open(ids[0], ids), 1);
		row.findViewById(R.id.download_attach).performClick();
		// Confirms the download prompt that download_attach shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.downfail).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After the failure the row shows Download again and hides its loading indicator.
		assertEquals(View.VISIBLE, row.findViewById(R.id.download_attach).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.add_loading).getVisibility());
	}

	@Test
	public void attachmentsAreListedAgainWhenComingBackToTheMail() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		deliver(withAttachments("Files", "a.txt", "first".getBytes("UTF-8")));
		deliver(plain("Plain", "No files"));
		// receive returns rows oldest first, so ids[0] is "Files" and ids[1] is "Plain".
		final int[] ids = receive("imap", true, true);
		DetailMailActivity dma = open(ids[0], ids);
		attachmentRow(dma, 1);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return columnText(ids[0], "attachment_name") != null;
			}
		});

		// idle runs the work queued by each click before the title is read.
		dma.findViewById(R.id.next_mail).performClick();
		idle();
		assertEquals("Plain", text(dma, R.id.detail_mail_title));
		dma.findViewById(R.id.pre_mail).performClick();
		idle();
		assertEquals("Files", text(dma, R.id.detail_mail_title));
		// Coming back to the first mail has to rebuild its attachment row.
		assertTrue(text(attachmentRow(dma, 1), R.id.attachment_name).startsWith("a.txt("));
	}

	@Test
	public void pop3DownloadEndingAfterMovingToTheNextMailKeepsTheScreen() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "pop3", greenMail);
		deliver(withAttachments("Files", "a.txt", "first".getBytes("UTF-8")));
		deliver(plain("Plain", "No files"));
		// POP3 rows with bodies stored, so attachments are listed in show_attachment_pop3 instead
		// of show_attachment.
		int[] ids = receive("pop3", false, true);
		EmailUtils.createSaveFilePath();
		DetailMailActivity dma = open(ids[0], ids);
		final ViewGroup list = (ViewGroup) dma.findViewById(R.id.show_attachment_pop3);
		// Waits for a third child and uses it as the download row.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 2;
			}
		});
		View download = list.getChildAt(2).findViewById(R.id.download_attach);
		download.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// run only the confirmation, which starts the download, then move on before its result is shown
		while (download.getVisibility() == View.VISIBLE) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		dma.findViewById(R.id.next_mail).performClick();

		// The success toast must still appear after the move, while the screen keeps showing the
		// next mail, "Plain".
		await(new Callable<Boolean>() {
			public Boolean call() {
				String toast = ShadowToast.getTextOfLatestToast();
				return toast != null && toast.startsWith(app.getString(R.string.downsuccess));
			}
		});
		assertEquals("Plain", text(dma, R.id.detail_mail_title));
	}

	@Test
	public void sentMailOpensItsLocalAttachment() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		File report = new File(Environment.getExternalStorageDirectory(), "report.pdf");
		FileUtils.writeStringToFile(report, "%PDF-1.4", "UTF-8");
		// Shares the file into the composer the way another app would, with recipient, subject and
		// stream extras.
		Intent share = new Intent(Intent.ACTION_SEND).setClass(app, CreateMailActivity.class)
				.putExtra(Intent.EXTRA_EMAIL, new String[] { "bob@localhost" }).putExtra(Intent.EXTRA_SUBJECT, "Report")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(report));
		CreateMailActivity cma = Robolectric.buildActivity(CreateMailActivity.class, share).setup().get();
		idle();
		cma.findViewById(R.id.issue).performClick();
		// startedService takes the SendTextService intent out of the queue of started services,
		// skipping any others, and runs it by hand.
		Robolectric.buildService(SendTextService.class, startedService(SendTextService.class)).create().startCommand(0, 1);
		final int id = idOf("subject", "Report");
		// The Report row is opened only once its fold_id reaches 1.
		waitForColumn(id, "fold_id", 1);

		DetailMailActivity dma = open(id, new int[] { id });
		ViewGroup local = (ViewGroup) dma.findViewById(R.id.show_local);
		assertEquals(View.VISIBLE, local.getVisibility());
		assertEquals("report.pdf", text(local.getChildAt(0), R.id.attachment_name));
		// Clears activities started earlier, so the next one read is the viewer.
		shadowOf(app).clearNextStartedActivities();
		local.getChildAt(0).findViewById(R.id.download_attach).performClick();

		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(report), view.getData());
		// The type is derived from the .pdf file name.
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void forwardWithAllAttachmentsDownloadedTakesThemWithoutAsking() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		deliver(withAttachments("Two files", "a.txt", "first".getBytes("UTF-8"), "b.txt", "second".getBytes("UTF-8")));
		int[] ids = receive("imap", true, true);
		EmailUtils.createSaveFilePath();
		DetailMailActivity dma = open(ids[0], ids);
		// Both attachments are saved first, so forwarding needs no prompt; download() resets the
		// shadow dialog after each confirmation, so the null check below only sees a dialog shown
		// by the forward.
		download(dma, attachmentRow(dma, 1));
		download(dma, attachmentRow(dma, 2));

		// The reply control opens the reply layout, which holds the forward button.
		dma.findViewById(R.id.detail_reply).performClick();
		dma.findViewById(R.id.detail_foword).performClick();

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Intent compose = shadowOf(dma).getNextStartedActivity();
		assertEquals(CreateMailActivity.class.getName(), compose.getComponent().getClassName());
		// Forwarding starts the composer with send_flag 3 and is_forword_att set.
		assertEquals(3, compose.getIntExtra("send_flag", 0));
		assertTrue(compose.getBooleanExtra("is_forword_att", false));
	}

	@Test
	public void inlinePicturesAreFetchedAndShown() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		byte[] png = new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		// The HTML refers to the picture by the same Content-ID that withPicture gives the inline
		// part.
		deliver(withPicture("Photo", "<p>Look</p><img src=\"cid:pic1@localhost\">", "pic.png", png));
		int[] ids = receive("imap", true, true);
		// Constants fixed its picture folder when first loaded, maybe in the storage of an earlier test.
		new File(Constants.DOWNLOAD_MAIL_PIC_PATH).getParentFile().mkdirs();
		final DetailMailActivity dma = open(ids[0], ids);
		// Waits until the inline picture has been listed as row 1.
		attachmentRow(dma, 1);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shownBody(dma).contains("cid:pic1@localhost");
			}
		});
		// The picture download control becomes visible while the body still points at cid: URLs,
		// and JavaScript stays off in the WebView.
		assertEquals(View.VISIBLE, dma.findViewById(R.id.dowload_parent).getVisibility());
		assertFalse(((WebView) dma.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());

		dma.findViewById(R.id.downlaodpic).performClick();

		// The picture is saved under DOWNLOAD_MAIL_PIC_PATH, in a folder named after the account,
		// with its own file name.
		final File pic = new File(Constants.DOWNLOAD_MAIL_PIC_PATH + USER + "/pic.png");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shownBody(dma).contains("file://" + pic.getPath());
			}
		});
		assertArrayEquals(png, FileUtils.readFileToByteArray(pic));
		// Every cid: reference must be replaced by the local file URL.
		assertFalse(shownBody(dma).contains("cid:"));
		// The screen shows the pictures before the worker stores the new body
		final int id = ids[0];
		await(new Callable<Boolean>() {
			public Boolean call() {
				return columnText(id, "html_content").contains("file://" + pic.getPath());
			}
		});
	}

	@Test
	public void replyStartsComposerWithTheMail() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		deliver(plain("Question", "Are you coming?"));
		int[] ids = receive("imap", true, true);
		DetailMailActivity dma = open(ids[0], ids);

		dma.findViewById(R.id.detail_reply).performClick();
		// The first tap only reveals replay_layout; the second one starts the reply.
		assertEquals(View.VISIBLE, dma.findViewById(R.id.replay_layout).getVisibility());
		dma.findViewById(R.id.detail_replay).performClick();

		Intent compose = shadowOf(dma).getNextStartedActivity();
		assertEquals(CreateMailActivity.class.getName(), compose.getComponent().getClassName());
		// send_flag 1 and the MessageItem built from the row reach the composer, and the detail
		// screen finishes.
		assertEquals(1, compose.getIntExtra("send_flag", 0));
		MessageItem mail = (MessageItem) compose.getSerializableExtra("send_object");
		assertEquals(ids[0], mail._id);
		assertEquals("Question", mail.subject);
		assertTrue(mail.message_from.contains("ann@localhost"));
		assertTrue(dma.isFinishing());
	}

	@Test
	public void tappingTheSenderOffersToAddThemToContacts() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		deliver(plain("Hello", "Hi"));
		int[] ids = receive("imap", true, true);
		DetailMailActivity dma = open(ids[0], ids);
		// Clears earlier started activities so the contact intent is the next one read.
		shadowOf(app).clearNextStartedActivities();

		dma.findViewById(R.id.detail_from).performClick();

		Intent contact = shadowOf(app).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, contact.getAction());
		assertEquals("mailto", contact.getData().getScheme());
		// The address part of the mailto URI and the NAME extra come from the two halves of
		// SENDER.
		assertEquals("ann@localhost", contact.getData().getSchemeSpecificPart());
		assertEquals("Ann Sender", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
	}

	@Test
	public void deleteRemovesServerCopyAndShowsNextMail() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		deliver(plain("One", "1"));
		deliver(plain("Two", "2"));
		deliver(plain("Three", "3"));
		int[] ids = receive("imap", true, true);
		String uid = uidOf(ids[1]);
		// Opens the middle of three mails, so after deleting it the screen moves on to "Three".
		DetailMailActivity dma = open(ids[1], ids);
		assertEquals("Two", text(dma, R.id.detail_mail_title));

		dma.findViewById(R.id.detail_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("Three", text(dma, R.id.detail_mail_title));
		// column returns -1 when the row no longer exists.
		assertEquals(-1, column(ids[1], "_id"));
		// The deleted mail's uid is recorded under the account name in the deletedMails
		// preferences.
		assertEquals(uid, app.getSharedPreferences("deletedMails", 0).getString(USER, null));
		// Removal on the server is polled; afterwards two messages remain and none of them is
		// "Two".
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return greenMail.getReceivedMessages().length == 2;
			}
		});
		for (MimeMessage left : greenMail.getReceivedMessages()) {
			assertFalse("Two".equals(left.getSubject()));
		}
	}

	@Test
	public void previousAndNextWalkTheIdArray() throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		deliver(plain("One", "First body"));
		deliver(plain("Two", "Second body"));
		deliver(plain("Three", "Third body"));
		int[] ids = receive("imap", true, true);
		// Display order is Three, One, Two, and the screen starts at index 0. Previous there shows
		// the premail toast and stays on Three; Next goes to One and then Two; Next again shows
		// the nextmail toast and stays on Two; Previous returns to One.
		int[] shown = { ids[2], ids[0], ids[1] };
		DetailMailActivity dma = open(ids[2], shown);
		View pre = dma.findViewById(R.id.pre_mail);
		View next = dma.findViewById(R.id.next_mail);

		pre.performClick();
		idle();
		assertEquals(app.getString(R.string.premail), ShadowToast.getTextOfLatestToast());
		assertEquals("Three", text(dma, R.id.detail_mail_title));
		next.performClick();
		idle();
		assertEquals("One", text(dma, R.id.detail_mail_title));
		assertTrue(shownBody(dma).contains("First body"));
		next.performClick();
		idle();
		assertEquals("Two", text(dma, R.id.detail_mail_title));
		next.performClick();
		idle();
		assertEquals(app.getString(R.string.nextmail), ShadowToast.getTextOfLatestToast());
		assertEquals("Two", text(dma, R.id.detail_mail_title));
		pre.performClick();
		idle();
		assertEquals("One", text(dma, R.id.detail_mail_title));
	}

	/** Conscrypt off: GreenMail's SSL server needs the JDK's provider. */
	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void sslAccountRefusesAServerWhoseCertificateIsNotTrusted() throws Exception {
		// The shared server has no IMAPS; a new one is started on dynamic ports with SMTP, IMAP
		// and IMAPS, and the mailbox is made again on it.
		greenMail.stop();
		greenMail = new GreenMail(ServerSetup.dynamicPort(
				new ServerSetup[] { ServerSetupTest.SMTP, ServerSetupTest.IMAP, ServerSetupTest.IMAPS }));
		greenMail.start();
		user = greenMail.setUser(USER, USER, PASSWORD);
		// Security 1 on the IMAPS port.
		openOnSecuredAccount(1, greenMail.getImaps().getPort());
	}

	@Test
	public void tlsAccountRefusesAServerWithoutStarttls() throws Exception {
		// Security 2 against the plain IMAP port.
		openOnSecuredAccount(2, greenMail.getImap().getPort());
	}

	@Test
	public void fileDialogReturnsTheFileTappedInAFolder() throws Exception {
		// A one-element array lets the anonymous listener hand back the chosen path.
		String[] chosen = new String[1];
		FileOpenerDialog dialog = fileDialog(FileOpenerDialog.TypeOpen, chosen);
		tap(dialog, "docs");
		// The first tap opens the folder and the second picks the file; the listener receives the
		// file's full path.
		tap(dialog, "notes.txt");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "docs/notes.txt").getPath(), chosen[0]);
	}

	@Test
	public void saveFileDialogOpensAFolder() throws Exception {
		FileOpenerDialog dialog = fileDialog(FileOpenerDialog.TypeSave, new String[1]);
		// In save mode, tapping docs reloads the list with the folder's contents, and notes.txt is
		// first.
		assertEquals("notes.txt", tap(dialog, "docs").getItemAtPosition(0));
	}

	// ---- mails on the server and in the provider ----

	private MimeMessage message(String subject) throws Exception {
		// Base of every test message: fixed sender, USER as the only TO address, the given subject
		// and a fixed sent date whose date and time the first test checks on screen.
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress(SENDER));
		m.setRecipients(Message.RecipientType.TO, USER);
		m.setSubject(subject);
		// Calendar months are zero-based, so the constant is used rather than a number.
		m.setSentDate(new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30).getTime());
		return m;
	}

	private MimeMessage plain(String subject, String body) throws Exception {
		MimeMessage m = message(subject);
		m.setText(body, "UTF-8");
		return m;
	}

	/** A text part followed by the files, given as name, bytes, name, bytes... */
	private MimeMessage withAttachments(String subject, Object... files) throws Exception {
		// For ("a.txt", b1, "b.txt", b2) the result has three parts: the text, a.txt, then b.txt.
		// An odd number of arguments would throw when reading files[i + 1].
		MimeMultipart mixed = new MimeMultipart("mixed");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Files attached", "UTF-8");
		mixed.addBodyPart(text);
		for (int i = 0; i < files.length; i += 2) {
			MimeBodyPart file = new MimeBodyPart();
			// Every file goes out as application/octet-stream with an attachment disposition,
			// whatever its name.
			file.setDataHandler(new DataHandler(new ByteArrayDataSource((byte[]) files[i + 1], "application/octet-stream")));
			file.setFileName((String) files[i]);
			file.setDisposition(Part.ATTACHMENT);
			mixed.addBodyPart(file);
		}
		MimeMessage m = message(subject);
		m.setContent(mixed);
		return m;
	}

	private MimeMessage withPicture(String subject, String html, String name, byte[] bytes) throws Exception {
		// multipart/related with the HTML part first and the picture second, marked inline and
		// tied to the HTML by its Content-ID.
		MimeMultipart related = new MimeMultipart("related");
		MimeBodyPart body = new MimeBodyPart();
		body.setContent(html, "text/html; charset=UTF-8");
		related.addBodyPart(body);
		MimeBodyPart pic = new MimeBodyPart();
		pic.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, "image/png")));
		pic.setFileName(name);
		pic.setContentID("<pic1@localhost>");
		pic.setDisposition(Part.INLINE);
		related.addBodyPart(pic);
		MimeMessage m = message(subject);
		m.setContent(related);
		return m;
	}

	private void deliver(MimeMessage m) throws Exception {
		// saveChanges brings the MIME headers in line with the content set above before GreenMail
		// stores the message in the INBOX.
		m.saveChanges();
		user.deliver(m);
	}

	/**
	 * Stores the INBOX rows as UpdateMessageService does: Utils.insertMessage for each message, then
	 * Utils.insertMessageContent when body is set. With read, the mails are first marked seen on the
	 * server (read elsewhere). Returns the rows' _ids, oldest first.
	 */
	private int[] receive(String protocol, boolean read, boolean body) throws Exception {
		// Reads the account added by TestSupport.addAccount, so that call must come first.
		Account account = Utils.getDefaultAccount(resolver);
		int port = "imap".equals(protocol) ? greenMail.getImap().getPort() : greenMail.getPop3().getPort();
		// A separate Store built from the test constants, so later changes to the account row,
		// such as in openOnSecuredAccount, do not affect it.
		Store store = Session.getInstance(new Properties())
				.getStore(new URLName(protocol, "127.0.0.1", port, null, USER, PASSWORD));
		store.connect();
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_WRITE);
		Message[] msgs = inbox.getMessages();
		int[] ids = new int[msgs.length];
		for (int i = 0; i < msgs.length; i++) {
			// IMAP UIDs are numbers and are turned into strings; POP3 UIDs are strings already.
			String uid = inbox instanceof IMAPFolder ? String.valueOf(((IMAPFolder) inbox).getUID(msgs[i]))
					: ((POP3Folder) inbox).getUID(msgs[i]);
			if (read) {
				// Only IMAP callers here pass read as true; every POP3 call passes false.
				msgs[i].setFlag(Flags.Flag.SEEN, true);
			}
			assertTrue(Utils.insertMessage(resolver, msgs[i], 0, uid, i, protocol, account));
			if (body) {
				assertTrue(Utils.insertMessageContent(resolver, msgs[i], uid, account));
			}
			// Each row is looked up by its uid, so ids keeps the INBOX order.
			ids[i] = idOf("uid", uid);
		}
		// Closed with expunge false, so nothing is removed from the server.
		inbox.close(false);
		store.close();
		return ids;
	}

	private int idOf(String column, String value) {
		// The row must exist; when several rows match, the first one returned is used.
		Cursor c = resolver.query(EmailProvider.MESSAGECONTENT_URI, new String[] { "_id" }, column + "=? and user_name=?",
				new String[] { value, USER }, null);
		try {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	/** The next started service of that type; others before it (the account set-up starts a receive) are skipped. */
	private Intent startedService(Class<?> type) {
		Intent intent;
		// Intents checked and skipped are taken out of the queue, so a later call only sees
		// services started after them.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (type.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	private String uidOf(int id) {
		return columnText(id, "uid");
	}

	private String columnText(int id, String column) {
		Cursor c = resolver.query(EmailProvider.MESSAGECONTENT_URI, new String[] { column }, "_id=?",
				new String[] { String.valueOf(id) }, null);
		try {
			// Returns null when no row matches, which is how callers detect a deleted row.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The column's int value, or -1 when the row is gone. */
	private int column(int id, String column) {
		String value = columnText(id, column);
		// A non-numeric value makes parseInt throw instead of returning -1.
		return value == null ? -1 : Integer.parseInt(value);
	}

	private void waitForColumn(final int id, final String column, final int value) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return column(id, column) == value;
			}
		});
	}

	/**
	 * Sets the IMAP account to security (1 SSL, 2 TLS) on port and opens a mail with an attachment: listing it
	 * must fail, as the server can't be trusted or offers no STARTTLS.
	 */
	private void openOnSecuredAccount(int security, int port) throws Exception {
		TestSupport.addAccount(USER, PASSWORD, "imap", greenMail);
		deliver(withAttachments("Files", "a.txt", "first".getBytes("UTF-8")));
		int[] ids = receive("imap", true, true);
		// Changed after receive, so only the screen's own connection uses the new security type
		// and port.
		ContentValues secured = new ContentValues();
		secured.put("recv_security_type", security);
		secured.put("recv_port", port);
		resolver.update(EmailProvider.ACCOUNTCONTENT_URI, secured, "user_name=?", new String[] { USER });

		DetailMailActivity dma = open(ids[0], ids);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Listing the attachments fails with the loadattfail1 toast, and show_attachment
				// keeps only its first child.
				return app.getString(R.string.loadattfail1).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals(1, ((ViewGroup) dma.findViewById(R.id.show_attachment)).getChildCount());
	}

	/** Shows the file dialog for .txt files; external storage holds docs/notes.txt. */
	private FileOpenerDialog fileDialog(int type, final String[] chosen) throws Exception {
		// writeStringToFile also creates the docs folder.
		FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "docs/notes.txt"), "x", "UTF-8");
		// A plain activity is enough to host the dialog.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FileOpenerDialog dialog = new FileOpenerDialog(activity, type, new String[] { ".txt" }, null,
				new MyDialogListener() {
					public void OnOkClick(String inputText) {
						chosen[0] = inputText;
					}
				});
		dialog.show();
		return dialog;
	}

	/** Taps the dialog's entry of that name; returns the list, reloaded. */
	@SuppressWarnings("unchecked")
	private static ListView tap(FileOpenerDialog dialog, String entry) {
		ListView list = (ListView) dialog.findViewById(R.id.FileChooserDirList);
		// Finds the entry by name in the adapter; passes the position as both position and id,
		// then idles so the list reloads before it is returned.
		int position = ((ArrayAdapter<String>) list.getAdapter()).getPosition(entry);
		list.performItemClick(null, position, position);
		idle();
		return list;
	}

	// ---- the screen ----

	/** Opens the mail as the list does (_id and _id_array) and waits until its header is shown. */
	private DetailMailActivity open(int id, int[] idArray) throws Exception {
		// setup takes the activity through create, start and resume; the wait ends once the title
		// is no longer empty, since the header may be filled in after that.
		Intent intent = new Intent(app, DetailMailActivity.class).putExtra("_id", id).putExtra("_id_array", idArray);
		final DetailMailActivity dma = Robolectric.buildActivity(DetailMailActivity.class, intent).setup().get();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return text(dma, R.id.detail_mail_title).length() > 0;
			}
		});
		return dma;
	}

	/** The attachment row at index of show_attachment, once the listing thread has added it. */
	private View attachmentRow(DetailMailActivity dma, final int index) throws Exception {
		final ViewGroup list = (ViewGroup) dma.findViewById(R.id.show_attachment);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the list has more than index children, so the child at index exists.
				return list.getChildCount() > index;
			}
		});
		return list.getChildAt(index);
	}

	/** Taps Download on an attachment row, confirms, and returns its Open control once the file is saved. */
	private View download(DetailMailActivity dma, View row) throws Exception {
		row.findViewById(R.id.download_attach).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Reset after confirming, so getLatestAlertDialog returns null until another dialog is
		// shown.
		ShadowAlertDialog.reset();
		final View open = row.findViewById(R.id.open_attach);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until Open is both visible and enabled before returning it.
				return open.getVisibility() == View.VISIBLE && open.isEnabled();
			}
		});
		return open;
	}

	private static String shownBody(DetailMailActivity dma) {
		WebView web = (WebView) dma.findViewById(R.id.webview);
		org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL data = shadowOf(web).getLastLoadDataWithBaseURL();
		// Returns an empty string when nothing has been loaded yet, so contains checks in the
		// awaits never hit null.
		return data == null || data.data == null ? "" : data.data;
	}

	private static String text(DetailMailActivity dma, int id) {
		return ((TextView) dma.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Unlike runOneTask, idle runs every task queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

}
