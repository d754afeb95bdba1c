package com.prinotix.tools.finalmail.exchange;

import com.prinotix.tools.finalmail.exchange.mail.MessagingException;

/**
 * The server's certificate was not accepted.
 */
public class CertificateValidationException extends MessagingException {
	public static final long serialVersionUID = -1;

	public CertificateValidationException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
