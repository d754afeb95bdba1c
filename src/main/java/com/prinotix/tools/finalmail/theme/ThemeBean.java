/*
 * Holds theme settings as a map from tag name to string; ParseTheme reads the selectors from it
 * and writes values back.
 */
package com.prinotix.tools.finalmail.theme;

import java.util.HashMap;

public class ThemeBean {

    private HashMap<String, String> mAttribHashMap;
    public ThemeBean() {
        mAttribHashMap = new HashMap<String, String>();
    }
    
    /**
     * Returns null for a key never set.
     */
    public String getWidgetAttr(String attribType) {
        return mAttribHashMap.get(attribType);
    }

    public void setWidgetAttr(String attribType, String attrib) {
        mAttribHashMap.put(attribType, attrib);
    }
    
    public void clear() {
        mAttribHashMap.clear();
    }
}
