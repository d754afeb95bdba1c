/*
 * Holds the column names and SQL for a mailbox table keyed by the inherited _ID, plus an index on
 * account_name.
 */
package com.prinotix.tools.finalmail.provider;

import android.provider.BaseColumns;

public final class MailBoxTable implements BaseColumns{

	public static final String TABLE_NAME = "mailbox";
	/** 邮箱类型 */
	public static final String TYPE = "type";
	/** 邮箱显示名称 */
	public static final String DISPLAY_NAME = "display_name";
	/** 邮箱帐号 */
	public static final String ACCOUNT_NAME = "account_name";
	/** exchange server id*/
	public static final String SERVER_ID = "server_id";
	/** exchange sync key*/
	public static final String SYNC_KEY = "sync_key";
	/**邮箱同步时间 */
	public static final String SYNC_TIME = "sync_time";

	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ _ID + " INTEGER PRIMARY KEY,"
			+ TYPE + " INTEGER, "
			+ DISPLAY_NAME + " TEXT, "
			+ ACCOUNT_NAME + " TEXT, "
			+ SERVER_ID + " TEXT, "
			+ SYNC_KEY + " TEXT, "
			+ SYNC_TIME + " INTEGER);";

	/**
	 * The index needs the mailbox table, so run this after SQL_CREATE_TABLE; IF NOT EXISTS lets it
	 * run again without error. It covers account_name only, whatever its name suggests.
	 */
	public static final String SQL_CREATE_INDEX = "CREATE INDEX IF NOT EXISTS mailbox_id_index on mailbox(" + ACCOUNT_NAME + ");";
}
