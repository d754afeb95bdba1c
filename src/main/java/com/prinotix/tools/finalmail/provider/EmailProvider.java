/*
 * Exposes a SQLite database named fmail.db through a ContentProvider. Content URIs under one
 * authority map to tables for accounts, messages, mailboxes, update messages, featured themes,
 * common settings and a widget theme cache. Each of query, insert, bulkInsert, update and delete
 * matches the URI with a shared static UriMatcher, picks a table name, and works on the writable
 * database of the inner helper, which onCreate creates and which every other call needs. The
 * helper builds the schema and seed rows on a new file and upgrades older schema versions. Account
 * and Message hold the column names that the schema text and callers share, and a delete on the
 * update-interval URI reschedules updates instead of removing rows. Most errors are printed and
 * returned as null, -1 or 0 rather than thrown.
 */
package com.prinotix.tools.finalmail.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.Utils;

public class EmailProvider extends ContentProvider
{
	/**
	 * Every path below is registered under this authority, so a URI with any other authority
	 * matches nothing and each switch falls to its default.
	 */
	public static final String AUTHORITY = "com.prinotix.tools.finalmail";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * This path has no table behind it; only delete acts on it, by calling startUpdateInterval.
	 */
	public static final String UPDATEINTERVAL = "updateinteral";
	public static final String PARAMETER_LIMIT = "limit";

	/**
	 * Each table name also serves as its URI path, so renaming one changes both the SQL table and
	 * the URI that reaches it.
	 */
	private static final String ACCOUNT_TABLE_NAME = "account";
	private static final String MESSAGE_TABLE_NAME = "message";
	private static final String MAIL_BOX_TABLE_NAME = "mailbox";
	private static final String UPDATE_MESSAGE_TABLE_NAME = "update_message";

	/**
	 * Public so callers can name the table in URIs; it is also the SQL table name used in the
	 * CREATE and INSERT statements.
	 */
	public static final String FEATURED_THEME_TABLE_PATH = "featured_theme_table";

	/**
	 * Shared by onCreate and onUpgrade so new installs and upgrades from versions below 3 get the
	 * same table; IF NOT EXISTS makes running it on a database that already has the table
	 * harmless.
	 */
	private static final String CREATE_WIDGET_THEME_CACHE_TABLE = "CREATE TABLE IF NOT EXISTS widget_theme_cache ("
			+ "_id INTEGER PRIMARY KEY, appid INTEGER, new_theme INTEGER, type_id INTEGER, packname TEXT, name TEXT, "
			+ "version TEXT, version_code INTEGER, download_type INTEGER, download_url TEXT, detail_type INTEGER, "
			+ "detail_url TEXT, pay_type INTEGER, pay_id TEXT, pic_url TEXT, pics_url TEXT, pic_path TEXT, "
			+ "pics_path TEXT, featured_type INTEGER, theme_type INTEGER, synchro_time REAL, isfree INTEGER, mark TEXT)";

	private static final String DATABASE_NAME = "fmail.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open,
	 * and onUpgrade only has steps for stored versions 1 and 2.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Match codes returned by sUriMatcher; they only need to differ from each other, so the gaps
	 * between numbers do not matter.
	 */
	private static final int ACCOUNT = 1;
	private static final int MESSAGE = 2;
	private static final int UPDATETIME = 5;
	private static final int MAILBOX = 6;
	private static final int UPDATE_MESSAGE = 7;
	private static final int FEATURED_THEME = 12;

	/**
	 * 所有配置表
	 */
	public static final int COMMON_SETTING_MARK = 8;

	/**
	 * 主题缓存
	 */
	public static final int WIDGET_THEME_CACHE_MARK = 9;

