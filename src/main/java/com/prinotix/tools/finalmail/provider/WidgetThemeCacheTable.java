/*
 * Names the table and columns that cache theme list data, and gives the SQL to create that table.
 * Unlike the other table classes here it does not implement BaseColumns, so its key column is
 * THEME_ID rather than an inherited _ID, though both hold "_id". Its two CREATE strings build the
 * same columns in the same order. Because of IF NOT EXISTS, either one leaves an existing table as
 * it is.
 */
package com.prinotix.tools.finalmail.provider;

/**
 * 换肤数据缓存表
 */

public class WidgetThemeCacheTable {
	
	/**
	 * Both CREATE strings use this constant, so renaming it changes which table they make.
	 */
	public static final String TABLE_NAME = "widget_theme_cache";

	/* 主题数据的id */
	public static final String THEME_ID = "_id";

	/* 不同类别主题标志 */
	public static final String THEME_TYPE = "theme_type";

	/* 主题名称 */
	public static final String NAME = "name";

	/* 是否全部主题 */
	public static final String IS_ALL = "is_all";

	/* 是否促销主题 */
	public static final String IS_SALE = "is_sale";

	/* 主题工作区预览图的id */
	public static final String PREVIEW_ID = "preview_id";

	/* sdcard里面的缩略图 */
	public static final String SDCARD_PREVIEW_PATH = "sdcard_preview_path";

	/* data/data里面的预览图 */
	public static final String DATA_DATA_PREVIEW_PATH = "data_data_preview_path";

	/* 主题摘要 */
	public static final String SUMMARY = "summary";

	/* 主题版本名 */
	public static final String VERSION = "version";

	/* 主题版本号 */
	public static final String VERSION_NUM = "version_num";

	/* 主题包名 */
	public static final String PACKAGE_NAME = "package_name";

	/* 主题所需金额 */
	public static final String PRICE = "price";

	/* 主题所需空间 */
	public static final String SIZE = "size";

	/* 上传时间 */
	public static final String UPDATE_TIME = "update_time";

	/* 下载数据 */
	public static final String DOWNLOAD = "download";

	/* ftp的路径地址 */
	public static final String FTP_URL = "ftp_url";

	/* app market打开地址 */
	public static final String APP_MARKET_URL = "app_market_url";

	/* 网页地址 */
	public static final String WEB_MARKET_URL = "web_market_url";

	/* boutique打开地址 */
	public static final String GO_BOUTIQUE_URL = "go_boutique_url";

	/* 第三方地址 */
	public static final String OTHER_URL = "other_url";

	/**
	 * The one flag column without a note. Both CREATE strings store it as INTEGER.
	 */
	public static final String IS_FEETYPE = "is_feetype";

	/**
	 * A plain int constant; nothing in this class writes it or compares it with IS_FEETYPE.
	 */
	public static final int FEETYPE_FLAG = 0;
	
	/**
	 * Same text as CREATE_TABLE_APP_WIDGET_THEME. price, size, update_time and download are TEXT,
	 * so SQL ordering on them compares strings, for example "10" sorts before "9".
	 */
	public static final String CREATE_TABLE_APP_WIDGET_THEME_9_TO_10  = 
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ "(" + THEME_ID + " INTEGER PRIMARY KEY"
				+ ", " + THEME_TYPE + " INTEGER"
				+ ", " + NAME + " TEXT"
				+ ", " + IS_ALL + " INTEGER"
				+ ", " + IS_SALE + " INTEGER"
				+ ", " + PREVIEW_ID + " TEXT"
				+ ", " + SDCARD_PREVIEW_PATH + " TEXT"
				+ ", " + DATA_DATA_PREVIEW_PATH + " TEXT"
				+ ", " + SUMMARY + " TEXT"
				+ ", " + VERSION + " TEXT"
				+ ", " + VERSION_NUM + " INTEGER"
				+ ", " + PACKAGE_NAME + " TEXT"
				+ ", " + PRICE + " TEXT"
				+ ", " + SIZE + " TEXT"
				+ ", " + UPDATE_TIME + " TEXT"
				+ ", " + DOWNLOAD + " TEXT"
				+ ", " + FTP_URL + " TEXT"
				+ ", " + APP_MARKET_URL + " TEXT"
				+ ", " + WEB_MARKET_URL + " TEXT"
				+ ", " + GO_BOUTIQUE_URL + " TEXT"
				+ ", " + OTHER_URL + " TEXT"
				+ ", " + IS_FEETYPE + " INTEGER"
				+ ")";
	
	
	/**
	 * _id is INTEGER PRIMARY KEY, so a row inserted without THEME_ID gets a new rowid, while a row
	 * that reuses an existing THEME_ID conflicts with the row already there.
	 */
	public static final String CREATE_TABLE_APP_WIDGET_THEME  = 
		"CREATE TABLE IF NOT EXISTS " + TABLE_NAME
			+ "(" + THEME_ID + " INTEGER PRIMARY KEY"
			+ ", " + THEME_TYPE + " INTEGER"
			+ ", " + NAME + " TEXT"
			+ ", " + IS_ALL + " INTEGER"
			+ ", " + IS_SALE + " INTEGER"
			+ ", " + PREVIEW_ID + " TEXT"
			+ ", " + SDCARD_PREVIEW_PATH + " TEXT"
			+ ", " + DATA_DATA_PREVIEW_PATH + " TEXT"
			+ ", " + SUMMARY + " TEXT"
			+ ", " + VERSION + " TEXT"
			+ ", " + VERSION_NUM + " INTEGER"
			+ ", " + PACKAGE_NAME + " TEXT"
			+ ", " + PRICE + " TEXT"
			+ ", " + SIZE + " TEXT"
			+ ", " + UPDATE_TIME + " TEXT"
			+ ", " + DOWNLOAD + " TEXT"
			+ ", " + FTP_URL + " TEXT"
			+ ", " + APP_MARKET_URL + " TEXT"
			+ ", " + WEB_MARKET_URL + " TEXT"
			+ ", " + GO_BOUTIQUE_URL + " TEXT"
			+ ", " + OTHER_URL + " TEXT"
			+ ", " + IS_FEETYPE + " INTEGER"
			+ ")";
}
