/*
 * Static keys, broadcast actions, numeric codes and storage paths shared across the app, read
 * directly as static fields. Most are compile-time constants. ourVersion can be reassigned, and
 * the path built from Environment and the SDK level are computed when the class first initializes.
 * Several int groups reuse the same small values, so an int only has meaning within the group it
 * was taken from.
 */
package com.prinotix.tools.finalmail.utils;

import android.os.Build;
import android.os.Environment;

import java.io.File;

public class Constants {
	/**
	 * Not final, so any code can reassign it at runtime and every later reader sees the new text;
	 * it is a String, so compare it with equals.
	 */
	public static String ourVersion = "12.0";
	/** theme */
	public static final String FLAG_THEME_NEW_1 = "FLAG_THEME_NEW_1";
	/**
	 * Like most flag keys here, the value is the field's own name spelled exactly, so a stored key
	 * can be traced back to its field by text.
	 */
	public static final String FLAG_THEME_NEW_2 = "FLAG_THEME_NEW_2";
	/** 第一次进入空白引导页 **/
	public static final String APP_ISFIRST_RUN = "APP_ISFIRST_RUN";
	/** 第三次进入显示分享页 **/
	public static final String APP_ISFIRST_RUN3 = "APP_ISFIRST_RUN3";
	/** 第一次添加邮箱 ,调用是第二次进入**/
	public static final String FIRST_SHOW_ADDACCOUNT = "FIRST_SHOW_ADDACCOUNT";
	/** 第一次账户收取后，进入邮件管理界面 提示**/
	public static final String FIRST_SHOW_SHARE = "FIRST_SHOW_SHARE";
	
	/***增加布尔变量判断是否进入账户***/		
	public static final String IS_DRUNP_LOGIN_ACCOUNT = "IS_DRUNP_LOGIN_ACCOUNT";
	/** 是否已经更新主题入口 */
	public static final String FLAG_UPDATE_MAIN_MENU_NEW_4 = "FLAG_UPDATE_MAIN_MENU_NEW_4";
	/** 是否已经显示Kill主题入口 */
	public static final String FLAG_UPDATE_MAIN_MENU_NEW_SHOW_KILLER = "FLAG_UPDATE_MAIN_MENU_NEW_SHOW_KILLER";
	/**在邮件列表点击切换帐号主题对话框的时候的域名参数传值**/
	public static final String CHANGE_ACCOUNT_DOMAIN = "CHANGE_ACCOUNT_DOMAIN";

	/** Cache路径 **/
	public static final String CACHE_PIC_PATH = File.separator + "sdcard"	+ File.separator + "FinalMail";
	/** Cache文件夹下的cache路径 **/
	public static final String CACHE_PIC_DIR_PATH = CACHE_PIC_PATH + File.separator + "cache" + File.separator;
	/** 进度条 **/
	public static final String PROGRESSBAR = "progressbar";
	/** APP Package **/	
	public static final String EMAIL_MANAGER = "com.prinotix.tools.finalmail";
	
	/**
	 * The two literals fold into one compile-time constant: EMAIL_MANAGER's text followed by
	 * ".night".
	 */
	public static final String EMAIL_MANAGER_NIGHT = "com.prinotix.tools.finalmail"+".night"	;

	
	public static final String RESOURCES_PACKAGENAME= "resources_packageName";

	/**
	 * REFRESHINTENT, CONTENT_DOWNLOAD and OBTAIN_MESSAGE share the "android.final.email." prefix
	 * and differ only in their suffix, so a new action needs a suffix that none of them already
	 * uses.
	 */
	public static final String REFRESHINTENT = "android.final.email.refresh";
	/** Signature permission that the app's own broadcasts are sent with and received under (AndroidManifest.xml) */
	public static final String BROADCAST_PERMISSION = "com.prinotix.tools.finalmail.permission.BROADCAST";
	/** APP下封邮件内容更新的广播过滤条件*/
	public static final String CONTENT_DOWNLOAD = "android.final.email.contentdownload";