	/**
	 * With NO_MATCH as the root code, an unregistered path makes match return -1, which no case
	 * handles.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		// The static block runs at class initialisation, so every path is registered before any
		// provider method can call match.
		sUriMatcher.addURI(AUTHORITY, ACCOUNT_TABLE_NAME, ACCOUNT);
		sUriMatcher.addURI(AUTHORITY, MESSAGE_TABLE_NAME, MESSAGE);
		sUriMatcher.addURI(AUTHORITY, UPDATEINTERVAL, UPDATETIME);
		sUriMatcher.addURI(AUTHORITY, MAIL_BOX_TABLE_NAME, MAILBOX);
		sUriMatcher.addURI(AUTHORITY, UPDATE_MESSAGE_TABLE_NAME, UPDATE_MESSAGE);
		sUriMatcher.addURI(AUTHORITY, FEATURED_THEME_TABLE_PATH, FEATURED_THEME);
		sUriMatcher.addURI(AUTHORITY, "common_setting", COMMON_SETTING_MARK);
		sUriMatcher.addURI(AUTHORITY, "widget_theme_cache", WIDGET_THEME_CACHE_MARK);
	}


	public static final Uri ACCOUNTCONTENT_URI = CONTENT_URI.buildUpon()
			.appendEncodedPath(ACCOUNT_TABLE_NAME).build();
	public static final Uri MESSAGECONTENT_URI = CONTENT_URI.buildUpon()
			.appendEncodedPath(MESSAGE_TABLE_NAME).build();
	public static final Uri MAILBOXCONTENT_URI = CONTENT_URI.buildUpon()
			.appendEncodedPath(MAIL_BOX_TABLE_NAME).build();
	public static final Uri UPDATE_MESSAGE_CONTENT_URI = CONTENT_URI.buildUpon()
			.appendEncodedPath(UPDATE_MESSAGE_TABLE_NAME).build();
	public static final Uri FEATURED_THEME_URI = CONTENT_URI.buildUpon()
			.appendEncodedPath(FEATURED_THEME_TABLE_PATH).build();
	public static final Uri COMMON_SETTING_TABLE_URI = CONTENT_URI.buildUpon()
			.appendEncodedPath("common_setting").build();
	public static final Uri UPDATETIME_CONTENT_URI = CONTENT_URI.buildUpon()
			.appendEncodedPath(UPDATEINTERVAL).build();
	public static final Uri WIDGET_THEME_CACHE_TABLE_URI = CONTENT_URI.buildUpon()
			.appendEncodedPath("widget_theme_cache").build();

	/**
	 * Set once in onCreate and used by every operation; SQLiteOpenHelper opens the file on the
	 * first getWritableDatabase call and keeps that connection for later calls.
	 */
	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate()
	{
		// Building the helper opens nothing, so a new or old database file is created or upgraded
		// only when the first operation asks for it.
		mOpenHelper = new DatabaseHelper();
		return true;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values)
	{
		// Stays -1 when no row is written, so an unknown URI with a non-empty array returns -1.
		int ret = -1;

		// The array must be non-null; an empty array returns 0 before the database is opened.
		int len = values.length;
		if (len == 0)
		{
			return 0;
		}

		// All rows go in one transaction, so if any insert fails none of the rows stay in the
		// table.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		String table = "";

		try
		{
			// Only these five routes take bulk inserts; for mailbox, update_message or an unknown
			// URI the table stays empty and the loop below never runs.
			switch (sUriMatcher.match(uri))
			{
				case ACCOUNT:
					table = ACCOUNT_TABLE_NAME;
					break;
				case MESSAGE:
					table = MESSAGE_TABLE_NAME;
					break;
				case COMMON_SETTING_MARK:
					table = "common_setting";
					break;
				case FEATURED_THEME:
					table = FEATURED_THEME_TABLE_PATH;
					break;
				case WIDGET_THEME_CACHE_MARK:
					table = "widget_theme_cache";
			}

			// The empty-table test stops the loop at once for routes with no table.
			for (int i = 0; i < len && !table.equals(""); i++)
			{
				ContentValues dataValue = values[i];
				// SQLiteDatabase.insert returns the new row id, or -1 when the row could not be
				// written.
				ret = (int) db.insert(table, null, dataValue);
				if (ret == -1)
				{
					// the finally block ends the transaction without committing
					return -1;
				}
			}

			// Reached only after every row was inserted, so the commit covers the whole batch;
			// with an empty table it commits nothing and ret is still -1.
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}

		// Three rows all inserted give ret as the last row id and a result of 3, the count of
		// rows, not an id.
		return ret == -1 ? -1 : len;
	}

