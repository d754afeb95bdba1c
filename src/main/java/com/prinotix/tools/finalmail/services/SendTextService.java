/*
 * Sends one composed mail over SMTP in the background, from an intent whose extras carry the
 * account, the recipients, the subject, the HTML body and the attachments. onStart starts a worker
 * that, while holding the service's monitor, copies those extras into fields and runs
 * SendRunnable. SendRunnable sets up a JavaMail session from the account, builds the MIME message
 * through createMessage and addAttachmentsToMessage, and transmits it. finishSend then shows a
 * toast through the main-thread handler, broadcasts the outcome (echoing the draft back on
 * failure) and stops the service.
 */
package com.prinotix.tools.finalmail.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.prinotix.tools.finalmail.activity.CreateMailActivity;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.utils.BASE64Encoder;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.LocalStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SendTextService extends Service {
	private final String MAIL_SMTP_HOST = "mail.smtp.host";
	private final String MAIL_SMTP_AUTH = "mail.smtp.auth";
	private String tos;
	private String ccs;

	private Account account;
	private Thread mSendThread;
	private String mUid;
	private String title;
	private String content;
	/**
	 * Copied into the success and failure broadcasts unchanged; the send itself never reads it.
	 */
	private int flag; // send flag

	/**
	 * Replaced by the bundle's list on each send; createMessage uses its size to decide whether
	 * attachment parts follow the body.
	 */
	private ArrayList<CreateMailActivity.Attachment> attList = new ArrayList<CreateMailActivity.Attachment>();
	private static boolean isDone = true;

	/**
	 * Codes for mHandler: finishSend posts SENDFAIL for statuses 2 and 4, and SENDSUCCESS for
	 * status 1.
	 */
	protected static final int SENDFAIL = 0;
	protected static final int SENDSUCCESS = 1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static Intent getIntent(Context context) {
		return new Intent(context, SendTextService.class);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			// getExtras
			final Bundle bundle = intent.getExtras();
			if (bundle == null) {
				// With no extras there is nothing to send, so status 4 shows the failure toast and
				// stops the service without any broadcast.
				finishSend(4);
			} else {
				try {
					// One send at a time: its worker sets the fields from its own intent
					// and holds them until that send has ended.
					mSendThread = new Thread(new Runnable() {
						public void run() {
							synchronized (SendTextService.this) {
								attList = bundle.getParcelableArrayList("attachment_obj");
								account = (Account) bundle.getSerializable("account_flag");
								mUid = bundle.getString("message_uid");
								tos = bundle.getString("tos");
								ccs = bundle.getString("ccs");
								title = bundle.getString("title");
								content = bundle.getString("content");
								flag = bundle.getInt("send_flag");
								mSendRunnable.run();
							}
						}
					});
					mSendThread.start();
					// Tells receivers holding the broadcast permission that a send is under way.
					Bundle refreshBundle = new Bundle();
					refreshBundle.putString("refreshtype", "refreshsend");
					refreshBundle.putInt("sendtype", Constants.SEND_ING);
					Intent refreshIntent = new Intent(
							"android.final.email.refresh");
					refreshIntent.putExtras(refreshBundle);
					sendBroadcast(refreshIntent, Constants.BROADCAST_PERMISSION);
				} catch (Exception e) {
					e.printStackTrace();
					stopSelf();
				}
			}
		}
	}

	class SendRunnable implements Runnable {

		public void run() {
			// Without an account there are no credentials or host, so the service stops with no
			// toast and no broadcast.
			if (account == null) {
				stopSelf();
				return;
			}
			Authenticator auth = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(account.user_name,
							account.user_password);
				}
			};

			Properties props = new Properties();
			// Type 1 wraps the socket in SSL from the start on send_port, with server identity
			// checked. Type 2 upgrades a plain connection with STARTTLS and refuses to go on
			// without it. Any other value sends in plain text.
			if (account.send_security_type == 1) {
				props.put("mail.smtp.socketFactory.class",
						"javax.net.ssl.SSLSocketFactory");
				props.put("mail.smtp.socketFactory.fallback", "false");
				props.put("mail.smtp.ssl.checkserveridentity", "true");
				props.put("mail.smtp.socketFactory.port",
						String.valueOf(account.send_port));
			} else if (account.send_security_type == 2) {
				props.put("mail.smtp.starttls.enable", "true");
				props.put("mail.smtp.starttls.required", "true");
			}
			// Socket read timeout in milliseconds, so 30 seconds.
			props.put("mail.smtp.timeout", "30000");

			// Properties is a Hashtable, which rejects null values, so a missing send_host shows
			// up here and is reported as a failed send.
			try {
				props.put("mail.smtp.host", account.send_host);
			} catch (NullPointerException e1) {
				e1.printStackTrace();
				finishSend(2);
				return;
			}
			props.put("mail.smtp.port", account.send_port);
			props.put("mail.smtp.auth", "true");
			Session session = Session.getInstance(props, auth);

			try {
				javax.mail.Message message = createMessage(session, account);
				Transport transport = session.getTransport("smtp");
				// The recipients are every TO and CC address that createMessage added.
				transport.connect(account.user_name, account.user_password);
				transport.sendMessage(message, message.getAllRecipients());

				// A non-empty uid marks a stored message. After a successful send, its row for
				// this user is moved to folder 1 and observers of the message table are notified.
				if (mUid != null && !"".equals(mUid)) {
					ContentValues cv = new ContentValues();
					cv.put("fold_id", 1);
					getContentResolver().update(
							EmailProvider.MESSAGECONTENT_URI,
							cv,
							"uid=? and user_name=?",
							new String[] { mUid,
									String.valueOf(account.user_name) });
					getContentResolver().notifyChange(
							EmailProvider.MESSAGECONTENT_URI, null);
				}

				finishSend(1);
			} catch (SendFailedException e) {
				e.printStackTrace();
				finishSend(2);
			} catch (MessagingException e) {
				e.printStackTrace();
				finishSend(2);
			}
		}
	}

	/**
	 * Maps a status to the result. 1 is success. 2 is failure, with every draft field echoed in
	 * the broadcast so a receiver can restore or resend it. 4 is a failure toast only. Any other
	 * value does nothing, and the service is not stopped.
	 */
	private void finishSend(int status) {
		if (status == 1) {
			mHandler.sendEmptyMessage(SENDSUCCESS);
			Bundle refreshBundle = new Bundle();
			refreshBundle.putString("refreshtype", "refreshsend");
			refreshBundle.putInt("sendtype", Constants.SEND_SUCCESS);
			refreshBundle.putInt("send_flag", flag);
			Intent refreshIntent = new Intent("android.final.email.refresh");
			refreshIntent.putExtras(refreshBundle);
			sendBroadcast(refreshIntent, Constants.BROADCAST_PERMISSION);
			stopSelf();
		} else if (status == 2) {
			mHandler.sendEmptyMessage(SENDFAIL);
			Bundle refreshBundle = new Bundle();
			refreshBundle.putString("refreshtype", "refreshsend");
			refreshBundle.putInt("sendtype", Constants.SEND_FAIL);
			refreshBundle.putParcelableArrayList("attachment_obj", attList);
			refreshBundle.putSerializable("account_flag", account);
			refreshBundle.putString("message_uid", mUid);
			refreshBundle.putString("tos", tos);
			refreshBundle.putString("ccs", ccs);
			refreshBundle.putString("title", title);
			refreshBundle.putString("content", content);
			refreshBundle.putInt("send_flag", flag);
			Intent refreshIntent = new Intent("android.final.email.refresh");
			refreshIntent.putExtras(refreshBundle);
			sendBroadcast(refreshIntent, Constants.BROADCAST_PERMISSION);
			stopSelf();
		} else if (status == 4) {
			mHandler.sendEmptyMessage(SENDFAIL);
			stopSelf();
		}
	}

	/**
	 * 
	 * @param session
	 *            和服务器交互的会话
	 */
	private javax.mail.Message createMessage(Session session, Account account)
			throws AddressException, MessagingException {
		MimeMessage message = new MimeMessage(session);// 创建邮件对象
		// 指明邮件的发件人
		if (account.show_name != null && !"".equals(account.show_name)) {
			try {
				InternetAddress from = new InternetAddress(account.user_name,
						account.show_name, "UTF-8");
				message.setFrom(from);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			if (account.user_name != null) {
				message.setFrom(new InternetAddress(account.user_name));
			} else {
				message.setFrom(new InternetAddress(""));
			}
		}
		message.setSentDate(new Date());
		// 指明邮件的收件人
		String tos_array[] = tos.trim().split(";");
		for (int i = 0; i < tos_array.length; i++) {
			if (tos_array[i] != null & !"".equals(tos_array[i])) {
				Address to = new InternetAddress(tos_array[i]);
				message.addRecipient(javax.mail.Message.RecipientType.TO, to);
			}
		}

		String ccs_array[] = null;
		// CC is optional: a null or empty value leaves TO only.
		if (ccs != null && !"".equals(ccs)) {
			ccs_array = ccs.trim().split(";");
			for (int i = 0; i < ccs_array.length; i++) {
				if (ccs_array[i] != null & !"".equals(ccs_array[i])) {
					Address cc = new InternetAddress(ccs_array[i]);
					message.addRecipient(javax.mail.Message.RecipientType.CC, cc);
				}
			}
		}
		try {
			message.setSubject(title);
		} catch (Exception e) {
			e.printStackTrace();
		}

		message.setSentDate(new Date());

		// Build the body.
		boolean hasAttachments = attList.size() > 0;
		BodyPart tp = new MimeBodyPart();
		tp.setContent(content, "text/html; charset=utf-8");
		if (hasAttachments) {
			MimeMultipart mp = new MimeMultipart();
			mp.addBodyPart(tp);
			addAttachmentsToMessage(mp);
			message.setContent(mp);
		} else {
			MimeMultipart mp = new MimeMultipart();
			mp.addBodyPart(tp);
			message.setContent(mp);
		}
		try {
			// Updates the headers to match the content set above. A failure is logged, and the
			// message is still returned and sent.
			message.saveChanges();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return message;
	}

	/**
	 * Appends one part per attachment, in list order. Each part's data source opens its stream
	 * from the attachment's uri through LocalStore only when JavaMail reads it during the send. So
	 * an unreadable file fails at send time, not while the message is being built.
	 */
	private void addAttachmentsToMessage(final MimeMultipart mp)
			throws MessagingException {
		BodyPart bp;

		for (final CreateMailActivity.Attachment attachment : attList) {
			bp = null;
			try {
				bp = new MimeBodyPart();
				bp.setDataHandler(new DataHandler(new DataSource() {
					public String getContentType() {
						return attachment.contentType;
					}

					public InputStream getInputStream() throws IOException {
						InputStream is = null;
						try {
							is = new LocalStore.LocalAttachmentBody(attachment.uri,
									getApplication()).getInputStream();
						} catch (Exception e) {
							throw new IOException(e);
						}
						return is;
					}

					public String getName() {
						return attachment.name;
					}

					public OutputStream getOutputStream() throws IOException {
						OutputStream os = null;
						try {
							new LocalStore.LocalAttachmentBody(attachment.uri,
									getApplication()).writeTo(os);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return os;
					}
				}));
				// Writes the file name as an encoded word: base64 of the name's bytes in the
				// platform charset, labelled utf8, so non-ASCII names fit in the header.
				bp.setFileName("=?utf8?B?"
						+ BASE64Encoder.encode(attachment.name.getBytes())
						+ "?=");
			} catch (Exception e) {
				e.printStackTrace();
			}
			mp.addBodyPart(bp);
		}
	}

	/** Handler处理事件 */
	private Handler mHandler = new Handler() {

		// The handler is created as a field of the service, on its main thread, so toasts for
		// results reported by the worker are shown there.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SENDFAIL: {
				showToast(com.prinotix.tools.finalmail.R.string.sendfail);
				break;
			}
			case SENDSUCCESS: {
				showToast(com.prinotix.tools.finalmail.R.string.sendsuccess);
				break;
			}
			}
		}

	};

	public void showToast(int id) {
		Toast.makeText(getApplicationContext(), getResources().getString(id), Toast.LENGTH_SHORT).show();
	}

	/**
	 * One shared instance that reads the fields the worker set just before calling it, while that
	 * worker still holds the service monitor.
	 */
	private Runnable mSendRunnable = new SendRunnable();
}
