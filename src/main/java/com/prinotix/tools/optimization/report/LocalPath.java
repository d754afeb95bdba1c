/*
 * Holds constant names and paths for the app's files, mostly built by appending subfolders to
 * FINALMAIL_DIR. Because those entries start with a slash, they are suffixes to be joined to a
 * storage root that the caller supplies. PACKAGE_HEAD and DOCK_BG_PATH are complete paths.
 * GOTHEMES_PATH is resolved against external storage once, when the class is first initialized.
 */
package com.prinotix.tools.optimization.report;

import android.os.Environment;

public class LocalPath {
    /**
     * APP_NAME, FINALMAIL_NAME and the folder in FINALMAIL_DIR each spell out the same text
     * separately, so changing one does not change the others.
     */
    public static final String APP_NAME = "FinalMail";
    // finalMail本地存储的路径，已存储路径为准，所以一般情况下不改修
    public static final String FINALMAIL_DIR = "/" + "FinalMail";
    // finalMail名称（存储部分文件用）
    public static final String FINALMAIL_NAME = "FinalMail";
    //包名
    public static final String PACKAGE_NAME = "com.prinotix.tools.finalmail";
    //被通知的服务的包名
    public static final String NOTIFICATION_PACKAGE_NAME = "com.prinotix.tools.finalmail.notification";
    //intent的action
    public final static String NOTIFICATION_SERVICE_NAME = "service."+ "NotificationService";

    //存放主题
    public static final String THEME_PATH = FINALMAIL_DIR + "/desk/diy/theme";
    //存放图标
    public static final String COMMON_ICON_PATH = FINALMAIL_DIR + "/icon/";

    //存放特殊图标
    public static final String SPECIAL_ICON_PATH = FINALMAIL_DIR + "/desk/diy/specialicon";

    // 默认本地文件系统头部地址
    public static final String PACKAGE_HEAD = "/data/data/" + PACKAGE_NAME;

    // SD路径
    public static final String SDCARD_HEAD = "/sdcard";

    // 扩展文件速路夹
    public static final String FUNC_FOLDER = "/func";
    /**扩展压缩文件路径（早期版本）*/
    public static final String FUNC_FOLDER_OLD = "/ma";
    //screen文件压缩路径
    public static final String SCREEN_FOLDER = "/screen";
    //dock文件压缩路径
    public static final String DOCK_FOLDER = "/dock";

    // logs文件地址
    public static final String LOG_DIR = FINALMAIL_DIR + "/log/";

    /**
     * Starts with a slash so it can be appended directly to a folder path.
     */
    public static final String BG = "/bg.png";
    // 扩展文件背景图路径
    public static final String DOCK_BG_PATH = SDCARD_HEAD + FUNC_FOLDER_OLD + "/dockbg.png";

    // 字体文件所在地址
    public static final String FONT_PATH = FINALMAIL_DIR + "/fonts";

    // 数据库文件所在地
    public static final String DBFILE_PATH = FINALMAIL_DIR + "/db";

    // SharedPreferences文件所在位置
    public static final String PREFERENCESFILE_PATH = FINALMAIL_DIR + "/preferences";

    /** 桌面主题预览图片地址*/
    public static final String GOTHEMES_PATH = Environment.getExternalStorageDirectory() + LocalPath.FINALMAIL_DIR + "/theme/";
}
