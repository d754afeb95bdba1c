package com.prinotix.tools.finalmail.exchange.adapter;

import java.io.IOException;

/**
 * A WBXML response that does not have the expected shape.
 */
public class EasParserException extends IOException {
	private static final long serialVersionUID = 1L;

	public EasParserException() {
		super("WBXML parse error");
	}
}
