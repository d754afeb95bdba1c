/*
 * Checks helpers the app's other code relies on: reading back a stored account, storing a received
 * message once, decoding encoded header text, validating To fields, and sorting messages with a
 * missing subject. The account goes in through TestSupport.addAccount, the same screen path a user
 * takes, and is then read back through Utils. Messages are built with JavaMail and stored through
 * Utils.insertMessage into the provider's message table.
 */
package com.prinotix.tools.finalmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.icegreen.greenmail.util.GreenMail;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.model.ParseMail;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.utils.EmailUtils;
import com.prinotix.tools.finalmail.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/** The rules Utils and the helper classes rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private static final String USER = "ann@example.org";

	/** Accounts read back as stored, headers stored once, and To fields checked as the composer fills them. */
	@Test
	public void accountsHeadersAndAddresses() throws Exception {
		// The server only supplies ports for the account screen; it is stopped in finally once the
		// account is stored.
		GreenMail mail = TestSupport.startMailServer();
		try {
			TestSupport.addAccount(USER, "s3cret", "imap", mail);
		} finally {
			mail.stop();
		}
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Account account = Utils.getAccountByUserName(resolver, USER);
		assertEquals("s3cret", account.user_password);
		// The account is the only one stored, so it becomes the default and getDefaultAccount
		// returns it.
		assertEquals(1, account.is_default_account);
		assertEquals(1, account.server_back);
		assertEquals(1, account.sync_delete);
		assertEquals(account.user_name, Utils.getDefaultAccount(resolver).user_name);

		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress("bob@y.org", "Bob"));
		message.setRecipients(Message.RecipientType.TO, "Ann <a@x.org>, b@y.org");
		message.setSubject("Hello");
		message.setSentDate(new Date());
		message.setText("Hi");
		// saveChanges fills the generated headers, such as Message-ID, before the message is
		// parsed or stored.
		message.saveChanges();
		assertTrue(new ParseMail(message).isNew());
		// The round trip checks that decoding keeps $ and \, which java.util.regex replacement
		// text treats as special.
		assertEquals("Caf\u00e9 $5 \\ 6", ParseMail.getDecodeText(MimeUtility.encodeText("Caf\u00e9 $5 \\ 6"), 0));
		assertTrue(Utils.insertMessage(resolver, message, 0, "7", 1, "imap", account));
		// A second insert of the same message for the same account is refused, leaving one row.
		assertFalse(Utils.insertMessage(resolver, message, 0, "7", 1, "imap", account));
		Cursor rows = resolver.query(EmailProvider.MESSAGECONTENT_URI, new String[] { "to_list" }, "user_name=?",
				new String[] { USER }, null);
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		// Recipients are stored with the name joined to its bracketed address, bare addresses
		// bracketed too, and entries separated by semicolons.
		assertEquals("Ann<a@x.org>;<b@y.org>", rows.getString(0));
		rows.close();

		assertTrue(Utils.isEmail("Ann <a@x.org>; b@y.org;"));
		// A trailing separator is accepted, but one entry without a domain fails the whole list.
		assertFalse(Utils.isEmail("Ann <a@x.org>; b@;"));
	}

	/** A mail without a subject sorts in one place, so the others still come in order. */
	@Test
	public void sortPlacesMissingValuesConsistently() {
		List<MessageItem> items = new ArrayList<MessageItem>();
		for (String subject : new String[] { "b", null, "a" }) {
			MessageItem item = new MessageItem();
			item.subject = subject;
			items.add(item);
		}
		EmailUtils.sort(items, "getSubject", null, null, "ASC");
		List<String> subjects = new ArrayList<String>();
		for (MessageItem item : items) {
			subjects.add(item.subject);
		}
		// With ASC, the null subject sorts before all others and the remaining subjects keep their
		// order.
		assertEquals(Arrays.asList(null, "a", "b"), subjects);
	}
}
