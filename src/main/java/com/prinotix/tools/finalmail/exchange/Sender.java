package com.prinotix.tools.finalmail.exchange;

import android.content.Context;

import com.prinotix.tools.finalmail.exchange.mail.MessagingException;

/**
 * EAS sends mail through the same server connection as the Store, so there is nothing to open.
 */
public class Sender {

	public static Sender getInstance(Context context, String uri) throws MessagingException {
		return new Sender();
	}

	public void open() throws MessagingException {
	}

	public void close() throws MessagingException {
	}
}
