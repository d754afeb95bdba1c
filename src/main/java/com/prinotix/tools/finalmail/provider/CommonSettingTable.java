/*
 * Holds the table name, column names, creation SQL, setting keys and a seed row for a key/value
 * settings table.
 */
package com.prinotix.tools.finalmail.provider;

public class CommonSettingTable {
	public static final String TABLE_NAME = "common_setting";
	public static final String ID = "_id";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	/**
	 * IF NOT EXISTS lets the statement run on every start without failing.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS \"" + TABLE_NAME + "\"( "
		+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ KEY + " TEXT, "
		+ VALUE + " TEXT"
		+")";
	
	public static final String APP_WIDGET_THEME = "app_widget_theme";
	public static final String APP_WIDGET_THEME_CACHE_TOTALNUM = "app_widget_theme_cache_totalnum";
	
	
	/**
	 * The key column has no UNIQUE constraint, so each run of this insert adds another row.
	 */
	public static final String INSERT_APP_WIDGET_THEME_DEFAULT_PACKAGENAME = "INSERT INTO " + TABLE_NAME + "(key,value) values('" + APP_WIDGET_THEME + "', 'com.prinotix.tools.finalmail')";
	
}
