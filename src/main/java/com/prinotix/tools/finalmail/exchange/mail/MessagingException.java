package com.prinotix.tools.finalmail.exchange.mail;

/**
 * A mail failure with a type that tells the setup screen what went wrong.
 */
public class MessagingException extends Exception {
	public static final long serialVersionUID = -1;

	public static final int UNSPECIFIED_EXCEPTION = 0;
	public static final int SECURITY_POLICIES_REQUIRED = 7;
	public static final int PROTOCOL_VERSION_UNSUPPORTED = 9;

	protected int mExceptionType;

	public MessagingException(int exceptionType, String message) {
		super(message);
		mExceptionType = exceptionType;
	}

	public MessagingException(String message, Throwable throwable) {
		super(message, throwable);
		mExceptionType = UNSPECIFIED_EXCEPTION;
	}

	public int getExceptionType() {
		return mExceptionType;
	}
}
