package com.prinotix.tools.finalmail;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.prinotix.tools.finalmail.activity.AccountInsertActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Shared test set-up: GreenMail on free ports of 127.0.0.1, and accounts stored as the app stores them. */
public final class TestSupport {
	private TestSupport() {
	}

	/** Starts GreenMail serving SMTP, POP3 and IMAP on free ports of 127.0.0.1. */
	public static GreenMail startMailServer() {
		GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		mail.start();
		return mail;
	}

	/**
	 * Stores an account the way the setup screens do: AccountInsertActivity with their extras, then OK.
	 * protocol is "imap" or "pop3" (GreenMail's ports) or "exchange" (host 127.0.0.1, SSL off).
	 */
	public static void addAccount(String user, String password, String protocol, GreenMail mail) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountInsertActivity.class);
		intent.putExtra("mail_address", user);
		intent.putExtra("mail_password", password);
		intent.putExtra("mail_type", protocol);
		intent.putExtra("mail_recv_host", "127.0.0.1");
		if ("exchange".equals(protocol)) {
			intent.putExtra("mail_domain", user);
		} else {
			int port = "imap".equals(protocol) ? mail.getImap().getPort() : mail.getPop3().getPort();
			intent.putExtra("mail_recv_port", String.valueOf(port));
			intent.putExtra("mail_recv_Security_type", "None");
			intent.putExtra("mail_send_host", "127.0.0.1");
			intent.putExtra("mail_send_port", String.valueOf(mail.getSmtp().getPort()));
			intent.putExtra("mail_send_security_type", "None");
		}
		AccountInsertActivity activity = Robolectric.buildActivity(AccountInsertActivity.class, intent).setup().get();
		activity.findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Measures and lays out the activity's window at 480x800, as a phone screen would; returns its decor view. */
	public static View layOut(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		return decor;
	}

	/** Runs the main looper until the condition holds, for 30 s at most: the app's worker threads post back to it. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The number of the provider's rows at uri that match where. */
	public static int count(Uri uri, String where, String... args) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