	/** APP发送邮件成功的广播过滤条件*/
	public static final String OBTAIN_MESSAGE = "android.final.email.obtain.message";
	/** APP发送邮件 cc  返回值存储的标识 */
	public static final String CCS = "ccs";
	/** APP发送邮件 to  返回值存储的标识 */	
	public static final String TOS= "tos";
	/** APP发送邮件 title  返回值存储的标识 */
	public static final String TITLE = "title";
	/** APP发送邮件 content  返回值存储的标识 */	
	public static final String CONTENT = "content";
	/** APP封邮件的其他附加信息，为切割任务服务*/
	public static final String OBTAIN_OBJ = "obtain_obj";
	//刷新账户变更过滤条件标示
	public static final String LOGIN = "refreshLogin";
	/**
	 * Action matching is case-sensitive and these two differ in case ("refreshLogin" versus
	 * "refreshlogout"), so always use the fields rather than retyping the literals.
	 */
	public static final String LOGOUT = "refreshlogout";
	/** 刷新消息状态 **/	
	public static final String REFRESHTYPE = "refreshtype";
	public static final String REFRESHSTATE = "refreshstate";
	/** 是否显示多帐户列表*/
	public static final String SELECTMULTIACCOUNT = "selectmultiaccount";
	public static final String RECEIVEACCOUNTS = "receiveaccounts";
	/** 是否选择默认帐户*/
	public static final String SELECTDEFACCOUNT = "selectdefaccount";
	/** Button状态*/
	public static final String SENDTYPE="sendtype";
	/**
	 * These are String markers, separate from the int REFRESH_START and REFRESH_STOP below, so
	 * they are compared with equals rather than ==.
	 */
	public static final String REFRESHSEND="refreshsend";
	public static final String REFRESHSTOP="refreshstop";
	/** Type of account */
	public static final String PROTOCOL_POP3 = "pop3";
	/**
	 * The protocol values are lowercase, and PROTOCOL_WEBDAV holds "exchange", not a word taken
	 * from its name, so compare against the field and never against a literal built from the name.
	 */
	public static final String PROTOCOL_IMAP = "imap";
	public static final String PROTOCOL_WEBDAV = "exchange";
	/** Flag column of message table */	
	public static final String _ID = "_id";
	public static final String CONTENT_UID = "content_uid";
	public static final String ACCOUNT_FLAG = "account_flag";
	/**
	 * Unlike the snake_case column names beside it, this value is camelCase "folderId", and it
	 * must match the column name exactly.
	 */
	public static final String FOLDER_FLAG = "folderId";
	public static final String CHANGE_ACCOUNT_ACTION = "CHANGE_ACCOUNT_ACTION";//向应用发送通知更换账户i的广播
	public static final String CLOSE_ACCOUNT_ACTION_ONLY = "CLOSE_ACCOUNT_ACTION_ONLY";

	/** File Name of delete mails table */
	public static final String DELETED_MAILS_FILENAME = "deletedMails";

	/** Loader type */
	public static final int LOAD_FIRST = 0;
	/**
	 * The four load types run 0, 1, 2, 3 with no gaps, so each one is a distinct switch case.
	 */
	public static final int LOAD_MORE = 1;
	public static final int LOAD_REFRESH = 2;
	public static final int LOAD_AUTO_REFRESH = 3;
	public static final String LOAD_DATA_TYPE = "load_data_type";
	public static final String REFRESH_NEW_COUNT = "refresh_new_count";

	/** Refresh success intent param */

	public static final String REFRESH_RESULT = "refresh_result";

	/**
	 * Stop is 0, so an int field or array slot left at Java's default 0 reads as REFRESH_STOP
	 * until something sets it to 1.
	 */
	public static final int  REFRESH_START = 1;
	public static final int  REFRESH_STOP = 0;

	/** Send type definition */
	public static final int SEND_ING = 0;
	public static final int SEND_SUCCESS = 1;
	public static final int SEND_FAIL = 2;
	public static final int SEND_FORWARD = 3;
	public static final int SEND_EDIT = 4;
	/**
	 * SEND_CONTACT_US at 5 is the highest send value, so a new send type needs a value above 5 to
	 * avoid another collision like the reply types.
	 */
	public static final int SEND_CONTACT_US = 5;
	/**
	 * SEND_REPLY and SEND_REPLY_ALL reuse 1 and 2, the same values as SEND_SUCCESS and
	 * SEND_FAIL, so an int alone cannot tell a reply type from a send result.
	 */
	public static final int SEND_REPLY = 1;
	public static final int SEND_REPLY_ALL = 2;
	/** Security types */
	public static final String SECURITY_NONE = "None";
	/**
	 * The security strings are case-sensitive and mixed-case ("None", "SSL", "TLS"), so a
	 * lowercase "ssl" will not match.
	 */
	public static final String SECURITY_SSL = "SSL";
	public static final String SECURITY_TLS = "TLS";

