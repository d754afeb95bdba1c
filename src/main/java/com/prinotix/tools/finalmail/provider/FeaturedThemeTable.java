/*
 * Defines the SQLite schema for a cache of recommended theme entries: the table name, its column
 * names, two CREATE statements and three INSERT statements that seed default theme rows. The
 * column constants are concatenated into every statement, so renaming one changes the CREATE and
 * INSERT text together. The table name inside both CREATE strings is a literal, not
 * FEATURED_THEME_TABLE, so the two must be kept equal by hand. One of the CREATE strings must run
 * before any INSERT string, because the inserts expect the table to exist already.
 */
package com.prinotix.tools.finalmail.provider;

import android.provider.BaseColumns;

/**
 * 应用推荐缓存
 */
public class FeaturedThemeTable  implements BaseColumns{
	/**
	 * The seed INSERT strings use this constant, while the CREATE strings repeat the same name as
	 * a literal.
	 */
	public static final String FEATURED_THEME_TABLE = "featured_theme_table";

	/**
	 * Holds the same text as BaseColumns._ID, which the class also inherits; both name the integer
	 * primary key.
	 */
	public static final String ID = "_id";
	public static final String APP_ID = "appid";
	public static final String IS_FREE = "isfree";
    public static final String NEW_THEME = "new_theme";
    public static final String TYPE_ID = "type_id";
    public static final String PACKNAME = "packname";
    public static final String NAME = "name";
    public static final String VERSION = "version";
    public static final String VERSION_CODE = "version_code";
    public static final String DOWNLOAD_TYPE = "download_type";
    public static final String DOWNLOAD_URL = "download_url";
    public static final String DETAIL_TYPE = "detail_type";
    public static final String DETAIL_URL = "detail_url";
    public static final String PAY_TYPE = "pay_type";
    public static final String PAY_ID = "pay_id";
    public static final String PIC_URL = "pic_url";
    public static final String PIC_PATH = "pic_path";
    public static final String PICS_URL = "pics_url";
    public static final String PICS_PATH = "pics_path";
    public static final String FEATURED_TYPE = "featured_type";
    public static final String THEME_TYPE = "theme_type";
    /**
     * Only CREATE_TABLE_FEATURED_THEME declares this column, so a table built by the 23TO24
     * statement has no synchro_time, and SQLite rejects statements that name it.
     */
    public static final String SYNCHRO_TIME = "synchro_time";
    public static final String MARK = "mark";
    
    /**
     * Matches CREATE_TABLE_FEATURED_THEME column for column except that it has no synchro_time.
     * Because of IF NOT EXISTS it does nothing when the table is already there, and it never adds
     * a column to an existing table.
     */
    public static final String CREATE_TABLE_FEATURED_THEME_23TO24 = 
    		"CREATE TABLE IF NOT EXISTS featured_theme_table "
    			+ "(_id INTEGER PRIMARY KEY"
    			+ ", " + APP_ID + " INTEGER"
    			+ ", " + NEW_THEME + " INTEGER"
    			+ ", " + TYPE_ID + " INTEGER"
    			+ ", " + PACKNAME + " TEXT"
    			+ ", " + NAME + " TEXT"
    			+ ", " + VERSION + " TEXT"
    			+ ", " + VERSION_CODE + " INTEGER"
    			+ ", " + DOWNLOAD_TYPE + " INTEGER"
    			+ ", " + DOWNLOAD_URL + " TEXT"
    			+ ", " + DETAIL_TYPE + " INTEGER"
    			+ ", " + DETAIL_URL + " TEXT"
    			+ ", " + PAY_TYPE + " INTEGER"
    			+ ", " + PAY_ID + " TEXT"
    			+ ", " + PIC_URL + " TEXT"
    			+ ", " + PICS_URL + " TEXT"
    			+ ", " + PIC_PATH + " TEXT"
    			+ ", " + PICS_PATH + " TEXT"
    			+ ", " + FEATURED_TYPE + " INTEGER"
    			+ ", " + THEME_TYPE + " INTEGER"
    			+ ", " + IS_FREE + " INTEGER"
    			+ ", " + MARK + " TEXT"
    			+ ")";
    
