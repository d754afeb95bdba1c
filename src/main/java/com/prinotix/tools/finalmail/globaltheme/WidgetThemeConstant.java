/*
 * Shared constants for widget theming: broadcast action strings, preference keys for data
 * timestamps, request codes and result extras for the theme picker, local cache directory names
 * and file suffixes, and the keys and values of server request parameters. The nested abstract
 * classes group the parameter keys per server function, and their fields are read as
 * WidgetThemeConstant.Fun27Params.OWNS and similar. No instances are needed, since every member is
 * a static constant.
 */
package com.prinotix.tools.finalmail.globaltheme;

/**
 * Holds only compile-time constants, which javac copies into calling classes, so a changed value
 * only takes effect in classes that are recompiled.
 */
public class WidgetThemeConstant {

    /** Action 通知所有的widget去更新 **/
    public static final String ACTION_ALL_WIDGET_NEW_DATA = "com.prinotix.tools.finalemail.widget.ACTION_all_WIDGET_NEW_DATA";
    
    /** Action 通知所有的widget取消去更新 **/
    public static final String ACTION_ALL_WIDGET_NO_NEW_DATA = "com.prinotix.tools.finalemail.widget.ACTION_all_WIDGET_NO_NEW_DATA";
    
    /** Action 通知所有的AppWidget去更新 **/
    public static final String ACTION_APP_WIDGET_NEW_DATA = "com.prinotix.tools.finalemail.widget.ACTION_APP_WIDGET_NEW_DATA";
    
    /** Action 通知所有的AppWidget取消去更新 **/
    public static final String ACTION_APP_WIDGET_NO_NEW_DATA = "com.prinotix.tools.finalemail.widget.ACTION_APP_WIDGET_NO_NEW_DATA";
    
    /**
     * Lives in the constants namespace rather than the widget one used by the new-data actions, so
     * receivers must match this exact text.
     */
    public static final String ACTION_GOWIDGET_THEME_CHANGED = "com.prinotix.tools.finalemail.constants.ACTION_GOWIDGET_THEME_CHANGED";
    
    /**
     * A distinct action from the one above, although both share the same prefix.
     */
    public static final String ACTION_GOWIDGET_THEME_CHANGED_NEXT = "com.prinotix.tools.finalemail.constants.ACTION_GOWIDGET_THEME_CHANGED_NEXT";
    
    /** Action 通知所有的GoWidget去更新 **/
    public static final String ACTION_GO_WIDGET_NEW_DATA = "com.prinotix.tools.finalemail.widget.ACTION_APP_WIDGET_NEW_DATA";
    
    /** Action 通知所有的GoWidget取消去更新 **/
    public static final String ACTION_GO_WIDGET_NO_NEW_DATA = "com.prinotix.tools.finalemail.widget.ACTION_APP_WIDGET_NO_NEW_DATA";
    
    /** 拉取AppWidget主题列表定时更新广播的Action**/
    public static final String APP_WIDGET_THEME_CHANGE_ACTION = "com.prinotix.tools.finalmail.app.widget.theme.change";

    /** 拉取GoWidget主题列表定时更新广播的Action**/
    public static final String GO_WIDGET_PACKAGE_CHANGE_ACTION = "com.prinotix.tools.finalmail.package.change";

    /**
     * This action and GO_WIDGET_PACKAGE_CHANGE_ACTION differ only in the package segment of the
     * string, so a filter for one does not match the other.
     */
    public static final String GO_LAUNCHEREX_PACKAGE_CHANGE_ACTION = "com.prinotix.tools.finalemail.package.change";
    
    /**AppWidget主题本地缓存数据保存的父目录 **/
    private static final String WIDGET_PARENT_CATALOG = "AllEmail";
    
    /**GoWidget主题下载到本地后保存的目录：AppWidgetAPK **/
    public static final String GO_WIDGET_THEME_APK_CACHE_CATALOG = WIDGET_PARENT_CATALOG + "/AppWidgetAPK";

    /**GoWidget主题预览图下载到本地后保存的目录：GoWidgetPreview **/
    public static final String GO_WIDGET_THEME_LOCAL_CACHE_CATALOG = WIDGET_PARENT_CATALOG + "/GoWidgetPreview";
    
    /**部件主题的类型（ThemeType）：AppWidget主题为0；GoWidget主题为1；AllWidget为2 **/
    public static final int THEME_TYPE_APP_WIDGET = 0;
    /**
     * These theme-type values 0, 1 and 2 repeat the values of the request codes below, so an int
     * alone does not show which of the two it means.
     */
    public static final int THEME_TYPE_GO_WIDGET = 1;
    /**
     * The combined type comes after the two single types, as 2.
     */
    public static final int THEME_TYPE_ALL_WIDGET = 2;
    
    /**打开AppWidget主题选择页面的startActivityForResult的RequestCode**/
    public static final int REQUEST_CODE_APP_WIDGET_THEME = 0;
    
    /**打开GoWidget主题选择页面的startActivityForResult的RequestCode**/
    public static final int REQUEST_CODE_GO_WIDGET_THEME = 1;
    
    /**打开主题选择页面的startActivityForResult的RequestCode**/
    public static final int REQUEST_CODE_ALL_THEME = 2;
    
