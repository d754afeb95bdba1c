/*
 * Keeps one lazily created, process-wide map from attribute-type strings to EmailThemeBean values.
 * setWidgetAttr stores a value, getWidgetAttr returns it or null when absent, and clear empties
 * the whole map.
 */
package com.prinotix.tools.finalmail.theme;

import java.util.HashMap;

public class ThemeBeanManager {
	private static ThemeBeanManager mInstance;

	private HashMap<String, EmailThemeBean> mAttribHashMap = new HashMap<String, EmailThemeBean>();

	public static ThemeBeanManager getInstance() {
		if (mInstance == null) {
			mInstance = new ThemeBeanManager();
		}
		return mInstance;
	}

	public EmailThemeBean getWidgetAttr(String attribType){
		return mAttribHashMap.get(attribType);
	}

	public void setWidgetAttr(String attribType, EmailThemeBean attrib){
		mAttribHashMap.put(attribType, attrib);
	}

	public void clear(){
		mAttribHashMap.clear();
	}

}