	/**
	 * Returns null for an unknown URI or when the query throws; callers must check for null before
	 * reading the cursor.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String where,
			String[] whereArgs, String orderby)
	{
		String table = "";
		// Only the widget theme cache route marks its cursor for change notification.
		boolean notifyChange = false;

		SQLiteQueryBuilder sqliteQueryBuilder = new SQLiteQueryBuilder();

		int match = sUriMatcher.match(uri);
		Cursor cursor = null;

		try
		{
			// Opening the writable database here lets the first query also run onCreate or
			// onUpgrade.
			SQLiteDatabase database = mOpenHelper.getWritableDatabase();

			switch (match)
			{
				case ACCOUNT:
					table = ACCOUNT_TABLE_NAME;
					break;
				case MESSAGE:
					table = MESSAGE_TABLE_NAME;
					break;
				case MAILBOX:
					table = MAIL_BOX_TABLE_NAME;
					break;
				case UPDATE_MESSAGE:
					table = UPDATE_MESSAGE_TABLE_NAME;
					break;
				case FEATURED_THEME:
					table = FEATURED_THEME_TABLE_PATH;
					break;
				case COMMON_SETTING_MARK:
					table = "common_setting";
					break;
				case WIDGET_THEME_CACHE_MARK:
					table = "widget_theme_cache";
					notifyChange = true;
					break;
				default:
					break;
			}
			if (!table.equals(""))
			{
				sqliteQueryBuilder.setTables(table);
				// Read from the URI, not from the selection arguments, so the limit travels as
				// ?limit=n on any matched path.
				String limitString = uri.getQueryParameter(PARAMETER_LIMIT);
				try
				{
					cursor = sqliteQueryBuilder.query(database, projection,
							where, whereArgs, null, null, orderby, limitString);
					// setNotificationUri makes the cursor's observers hear of later notifyChange
					// calls made for this same URI.
					if (notifyChange && cursor != null)
					{
						cursor.setNotificationUri(getContext().getContentResolver(), uri);
					}
				}
				catch (Exception e)
				{
					// A failing query is printed and leaves cursor null, so the method still
					// returns normally.
					e.printStackTrace();
				}
			}
		}
		catch (SQLException sqe)
		{
			sqe.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return cursor;
	}

	/**
	 * No MIME type is declared for any route, so every URI reports null here.
	 */
	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// If the database cannot be opened the method returns null before matching the URI.
		SQLiteDatabase database = null;
		try
		{
			database = mOpenHelper.getWritableDatabase();
		}
		catch (SQLiteException e)
		{
			e.printStackTrace();
			return null;
		}
		// A value above 0 marks a stored row; SQLiteDatabase.insert gives -1 on failure, which the
		// later test rejects.
		long rowId = 0;

		int match = sUriMatcher.match(uri);
		String table = null;

		try
		{
			// Routes without a case here, such as widget_theme_cache and the update-interval path,
			// leave table null and the method returns null.
			switch (match)
			{
				case ACCOUNT:
					table = ACCOUNT_TABLE_NAME;
					rowId = database.insert(table, "", values);
					break;
				case MESSAGE:
					table = MESSAGE_TABLE_NAME;
					rowId = database.insert(table, "", values);
					break;
				case MAILBOX:
					table = MAIL_BOX_TABLE_NAME;
					rowId = database.insert(table, "", values);
					break;
				case UPDATE_MESSAGE:
					table = UPDATE_MESSAGE_TABLE_NAME;
					rowId = database.insert(table, "", values);
					break;

				case FEATURED_THEME:
					table = FEATURED_THEME_TABLE_PATH;
					rowId = database.insert(table, "", values);
					break;

				case COMMON_SETTING_MARK:
					table = "common_setting";
					rowId = database.insert(table, "", values);
					break;

				default:
					break;
			}

		}
		catch (SQLException e1)
		{
			e1.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Uri myUri = null;
		if (table != null)
		{
			// The notice is sent whenever the featured theme route matched, before rowId is
			// checked.
			if (match == FEATURED_THEME)
			{
				getContext().getContentResolver().notifyChange(uri, null);
			}
			if (rowId > 0)
			{
				myUri = ContentUris.withAppendedId(uri, rowId);
			}
		}

		return myUri;
	}