    /**定义的无效的RequestCode**/
    public static final int REQUEST_CODE_INVALID_CODE = -1;
    
    /**主题选择页面返回数据中请求码的key**/
    public static final String THEME_DATA_REQUEST_CODE = "theme_data_request_code";
    
    /**主题选择页面返回数据中是否需要马上刷新的key**/
    public static final String THEME_DATA_REFRESH_NOW = "theme_data_refresh_now";
    
    /** 保存主题资源包时间戳 **/
    public static final String APP_WIDGET_THEME_DATA_TIMESTAMP = "app_widget_theme_data_timestamp";           
    /**
     * Preference keys are case-sensitive, so the upper-case prefixes here and on the next line
     * name different entries from the lower-case app-widget key.
     */
    public static final String GO_WIDGET_THEME_DATA_TIMESTAMP = "GO_widget_theme_data_timestamp";           
    public static final String NEXT_WIDGET_THEME_DATA_TIMESTAMP = "NEXT_widget_theme_data_timestamp";
    
    /**AppWidget主题图片的后缀名**/
    public static final String WIDGET_THEME_PREVIEW_SUFFIX = ".png";
    
    /**主题安装包的后缀名**/
    public static final String WIDGET_THEME_APK_SUFFIX = ".apk";
    
    /**
     * Extra key for a flag that tells whether the UI should be refreshed; a sender and its
     * receiver must use the same key.
     */
    public static final String IS_NOTIFY_UI = "is_notify_ui";
    
    /**
     * Extra key under which a package name travels in an intent.
     */
    public static final String EXTRA_PACKAGE_NAME = "extra_package_name";
    
    /** 
     * GoWidget主题包中图片地址的类型（UrlType）
     */
    public static final int FTP_URL = 1;      /** ftp文件服务器图片地址 **/
    /**
     * The URL-type codes are not declared in numeric order: 1, 3, 4, 5 and then 2.
     */
    public static final int GO_BOUTIQUE_URL = 3;   /** GO精品自身服务器地址 **/
    public static final int OTHER_URL = 4;   /** 其他地址 **/
    public static final int WEB_MARKET_URL = 5;   /** 网络市场推荐图片地址 **/
    /**
     * Code 2 is declared last, after 5.
     */
    public static final int APP_MARKET_URL = 2;   /** 应用市场推荐图片地址 **/
    
    /** 
     * 网络请求中功能id参数的键及各功能的取值
     */
    public static final String FUNCTION_ID = "funid";
    /**
     * Function ids are strings because they are sent as values of the FUNCTION_ID request
     * parameter.
     */
    public static final String FUNCTION_GET_IMAGES = "6";
    /**
     * Function 27 is the request whose extra parameter keys are grouped in Fun27Params.
     */
    public static final String FUNCTION_WIDGET_THEME_ID = "27";
    
    /**
     * 向服务端获取功能：获取图片对应请求参数的键值
     *
     */
    public abstract class Fun6Params {
        
        /** 图片对应的id **/
        public static final String IMAGE_IDS = "imgids";
    }
    
    /**
     * 向服务端获取功能：获取主题列表对应请求参数的键值
     *
     */
    public abstract class Fun27Params {
        
        /** 功能参数 **/
        public static final String OWNS = "owns";
        
        /**数据版本**/
        public static final String TIMESTAMP = "timestamp";
        
        /** 当前读取服务器数据的分组表示 **/
        public static final String TY = "ty";
        
        /** 当前已存在的主题包名 **/
        public static final String PN = "pn";
    }

    /**
     * 向服务端获取功能：公共请求参数的键值
     *
     */
    public abstract class CommonParams {
        
        /**渠道	**/
        public static final String CHANNEL = "channel";

        /**发布渠道	*/
        public static final String OFFICAL = "offical";
        
        /**移动设备屏幕尺寸	*/
        public static final String PS = "ps";

        /**预览图片的尺寸	*/
        public static final String VPS = "vps";

        /** 应用版本号 */
        public static final String PVERSION = "pversion";

        /**本地语言	 */
        public static final String LANG = "lang";
        
        /** 付费状态 **/
        public static final String IS_FEE = "isfee";
        
        /** 是否默认gmail **/
        public static final String IS_GMAIL = "isgmail";
        
        /** 应用id **/
        public static final String APPUID = "appuid";
        
        /**
         * Same key text as the outer FUNCTION_ID, so either constant names the same request
         * parameter.
         */
        public static final String FUN_ID = "funid";
    }

    /**充电保护应用的唯一标识ID **/
    public static final String GO_POWERSAVE_APPUID = "9";
    
    /**充电保护应用的ver值	**/
    public static final int GOPOWERSAVE_UID = 35;
    
    /**充电保护应用的启用主题条目一页数量的限定值 **/
    public static final int GO_POWERSAVE_GET_DATA_COUNT_PER_PAGE = 5;

    /**请求的下载任务id	**/
    public static final int DOWNLOAD_TASK_ID_WIDGET_THEME = 0X03;
    
    /** 本地包名 **/
    public static final String LOCAL_APPLICATION_PACKAGE_NAME = "com.prinotix.tools.finalmail";
    
    /** GoWidget主题包名前缀 **/
    public static final String GO_WIDGET_THEME_PACKAGE_NAME_PREFIX = "com.prinotix.tools.finalmail";
}
