package com.prinotix.tools.finalmail.utils;

import com.sun.mail.util.MailSSLSocketFactory;

import java.security.GeneralSecurityException;

import javax.net.SocketFactory;

/**
 * An SSL socket factory that accepts every server certificate: JavaMail's own factory, trusting
 * all hosts. JavaMail loads it by name through the mail.*.socketFactory.class property and calls
 * getDefault.
 */
public class DummySSLSocketFactory extends MailSSLSocketFactory {

	public DummySSLSocketFactory() throws GeneralSecurityException {
		setTrustAllHosts(true);
	}

	public static SocketFactory getDefault() {
		try {
			return new DummySSLSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