	/** Flag for Email refresh auto	 */
	public static final String THIRTY_MIN = "3";
	/**
	 * These codes run "0" to "9" by interval length, not in declaration order: TWO_MIN is "0",
	 * FIVE_MIN "1", TEN_MIN "2", THIRTY_MIN "3", ONE_HOUR "4" and MANUALLY "9". They are strings,
	 * so compare them with equals and keep each literal exactly as it is.
	 */
	public static final String TWO_MIN = "0";
	public static final String TEN_MIN = "2";
	public static final String ONE_HOUR = "4";
	/**
	 * THREE_HOURS through TWENTY_FOUR_HOURS take "5" to "8", filling the gap between ONE_HOUR "4"
	 * and MANUALLY "9". Every code is a single digit, so ordering the strings gives the same order
	 * as the numbers, e.g. "4" sorts before "5".
	 */
	public static final String THREE_HOURS = "5";
	public static final String SIX_HOURS   = "6";
	public static final String FIVE_MIN = "1";
	public static final String TWELVE_HOURS = "7";
	public static final String TWENTY_FOUR_HOURS = "8";
	public static final String MANUALLY = "9";

	public static final String FMAIL_ADD = "feedback@mail.example";
	public static final String FMAIL_TITLE = "feedback_title";
	/**
	 * FMAIL_TITLE is a lookup key, while FMAIL_TITLE_VALUE is the literal subject text itself; the
	 * two are not interchangeable.
	 */
	public static final String FMAIL_TITLE_VALUE = "Feedback From Final Mail";
	public static final String FMAIL_CONTACT = "to_address";
	
	/**
	 * Each *_ACTIVITY_MAIN below is a fully qualified class name that starts with its paired
	 * *_PACKAGE_NAME, so a package rename has to update both fields of the pair.
	 */
	public static final String FSWITCH_ACTIVITY_MAIN = "com.gomistudio.tools.finalswitch.framework.GoWidgetActivity";
	public static final String FSWITCH_PACKAGE_NAME = "com.gomistudio.tools.finalswitch";
	
	public static final String FK_PACKAGE_NAME = "com.prinotix.tools.optimization";
	public static final String FK_ACTIVITY_MAIN = "com.prinotix.tools.optimization.activity.FragmentManagerActivity";

	public static final String DES_KEY_EMAIL = "YOUR_DES_KEY";
	
	public static final String FAPP2SD_ACTIVITY_MAIN = "com.prinotix.tools.app2sd.activity.App2SDActivity";
	public static final String FAPP2SD_PACKAGE_NAME = "com.prinotix.tools.app2sd";
	
	/**
	 * Holds the same text as EMAIL_MANAGER, so the two must change together or package comparisons
	 * will disagree.
	 */
	public static final String FMAIL_PACKAGE_NAME = "com.prinotix.tools.finalmail"; 
	public static final String FMAIL_ACTIVITY_MAIN = "com.prinotix.tools.finalmail.activity.StartupPageActivity";
	
	public static final String OPENMENU_INIT_ACTION = "OPENMENU_INIT_ACTION";
	
	public static final int ON_LAUNCHER = 0;
	public static final int EXIT_LAUNCHER = 1;
	
	/** 是否需要下拉效果 */
	public static final String EMAILNEEDPULLEFFECT = "pull_effect";
	/**
	 * On is 1 and off is 0, so an int left at Java's default 0 means the pull effect is off.
	 */
	public static final int EMAILNEEDPULLEFFECT_ON = 1;
	public static final int EMAILNEEDPULLEFFECT_OFF = 0;
	
	/**下拉效果是否设置 **/
	public static final String SWITCHPULLEFFECT = "switch_pull_effect";
	public static final String SWITCHPULLEFFECTVALUE = "switch_pull_effect_value";
	
	public static final String EMAILSETTING = "email_global_setting";
	
