/*
 * An IOException with no message or cause, constructible only inside this package.
 */
package com.prinotix.tools.finalmail.exchange;

import java.io.IOException;

public class EasAuthenticationException extends IOException {

    private static final long serialVersionUID = 1L;

    /* package */ EasAuthenticationException() {
    }
}
