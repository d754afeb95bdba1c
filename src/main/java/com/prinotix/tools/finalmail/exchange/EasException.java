package com.prinotix.tools.finalmail.exchange;

/**
 * Generic exception class for EAS
 */
public class EasException extends Exception {

    /**
     * Fixed serial version, so instances serialized earlier still deserialize after changes.
     */
    private static final long serialVersionUID = 5894556952470989968L;

}