	public static final String GLOBAL_SETTING_RECEIVE_SOUND = "global_setting_receive_sound";
	public static final String GLOBAL_SETTING_PULLFRESH_SOUND = "global_setting_pullfresh_sound";
	/** 判断不同的 widget  **/
	public static final String WIDGET_TYPE = "widget_type";
	/**
	 * The prefix ends with a dot, so appending a simple class name gives a full name, e.g. prefix
	 * + "Foo" gives "com.prinotix.tools.finalmail.Foo".
	 */
	public static final String WIDGET_PACKAGE_PREFIX = "com.prinotix.tools.finalmail.";

	/**字体**/
	public static final String FONT_SIZE_TYPE = "font_size_type";
	/**
	 * Each size index pairs with a text number: SMALL 0 with 11, MEDIUM 1 with 15 and LARGE 2 with
	 * 19, a step of 4 per level. A new size needs both an index and a number.
	 */
	public static final int FONT_SIZE_SMALL = 0;
	public static final int FONT_SIZE_SMALL_TEXT_NUMBER = 11;
	public static final int FONT_SIZE_MEDIUM= 1;
	public static final int FONT_SIZE_MEDIUM_TEXT_NUMBER = 15;
	public static final int FONT_SIZE_LARGE = 2;
	public static final int FONT_SIZE_LARGE_TEXT_NUMBER = 19;
	
    public static final String CHANGE_FONT_SIZE = "change_font_size";

    /** Flag for Picture path */
	public static final String PICTURE_PATH = "picture_path";
	/** 管理收件箱统计类型 **/
	public static final String MANAGE_STATISTICS_TYPE = "manage_statistics_type";
	
	/** folder search */
	public static final String SEARCH_TYPE = "search_type";
	
	/**MESSAGE ID ARRAY*/
	public static final String _ID_ARRAY = "_id_array";	
	public static final String _UID = "_uid";
	
	/**排序相关**/
	public static final String SORT_USING = "SORT_USING";
	public static final String SORT_DATE = "SORT_DATE";
	/**
	 * The sort values run 1 to 5 and none is 0, so an unset int of 0 matches no sort field.
	 */
	public static final int SORT_DATE_VALUE = 1;
	
	public static final String SORT_SUBJECT = "SORT_SUBJECT";
	public static final int SORT_SUBJECT_VALUE = 2;
	public static final String SORT_SENDER = "SORT_SENDER";
	public static final int SORT_SENDER_VALUE = 3;
	public static final String SORT_READ = "SORT_READ";
	public static final int SORT_READ_VALUE = 4;
	public static final String SORT_ATTACHMENT = "SORT_ATTACHMENT";
	public static final int SORT_ATTACHMENT_VALUE = 5;
	
	
	public static final String SEND_OBJ_FLAG = "send_flag";
	public static final String SEND_OBJ_EDIT = "send_object_edit";
	/**
	 * The value is spelled "send_object_forword", and any code that reads this key must use the
	 * same spelling, so always go through the field.
	 */
	public static final String SEND_OBJ_FOR = "send_object_forword";
	public static final String SEND_OBJ_ALL = "send_object_all";
	/** send mail type */
	public static final String SEND_MAIL_TYPE = "send_mail_type";
	public static final String SEND_OBJ = "send_object";
	
	public static final String MESSAGE_UID = "message_uid"; //邮件UID
	public static final String IS_FORWARD_ATT = "is_forword_att"; //下载的附件是否是转发的需要
	public static final String ATTACHMENT_OBJ = "attachment_obj"; //邮件附件信息
	public static final String USER_NAME_FLAG = "user_name_flag"; //user_name
	public static final String SEND_ACCOUNT_USERNAME = "send_account_username"; //user_name
	
	/**一键删除 **/	
	public static final String DUL_READ_ACTION = "dul_read_action";
	public static final String DUL_DELETE_ACTION = "dul_delete_action";
	public static final String DUL_READ_NUM = "dul_read_num";
	public static final String DUL_DELETE_NUM = "dul_delete_num";
	public static final String DUL_IDS = "dul_ids";
	
	public static final String DUL_LOADING = "dul_loading";	
	public static final String DUL_SHOW_TYPE = "dul_show_type";
	