	/**
	 * Returns the number of deleted rows, or -1 for an unmatched URI, the update-interval path or
	 * a thrown error; a null where removes every row of the table.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{

		int returnId = -1;
		String table = "";

		int match = sUriMatcher.match(uri);

		try
		{

			SQLiteDatabase database = mOpenHelper.getWritableDatabase();

			switch (match)
			{
				case ACCOUNT:
					table = ACCOUNT_TABLE_NAME;
					returnId = database.delete(table, where, whereArgs);
					break;
				case MESSAGE:
					table = MESSAGE_TABLE_NAME;
					returnId = database.delete(table, where, whereArgs);
					break;
				// No rows are removed on this route; it reschedules updates and leaves the result
				// at -1.
				case UPDATETIME:
					startUpdateInterval();
					break;
				case MAILBOX:
					table = MAIL_BOX_TABLE_NAME;
					returnId = database.delete(table, where, whereArgs);
					break;
				case UPDATE_MESSAGE:
					table = UPDATE_MESSAGE_TABLE_NAME;
					returnId = database.delete(table, where, whereArgs);
					break;
				case FEATURED_THEME:
					table = FEATURED_THEME_TABLE_PATH;
					returnId = database.delete(table, where, whereArgs);
					break;

				case COMMON_SETTING_MARK:
					table = "common_setting";
					returnId = database.delete(table, where, whereArgs);
					break;

				default:
					break;
			}

		}
		catch (SQLException sqe)
		{
			sqe.printStackTrace();
		}
		catch (Exception sqe)
		{
			sqe.printStackTrace();
		}
		return returnId;
	}

	/**
	 * Returns the number of rows changed, or 0 for an unmatched URI or any error, so a caller
	 * cannot tell a failure from a where that matched nothing.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs)
	{

		int returnId = 0;
		String table = "";

		int match = sUriMatcher.match(uri);

		try
		{
			SQLiteDatabase database = mOpenHelper.getWritableDatabase();

			switch (match)
			{
				case ACCOUNT:
					table = ACCOUNT_TABLE_NAME;
					returnId = database.update(table, values, where, whereArgs);
					break;
				case MESSAGE:
					table = MESSAGE_TABLE_NAME;
					returnId = database.update(table, values, where, whereArgs);
					break;
				case MAILBOX:
					table = MAIL_BOX_TABLE_NAME;
					returnId = database.update(table, values, where, whereArgs);
					break;
				case UPDATE_MESSAGE:
					table = UPDATE_MESSAGE_TABLE_NAME;
					returnId = database.update(table, values, where, whereArgs);
					break;
				case FEATURED_THEME:
					table = FEATURED_THEME_TABLE_PATH;
					returnId = database.update(table, values, where, whereArgs);
					break;
				case COMMON_SETTING_MARK:
					table = "common_setting";
					returnId = database.update(table, values, where, whereArgs);
					break;
				default:
					break;
			}

		}
		catch (SQLException sqe)
		{
			// Only SQLException is printed; any other exception is dropped and the result stays 0.
			sqe.printStackTrace();
		}
		catch (Exception sqe)
		{
		}
		return returnId;
	}

	/**
	 * Passes 0 and the resolver to Utils.updateDesktopExit, then reads the stored interval and
	 * schedules updates only when it is neither empty nor Constants.MANUALLY; getUpdateInterval
	 * must not return null or the equals call throws.
	 */
	private void startUpdateInterval()
	{
		Context context = getContext();
		ContentResolver resolver = context.getContentResolver();
		Utils.updateDesktopExit(0, resolver);
		String interval = Utils.getUpdateInterval(resolver);
		if (!interval.equals("") && !interval.equals(Constants.MANUALLY))
		{
			Utils.startUpdateInterval(context, interval);
		}
	}