    /**
     * Current layout, with synchro_time stored as REAL. _id INTEGER PRIMARY KEY is SQLite's rowid
     * alias, so the seed INSERTs below can omit _id and still get the next id. Each INSERT lists
     * eleven columns matched in order to eleven literal values and leaves every other column NULL.
     * No column is UNIQUE, so running the same INSERT twice stores two rows with the same appid
     * and packname.
     */
    public static final String CREATE_TABLE_FEATURED_THEME = 
    		"CREATE TABLE IF NOT EXISTS featured_theme_table "
    			+ "(_id INTEGER PRIMARY KEY"
    			+ ", " + APP_ID + " INTEGER"
    			+ ", " + NEW_THEME + " INTEGER"
    			+ ", " + TYPE_ID + " INTEGER"
    			+ ", " + PACKNAME + " TEXT"
    			+ ", " + NAME + " TEXT"
    			+ ", " + VERSION + " TEXT"
    			+ ", " + VERSION_CODE + " INTEGER"
    			+ ", " + DOWNLOAD_TYPE + " INTEGER"
    			+ ", " + DOWNLOAD_URL + " TEXT"
    			+ ", " + DETAIL_TYPE + " INTEGER"
    			+ ", " + DETAIL_URL + " TEXT"
    			+ ", " + PAY_TYPE + " INTEGER"
    			+ ", " + PAY_ID + " TEXT"
    			+ ", " + PIC_URL + " TEXT"
    			+ ", " + PICS_URL + " TEXT"
    			+ ", " + PIC_PATH + " TEXT"
    			+ ", " + PICS_PATH + " TEXT"
    			+ ", " + FEATURED_TYPE + " INTEGER"
    			+ ", " + THEME_TYPE + " INTEGER"
    			+ ", " + SYNCHRO_TIME + " REAL"
    	    	+ ", " + IS_FREE + " INTEGER"
    	    	+ ", " + MARK + " TEXT"
    			+ ")";
    
    
    
    //默认的暗黑主题
    public static final String UNDOWNLOAD_APP_WIDGET_THEME_PACKAGENAME_NIGHT 
    		= "INSERT INTO " + FEATURED_THEME_TABLE
    				+ "(" + APP_ID + ", " + NEW_THEME + ", " + PACKNAME + ", "
    				+ NAME + ", " + VERSION + ", " + VERSION_CODE + ", " + DETAIL_TYPE + ", "
    				+ DETAIL_URL + ", " 
    				+ PAY_TYPE + ", "
    				+ THEME_TYPE + ", " + IS_FREE + ")"
    				+ " values(" + "222" + ", " + "0" + ", " + "'com.prinotix.tools.finalmail.night'" + ", " 
    				+ "'Moonlight Theme'" + ", " + "'1.0'" + ", " + "1" + ", " 
    				+ "2" + ", " + "'market://details?id=com.prinotix.tools.finalmail.night'" + ", "
    				+ "1" + ", "
    				+ "1" + ", " + "1" + ")";//1免费		
    
    //默认的礼品主题
  public static final String UNDOWNLOAD_APP_WIDGET_THEME_PACKAGENAME_ORANGE 
     = "INSERT INTO " + FEATURED_THEME_TABLE
            + "(" + APP_ID + ", " + NEW_THEME + ", " + PACKNAME + ", "
            + NAME + ", " + VERSION + ", " + VERSION_CODE + ", " + DETAIL_TYPE + ", "
            + DETAIL_URL + ", " 
            + PAY_TYPE + ", "
            + THEME_TYPE + ", " + IS_FREE + ")"
            + " values(" + "111" + ", " + "0" + ", " + "'com.prinotix.tools.finalmail.orange'" + ", " 
            + "'Orange lights'" + ", " + "'1.0'" + ", " + "1" + ", " 
            + "2" + ", " + "'market://details?id=com.prinotix.tools.finalmail.orange'" + ", "
            + "1" + ", "
            + "1" + ", " + "1" + ")";//1免费      
  
    //默认的亮白主题
    public static final String UNDOWNLOAD_APP_WIDGET_THEME_PACKAGENAME_LIGHT 
    = "INSERT INTO " + FEATURED_THEME_TABLE
            + "(" + APP_ID + ", " + NEW_THEME + ", " + PACKNAME + ", "
            + NAME + ", " + VERSION + ", " + VERSION_CODE + ", " + DETAIL_TYPE + ", "
            + DETAIL_URL + ", " 
            + PAY_TYPE + ", "
            + THEME_TYPE + ", " + IS_FREE + ")"
            + " values(" + "333" + ", " + "0" + ", " + "'com.prinotix.tools.finalmail.light'" + ", " 
            + "'Bright Theme'" + ", " + "'1.0'" + ", " + "1" + ", " 
            + "2" + ", " + "'market://details?id=com.prinotix.tools.finalmail.light'" + ", "
            + "1" + ", "
            + "1" + ", " + "1" + ")";//1免费        
}
