package com.prinotix.tools.finalmail.exchange;

import android.app.Application;
import android.content.Context;

import com.prinotix.tools.finalmail.activity.CreateMailActivity;
import com.prinotix.tools.finalmail.exchange.mail.Address;
import com.prinotix.tools.finalmail.exchange.mail.MessagingException;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.utils.LocalStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Writes a stored message as RFC 822 MIME, the body of an EAS SendMail.
 */
public class Rfc822Output {

	/**
	 * The html_content of the row already holds any quoted text, so useSmartReply adds nothing;
	 * nothing stores a Bcc list, so sendBcc adds nothing either. Attachments are read from their
	 * uris and written as base64 parts.
	 */
	public static void writeTo(Application application, Context context, MessageItem msg,
			OutputStream out, boolean useSmartReply, boolean sendBcc,
			ArrayList<CreateMailActivity.Attachment> attachments)
			throws IOException, MessagingException {
		try {
			MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
			InternetAddress[] from = toInternetAddresses(msg.message_from);
			if (from.length > 0) {
				mime.setFrom(from[0]);
			}
			mime.setRecipients(RecipientType.TO, toInternetAddresses(msg.to_list));
			mime.setRecipients(RecipientType.CC, toInternetAddresses(msg.cc_list));
			mime.setSubject(msg.subject == null ? "" : msg.subject, "UTF-8");
			mime.setSentDate(new Date());
			String html = msg.html_content == null ? "" : msg.html_content;
			if (attachments == null || attachments.isEmpty()) {
				mime.setText(html, "UTF-8", "html");
			} else {
				MimeMultipart multipart = new MimeMultipart();
				MimeBodyPart body = new MimeBodyPart();
				body.setText(html, "UTF-8", "html");
				multipart.addBodyPart(body);
				for (CreateMailActivity.Attachment attachment : attachments) {
					MimeBodyPart part = new MimeBodyPart();
					part.setDataHandler(new DataHandler(new AttachmentSource(application, attachment)));
					part.setFileName(attachment.name);
					part.setHeader("Content-Transfer-Encoding", "base64");
					multipart.addBodyPart(part);
				}
				mime.setContent(multipart);
			}
			mime.writeTo(out);
		} catch (javax.mail.MessagingException e) {
			throw new MessagingException("Cannot write message: " + e.getMessage(), e);
		}
	}

	private static InternetAddress[] toInternetAddresses(String list) throws IOException {
		Address[] addresses = Address.parse(list);
		InternetAddress[] result = new InternetAddress[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			result[i] = new InternetAddress(addresses[i].getAddress(), addresses[i].getPersonal(),
					"UTF-8");
		}
		return result;
	}

	/**
	 * Reads an attachment through LocalStore, which throws FileNotFoundException for missing content.
	 */
	private static class AttachmentSource implements DataSource {
		private final Application mApplication;
		private final CreateMailActivity.Attachment mAttachment;

		AttachmentSource(Application application, CreateMailActivity.Attachment attachment) {
			mApplication = application;
			mAttachment = attachment;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			try {
				return new LocalStore.LocalAttachmentBody(mAttachment.uri, mApplication)
						.getInputStream();
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			throw new IOException("Attachments are read-only");
		}

		@Override
		public String getContentType() {
			return mAttachment.contentType != null ? mAttachment.contentType
					: "application/octet-stream";
		}

		@Override
		public String getName() {
			return mAttachment.name;
		}
	}
}