	/**
	 * Non-static inner class so its constructor can call the provider's getContext().
	 */
	class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper()
		{
			// A null cursor factory makes SQLite use its default cursor type.
			super(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs once when fmail.db does not yet exist and builds the full version-3 schema with its
		 * seed rows in one pass, so onUpgrade is not called for a new file.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			/* ACCOUNT TABLE */
			db.execSQL("CREATE TABLE IF NOT EXISTS account ("
					+ "_id INTEGER PRIMARY KEY,"
					+ Account.USER_NAME + " TEXT UNIQUE ON CONFLICT IGNORE,"
					+ Account.USER_PASSWORD + " TEXT,"
					+ Account.RECV_PROTOCOL + " TEXT,"
					+ Account.RECV_HOST + " TEXT,"
					+ Account.RECV_SECURITY_TYPE + " INTEGER,"
					+ Account.RECV_PORT + " INTEGER, "
					+ Account.SEND_HOST + " TEXT, "
					+ Account.SEND_PORT + " INTEGER, "
					+ Account.SEND_SECURITY_TYPE + " INTEGER, "
					+ Account.DEFAULT_ACCOUNT + " INTEGER, "
					+ Account.ACCOUNT_NAME + " TEXT, "
					+ Account.SHOW_NAME + " TEXT, "
					+ Account.SHOW_SIGNATURE + " TEXT,"
					+ Account.UPDATE_INDEX + " INTEGER, "
					+ Account.NOTIFICATION + " INTEGER, "
					+ Account.KEEP_ALIVE + " INTEGER , "
					+ Account.DESTOP_EXIT + " INTEGER ,"
					+ Account.IS_OPEN_SAVE_SERVER + " INTEGER, "
					+ Account.IS_SYCN_DELETE_SERVER + " INTEGER, "
					+ Account.MAIL_DOMAIN + " TEXT, "
					+ Account.MAIL_SSL + " INTEGER, "
					+ Account.MAIL_TRUSTSSL + " INTEGER, "
					+ Account.SYNC_KEY + " TEXT, "
					+ Account.EXCHANGE_VERSION + " INTEGER, "
					+ Account.SYNC_DAY + " INTEGER, "
					+ Account.MAIL_FONT_SIZE + " INTEGER);");

			// The account table above skips a second row with an existing user_name through UNIQUE
			// ON CONFLICT IGNORE; this index covers lookups by that column.
			db.execSQL("CREATE INDEX IF NOT EXISTS user_id_index on account("
					+ Account.USER_NAME + ");");

			/* MESSAGE TABLE */
			db.execSQL("CREATE TABLE IF NOT EXISTS message ("
					+ "_id INTEGER PRIMARY KEY, " + Message.SYNC_SERVER_ID
					+ " TEXT, " + Message.MESSAGE_ID + " TEXT ,"
					+ Message.UID + " TEXT," + Message.TIME + " TEXT,"
					+ Message.MESSAGE_FROM + " TEXT," + Message.TO_LIST
					+ " TEXT, " + Message.CC_LIST + " TEXT, "
					+ Message.BCC_LIST + " TEXT," + Message.REPLY_TO
					+ " TEXT,"
					+ Message.SUBJECT + " TEXT," + Message.MESSAGE_TYPE
					+ " TEXT,"
					+ Message.IS_CONTAIN_ATTACHMENT + " INTEGER,"
					+ Message.ATTACHMENT_NAME + " TEXT,"
					+ Message.HTML_CONTENT + " TEXT,"
					+ Message.TEXT_CONTENT + " TEXT,"
					+ Message.REPLY_SIGN + " INTEGER," + Message.IS_READ
					+ " INTEGER," + Message.FOLD_ID + " INTEGER, "
					+ Message.INDEX + " INTEGER, "
					+ Message.ATTACHMENT_URI + " TEXT, "
					+ Message.SOURCE_TEXT + " TEXT, "
					+ Message.ACCOUNT_UNIQUE_FLAG + " TEXT, "
					+ Message.ATTACH_LOCATION + " TEXT, "
					+ Message.IS_DOWNLOAD + " INTEGER);");

			/* MAILBOX TABLE */

			db.execSQL("CREATE TABLE IF NOT EXISTS mailbox ("
					+ "_id INTEGER PRIMARY KEY," + "type INTEGER, "
					+ "display_name TEXT, " + "account_name TEXT, "
					+ "server_id TEXT, " + "sync_key TEXT, "
					+ "sync_time INTEGER);");

			// Mailbox rows are found by account_name, which this index covers.
			db.execSQL("CREATE INDEX IF NOT EXISTS mailbox_id_index on mailbox("
					+ "account_name);");

			/* UPDATE_MESSAGE TABLE */
			db.execSQL("CREATE TABLE IF NOT EXISTS update_message ("
					+ "_id INTEGER PRIMARY KEY, " + Message.SYNC_SERVER_ID
					+ " TEXT, " + Message.MESSAGE_ID + " TEXT ,"
					+ Message.UID + " TEXT," + Message.TIME + " TEXT,"
					+ Message.MESSAGE_FROM + " TEXT," + Message.TO_LIST
					+ " TEXT, " + Message.CC_LIST + " TEXT, "
					+ Message.BCC_LIST + " TEXT," + Message.REPLY_TO
					+ " TEXT,"
					+ Message.SUBJECT + " TEXT," + Message.MESSAGE_TYPE
					+ " TEXT,"
					+ Message.IS_CONTAIN_ATTACHMENT + " INTEGER,"
					+ Message.ATTACHMENT_NAME + " TEXT,"
					+ Message.HTML_CONTENT + " TEXT,"
					+ Message.TEXT_CONTENT + " TEXT,"
					+ Message.REPLY_SIGN + " INTEGER," + Message.IS_READ
					+ " INTEGER," + Message.FOLD_ID + " INTEGER, "
					+ Message.INDEX + " INTEGER, "
					+ Message.ATTACHMENT_URI + " TEXT, "
					+ Message.SOURCE_TEXT + " TEXT, "
					+ Message.ACCOUNT_UNIQUE_FLAG + " TEXT, "
					+ Message.ATTACH_LOCATION + " TEXT, "
					+ Message.IS_DOWNLOAD + " INTEGER);");

			//新增推荐主题表
			addTable(db, "CREATE TABLE IF NOT EXISTS " + FEATURED_THEME_TABLE_PATH + " ("
					+ "_id INTEGER PRIMARY KEY, " + "appid INTEGER, "
					+ "new_theme INTEGER, " + "type_id INTEGER, "
					+ "packname TEXT, " + "name TEXT, "
					+ "version TEXT, " + "version_code INTEGER, "
					+ "download_type INTEGER, " + "download_url TEXT, "
					+ "detail_type INTEGER, " + "detail_url TEXT, "
					+ "pay_type INTEGER, " + "pay_id TEXT, "
					+ "pic_url TEXT, " + "pics_url TEXT, "
					+ "pic_path TEXT, " + "pics_path TEXT, "
					+ "featured_type INTEGER, " + "theme_type INTEGER, "
					+ "synchro_time REAL, " + "isfree INTEGER, "
					+ "mark TEXT" + ")");

			//新增相关数据
			db.execSQL("INSERT INTO "
					+ FEATURED_THEME_TABLE_PATH
					+ "(appid, new_theme, packname, name, version, version_code, detail_type, detail_url, pay_type, theme_type, isfree)" +
					" values(111, 0, 'com.prinotix.tools.finalmail.orange', 'Orange lights', '1.0', 1, 2, 'market://details?id=com.prinotix.tools.finalmail.orange', 1, 1, 1)");
			// These three seed rows match those in upgrade1to2 value for value, so a new install
			// and an upgrade from version 1 start with the same themes; editing one set means
			// editing the other.
			db.execSQL("INSERT INTO "
					+ FEATURED_THEME_TABLE_PATH
					+ "(appid, new_theme, packname, name, version, version_code, detail_type, detail_url, pay_type, theme_type, isfree)" +
					" values(222, 0, 'com.prinotix.tools.finalmail.night', 'Moonlight Theme', '1.0', 1, 2, 'market://details?id=com.prinotix.tools.finalmail.night', 1, 1, 1)");
			db.execSQL("INSERT INTO "
					+ FEATURED_THEME_TABLE_PATH
					+ "(appid, new_theme, packname, name, version, version_code, detail_type, detail_url, pay_type, theme_type, isfree)" +
					" values(333, 0, 'com.prinotix.tools.finalmail.light', 'Bright Theme', '1.0', 1, 2, 'market://details?id=com.prinotix.tools.finalmail.light', 1, 1, 1)");

			//新增配置表 记录默认selectwidget主题包名
            db.execSQL("CREATE TABLE IF NOT EXISTS \"common_setting\"( _id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT)");
            // Seeds the app_widget_theme key with the app's own package name as its first value.
            db.execSQL("INSERT INTO common_setting(key,value)"
                    + " values('app_widget_theme', 'com.prinotix.tools.finalmail')");

			// Created last so that, as with the upgrade path, the theme cache table exists in
			// every version-3 database.
			addTable(db, CREATE_WIDGET_THEME_CACHE_TABLE);
		}

