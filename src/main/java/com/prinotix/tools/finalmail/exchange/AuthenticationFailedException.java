/*
 * Messaging exception whose two constructors both leave the exception type at 5; the second
 * assigns it after calling the cause-taking superclass constructor.
 */
package com.prinotix.tools.finalmail.exchange;

import com.prinotix.tools.finalmail.exchange.mail.MessagingException;

public class AuthenticationFailedException extends MessagingException {
    public static final long serialVersionUID = -1;

    public AuthenticationFailedException(String message) {
        super(5, message);
    }

    public AuthenticationFailedException(String message, Throwable throwable) {
        super(message, throwable);
        mExceptionType = 5;
    }
}
