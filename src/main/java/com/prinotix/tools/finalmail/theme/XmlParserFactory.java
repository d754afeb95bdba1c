package com.prinotix.tools.finalmail.theme;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.io.InputStream;

public class XmlParserFactory {

	/**
	 * Opens an asset of the theme package pkg.
	 */
	public static InputStream createInputStream(Context context, String pkg, String fileName)
			throws NameNotFoundException, IOException {
		Context themeContext = context.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
		return themeContext.getAssets().open(fileName);
	}

	/**
	 * The attribute's value, with a string reference resolved; null when the attribute is absent.
	 */
	public static String getXmlAttribute(XmlResourceParser parser, String attr, Context context) {
		int resId = parser.getAttributeResourceValue(null, attr, 0);
		if (resId != 0) {
			return context.getResources().getString(resId);
		}
		return parser.getAttributeValue(null, attr);
	}
}
