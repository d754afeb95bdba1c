/*
 * Holds a static in-memory map from widget id to chosen type, not persisted; getType yields 0 for
 * unknown ids and dropSetting forgets one.
 */
package com.prinotix.tools.finalmail.handler;

import java.util.HashMap;

public class Preferences {
	
	private static HashMap<Integer, Integer> mChooseTypeMap = new HashMap<Integer, Integer>();
	
	public static int getType(int widgetId) {
		return mChooseTypeMap.containsKey(widgetId) ? mChooseTypeMap.get(widgetId) : 0;
	}
	
	public static void setType(int widgetId,int type) {
		mChooseTypeMap.put(widgetId, type);
	}
	
	public static void dropSetting(int widgetId) {
		if (mChooseTypeMap.containsKey(widgetId)) {
			mChooseTypeMap.remove(widgetId);
		}
	}
	
}