		/**
		 * The two checks are separate, not else-if: a stored version 1 runs upgrade1to2 and then
		 * adds the cache table, while a stored version 2 only adds the cache table.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldv, int newv)
		{
			if (oldv == 1) {
                upgrade1to2(db);
			}
			if (oldv < 3) {
				addTable(db, CREATE_WIDGET_THEME_CACHE_TABLE);
			}
		}

		/**
		 * v1版本升级上来
		 */
		private void upgrade1to2(SQLiteDatabase db) {
		    //新增推荐主题表
            addTable(db, "CREATE TABLE IF NOT EXISTS " + FEATURED_THEME_TABLE_PATH + " ("
                    + "_id INTEGER PRIMARY KEY, " + "appid INTEGER, "
                    + "new_theme INTEGER, " + "type_id INTEGER, "
                    + "packname TEXT, " + "name TEXT, "
                    + "version TEXT, " + "version_code INTEGER, "
                    + "download_type INTEGER, " + "download_url TEXT, "
                    + "detail_type INTEGER, " + "detail_url TEXT, "
                    + "pay_type INTEGER, " + "pay_id TEXT, "
                    + "pic_url TEXT, " + "pics_url TEXT, "
                    + "pic_path TEXT, " + "pics_path TEXT, "
                    + "featured_type INTEGER, " + "theme_type INTEGER, "
                    + "synchro_time REAL, " + "isfree INTEGER, "
                    + "mark TEXT" + ")");

            //新增相关数据
            db.execSQL("INSERT INTO "
                    + FEATURED_THEME_TABLE_PATH
                    + "(appid, new_theme, packname, name, version, version_code, detail_type, detail_url, pay_type, theme_type, isfree)" +
                    " values(111, 0, 'com.prinotix.tools.finalmail.orange', 'Orange lights', '1.0', 1, 2, 'market://details?id=com.prinotix.tools.finalmail.orange', 1, 1, 1)");
            db.execSQL("INSERT INTO "
                    + FEATURED_THEME_TABLE_PATH
                    + "(appid, new_theme, packname, name, version, version_code, detail_type, detail_url, pay_type, theme_type, isfree)" +
                    " values(222, 0, 'com.prinotix.tools.finalmail.night', 'Moonlight Theme', '1.0', 1, 2, 'market://details?id=com.prinotix.tools.finalmail.night', 1, 1, 1)");
            db.execSQL("INSERT INTO "
                    + FEATURED_THEME_TABLE_PATH
                    + "(appid, new_theme, packname, name, version, version_code, detail_type, detail_url, pay_type, theme_type, isfree)" +
                    " values(333, 0, 'com.prinotix.tools.finalmail.light', 'Bright Theme', '1.0', 1, 2, 'market://details?id=com.prinotix.tools.finalmail.light', 1, 1, 1)");

            //新增配置表 记录默认selectwidget主题包名
            db.execSQL("CREATE TABLE IF NOT EXISTS \"common_setting\"( _id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, value TEXT)");
            db.execSQL("INSERT INTO common_setting(key,value)"
                    + " values('app_widget_theme', 'com.prinotix.tools.finalmail')");
        }

