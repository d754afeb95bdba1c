/*
 * Reads a theme XML stream and copies into a ThemeBean the values from one attribute column,
 * chosen by the style and theme type the bean already holds. parseXml first records, on the
 * widget_style tag, every attribute index whose value equals the bean's widget_style entry. On
 * widget_theme_type it picks the index that also matches the bean's widget_theme_type entry. Each
 * later recognised tag then stores its attribute at that index in the bean under the tag's name,
 * so the two selector tags must come before the value tags. The static helpers turn stored strings
 * into drawables, color ints and whole-number distances.
 */
package com.prinotix.tools.finalmail.theme;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class ParseTheme {
    /**
     * Tag names of the two selector elements, also used as the bean keys that hold the wanted
     * style and theme type.
     */
    public static String WIDGET_STYLE = "widget_style";
    public static String WIDGET_THEME_TYPE = "widget_theme_type";

    /**
     * Tag names of the value elements; each value is stored in the bean under the string shown,
     * which is not always the constant's name in lower case (MAIN_REFRESH_NOTE_BACKGROUND holds a
     * mail_ prefix), so lookups should use the constant.
     */
    public static final String LOGIN_TOPTEXT_COLOR = "login_toptext_color";
    public static final String LOGIN_TOP_BG = "login_top_bg";
    public static final String LOGIN_IMAGE = "login_image";
    public static final String LOGIN_BUTTON_BACKGROUND = "login_button_background";
    public static final String LOGIN_BUTTON_TEXT_COLOR = "login_button_text_color";
    public static final String MAIN_TOP_BACKGROUND = "main_top_background";
    public static final String MAIN_CONTENT_BACKGROUND = "main_content_background";
    public static final String MAIN_TOPTEXR_COLOR = "main_toptexr_color";
    public static final String MAIN_CHOOSEINBOX_BACKGROUND = "main_chooseinbox_background";
    public static final String MAIN_CHOOSESENTBOX_BACKGROUND = "main_choosesentbox_background";
    public static final String MAIN_CHOOSEDRAFTS_BACKGROUND = "main_choosedrafts_background";
    public static final String MAIN_LINE_BACKGROUND = "main_line_background";
    public static final String MAIN_WRITE_BACKGROUND = "main_write_background";
    public static final String MAIN_REFRESH_BACKGROUND = "main_refresh_background";
    public static final String MAIN_EMPTYBOX_BACKGROUND = "main_emptybox_background";
    public static final String MAIN_EMPTYTIP_TEXTCOLOR = "main_emptytip_textcolor";
    public static final String MAIN_REFRESHTIP_TEXTCOLOR = "main_refreshtip_textcolor";
    public static final String MAIN_NOTE_BUTTON_BACKGROUND = "main_note_button_background";
    public static final String MAIN_NOTE_BUTTON_TEXT_COLOR = "main_note_button_text_color";
    public static final String MAIN_REFRESH_NOTE_BACKGROUND = "mail_refresh_note_background";
    public static final String MAIN_REFRESH_NOTE_TEXTCOLOR = "mail_refresh_note_textcolor";
    public static final String MAIN_ADDMORE_TEXTCOLOR = "main_addmore_textcolor";
    public static final String MAIN_PULL_TO_REFRESH = "main_pull_to_refresh";
    public static final String MAIN_PULL_TO_REFRESH_TEXT_COLOR = "main_pull_to_refresh_text_color";
    public static final String MAIL_ACCOUNT_BG = "mail_account_bg";
    public static final String MAIL_ACCOUNT_TEXT_COLOR = "mail_account_text_color";
    public static final String MAIL_ACCOUNT_TEXT_COLOR_LIGHT = "mail_account_text_color_light";
    public static final String MAIL_ACCOUNT_ITEM_BG_LIGHT = "mail_account_item_bg_light";
    public static final String MAIL_DUL_DELETE_BACKGROUND = "mail_dul_delete_background";
    public static final String MAIL_DUL_READ_BACKGROUND = "mail_dul_read_background";
    public static final String MAIL_DUL_FONT_COLOR = "mail_dul_font_color";
    public static final String MAIN_READSTATE_BACKGROUND = "main_readstate_background";
    public static final String MAIN_UNREADSTATE_BACKGROUND = "main_unreadstate_background";
    public static final String MAIN_ATTACHMENT_ICON = "main_attachment_icon";
    public static final String MAIN_FROM_ICON = "main_from_icon";
    public static final String MAIN_SUBJECT_TEXTCOLOR = "main_subject_textcolor";
    public static final String MAIN_TIME_TEXTCOLOR = "main_time_textcolor";
    public static final String MAIN_FROM_TEXTCOLOR = "main_from_textcolor";
    public static final String MAIN_LISTVIEW_DIVIDER = "main_listview_divider";
    public static final String MAIN_LISTVIEW_CACHECOLORHINT = "main_listview_cachecolorhint";
    public static final String MAIN_LISTVIEW_LISTSELECTOR = "main_listview_listselector";

    /**
     * Attribute index chosen by the selector tags; -1 means none yet, and value tags are then
     * ignored.
     */
    private int mStyleId = -1;

    /**
     * Attribute indices of widget_style whose value equals the bean's style; neither this list nor
     * mStyleId is reset, so both carry over if the same instance parses again.
     */
    private ArrayList<Integer> mStyleList = new ArrayList<Integer>();

    public void parseXml(XmlPullParser parser, ThemeBean bean) {
        Log.i("ParseWidgetTheme", "ThemeInfoPraser.praseXml");
        // A missing parser or bean ends the call before any state changes.
        if (parser == null || (bean == null)) {
            Log.i("ParseWidgetTheme", "ThemeInfoPraser.praseXml xmlPullParser == null || bean == null");
            return;
        }

        try {
            int type;

            // Only START_TAG events matter; text, end tags and other events fall through the
            // switch.
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if (tag == null) {
                            break;
                        }
                        if (tag.equals(WIDGET_STYLE)) {
                            int count = parser.getAttributeCount();
                            String typeName = bean.getWidgetAttr(WIDGET_STYLE);
                            // If the bean has no style, the list gets no new indices, so this
                            // parse can only pick a column recorded by an earlier call.
                            if (typeName != null) {
                                for (int i = 0; i < count; i++) {
                                    String attr = parser.getAttributeValue(i);
                                    if (attr.equals(typeName)) {
                                        mStyleList.add(i);
                                    }
                                }
                            }
                        } else if (tag.equals(WIDGET_THEME_TYPE)) {
                            int count = parser.getAttributeCount();
                            // If the bean holds no theme type, the else branch returns from
                            // parseXml at once, so no value tag after this one is read.
                            String typeName = bean.getWidgetAttr(WIDGET_THEME_TYPE);
                            if (typeName != null) {
                                // the attribute column matching both style and theme type selects the values
                                for (int i = 0; i < count; i++) {
                                    String attr = parser.getAttributeValue(i);
                                    if (attr.equals(typeName)) {
                                        // An index must match both selectors; for example style
                                        // attributes "blue","red","blue" with style "blue" give
                                        // the list [0, 2], and theme attributes
                                        // "dark","light","dark" with type "dark" match 0 and 2, so
                                        // the last one, 2, wins.
                                        if (mStyleList.contains(i)) {
                                            mStyleId = i;
                                        }
                                    }
                                }
                            } else {
                                // no theme type set
                                return;
                            }
                        } else if (tag.equals(LOGIN_TOPTEXT_COLOR)
                                || tag.equals(LOGIN_TOP_BG)
                                || tag.equals(LOGIN_IMAGE)
                                || tag.equals(LOGIN_BUTTON_BACKGROUND)
                                || tag.equals(LOGIN_BUTTON_TEXT_COLOR)
                                || tag.equals(MAIN_TOP_BACKGROUND)
                                || tag.equals(MAIN_CONTENT_BACKGROUND)
                                || tag.equals(MAIN_TOPTEXR_COLOR)
                                || tag.equals(MAIN_CHOOSEINBOX_BACKGROUND)
                                || tag.equals(MAIN_CHOOSESENTBOX_BACKGROUND)
                                || tag.equals(MAIN_CHOOSEDRAFTS_BACKGROUND)
                                || tag.equals(MAIN_LINE_BACKGROUND)
                                || tag.equals(MAIN_WRITE_BACKGROUND)
                                || tag.equals(MAIN_REFRESH_BACKGROUND)
                                || tag.equals(MAIN_EMPTYBOX_BACKGROUND)
                                || tag.equals(MAIN_EMPTYTIP_TEXTCOLOR)
                                || tag.equals(MAIN_REFRESHTIP_TEXTCOLOR)
                                || tag.equals(MAIN_NOTE_BUTTON_BACKGROUND)
                                || tag.equals(MAIN_NOTE_BUTTON_TEXT_COLOR)
                                || tag.equals(MAIN_REFRESH_NOTE_BACKGROUND)
                                || tag.equals(MAIN_REFRESH_NOTE_TEXTCOLOR)
                                || tag.equals(MAIN_ADDMORE_TEXTCOLOR)
                                || tag.equals(MAIN_PULL_TO_REFRESH)
                                || tag.equals(MAIN_PULL_TO_REFRESH_TEXT_COLOR)
                                || tag.equals(MAIL_ACCOUNT_BG)
                                || tag.equals(MAIL_ACCOUNT_TEXT_COLOR)
                                || tag.equals(MAIL_ACCOUNT_TEXT_COLOR_LIGHT)
                                || tag.equals(MAIL_ACCOUNT_ITEM_BG_LIGHT)
                                || tag.equals(MAIL_DUL_DELETE_BACKGROUND)
                                || tag.equals(MAIL_DUL_READ_BACKGROUND)
                                || tag.equals(MAIL_DUL_FONT_COLOR)
                                || tag.equals(MAIN_READSTATE_BACKGROUND)
                                || tag.equals(MAIN_UNREADSTATE_BACKGROUND)
                                || tag.equals(MAIN_ATTACHMENT_ICON)
                                || tag.equals(MAIN_FROM_ICON)
                                || tag.equals(MAIN_SUBJECT_TEXTCOLOR)
                                || tag.equals(MAIN_TIME_TEXTCOLOR)
                                || tag.equals(MAIN_FROM_TEXTCOLOR)
                                || tag.equals(MAIN_LISTVIEW_DIVIDER)
                                || tag.equals(MAIN_LISTVIEW_CACHECOLORHINT)
                                || tag.equals(MAIN_LISTVIEW_LISTSELECTOR)) {
                            int count = parser.getAttributeCount();
                            // A value tag with too few attributes for the chosen index is skipped,
                            // leaving whatever the bean held for that key.
                            if (mStyleId > -1 && mStyleId < count) {
                                bean.setWidgetAttr(tag, parser.getAttributeValue(mStyleId));
                            }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Any parser or I/O error stops the loop; values already written to the bean stay
            // there.
            e.printStackTrace();
        }
    }
    
    /**
     * Looks up a drawable resource by name in the given package; a null key or a name that
     * getIdentifier cannot find (it returns 0) yields null.
     */
    public static Drawable getResDrawable(Resources resources, String key, String packageName) {
        Drawable drawable = null;
        if (key != null) {
            int id = resources.getIdentifier(key, "drawable", packageName);
            if (id != 0) {
                drawable = resources.getDrawable(id);
            }
        }
        return drawable;
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", so "#FF0000" gives
     * 0xFFFF0000; a null or unparsable string returns defaultColor instead.
     */
    public static int getColorInt(String colorStr, int defaultColor) {
        int colorInt = defaultColor;
        try {
            colorInt = Color.parseColor(colorStr);
        } catch (Exception e) {
            // invalid color keeps the default
        }
        return colorInt;
    }

    /**
     * Prefers modeDis and falls back to defaultDis: ("8", "12") gives 12, ("8", null) and ("8",
     * "abc") give 8.
     */
    public static int getDistanceDip(String defaultDis, String modeDis) {
        int disInt = 0;
        try {
            if (modeDis != null) {
                disInt = Integer.parseInt(modeDis);
            } else {
                disInt = Integer.parseInt(defaultDis);
            }
        } catch (Exception e) {
            // This parse sits outside the try, so an unparsable defaultDis throws
            // NumberFormatException to the caller.
            disInt = Integer.parseInt(defaultDis);
        }
        return disInt;
    }
}
