/*
 * Base for theme parsers: subclasses implement parseXml, which reads from an XmlPullParser and is
 * given a ThemeBeanManager.
 */
package com.prinotix.tools.finalmail.theme;

import org.xmlpull.v1.XmlPullParser;

public abstract class IParser {

	static String sVERSION = "version";
	
	/**
	 * 解析主题
	 * @param parser
	 * @param manager
	 */
	public abstract void parseXml(XmlPullParser parser,ThemeBeanManager manager);
}