	public static final String EXCHANGE_SYNC_FLAG = "exchange_sync_flag";
	public static final String OBTAIN_CCS = "obtain_ccs";

	public static final String OBTAIN_TOS = "obtain_tos";	
	public static final String HELP_MULTI_ACCOUNT = "help_multi_account";
	public static final String FORCEKILLRECOMMENDACTIVITYDESTROY = "force_kill_forecommendActivity_destory";
	/**widget是否需要提示 **/
	public static final String FLAG_IS_TIP_ADD_WIDGET = "flag_is_tip_add_widget";	
	/**显示帮助 标示id **/
	public static final int SHOW_HELP_ID = 2011121615;	
	/**
	 * Each delay's name repeats its value, so changing a value also means renaming the field to
	 * keep the name true.
	 */
	public static final int DELAY_TIME_1000 = 1000;
	public static final int DELAY_TIME_600 = 600;
	public static final int DELAY_TIME_300 = 300;
	public static final int DELAY_TIME_100 = 100; 

	/** Android第三方统计相关 应用统计数据弹出插屏广告。当用户在应用内跳到设定的activity次数后会弹出广告。  **/
	public static final String ENTER_COUNT_INTERSTITIALAD_FULLAD = "ENTER_COUNT_INTERSTITIALAD_FULLAD";
	
	public static final int EXCHANGE_SYNC_DELETE_DELAY_TIME = 10000;//同步10s上报一次
	/**
	 * READ_DELETE is 1 and REFRESH is 0 for the sync type; EXCHANGE_SYNC_DELETE_DELAY_TIME above
	 * is 10000, the 10 s interval its comment gives.
	 */
	public static final int EXCHANGE_SYNC_READ_DELETE = 1;
	public static final int EXCHANGE_SYNC_REFRESH = 0;
	
	public static final String CONTENT_POP3_FAIL = "error";
	public static final String CONTENT_USERNAME = "content_name";
	public static final String CONTENT_RECSERVER_TYPE = "content_receserver_type";
	
	public static final String SHARE_LINK = "https://play.google.com/store/apps/details?id=com.prinotix.tools.finalmail";
	public static final String SHAREPREFERENCES_NAME = "sharePreferences_fmail";
	/**
	 * An int failure marker, separate from the String marker CONTENT_POP3_FAIL ("error"), so a
	 * check has to use the one that matches the type of the value it compares.
	 */
	public static final int CONTENT_FAIL = -9999;
	public static final String THEME_ID = "theme_id";//用于主题首选项
	/**export 2 email图片*/
	public static final String DOWNLOAD_MAIL_PIC_PATH = Environment.getExternalStorageDirectory()+"/email_widget/";//export 2 email path
	/**
	 * File.separator is "/" on Android, so this evaluates to "/sdcard/FinalMail/download/", a
	 * sibling of the cache directory under the same hard-coded root, ending in a separator.
	 */
	public static final String DOWNLOAD_APK_PATH = CACHE_PIC_PATH + File.separator + "download" + File.separator;

	/**
	 * 500, 404 and 503 equal the standard HTTP status codes, so they can be compared directly with
	 * a response status.
	 */
	public static final int INTERNAL_SERVER_ERROR = 500; 

	public static final int NOT_FOUND = 404;

	public static final int SERVICE_UNAVAILABLE = 503;

	public static final int ERROR = 4;
	public static final int HIDE_NOTE = 5;
	
	/**
	 * The count operations run 0, 1, 2, the same values as LOAD_FIRST to LOAD_REFRESH and
	 * UPDATE_NONEEDNOTIFY to UPDATE_HAND, so the int alone does not say which group it came from.
	 */
	public static final int ADD_COUNT = 0;
	public static final int CLEAR_COUNT = 1;
	public static final int GET_COUNT = 2;

	/** update notification type */
	public static final String UPDATE_TYPE = "update_type";
	/**
	 * 0 means no notification is needed, so an update type left at Java's default 0 produces no
	 * notice.
	 */
	public static final int UPDATE_NONEEDNOTIFY = 0;
	public static final int UPDATE_AUTO = 1;
	public static final int UPDATE_HAND = 2;
	
	/** SDK version of the running device */
	public static final int SDK_VERSION_NUMBER = Build.VERSION.SDK_INT;
}
