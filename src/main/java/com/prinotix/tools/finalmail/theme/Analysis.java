package com.prinotix.tools.finalmail.theme;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.helpers.DefaultHandler;

public class Analysis {

	/**
	 * Namespace-aware SAX parse of in into handler. The stream is closed afterwards.
	 */
	public static void parser(DefaultHandler handler, InputStream in) throws Exception {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(in, handler);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
