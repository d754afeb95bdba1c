/*
 * Checked EasException subtype with no fields or constructors of its own.
 */
package com.prinotix.tools.finalmail.exchange;

public class StaleFolderListException extends EasException {

    private static final long serialVersionUID = 1L;

}