        /**
         * Runs one statement in its own transaction; a failing statement is printed and rolled
         * back rather than thrown.
         */
        private void execSql(SQLiteDatabase db, String createSQL) {
			db.beginTransaction();
			try {
				db.execSQL(createSQL);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Same as execSql; because errors are printed and not thrown, a failing CREATE does not
		 * stop onCreate or onUpgrade from going on.
		 */
		private void addTable(SQLiteDatabase db, String createSQL) {
			db.beginTransaction();
			try {
				db.execSQL(createSQL);
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * 通用表字段添加
		 *
		 * @param db
		 * @param tableName
		 * @param columnName
		 * @param columnType
		 *            目前使用int跟text类型，text类型的默认值会自动加上单引号
		 * @param defaultValue
		 *            可以为null
		 */
		private void addColumnToTable(SQLiteDatabase db, String tableName,
				String columnName, String columnType, String defaultValue) {
			// Adds the column, then fills existing rows with the default in the same transaction;
			// columnType "text" with default abc gives set col = 'abc', while "integer" with 0
			// gives set col = 0. The check is the exact lowercase "text", so "TEXT" gets no
			// quotes, and an SQLException rolls back with nothing printed.
			db.beginTransaction();
			try {
				String updateSql = "ALTER TABLE " + tableName + " ADD " + columnName + " " + columnType;
				db.execSQL(updateSql);
				if (defaultValue != null) {
					updateSql = "update " + tableName + " set " + columnName + " = " + (columnType.equals("text") ? ("'" + defaultValue + "'") : defaultValue);
					db.execSQL(updateSql);
				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}


	}

	/**
	 * Column names for the account table; the onCreate schema text is built from these constants,
	 * so a rename here changes the schema only for newly created databases.
	 */
	public final class Account implements BaseColumns
	{

		/**
		 * USER_NAME is unique in the account table, and Message.ACCOUNT_UNIQUE_FLAG uses the same
		 * column name.
		 */
		public static final String USER_NAME = "user_name";
		public static final String USER_PASSWORD = "user_password";

		public static final String RECV_PROTOCOL = "recv_protocol";
		public static final String RECV_HOST = "recv_host";
		public static final String RECV_PORT = "recv_port";
		public static final String RECV_SECURITY_TYPE = "recv_security_type";

		public static final String SEND_HOST = "send_host";
		public static final String SEND_PORT = "send_port";
		public static final String SEND_SECURITY_TYPE = "send_security_type";

		public static final String DEFAULT_ACCOUNT = "default_account";
		public static final String ACCOUNT_NAME = "account_name";
		public static final String SHOW_NAME = "show_name";
		public static final String SHOW_SIGNATURE = "show_signature";
		public static final String UPDATE_INDEX = "updateindex";
		public static final String NOTIFICATION = "notification";
		public static final String KEEP_ALIVE = "keepalive";
		public static final String DESTOP_EXIT = "destop_exit";
		public static final String IS_OPEN_SAVE_SERVER = "is_open_save_server";
		public static final String IS_SYCN_DELETE_SERVER = "is_sycn_delete_server";
		public static final String MAIL_DOMAIN = "mail_domain";
		public static final String MAIL_SSL = "mail_ssl";
		public static final String MAIL_TRUSTSSL = "mail_trustssl";
		public static final String SYNC_KEY = "sync_key";

		/**
		 * Like every column here, SYNC_DAY exists in the schema only because onCreate lists it; an
		 * existing database gets a new column only through an upgrade step.
		 */
		public static final String SYNC_DAY = "sync_day";
		/**
		 * Exchange 版本号
		 */
		public static final String EXCHANGE_VERSION = "exchange_version";

		public static final String MAIL_FONT_SIZE = "mail_font_size";//邮件字体大小

		/* none type */
		public static final int NONE_TYPE = 0;
		public static final int SSL_TYPE = 1;
		public static final int TLS_TYPE = 2;

		/* default or not */
		public static final int NOT_DEFAULT = 0;
		public static final int IS_DEFAULT = 1;
	}

	/**
	 * Column names shared by the message and update_message tables, which onCreate builds from the
	 * same list, so both tables always have the same columns.
	 */
	public final class Message implements BaseColumns
	{

		/**
		 * Changing a name here changes it in both tables at once for new databases only.
		 */
		public static final String SYNC_SERVER_ID = "sync_server_id";
		public static final String MESSAGE_ID = "message_id";
		public static final String UID = "uid";

		public static final String TIME = "time";
		public static final String MESSAGE_FROM = "message_from";
		public static final String TO_LIST = "to_list";
		public static final String CC_LIST = "cc_list";
		public static final String BCC_LIST = "bcc_list";
		public static final String REPLY_TO = "reply_to";

		public static final String SUBJECT = "subject";
		public static final String MESSAGE_TYPE = "message_type";

		public static final String IS_CONTAIN_ATTACHMENT = "is_contain_attachment";
		public static final String ATTACHMENT_NAME = "attachment_name";
		public static final String HTML_CONTENT = "html_content";
		public static final String TEXT_CONTENT = "text_content";
		public static final String REPLY_SIGN = "reply_sign";
		public static final String IS_READ = "is_read";

		public static final String FOLD_ID = "fold_id";
		/**
		 * The column is index_id, not index, which is an SQL keyword and would need quoting in the
		 * schema text.
		 */
		public static final String INDEX = "index_id";

		public static final String ATTACHMENT_URI = "attachment_uri";
		public static final String SOURCE_TEXT = "source_text";

		/**
		 * The value is user_name, the same text as Account.USER_NAME, so message rows carry the
		 * account's user name under that column.
		 */
		public static final String ACCOUNT_UNIQUE_FLAG = "user_name";
		public static final String ATTACH_LOCATION = "attach_location";
		/**
		 * The column text is isdownload, with no underscore, unlike the constant name.
		 */
		public static final String IS_DOWNLOAD = "isdownload";

		/* reply or not */
		public static final int NO = 0;
		public static final int YES = 1;

		public static final int INBOX = 0;
		public static final int SENTBOX = 1;
		public static final int DRAFTS = 2;
		public static final int DELETES = 3;
		public static final int OTHER = 2;
	}

}
