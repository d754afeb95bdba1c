/*
 * Shows one stored mail message on a screen with a WebView body, header fields and attachment
 * rows, and lets the user step through a list of message ids, reply, forward, delete or share.
 * onCreate reads the row id and id array from the intent, and a worker thread loads the account
 * and the row through queryMessageByIdFromDB. Most results reach the UI as mHandler messages,
 * whose what-codes drive display, attachment rows and toasts. Attachments, missing bodies and
 * inline pictures are fetched over IMAP or POP3 through JavaMail, and Exchange attachments through
 * EasSyncService. Read and delete state is pushed back to the server on worker threads. The
 * properties, session, urlName, store and folder fields are shared by those workers and built
 * lazily on first use, while mCurrentId and oldIds are checked so that late results for a message
 * no longer shown are dropped.
 */
package com.prinotix.tools.finalmail.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Message;
import com.sun.mail.util.FolderClosedIOException;
import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.exchange.EasSyncService;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.model.Address;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.model.ParseMail;
import com.prinotix.tools.finalmail.model.SysContacts;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.services.ExchangeReceiveService;
import com.prinotix.tools.finalmail.theme.Analysis;
import com.prinotix.tools.finalmail.theme.EmailThemeAnalysis;
import com.prinotix.tools.finalmail.theme.EmailThemeBean;
import com.prinotix.tools.finalmail.theme.ThemeBeanManager;
import com.prinotix.tools.finalmail.theme.XmlParserFactory;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.LogUnit;
import com.prinotix.tools.finalmail.utils.PreferencesUtils;
import com.prinotix.tools.finalmail.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.MimeMessage;

/**
 * Implements OnClickListener only for the sender, recipient and CC text views wired in initView;
 * every other button gets its own anonymous listener.
 */
public class DetailMailActivity extends Activity implements OnClickListener {
	private String TAG_LOG = "DetailMailActivity";
	/**
	 * What-codes for mHandler. Each value only has to differ from every other code in the
	 * handler's switch, including SHOW_MESSAGE_RESULT_1/2, SHOW_RELOAD_MAIL, SYNC_DELETE_FAIL and
	 * QUERY_DB_EMAILMESSAGE declared below; all fourteen values shown are distinct.
	 */
	private static final int SHOW_MESSAGE = 999;
	private static final int SHOW_SUCCESS_RESULT = 333;
	private static final int SHOW_FAIL_RESULT = 111;
	private static final int SHOW_ATTACHMENT_RESULT_1 = 222;
	private static final int SHOW_ATTACHMENT_RESULT_2 = 444;
	private static final int SHOW_NO_ATTACHMENT = 777;
	private static final int SHOW_ERR_ATTACHMENT = 555;
	private static final int SHOW_ATTACHMENT = 666;
	private static final int SHOW_ATTACHMENT_AGAIN = 1000;
	/**
	 * Marker written into the attachment_name column once a message has been scanned and found to
	 * have no attachment parts. addAttachment checks for it so that later views post
	 * SHOW_NO_ATTACHMENT without parsing the message again.
	 */
	private static final String NO_ATTACHMENT = "noattach";
	/**
	 * Bundle key carrying the row label, uid prefix included, from addAttachment to the
	 * SHOW_ATTACHMENT case.
	 */
	private static final String KEY_FNAME = "key_fname";
	private static final int CHILD_FLAG = 1;
	private static final int DELETE_NEXT = 2;
	private static final int CLICK_NEXT = 1;
	/** 系统的联系人的管理类 */
	private SysContacts mContacts;
	private ScrollView mContentScroll;
	private final static int SHOW_MESSAGE_RESULT_1 = 0;
	private final static int SHOW_MESSAGE_RESULT_2 = 1;
	private static final int SHOW_RELOAD_MAIL = 10;
	/**
	 * Passed as isLoadAtt. A nonzero value makes showDetailContent also build attachment and
	 * local-attachment rows. Reloads after a body download pass NOT_LOADING_ATTACHMENT, so rows
	 * already on screen are not built a second time.
	 */
	private static final int IS_LOADING_ATTACHMENT = 1;
	private static final int NOT_LOADING_ATTACHMENT = 0;
	private static final int SYNC_DELETE_FAIL = 888;
	private static final int QUERY_DB_EMAILMESSAGE = 1001;
	/**
	 * JavaMail state shared by initAttachment, the download methods, deleteSyncEmail and
	 * reloadPicAtt. The first of them to find properties, session or urlName null builds all three
	 * from mAccount. Each method assigns store and folder again before using them, and the
	 * BodyPart download closes both in its finally block.
	 */
	private Properties properties;
	private Session session;
	private URLName urlName;
	private Store store;
	private Folder folder;
	/**
	 * Raw is_contain_attachment value of the row most recently read by queryMessageByIdFromDB.
	 * showDetailContent loads local attachment uris only while it is 0.
	 */
	private int isContainAtt = 0;
	private LinearLayout mTopTitleLayout;
	private LinearLayout mLastLayout;
	private LinearLayout mReplyLayout;
	private LinearLayout mBottomLayout;
	private LinearLayout mBackLayout;
	private LinearLayout mBackClickLayout;
	private ImageView mBackImageView;
	private TextView mBackTextView;
	/** 所有图层 */
	private LinearLayout mDetailLayout;
	/** 邮件title的title */
	private TextView mMailTitleView;
	/** 邮件发件人title */
	private TextView mMailSendTitleTextView;
	/** 发件人内容 */
	private TextView mFromView;
	/** 发件人前面的标签 */
	private ImageView mFromSignImageView;
	/** 收件人 */
	private TextView mTosView;
	/** 收件人title */
	private TextView mMailTosTitleTextView;
	/** 抄送容器 */
	private LinearLayout mCcParentView;
	/** 抄送人 */
	private TextView mCCview;
	/** 抄送人title */
	private TextView mMailCCTitleTextView;
	/** 发送日期 */
	private TextView mDateView;
	/** 发送时间 */
	private TextView mTimeView;
	/** 附件的布局 */
	private LinearLayout mShowAttachmentView;
	/** 上面加载附件的小图片 */
	private LinearLayout mProgressView;
	/** 加载附件文字信息 */
	private TextView mProgressTextView;
	/** POP3加载附件的小图片布局 */
	private LinearLayout mPOP3ProgressView;
	/** POP3附件条目的容器 */
	private LinearLayout mShowPOP3ItemView;
	/**
	 * Container for the POP3 attachment block, made visible by loadProgress; its rows go into
	 * mShowPOP3ItemView.
	 */
	private LinearLayout mShowPOP3AttachmentView;
	/** POP3加载文字信息 */
	private TextView mPOP3ProgressTextView;
	/** POP3没附件时显示的文字 */
	private TextView mWarnNoAttView;
	private TextView mShowAttachmentTitleTextView;
	/** 加载邮件的时候的进度条 */
	private LinearLayout loadProgressBar;
	/** 加载邮件的时候的文字内容 */
	private TextView mLoadMailProgressTextView;
	/**
	 * Holds one row per local content uri listed in attachment_uri; filled by loadLocalAtt.
	 */
	private LinearLayout mShowLocalAttachmentView;

	private LinearLayout mMessageContentLayout;
	/** 邮件内容展示 */
	private WebView mWebView;
	private TextView mReplyView;
	private TextView mReplyAllView;
	private TextView mForwardView;
	private TextView mDeleteView;
	private TextView mNextView;
	private TextView mPreView;
	private TextView mDetailNew;
	private TextView mShowPicView;
	private TextView mReplyMenu;
	private ImageView mShareView;
	private AlarmManager mAlarmManager;
	private PendingIntent readDeleteIntent;
	/**
	 * Message currently displayed. It is assigned on the UI thread in the SHOW_MESSAGE case and
	 * read by the worker threads that download bodies, attachments and pictures.
	 */
	private MessageItem mi;
	private Account mAccount;
	private Animation mTopIn;
	private Animation mTopOut;
	private Animation topIn;
	private Animation topOut;
	private Handler mHandler;

	/**
	 * mCurrentId is the database _id on screen, mIds holds the ordered ids of the list this screen
	 * was opened from, and mCurrentIndex is mCurrentId's position in mIds. For example, ids {5, 9,
	 * 12} opened on 9 give index 1.
	 */
	private int mCurrentId;
	private ArrayList<Integer> mIds = new ArrayList<Integer>();
	private int displayCount = 0;
	private int mCurrentIndex = 0;

	/**
	 * The attach_location column split on '|'. Entry attFlag - 1 is the Exchange location handed
	 * to EasSyncService when the attFlag-th saved attachment row is downloaded.
	 */
	private String[] attach_locations;

	/**
	 * Theme colours and drawables. initResources fills them with the app defaults,
	 * updateThemeImage may overwrite them from a theme package, and setFrameTheme applies them to
	 * the views.
	 */
	private int mSubjectColorId;
	private int mFromColorId;
	private int mTimeColorId;
	private int mContentColor;

	private Drawable mShareDrawable;
	private Drawable mFromIcon;
	private Drawable mPtListDivider;
	private Drawable mMainTop;
	private Drawable mListSelector;
	private Drawable mMainBottom;
	private Drawable mPopupBg;

	private Drawable mDulReplayDrawable;
	private Drawable mDulPreDrawable;
	private Drawable mDulNextDrawable;
	private Drawable mDulDeleteDrawable;
	private Drawable mDulNewMailDrawable;
	private Drawable mShowPicDrawable;
	
	/**
	 * Set in onStart and used by onStop and by the delete dialog when it records deleted uids.
	 */
	private Context context;

	@Override
	protected void onStart() {
		super.onStart();
		context = this;
		EasyTracker.getInstance(context).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(context).activityStop(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_mail);
		// The content-download broadcast is accepted only from senders holding
		// Constants.BROADCAST_PERMISSION. The receiver reloads the row after a body fetch finishes
		// elsewhere, and onDestroy unregisters it.
		registerReceiver(mRefreshReceiver, new IntentFilter(
				"android.final.email.contentdownload"), Constants.BROADCAST_PERMISSION, null);
		
		mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Builds one PendingIntent that starts ExchangeReceiveService with the read/delete sync
		// flag. markRead and deleteMail both pass this same PendingIntent to AlarmManager.set, so
		// a newer alarm replaces a pending one instead of adding a second.
		Intent syncIntent = new Intent(getApplicationContext(),
				ExchangeReceiveService.class);
		syncIntent.putExtra("exchange_sync_flag", Constants.EXCHANGE_SYNC_READ_DELETE);
		readDeleteIntent = PendingIntent.getService(getApplicationContext(),
				0, syncIntent, 0);

		mContacts = SysContacts.getInstance(DetailMailActivity.this);
		initView();
		// Theme choice is stored under using_theme_package and defaults to the app's own package,
		// which updateThemeImage treats as the built-in look.
		SharedPreferences preferences = getSharedPreferences(
				"sharePreferences_fmail", MODE_PRIVATE);
		String curThemePackage = preferences.getString("using_theme_package",
				"com.prinotix.tools.finalmail");

		if (!TextUtils.isEmpty(curThemePackage)) {
			updateThemeImage(curThemePackage);
		} else {
			updateThemeImage("com.prinotix.tools.finalmail");
		}

		// The list screen is expected to pass the row id under "_id" and the whole visible id list
		// under "_id_array", which prev, next and delete walk through.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			this.finish();
		}
		mCurrentId = extras.getInt("_id");
		int[] ids = extras.getIntArray("_id_array");
		initIds(ids);
		// The handler must exist before the worker thread below starts, because initMessage posts
		// SHOW_MESSAGE to it.
		initHandler();

		// JavaScript stays off and network images stay blocked. The show-pictures button in
		// initView unblocks remote images, or rewrites cid: images to local files, only on
		// request.
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(false);
		webSettings.setBlockNetworkImage(true);
		mWebView.clearCache(true);
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// The default account and the database row are loaded off the UI thread; initMessage hands
		// the result back through SHOW_MESSAGE, which draws the message and marks it read.
		new Thread(new Runnable() {
			public void run() {
				mAccount = Utils.getDefaultAccount(getContentResolver());
				initMessage(mCurrentId, IS_LOADING_ATTACHMENT);
				Utils.clearNotification(DetailMailActivity.this);
			}
		}).start();
	}

	/**
	 * Copies the id array into mIds and finds the opened id's position; if the id is not in the
	 * array, indexOf yields -1.
	 */
	private void initIds(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			mIds.add(ids[i]);
		}
		mCurrentIndex = mIds.indexOf(mCurrentId);
	}

	/**
	 * Marks the row read only when the database still shows it unread, so opening an already-read
	 * mail causes no writes or server traffic. The local is_read update and notifyChange come
	 * first, so list observers refresh immediately. For Exchange the item is queued through
	 * Utils.insertMessage with flag 0 and the sync service is scheduled after
	 * EXCHANGE_SYNC_DELETE_DELAY_TIME. Any other protocol calls setReadSyncEmail directly on this
	 * worker thread.
	 */
	private void markRead() {
		new Thread(new Runnable() {
			public void run() {
				if (!Utils.findMessageIsRead(getContentResolver(), mCurrentId)) {
					ContentValues values = new ContentValues();
					values.put("is_read", 1);
					getContentResolver().update(
							EmailProvider.MESSAGECONTENT_URI, values,
							"_id=" + mCurrentId, null);
					getContentResolver().notifyChange(
							EmailProvider.MESSAGECONTENT_URI, null);
					if (mAccount != null) {
						if (mAccount.recv_protocol.equals("exchange")) {
							new Thread(new Runnable() {
								public void run() {
									mi.is_read = true;
									Utils.insertMessage(
											getContentResolver(),
											EmailProvider.UPDATE_MESSAGE_CONTENT_URI,
											mi, 0, mAccount.user_name);
									mAlarmManager.set(AlarmManager.RTC_WAKEUP,
											System.currentTimeMillis() + Constants.EXCHANGE_SYNC_DELETE_DELAY_TIME,
											readDeleteIntent);
								}
							}).start();
						} else {
							setReadSyncEmail();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Runs on a worker thread. It reads the row and posts SHOW_MESSAGE carrying the item, the id
	 * and the attachment flag. A missing row posts nothing, so the screen keeps whatever it last
	 * showed.
	 */
	private MessageItem initMessage(int message_id, int isLoadAtt) {
		MessageItem mi = queryMessageByIdFromDB(message_id, isLoadAtt);

		if (mi != null) {
			Message message = mHandler.obtainMessage();
			message.obj = mi;
			message.arg1 = message_id;
			message.arg2 = isLoadAtt;
			message.what = SHOW_MESSAGE;
			mHandler.sendMessage(message);
		}
		return mi;
	}

	/**
	 * Debounces reloads: any pending QUERY_DB_EMAILMESSAGE is removed before a new one is posted
	 * after DELAY_TIME_300, so a burst of calls leads to a single query.
	 */
	private void initMessageDelay() {
		mHandler.removeMessages(QUERY_DB_EMAILMESSAGE);
		mHandler.sendEmptyMessageDelayed(QUERY_DB_EMAILMESSAGE, Constants.DELAY_TIME_300);
	}

	/**
	 * Builds a MessageItem from the row with this _id, or returns null when the cursor is null,
	 * empty or throws IllegalStateException. It also sets the isContainAtt and attach_locations
	 * fields as side effects, which showDetailContent and showIMAPAtt read later.
	 */
	private MessageItem queryMessageByIdFromDB(int message_id, int isLoadAtt) {
		MessageItem mi = null;
		String[] projection = {"message_id",
				"message_from",
				"cc_list", "to_list",
				"subject",
				"html_content",
				"text_content", "time",
				"is_contain_attachment",
				"attachment_name",
				"attachment_uri", "uid",
				"isdownload",
				"attach_location",
				"sync_server_id"};
		String selection = "_id=" + message_id;
		Cursor cursor = getContentResolver().query(
				EmailProvider.MESSAGECONTENT_URI, projection, selection, null,
				null);
		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToFirst();
			try {
				if (cursor != null) {
					mi = new MessageItem();
					mi._id = message_id;
					mi.message_id = cursor.getString(cursor
							.getColumnIndex("message_id"));

					mi.message_from = cursor.getString(cursor
							.getColumnIndex("message_from"));

					mi.cc_list = cursor.getString(cursor
							.getColumnIndex("cc_list"));

					mi.to_list = cursor.getString(cursor
							.getColumnIndex("to_list"));

					mi.subject = cursor.getString(cursor
							.getColumnIndex("subject"));

					mi.mServerId = cursor
							.getString(cursor
									.getColumnIndex("sync_server_id"));

					mi.html_content = cursor
							.getString(cursor
									.getColumnIndex("html_content"));

					mi.text_content = cursor
							.getString(cursor
									.getColumnIndex("text_content"));

					mi.time = cursor.getString(cursor
							.getColumnIndex("time"));

					isContainAtt = cursor
							.getInt(cursor
									.getColumnIndex("is_contain_attachment"));
					// Only the stored value 1 counts as containing attachments; any other value
					// leaves the flag false.
					if (isContainAtt == 1) {
						mi.is_contain_attachment = true;
					} else {
						mi.is_contain_attachment = false;
					}

					mi.attachment_name = cursor
							.getString(cursor
									.getColumnIndex("attachment_name"));

					mi.attachment_uri = cursor
							.getString(cursor
									.getColumnIndex("attachment_uri"));
					mi.attach_location = cursor
							.getString(cursor
									.getColumnIndex("attach_location"));
					// split takes a regex, so the pipe is escaped: "a|b" gives {"a", "b"}. A null
					// column leaves attach_locations holding the previous message's array.
					if (mi.attach_location != null) {
						attach_locations = mi.attach_location.split("\\|");
					}

					// A null uid becomes "" so later code can call uid methods and compare with
					// equals without null checks; the delete path also treats "" as having no
					// server copy.
					if (cursor.getString(cursor
							.getColumnIndex("uid")) != null) {
						mi.uid = cursor.getString(cursor
								.getColumnIndex("uid"));
					} else {
						mi.uid = "";
					}
					int isFullContent = cursor
							.getInt(cursor
									.getColumnIndex("isdownload"));

					// isDownLoad is true only when isdownload is 1. False makes showMessageContent
					// fetch the body from the server instead of rendering the row.
					if (isFullContent == 1) {
						mi.isDownLoad = true;
					} else {
						mi.isDownLoad = false;
					}

				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mi = null;
			}

		}

		// The cursor is closed on every path, including the empty-result and exception paths.
		if (cursor != null) {
			cursor.close();
		}
		return mi;
	}

	private void showAttachMessage(int message_id, int isLoadAtt) {
	}

	public void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Resolves the string resource through the given context before showing a short toast.
	 */
	public void showToast(Context context, int id) {
		String msg = context.getResources().getString(id);
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * All view changes requested by worker threads pass through this handler, so they run on the
	 * UI thread. Each case reads its payload from msg.obj, arg1, arg2 or the data bundle, as
	 * documented on the sender.
	 */
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// Re-runs the query for mCurrentId, posted by initMessageDelay, and when a message
				// is held in mi redraws it with attachment loading and re-checks its read state.
				case QUERY_DB_EMAILMESSAGE:
					queryMessageByIdFromDB(mCurrentId, IS_LOADING_ATTACHMENT);
					if (mi != null) {
						showDetailContent(mCurrentId, IS_LOADING_ATTACHMENT);
						markRead();
					}
					break;
				case SHOW_MESSAGE:
					// Stores the loaded item in the field before drawing, because
					// showDetailContent and the worker threads it starts read this.mi rather than
					// the message payload.
					DetailMailActivity.this.mi = (MessageItem) msg.obj;
					if (DetailMailActivity.this.mi != null) {
						int currentId = msg.arg1;
						int isLoadAtt = msg.arg2;
						showDetailContent(currentId, isLoadAtt);
						markRead();
					}
					break;
				case SHOW_SUCCESS_RESULT:
					showToast(DetailMailActivity.this,
							getResources().getString(R.string.downsuccess)
									+ Environment.getExternalStorageDirectory()
									+ "/FinalMail/download/");
					// arg1 carries the 1-based attachment number set by addAttachment or
					// showIMAPAtt. A value of 0 or less skips all row updates.
					int partFlag = msg.arg1;
					if (partFlag > 0) {
						if ((mAccount != null && "imap"
								.equals(mAccount.recv_protocol))
								|| "exchange".equals(mAccount.recv_protocol)) {
							try {
								// For IMAP and Exchange, child 0 of mShowAttachmentView is the
								// progress view that resetView puts first, so child partFlag is
								// the row of the partFlag-th attachment.
								View child = mShowAttachmentView
										.getChildAt(partFlag);
								View image = child
										.findViewById(R.id.download_attach);
								image.setVisibility(View.VISIBLE);
								TextView openTextView = (TextView) child
										.findViewById(R.id.open_attach);
								openTextView.setVisibility(View.VISIBLE);
								openTextView.setEnabled(true);

								TextView fileNameTextView = (TextView) child
										.findViewById(R.id.attachment_name);
								// The row label ends with a size in brackets. The text before the
								// last '(' is the saved file name, so "a.pdf(3.5K)" gives "a.pdf";
								// a label without '(' gives "".
								String fileString = fileNameTextView.getText()
										.toString();
								String fileNameTemp = "";
								if (fileString != null && !"".equals(fileString)) {
									if (fileString.contains("(")) {
										fileNameTemp = fileString.substring(0,
												fileString.lastIndexOf("("));
									}
								}
								// IMAP files are saved as uid_name while the label has the uid
								// stripped, so the prefix is added back to find the file. Exchange
								// names are used as shown.
								if ("imap".equals(mAccount.recv_protocol)) {
									fileNameTemp = mi.uid + "_" + fileNameTemp;
								}
								final String fileName = fileNameTemp;
								openTextView
										.setOnClickListener(new OnClickListener() {
											public void onClick(View view) {
												Intent intent = new Intent();
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												intent.setAction(android.content.Intent.ACTION_VIEW);
												File file = new File(
														Environment
																.getExternalStorageDirectory()
																+ "/FinalMail/download/"
																+ fileName);
												String type = Utils
														.getMIMEType(fileName);
												intent.setDataAndType(
														Uri.fromFile(file),
														type);
												try {
													startActivity(intent);
												} catch (ActivityNotFoundException e) {
													e.printStackTrace();
													intent.setDataAndType(
															Uri.fromFile(file),
															"*/*");
													startActivity(intent);
												}
											}
										});

								View progressView = child
										.findViewById(R.id.add_loading);
								progressView.setVisibility(View.GONE);
							} catch (NullPointerException e) {
								if (mShowAttachmentView == null) {
									mShowAttachmentView = (LinearLayout) findViewById(R.id.show_attachment);
									for (int index = 1; index < mShowAttachmentView
											.getChildCount(); index++) {
										if (mShowAttachmentView
												.getChildAt(index) == null) {
											continue;
										}
										View image = mShowAttachmentView
												.getChildAt(index).findViewById(
														R.id.download_attach);
										image.setVisibility(View.VISIBLE);
										TextView openTextView = (TextView) mShowAttachmentView
												.getChildAt(index).findViewById(
														R.id.open_attach);
										openTextView.setVisibility(View.GONE);
										View progressView = mShowAttachmentView
												.getChildAt(index).findViewById(
														R.id.add_loading);
										progressView.setVisibility(View.GONE);
									}
								}

							}
						}
						if ((mAccount != null && "pop3"
								.equals(mAccount.recv_protocol))) {
							try {
								// mShowPOP3ItemView starts with the progress view and the
								// no-attachment text that resetView adds, so attachment number
								// partFlag sits at child partFlag + 1; for example, attachment 1
								// is child 2.
								View child = mShowPOP3ItemView
										.getChildAt(partFlag + 1);
								View image = child
										.findViewById(R.id.download_attach);
								image.setVisibility(View.VISIBLE);
								TextView openTextView = (TextView) child
										.findViewById(R.id.open_attach);
								openTextView.setVisibility(View.VISIBLE);
								openTextView.setEnabled(true);
								TextView fileNameTextView = (TextView) child
										.findViewById(R.id.attachment_name);
								String fileString = fileNameTextView.getText()
										.toString();
								String fileNameTemp = "";
								if (fileString != null && !"".equals(fileString)) {
									if (fileString.contains("(")) {
										fileNameTemp = fileString.substring(0,
												fileString.lastIndexOf("("));
									}
								}
								// POP3 files are always saved with the uid prefix, whatever the
								// protocol check above decided.
								fileNameTemp = mi.uid + "_" + fileNameTemp;
								final String fileName = fileNameTemp;
								openTextView
										.setOnClickListener(new OnClickListener() {
											public void onClick(View view) {
												Intent intent = new Intent();
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												intent.setAction(android.content.Intent.ACTION_VIEW);
												File file = new File(
														Environment
																.getExternalStorageDirectory()
																+ "/FinalMail/download/"
																+ fileName);
												String type = Utils
														.getMIMEType(fileName);
												intent.setDataAndType(
														Uri.fromFile(file),
														type);
												try {
													startActivity(intent);
												} catch (ActivityNotFoundException e) {
													e.printStackTrace();
													intent.setDataAndType(
															Uri.fromFile(file),
															"*/*");
													startActivity(intent);
												}

											}
										});
								View progressView = child
										.findViewById(R.id.add_loading);
								progressView.setVisibility(View.GONE);
							} catch (NullPointerException e) {
								// Fallback when the row cannot be found: every POP3 row gets its
								// download icon back and loses its open button and spinner.
								e.printStackTrace();
								int attCount = mShowPOP3ItemView
										.getChildCount();
								for (int index = 1; index < attCount; index++) {
									if (mShowPOP3ItemView.getChildAt(index + 1) == null) {
										continue;
									}
									View child = mShowPOP3ItemView
											.getChildAt(index + 1);
									View image = child
											.findViewById(R.id.download_attach);
									image.setVisibility(View.VISIBLE);
									TextView openTextView = (TextView) child
											.findViewById(R.id.open_attach);
									openTextView.setVisibility(View.GONE);
									View progressView = child
											.findViewById(R.id.add_loading);
									progressView.setVisibility(View.GONE);
								}
							}

						}

					}
					break;
				// A failed download restores the download icon and hides the spinner of the row
				// named by arg1, using the same child offsets as the success case.
				case SHOW_FAIL_RESULT:
					mProgressView.setVisibility(View.GONE);
					mPOP3ProgressView.setVisibility(View.GONE);
					showToast(DetailMailActivity.this, R.string.downfail);
					partFlag = msg.arg1;
					if (partFlag > 0) {
						if ((mAccount != null && "imap"
								.equals(mAccount.recv_protocol))
								|| "exchange".equals(mAccount.recv_protocol)) {
							try {
								mShowAttachmentView.getChildAt(partFlag)
										.findViewById(R.id.download_attach)
										.setVisibility(View.VISIBLE);
								mShowAttachmentView.getChildAt(partFlag)
										.findViewById(R.id.add_loading)
										.setVisibility(View.GONE);
							} catch (NullPointerException e) {
								// If the indexed row is missing, every IMAP or Exchange row is
								// reset instead.
								for (int index = 1; index < mShowAttachmentView
										.getChildCount(); index++) {
									if (mShowAttachmentView
											.getChildAt(index) != null) {
										mShowAttachmentView
												.getChildAt(index)
												.findViewById(
														R.id.download_attach)
												.setVisibility(View.VISIBLE);
										mShowAttachmentView.getChildAt(index)
												.findViewById(R.id.add_loading)
												.setVisibility(View.GONE);
									}
								}
							}
						}
						if ((mAccount != null && "pop3"
								.equals(mAccount.recv_protocol))) {
							try {
								mShowPOP3ItemView.getChildAt(partFlag + 1)
										.findViewById(R.id.download_attach)
										.setVisibility(View.VISIBLE);
								mShowPOP3ItemView.getChildAt(partFlag + 1)
										.findViewById(R.id.add_loading)
										.setVisibility(View.GONE);
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}

					}
					break;
				// Message-level failures replace the attachment area with the err_attachment text.
				// RESULT_1 is posted for messaging errors and memory failures, and RESULT_2 for
				// IOException while parsing.
				case SHOW_ATTACHMENT_RESULT_1:
					mProgressView.setVisibility(View.GONE);
					mPOP3ProgressView.setVisibility(View.GONE);
					mWarnNoAttView.setText(R.string.err_attachment);
					mWarnNoAttView.setVisibility(View.VISIBLE);
					showToast(DetailMailActivity.this, R.string.loadattfail1);
					break;
				case SHOW_ATTACHMENT_RESULT_2:
					mProgressView.setVisibility(View.GONE);
					mPOP3ProgressView.setVisibility(View.GONE);
					mWarnNoAttView.setText(R.string.err_attachment);
					mWarnNoAttView.setVisibility(View.VISIBLE);
					showToast(DetailMailActivity.this, R.string.loadattfail2);
					break;
				// Shows the no-attachment text with its current wording, which resetView sets back
				// to show_attachment for each message.
				case SHOW_NO_ATTACHMENT:
					mProgressView.setVisibility(View.GONE);
					mPOP3ProgressView.setVisibility(View.GONE);
					mWarnNoAttView.setVisibility(View.VISIBLE);
					break;
				case SHOW_ERR_ATTACHMENT:
					mProgressView.setVisibility(View.GONE);
					mPOP3ProgressView.setVisibility(View.GONE);
					mWarnNoAttView.setText(R.string.err_attachment);
					mWarnNoAttView.setVisibility(View.VISIBLE);
					break;
				// Posted by addAttachment for each attachment part parsed from the live message.
				// obj is the BodyPart, arg1 its 1-based number, arg2 the message id, and the
				// bundle holds the uid-prefixed label. A row is built only when the part and a
				// non-empty label are both present.
				case SHOW_ATTACHMENT:
					mProgressView.setVisibility(View.GONE);
					mPOP3ProgressView.setVisibility(View.GONE);
					BodyPart bp = (BodyPart) msg.obj;
					int attFlag = msg.arg1;
					int currentId = msg.arg2;
					Bundle bundle = msg.getData();
					String fName = bundle.getString(KEY_FNAME);
					if (bp != null) {
						if (fName != null && !"".equals(fName)) {
							showPOP3Att(attFlag, bp, fName, currentId);
						}
					}
					break;
				// Posted for each name already saved in attachment_name. There is no BodyPart, so
				// showIMAPAtt builds a row whose download step fetches the part again.
				case SHOW_ATTACHMENT_AGAIN:
					mProgressView.setVisibility(View.GONE);
					mPOP3ProgressView.setVisibility(View.GONE);
					String attName = (String) msg.obj;
					attFlag = msg.arg1;
					currentId = msg.arg2;
					showIMAPAtt(attName, attFlag, currentId);
					break;
				case SHOW_MESSAGE_RESULT_2:
					showToast(DetailMailActivity.this, R.string.loadcotentfail2);
					loadProgressBar.setVisibility(View.GONE);
					break;
				case SHOW_MESSAGE_RESULT_1:
					showToast(DetailMailActivity.this, R.string.loadcotentfail1);
					loadProgressBar.setVisibility(View.GONE);
					break;
				case SHOW_RELOAD_MAIL:
					String reContent = (String) msg.obj;
					mWebView.loadDataWithBaseURL(baseUrl, reContent, mimeType,
							encoding, "");
					break;
				case SYNC_DELETE_FAIL:
					showToast(R.string.sync_delete_fail);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Fills the header from mi, renders or fetches the body, then starts attachment loading. It
	 * must run on the UI thread, and mi must already be non-null.
	 */
	private void showDetailContent(int currentId, int isLoadAtt) {
		if (mi.subject == null || "".equals(mi.subject)) {
			mMailTitleView.setText(getResources().getString(R.string.no_subject));
		} else {
			mMailTitleView.setText(mi.subject);
		}

		mTosView.setText(mi.to_list);
		mFromView.setText(mi.message_from);

		if ((mi.cc_list != null && !"".equals(mi.cc_list))) {
			mCcParentView.setVisibility(View.VISIBLE);
			mCCview.setText(mi.cc_list);
		}

		// The time column is parsed with the pattern yy-MM-dd HH:mm and shown as a four-digit-year
		// date with dots plus a separate HH:mm time. A parse failure leaves both views empty.
		if (mi.time != null && !"".equals(mi.time)) {
			Date dateT;
			String dateS = "";
			String dateST = "";
			try {
				dateT = new SimpleDateFormat("yy-MM-dd HH:mm").parse(mi.time);
				dateS = new SimpleDateFormat("yyyy.MM.dd").format(dateT);
				dateST = new SimpleDateFormat("HH:mm").format(dateT);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			mDateView.setText(dateS);
			mTimeView.setText(dateST);
		} else {
			mDateView.setText("");
			mTimeView.setText("");
		}

		showMessageContent(mi.isDownLoad);

		// 下载附件
		if (isLoadAtt != 0) {
			// loadProgress runs first on the UI thread so that the protocol's container is visible
			// before the worker posts rows into it; initAttachment then runs off the UI thread
			// because it may open a network connection.
			if (mi.is_contain_attachment || isContainAtt == 2) {
				loadProgress();
				new Thread(new Runnable() {
					public void run() {
						initAttachment(currentId);
					}
				}).start();
			}
		}

		// 加载本地附件
		if (isContainAtt == 0) {
			if (mi.attachment_uri == null || "".equals(mi.attachment_uri)) {
				return;
			}
			if (isLoadAtt != 0) {
				mShowLocalAttachmentView.setVisibility(View.VISIBLE);
				loadLocalAtt();
			}
		}
	}

	/**
	 * Hands the current item to the compose screen under send_object with the reply flag, then
	 * closes this screen, so back does not return to the detail view.
	 */
	private void replyMail() {
		Intent intent = new Intent(DetailMailActivity.this,
				CreateMailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("send_flag", Constants.SEND_REPLY);
		intent.putExtra("send_object", mi);
		startActivity(intent);
		DetailMailActivity.this.finish();
	}

	/**
	 * Same as replyMail, but the compose screen reads the item from send_object_all with the
	 * reply-all flag.
	 */
	private void replyAllMail() {
		Intent intent = new Intent(DetailMailActivity.this,
				CreateMailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("send_flag", Constants.SEND_REPLY_ALL);
		intent.putExtra("send_object_all", mi);
		startActivity(intent);
		DetailMailActivity.this.finish();
	}

	/**
	 * Shown when only some attachments of a multi-attachment mail exist on storage. Yes forwards
	 * with attachments, no forwards without them, and cancelling the dialog does nothing.
	 */
	private void warningForward() {
		new AlertDialog.Builder(this)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
					}
				})
				.setTitle(R.string.warning)
				.setMessage(R.string.forwordinfo)
				.setPositiveButton(R.string.is,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								forwardMail(true);
							}
						})
				.setNegativeButton(R.string.not,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								forwardMail(false);
							}
						}).show();
	}

	/**
	 * Reads only the attachment_name column for the given row. It returns "" when there is no row,
	 * and the column's value, possibly null, otherwise.
	 */
	private String selectAttachmentName(int message_id) {
		String attName = "";
		String[] projection = {"attachment_name",};

		String selection = "_id=" + message_id;

		Cursor cursor = getContentResolver().query(
				EmailProvider.MESSAGECONTENT_URI, projection, selection, null,
				null);
		if ((cursor != null) && (cursor.getCount() > 0)) {
			cursor.moveToNext();
			attName = cursor
					.getString(cursor
							.getColumnIndex("attachment_name"));
		}
		if (cursor != null) {
			cursor.close();
		}
		return attName;
	}

	/**
	 * is_forword_att is added only when attachments should go along; otherwise the extra is absent
	 * rather than false.
	 */
	private void forwardMail(boolean showAtt) {
		Intent intent = new Intent(DetailMailActivity.this,
				CreateMailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("send_flag", Constants.SEND_FORWARD);
		intent.putExtra("send_object_forword", mi);
		if (showAtt) {
			intent.putExtra("is_forword_att", true);
		}
		startActivity(intent);
		DetailMailActivity.this.finish();
	}

	/**
	 * After confirmation, the local row is deleted first, so the mail disappears even if the
	 * server step fails later. When the account's server_back and sync_delete are both 1 and the
	 * uid is known, a worker either queues an Exchange delete (insertMessage with flag 3) and
	 * schedules the sync alarm, or calls deleteSyncEmail. The uid is then appended to the
	 * comma-separated deletedMails preference, and the screen moves to a neighbouring message. Any
	 * exception here shows delete_f instead.
	 */
	private void deleteMail() {
		new AlertDialog.Builder(this)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
					}
				})
				.setTitle(R.string.warning)
				.setMessage(R.string.messageinfo)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									getContentResolver()
											.delete(EmailProvider.MESSAGECONTENT_URI,
													"_id=" + mCurrentId,
													null);
									if (mAccount.server_back == 1
											&& mAccount.sync_delete == 1
											&& mi.uid != null
											&& !"".equals(mi.uid)) {
										LogUnit.i("sam.north", "mi.uid :"
												+ mi.uid);
										new Thread(new Runnable() {
											public void run() {
												if (mAccount.recv_protocol
														.equals("exchange")) {
													Utils.insertMessage(
															getContentResolver(),
															EmailProvider.UPDATE_MESSAGE_CONTENT_URI,
															mi, 3,
															mAccount.user_name);
													mAlarmManager
															.set(AlarmManager.RTC_WAKEUP,
																	System.currentTimeMillis() + Constants.EXCHANGE_SYNC_DELETE_DELAY_TIME,
																	readDeleteIntent);
												} else {
													deleteSyncEmail(mi.uid,
															mi.attachment_name);
												}
											}
										}).start();
									}
									showToast(R.string.delete_s);
									getContentResolver().notifyChange(
											EmailProvider.MESSAGECONTENT_URI,
											null);
									if (mi.uid != null
											&& !mi.uid.equals("")) {
										PreferencesUtils.writeMailInfo(mAccount.user_name,
												mi.uid, context,
												"deletedMails", ",");
									}
									deleteAndGotoNextEmail();
								} catch (Exception e) {
									e.printStackTrace();
									showToast(R.string.delete_f);
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	/**
	 * Moving back re-enables next first. At index 0 there is nothing earlier, so prev is disabled
	 * and a toast explains why.
	 */
	private void preMail() {
		mNextView.setClickable(true);
		if (mCurrentIndex - 1 >= 0) {
			showEmail(mCurrentIndex - 1);
		} else {
			mPreView.setClickable(false);
			showToast(R.string.premail);
		}
	}

	/**
	 * For ids {5, 9, 12} at index 2, 2 + 1 exceeds the last index 2, so next is disabled and a
	 * toast is shown instead of moving.
	 */
	private void GoNext() {
		mPreView.setClickable(true);
		if (mCurrentIndex + 1 <= mIds.size() - 1) {
			showEmail(mCurrentIndex + 1);
		} else {
			mNextView.setClickable(false);
			showToast(R.string.nextmail);
		}
	}

	public void showToast(int id) {
		String msg = getResources().getString(id);
		Toast.makeText(DetailMailActivity.this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the attachment container matching the receive protocol and hides its spinner; without
	 * an account nothing changes.
	 */
	private void loadProgress() {
		if (mAccount == null) {
			return;
		} else if ("imap".equals(mAccount.recv_protocol)
				|| "exchange".equals(mAccount.recv_protocol)) {
			mShowAttachmentView.setVisibility(View.VISIBLE);
			mProgressView.setVisibility(View.GONE);
		} else if ("pop3".equals(mAccount.recv_protocol)) {
			mShowPOP3AttachmentView.setVisibility(View.VISIBLE);
			mPOP3ProgressView.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载本地附件
	 */
	private void loadLocalAtt() {
		// attachment_uri holds content uris joined by ';'; empty pieces, such as one after a
		// trailing ';', are skipped.
		String[] uriArray = mi.attachment_uri.split(";");
		for (int i = 0; i < uriArray.length; i++) {
			String fileName = null;
			if (uriArray[i] == null || "".equals(uriArray[i])) {
				continue;
			}
			ContentResolver contentResolver = getContentResolver();
			Cursor metadataCursor = null;
			long fileSize = 0;
			try {
				// Display name and size come from the uri's provider through OpenableColumns. If
				// the query yields no name or throws NullPointerException, the uri's last path
				// segment is used as the label.
				metadataCursor = contentResolver.query(Uri.parse(uriArray[i]),
						new String[] {OpenableColumns.DISPLAY_NAME,
								OpenableColumns.SIZE,}, null, null, null);
				if (metadataCursor != null) {
					try {
						if (metadataCursor.moveToFirst()) {
							fileName = metadataCursor.getString(0);
							fileSize = metadataCursor.getInt(1);
						}
					} finally {
						metadataCursor.close();
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				fileName = null;
			}
			if (fileName == null) {
				fileName = Uri.parse(uriArray[i]).getLastPathSegment();
			}
			View view = getLayoutInflater().inflate(
					R.layout.view_attachment_local, mShowLocalAttachmentView,
					false);

			TextView attNameTextView = (TextView) view
					.findViewById(R.id.attachment_name);
			TextView openAttTextView = (TextView) view
					.findViewById(R.id.download_attach);
			attNameTextView.setText(fileName);
			// The uri and name travel in view tags so the shared click listener opens the row it
			// belongs to; the MIME type is guessed from the name.
			openAttTextView.setTag(R.id.tag_first, Uri.parse(uriArray[i]));
			openAttTextView.setTag(R.id.tag_second, fileName);

			openAttTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Uri uriAtt = (Uri) v.getTag(R.id.tag_first);
					String name = (String) v.getTag(R.id.tag_second);
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					String type = Utils.getMIMEType(name);
					intent.setDataAndType(uriAtt, type);
					startActivity(intent);
				}
			});

			mShowLocalAttachmentView.addView(view);
		}
	}

	/**
	 * 加载流程
	 * 
	 * @param currentId
	 */

	private void initAttachment(int currentId) {
		// Drops the work if the user has already moved to another message.
		if (currentId != mCurrentId) {
			return;
		}
		if (properties == null || session == null || urlName == null) {
			properties = getProperties(mAccount);
			session = Session.getInstance(properties);
			urlName = new URLName(mAccount.recv_protocol,
					mAccount.recv_host, mAccount.recv_port, null,
					mAccount.user_name, mAccount.user_password);
		}
		try {
			Multipart mp = null;
			if ("imap".equals(mAccount.recv_protocol)) {
				if (mi.attachment_name == null || "".equals(mi.attachment_name)) {
					store = session.getStore(urlName);
					if (!store.isConnected()) {
						store.connect();
					}
					if (store.isConnected()) {
						folder = store.getDefaultFolder().getFolder("INBOX");
					}

					if (folder == null) {
						return;
					}
					if (!folder.isOpen())
						folder.open(Folder.READ_WRITE);
					javax.mail.Message message = null;
					try {
						// IMAP looks the message up directly by its numeric uid; a uid that is not
						// a number, or a missing uid, leaves message null and no parts are listed.
						message = ((IMAPFolder) folder)
								.getMessageByUID(Long.parseLong(mi.uid.trim()));
					} catch (IllegalStateException e) {
						// An IllegalStateException here means the folder was not open, so it is
						// reopened once and the lookup retried.
						e.printStackTrace();
						try {
							folder.open(Folder.READ_WRITE);
							message = ((IMAPFolder) folder)
									.getMessageByUID(Long.parseLong(mi.uid
											.trim()));
						} catch (IllegalStateException e2) {
							e2.printStackTrace();
						} catch (NullPointerException e2) {
							e2.printStackTrace();
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (message != null && message.isMimeType("multipart/*")) {
						try {
							mp = (Multipart) message.getContent();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(SHOW_ATTACHMENT_RESULT_1);
							return;
						}
					}
				}
			} else if ("pop3".equals(mAccount.recv_protocol)) {
				try {
					if (mi.attachment_name == null
							|| "".equals(mi.attachment_name)) {
						// POP3 has no lookup by uid, so the code fetches every message in the
						// inbox and compares each message's uid with mi.uid.
						store = session.getStore("pop3");
						store.connect(mAccount.recv_host, mAccount.recv_port,
								mAccount.user_name, mAccount.user_password);
						if (store.isConnected()) {
							folder = store.getFolder("inbox");
						}

						if (folder == null) {
							return;
						}
						if (!folder.isOpen()) {
							try {
								folder.open(Folder.READ_WRITE);
							} catch (Exception e) {
								e.printStackTrace();
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								System.gc();
								folder.open(Folder.READ_WRITE);
							}
						}

						javax.mail.Message[] msgs = null;
						try {
							try {
								msgs = folder.getMessages();
							} catch (IllegalStateException e) {
								e.printStackTrace();
								try {
									folder.open(Folder.READ_WRITE);
									msgs = folder.getMessages();
								} catch (IllegalStateException e2) {
									e2.printStackTrace();
								}
							}
						} catch (NullPointerException e) {
							mHandler.sendEmptyMessage(SHOW_ATTACHMENT_RESULT_1);
							return;
						} catch (OutOfMemoryError oe) {
							System.gc();
							mHandler.sendEmptyMessage(SHOW_ATTACHMENT_RESULT_1);
						}

						if (mi.uid != null && msgs != null) {

							for (int index = 0; index < msgs.length; index++) {
								String uId = "";
								try {
									if (msgs[index] == null) {
										continue;
									}
									uId = ((POP3Folder) folder)
											.getUID(msgs[index]);
									((POP3Message) msgs[index]).invalidate(true);
								} catch (IllegalStateException e1) {
									e1.printStackTrace();
									try {
										folder.open(Folder.READ_WRITE);
										uId = ((POP3Folder) folder)
												.getUID(msgs[index]);
										((POP3Message) msgs[index])
												.invalidate(true);
									} catch (IllegalStateException e) {
										e.printStackTrace();
										continue;
									}
								} catch (Exception e2) {
									e2.printStackTrace();
									continue;
								}
								if (uId != null) {
									if (uId.equals(mi.uid)) {
										try {
											if (msgs[index]
													.isMimeType("multipart/*")) {
												try {
													mp = (Multipart) msgs[index]
															.getContent();
													((POP3Message) msgs[index])
															.invalidate(true);
												} catch (OutOfMemoryError e) {
													e.printStackTrace();
													mHandler.sendEmptyMessage(SHOW_ATTACHMENT_RESULT_1);
													return;
												}
											}
										} catch (NullPointerException e) {
											e.printStackTrace();
											try {
												mp = (Multipart) msgs[index]
														.getContent();
												((POP3Message) msgs[index])
														.invalidate(true);
											} catch (NullPointerException e1) {
												e1.printStackTrace();
												mHandler.sendEmptyMessage(SHOW_ATTACHMENT_RESULT_1);
												return;
											} catch (OutOfMemoryError e1) {
												e1.printStackTrace();
												mHandler.sendEmptyMessage(SHOW_ATTACHMENT_RESULT_1);
												return;
											}
										}
										break;
									}
								}
							}

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(SHOW_ATTACHMENT_RESULT_1);
					return;
				}

			}
			// Always reached after the protocol branch, with mp possibly null, so addAttachment
			// decides between the live parts, the saved names and the no-attachment message.
			addAttachment(mp, currentId);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			mHandler.sendEmptyMessage(SHOW_ATTACHMENT_RESULT_1);
			e.printStackTrace();
		} catch (IOException e) {
			mHandler.sendEmptyMessage(SHOW_ATTACHMENT_RESULT_2);
			e.printStackTrace();
		}
	}

	/**
	 * Builds JavaMail settings for the receive protocol. Security type 1 connects through an SSL
	 * socket factory on recv_port with no plain fallback, type 2 requires STARTTLS, and other
	 * values use a plain connection. All timeouts are 30000 ms. A null account falls back to the
	 * default account, and any protocol other than IMAP or POP3 gets only the SMTP keys.
	 */
	private Properties getProperties(Account account) {
		if (account == null) {
			account = Utils.getDefaultAccount(getContentResolver());
		}
		Properties properties = new Properties();
		properties.setProperty("mail.smtp.auth", "true");
		properties.setProperty("mail.smtp.timeout", "30000");
		if ((account != null) && ("imap".equals(account.recv_protocol))) {
			properties.setProperty("mail.imap.timeout", "30000");
			if (account.recv_security_type == 1) {
				properties.setProperty("mail.imap.socketFactory.class",
						"javax.net.ssl.SSLSocketFactory");
				properties.setProperty("mail.imap.socketFactory.fallback",
						"false");
				properties.setProperty("mail.imap.socketFactory.port",
						String.valueOf(account.recv_port));
			} else if (account.recv_security_type == 2) {
				properties.setProperty("mail.imap.starttls.enable", "true");
				properties.setProperty("mail.imap.starttls.required", "true");
			}
		} else if ((account != null) && ("pop3".equals(account.recv_protocol))) {
			properties.setProperty("mail.pop3.timeout", "30000");
			if (account.recv_security_type == 1) {
				properties.setProperty("mail.pop3.socketFactory.class",
						"javax.net.ssl.SSLSocketFactory");
				properties.setProperty("mail.pop3.socketFactory.fallback",
						"false");
				properties.setProperty("mail.pop3.socketFactory.port",
						String.valueOf(account.recv_port));
			} else if (account.recv_security_type == 2) {
				properties.setProperty("mail.pop3.starttls.enable", "true");
				properties.setProperty("mail.pop3.starttls.required", "true");
			}
		}
		return properties;
	}

	/**
	 * 解析附件并显示附件列表
	 * 
	 * @param mp
	 * @param currentId
	 */
	private void addAttachment(Multipart mp, int currentId) {
		if (currentId != mCurrentId) {
			return;
		}
		if (oldIds.size() > 0 && oldIds.contains(currentId)) {
			return;
		}
		if (mp != null) {
			if (mi.attachment_name != null && !"".equals(mi.attachment_name)) {
				if (NO_ATTACHMENT.equals(mi.attachment_name)) {
					mHandler.sendEmptyMessage(SHOW_NO_ATTACHMENT);
				} else {
					// Saved names are comma separated. Each entry is posted with number index + 1,
					// matching the 1-based numbering of a live parse, and an empty entry stops the
					// loop.
					String[] att = mi.attachment_name.trim().split(",");
					for (int index = 0; index < att.length; index++) {
						if (att[index] == null || "".equals(att[index])) {
							break;
						}
						Message message = mHandler.obtainMessage();
						message.obj = att[index];
						message.arg1 = index + 1;
						message.arg2 = currentId;
						message.what = SHOW_ATTACHMENT_AGAIN;
						mHandler.sendMessage(message);
					}
				}
			} else {
				try {
					if (store != null) {
						if (!store.isConnected()) {
							store.connect();
						}
					}
					if (folder != null && !folder.isOpen()) {
						try {
							folder.open(Folder.READ_WRITE);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
					// 999 is kept as a marker meaning getCount did not complete; it is replaced
					// whenever getCount succeeds.
					int count = 999;
					try {
						count = mp.getCount();
					} catch (OutOfMemoryError e) {
						System.gc();
					}
					if (count == 999) {
						mHandler.sendEmptyMessage(SHOW_ERR_ATTACHMENT);
						return;
					} else if ((mAccount != null && "pop3"
							.equals(mAccount.recv_protocol)) && count < 2) {
						saveAttNames(NO_ATTACHMENT, currentId);
						mHandler.sendEmptyMessage(SHOW_NO_ATTACHMENT);
						return;
					} else if ((mAccount != null && "imap"
							.equals(mAccount.recv_protocol)) && count < 2) {
						mHandler.sendEmptyMessage(SHOW_NO_ATTACHMENT);
						return;
					}
					int partFlag = 0;
					StringBuilder att_names = new StringBuilder();
					for (int index = 0; index < count; index++) {
						BodyPart bodyPart = mp.getBodyPart(index);
						String disposition = bodyPart.getDisposition();
						// A part counts as an attachment when its disposition is exactly
						// "attachment" or it has a file name, so inline parts with a name are
						// listed as well.
						if ((disposition != null && disposition
								.equals("attachment"))
								|| (bodyPart.getFileName() != null && !"".equals(bodyPart.getFileName()))) {
							partFlag++;
							String fileName = bodyPart.getFileName();
							if (fileName == null || "".equals(fileName)) {
								mHandler.sendEmptyMessage(SHOW_ERR_ATTACHMENT);
								return;
							}

							String fName = "";
							int bSize = bodyPart.getSize();
							// Names holding an RFC 2047 encoded-word ("=?") are decoded with
							// ParseMail.getDecodeText before use; other names are used as they
							// are.
							if (fileName.startsWith("=?utf8")) {
								fileName = ParseMail.getDecodeText(fileName, 0);
								// Sizes above 1048576 bytes are shown in M, others in K, each
								// rounded to two decimals: 1572864 bytes gives 1.5 and so
								// "name(1.5M)", 2048 bytes gives 2.0 and so "name(2.0K)".
								if (bSize > 1024 * 1024) {
									fName = new String(fileName)
											+ "("
											+ (double) (Math
													.round(bodyPart.getSize()
															/ (1024.0 * 1024.0) * 100)) / 100
											+ "M)";
									// Each saved entry has the form uid_name(size) followed by a
									// comma; saveAttNames trims the last comma before storing the
									// list.
									att_names.append(new String(mi.uid
											+ "_"
											+ new String(fileName)
											+ "("
											+ (double) (Math
													.round(bodyPart.getSize()
															/ (1024.0 * 1024.0) * 100)) / 100
											+ "M),"));
								} else {
									fName = new String(fileName)
											+ "("
											+ (double) (Math
													.round(bodyPart.getSize()
															/ (1024.0) * 100)) / 100 + "K)";
									att_names.append(new String(mi.uid
											+ "_"
											+ new String(fileName)
											+ "("
											+ (double) (Math
													.round(bodyPart.getSize()
															/ (1024.0) * 100)) / 100 + "K),"));
								}

							} else if (fileName.contains("=?")) {
								fileName = ParseMail.getDecodeText(fileName, 0);
								if (bSize > 1024 * 1024) {
									fName = (fileName)
											+ "("
											+ (double) (Math
													.round(bodyPart.getSize()
															/ (1024.0 * 1024.0) * 100)) / 100
											+ "M)";
									att_names.append((mi.uid
											+ "_"
											+ (fileName)
											+ "("
											+ (double) (Math
													.round(bodyPart.getSize()
															/ (1024.0 * 1024.0) * 100)) / 100
											+ "M),"));
								} else {
									fName = (fileName)
											+ "("
											+ (double) (Math
													.round(bodyPart.getSize()
															/ (1024.0) * 100)) / 100 + "K)";
									att_names.append((mi.uid
											+ "_"
											+ (fileName)
											+ "("
											+ (double) (Math
													.round(bodyPart.getSize()
															/ (1024.0) * 100)) / 100 + "K),"));
								}

							} else {
								if (bSize > 1024 * 1024) {
									fName = (bodyPart.getFileName())
											+ "("
											+ (double) (Math
													.round(bodyPart.getSize()
															/ (1024.0 * 1024.0) * 100)) / 100
											+ "M)";
									att_names.append((mi.uid
											+ "_"
											+ (bodyPart.getFileName())
											+ "("
											+ (double) (Math
													.round(bodyPart.getSize()
															/ (1024.0 * 1024.0) * 100)) / 100
											+ "M),"));
								} else {
									fName = (bodyPart.getFileName())
											+ "("
											+ (double) (Math
													.round(bodyPart.getSize()
															/ (1024.0) * 100)) / 100 + "K)";
									att_names.append((mi.uid
											+ "_"
											+ (bodyPart.getFileName())
											+ "("
											+ (double) (Math
													.round(bodyPart.getSize()
															/ (1024.0) * 100)) / 100 + "K),"));
								}
							}

							// The BodyPart object goes to the UI thread with the message so the
							// row's download click can stream it without another lookup.
							Message message = mHandler.obtainMessage();
							message.obj = bodyPart;
							message.arg1 = partFlag;
							message.arg2 = currentId;
							Bundle bundle = new Bundle();
							bundle.putString(KEY_FNAME, mi.uid + "_" + fName);
							message.setData(bundle);
							message.what = SHOW_ATTACHMENT;
							mHandler.sendMessage(message);
						}
					}
					// When no part qualified, the message is saved as NO_ATTACHMENT for both
					// protocols, so it is not scanned again.
					if (att_names.length() > 0) {
						saveAttNames(att_names.toString().trim(), currentId);
					} else {
						if ("pop3".equals(mAccount.recv_protocol)) {
							saveAttNames(NO_ATTACHMENT, currentId);
							mHandler.sendEmptyMessage(SHOW_NO_ATTACHMENT);
						} else {
							saveAttNames(NO_ATTACHMENT, currentId);
							mHandler.sendEmptyMessage(SHOW_NO_ATTACHMENT);
						}
					}
				} catch (MessagingException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			// mp is null here when the fetch was skipped or failed; saved names are still
			// replayed, and otherwise the no-attachment text is shown.
			if (mi.attachment_name != null && !"".equals(mi.attachment_name)) {
				if (NO_ATTACHMENT.equals(mi.attachment_name)) {
					mHandler.sendEmptyMessage(SHOW_NO_ATTACHMENT);
				} else {
					String[] att = mi.attachment_name.trim().split(",");
					for (int index = 0; index < att.length; index++) {
						if (att[index] == null || "".equals(att[index])) {
							break;
						}
						Message message = mHandler.obtainMessage();
						message.obj = att[index];
						message.arg1 = index + 1;
						message.arg2 = currentId;
						message.what = SHOW_ATTACHMENT_AGAIN;
						mHandler.sendMessage(message);
					}
				}
			} else {
				mHandler.sendEmptyMessage(SHOW_NO_ATTACHMENT);
			}
		}
	}

	/**
	 * Builds one attachment row for a part parsed from the live message. The label strips the uid_
	 * prefix, and the saved file name is the text before the last '(' of the prefixed label:
	 * "42_a.pdf(3.5K)" is shown as "a.pdf(3.5K)" and saved as "42_a.pdf". The open button is
	 * enabled only when that file already exists on mounted storage.
	 */
	private void showPOP3Att(int attFlag, BodyPart bodyPart, String fileName,
			int currentId) {
		View view = null;
		if ("imap".equals(mAccount.recv_protocol)
				|| "exchange".equals(mAccount.recv_protocol)) {
			view = getLayoutInflater().inflate(R.layout.view_attachment,
					mShowAttachmentView, false);
		} else if ("pop3".equals(mAccount.recv_protocol)) {
			view = getLayoutInflater().inflate(R.layout.view_attachment,
					mShowPOP3ItemView, false);
		}
		TextView attNameTextView = (TextView) view
				.findViewById(R.id.attachment_name);
		TextView downLoadTextView = (TextView) view
				.findViewById(R.id.download_attach);
		TextView openTextView = (TextView) view.findViewById(R.id.open_attach);
		if (mi != null && mi.uid != null) {
			if (fileName.startsWith(mi.uid + "_")) {
				attNameTextView.setText(fileName.substring(fileName.indexOf(mi.uid
						+ "_")
						+ mi.uid.length() + 1));
			} else {
				attNameTextView.setText(fileName);
			}
		} else {
			attNameTextView.setText(fileName);
		}
		String fileString = "";
		if (fileName != null && !"".equals(fileName)) {
			if (fileName.contains("(")) {
				fileString = fileName.substring(0, fileName.lastIndexOf("("));
			}
		}
		final File file = new File(Environment.getExternalStorageDirectory()
				+ "/FinalMail/download/" + fileString);
		if (Utils.isSDCARDMounted() && file.exists()) {
			openTextView.setVisibility(View.VISIBLE);
			openTextView.setEnabled(true);
			openTextView.setTag(R.id.tag_first, Uri.fromFile(file));
			openTextView.setTag(R.id.tag_second, fileString);
			openTextView.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					Uri uri = (Uri) view.getTag(R.id.tag_first);
					String fileName = (String) view.getTag(R.id.tag_second);
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					String type = Utils.getMIMEType(fileName);
					intent.setDataAndType(uri, type);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
						intent.setDataAndType(uri, "*/*");
						startActivity(intent);
					}

				}
			});
		}
		// Number, BodyPart and file name ride on the download button's tags so its listener works
		// from the tapped view alone.
		downLoadTextView.setTag(R.id.tag_first, attFlag);
		downLoadTextView.setTag(R.id.tag_second, bodyPart);
		downLoadTextView.setTag(R.id.tag_third, fileString);
		downLoadTextView.setOnClickListener(new OnClickListener() {
			public void onClick(final View view) {
				final View attView = view;
				String fileName = (String) view.getTag(R.id.tag_third);
				final File file = new File(
						Environment.getExternalStorageDirectory()
								+ "/FinalMail/download/" + fileName);
				// If the file already exists, the user is asked whether to download it again, and
				// the old file is deleted on yes. Otherwise the download starts only after
				// external storage is confirmed mounted and the user agrees. Both paths hide the
				// button, show the row spinner and stream the BodyPart on a new thread.
				if (Utils.isSDCARDMounted() && file.exists()) {
					final int partFlag = (Integer) view.getTag(R.id.tag_first);
					final BodyPart bPart = (BodyPart) view
							.getTag(R.id.tag_second);
					new AlertDialog.Builder(DetailMailActivity.this)
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										public void onCancel(
												DialogInterface arg0) {
										}
									})
							.setTitle(R.string.remaining)
							.setMessage(
									getResources().getString(
											R.string.downloadagain)
											+ Environment
													.getExternalStorageDirectory()
											+ "/FinalMail/download/")
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											file.delete();
											attView.setVisibility(View.INVISIBLE);
											RelativeLayout parentView = (RelativeLayout) attView
													.getParent();
											parentView.findViewById(
													R.id.add_loading)
													.setVisibility(
															View.VISIBLE);
											((View) attView.getParent())
													.findViewById(
															R.id.open_attach)
													.setVisibility(View.GONE);
											showToast(DetailMailActivity.this,
													R.string.downloading);
											new Thread() {
												public void run() {
													downloadAttachment(bPart,
															partFlag);
												}
											}.start();
										}
									})
							.setNegativeButton(R.string.No,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				} else {
					final int partFlag = (Integer) view.getTag(R.id.tag_first);
					final BodyPart bPart = (BodyPart) view
							.getTag(R.id.tag_second);
					if (!Environment.getExternalStorageState().equals(
							android.os.Environment.MEDIA_MOUNTED)) {
						showToast(DetailMailActivity.this, R.string.nosdcard);
						return;
					}
					new AlertDialog.Builder(DetailMailActivity.this)
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {
										public void onCancel(
												DialogInterface arg0) {
										}
									})
							.setTitle(R.string.remaining)
							.setMessage(
									getResources().getString(
											R.string.downloadinfo)
											+ Environment
													.getExternalStorageDirectory()
											+ "/FinalMail/download/")
							.setPositiveButton(R.string.yes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											attView.setVisibility(View.INVISIBLE);
											RelativeLayout parentView = (RelativeLayout) attView
													.getParent();
											parentView.findViewById(
													R.id.add_loading)
													.setVisibility(
															View.VISIBLE);
											((View) attView.getParent())
													.findViewById(
															R.id.open_attach)
													.setEnabled(false);
											showToast(DetailMailActivity.this,
													R.string.downloading);
											new Thread() {
												public void run() {
													downloadAttachment(bPart,
															partFlag);
												}
											}.start();
										}
									})
							.setNegativeButton(R.string.No,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			}
		});
		view.setTag(bodyPart);
		// The row is attached only if the message is still the one on screen. Its id goes into
		// oldIds, so a repeat addAttachment call for the same message builds nothing more.
		if (currentId == mCurrentId) {
			if ("imap".equals(mAccount.recv_protocol)) {
				mShowAttachmentView.addView(view);
			} else if ("pop3".equals(mAccount.recv_protocol)) {
				mShowPOP3ItemView.addView(view);
			}
			oldIds.add(currentId);
		}

	}

	/**
	 * Builds a row from a saved attachment name when no BodyPart is at hand. Labels and file names
	 * follow the same uid_ and '(' rules as showPOP3Att. Downloading either uses the Exchange
	 * location for this row number or reconnects and fetches body part attFlag.
	 */
	private void showIMAPAtt(final String fName, final int attFlag,
			int currentId) {
		View view = null;
		if ("imap".equals(mAccount.recv_protocol)
				|| "exchange".equals(mAccount.recv_protocol)) {
			view = getLayoutInflater().inflate(R.layout.view_attachment,
					mShowAttachmentView, false);

		} else if ("pop3".equals(mAccount.recv_protocol)) {
			view = getLayoutInflater().inflate(R.layout.view_attachment,
					mShowPOP3ItemView, false);
		}
		if (view != null) {
			TextView attNameTextView = (TextView) view
					.findViewById(R.id.attachment_name);
			TextView downLoadTextView = (TextView) view
					.findViewById(R.id.download_attach);

			TextView openTextView = (TextView) view.findViewById(R.id.open_attach);
			if (mi != null && fName.startsWith(mi.uid + "_")) {
				attNameTextView.setText(fName.substring(fName.indexOf(mi.uid
						+ "_")
						+ mi.uid.length() + 1));
			} else {
				attNameTextView.setText(fName);
			}
			String fileString = "";
			if (fName != null && !"".equals(fName)) {
				if (fName.contains("(")) {
					fileString = fName.substring(0, fName.lastIndexOf("("));
				}
			}

			final File file = new File(
					Environment.getExternalStorageDirectory()
							+ "/FinalMail/download/" + fileString);
			if (Utils.isSDCARDMounted() && file.exists()) {
				openTextView.setVisibility(View.VISIBLE);
				openTextView.setEnabled(true);
				openTextView.setTag(R.id.tag_first, Uri.fromFile(file));
				openTextView.setTag(R.id.tag_second, fileString);
				openTextView.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						Uri uri = (Uri) view.getTag(R.id.tag_first);
						String fileName = (String) view.getTag(R.id.tag_second);
						Intent intent = new Intent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(android.content.Intent.ACTION_VIEW);
						String type = Utils.getMIMEType(fileName);
						intent.setDataAndType(uri, type);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							intent.setDataAndType(uri, "*/*");
							startActivity(intent);
						}

					}
				});
			}
			downLoadTextView.setTag(R.id.tag_first, attFlag);
			downLoadTextView.setTag(R.id.tag_second, fileString);
			// attach_locations is indexed from 0 while attFlag starts at 1; a missing entry leaves
			// the tag unset, and the click then takes the server download path.
			if (attach_locations != null) {
				try {
					downLoadTextView.setTag(R.id.tag_third,
							attach_locations[attFlag - 1]);
				} catch (ArrayIndexOutOfBoundsException exception) {
					exception.printStackTrace();
				}
			}
			downLoadTextView.setOnClickListener(new OnClickListener() {
				public void onClick(final View view) {
					final View attView = view;
					final String fileName = (String) view
							.getTag(R.id.tag_second);
					final String location = (String) view
							.getTag(R.id.tag_third);
					final File file = new File(
							Environment.getExternalStorageDirectory()
									+ "/FinalMail/download/" + fileName);
					if (Utils.isSDCARDMounted() && file.exists()) {
						final int partFlag = (Integer) view
								.getTag(R.id.tag_first);
						new AlertDialog.Builder(DetailMailActivity.this)
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											public void onCancel(
													DialogInterface arg0) {
											}
										})
								.setTitle(R.string.remaining)
								.setMessage(
										getResources().getString(
												R.string.downloadagain)
												+ Environment
														.getExternalStorageDirectory()
												+ "/FinalMail/download/")
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												attView.setVisibility(View.INVISIBLE);
												RelativeLayout parentView = (RelativeLayout) attView
														.getParent();
												parentView
														.findViewById(
																R.id.add_loading)
														.setVisibility(
																View.VISIBLE);
												file.delete();
												((View) attView.getParent())
														.findViewById(
																R.id.open_attach)
														.setVisibility(
																View.GONE);
												showToast(
														DetailMailActivity.this,
														R.string.downloading);
												new Thread() {
													public void run() {
														// A null location means no Exchange location is
														// stored for the row, so the part is fetched again
														// over IMAP or POP3 by its number.
														if (location == null) {
															downloadAttachment(partFlag);
														} else {
															downloadAttachment(
																	location,
																	fileName,
																	partFlag);
														}
													}
												}.start();

											}
										})
								.setNegativeButton(R.string.No,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					} else {
						final int partFlag = (Integer) view
								.getTag(R.id.tag_first);
						if (!Environment.getExternalStorageState().equals(
								android.os.Environment.MEDIA_MOUNTED)) {
							showToast(DetailMailActivity.this, R.string.nosdcard);
							return;
						}
						new AlertDialog.Builder(DetailMailActivity.this)
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											public void onCancel(
													DialogInterface arg0) {
											}
										})
								.setTitle(R.string.remaining)
								.setMessage(
										getResources().getString(
												R.string.downloadinfo)
												+ Environment
														.getExternalStorageDirectory()
												+ "/FinalMail/download/")
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												attView.setVisibility(View.INVISIBLE);
												RelativeLayout parentView = (RelativeLayout) attView
														.getParent();
												parentView
														.findViewById(
																R.id.add_loading)
														.setVisibility(
																View.VISIBLE);
												((View) attView.getParent())
														.findViewById(
																R.id.open_attach)
														.setEnabled(false);
												showToast(
														DetailMailActivity.this,
														R.string.downloading);
												new Thread() {
													public void run() {
														if (location == null) {
															downloadAttachment(partFlag);
														} else {
															downloadAttachment(
																	location,
																	fileName,
																	partFlag);
														}
													}
												}.start();

											}
										})
								.setNegativeButton(R.string.No,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					}
				}
			});
			if (currentId == mCurrentId) {
				if ("imap".equals(mAccount.recv_protocol)
						|| "exchange".equals(mAccount.recv_protocol)) {
					mShowAttachmentView.addView(view);
				} else if ("pop3".equals(mAccount.recv_protocol)) {
					mShowPOP3ItemView.addView(view);
				}
			}
		}

	}

	/**
	 * Downloads an Exchange attachment through EasSyncService and reports to the row numbered
	 * partFlag. An IOException counts as failure.
	 */
	private void downloadAttachment(String location, String fileName,
			int partFlag) {
		boolean result = false;
		try {
			EasSyncService service = new EasSyncService();
			result = service.getAttachment(location, fileName, mAccount);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Message msg = mHandler.obtainMessage();
		msg.arg1 = partFlag;
		if (result) {
			msg.what = SHOW_SUCCESS_RESULT;
		} else {
			msg.what = SHOW_FAIL_RESULT;
		}
		mHandler.sendMessage(msg);
	}

	/**
	 * Streams one body part into the download folder as uid_name and posts success or failure for
	 * the row numbered partFlag. Every outcome ends by closing the shared folder and store, so the
	 * next fetch reconnects.
	 */
	private void downloadAttachment(BodyPart bPart, int partFlag) {
		try {
			File downloadFile = new File(Environment
					.getExternalStorageDirectory()
					+ "/FinalMail/download/");
			if (!downloadFile.exists()) {
				downloadFile.mkdir();
			}

			String s = bPart.getFileName();
			if (s.startsWith("=?utf8")) {
				s = ParseMail.getDecodeText(s, 0);
			} else if (s.contains("=?")) {
				s = ParseMail.getDecodeText(s, 0);
			}

			if (mi != null) {
				s = mi.uid + "_" + s;
			}

			File targetFile = new File(Environment.getExternalStorageDirectory()
					+ "/FinalMail/download/" + s);
			// The canonical target must lie inside the download folder; a name such as "../x"
			// resolves outside it and is reported as a failed download.
			if (!isInsideFolder(downloadFile, targetFile)) {
				throw new FileNotFoundException(s);
			}

			InputStream in = null;
			try {
				in = bPart.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
				// If the stream cannot be opened, the folder is reopened once and the stream
				// requested again.
				if (folder != null) {
					folder.open(Folder.READ_WRITE);
					in = bPart.getInputStream();
				}
			}

			FileOutputStream writer = new FileOutputStream(targetFile);
			// Copies in 255-byte chunks. On FolderClosedIOException the partial file is deleted
			// and the error rethrown, so the IOException handler reports failure.
			byte[] content = new byte[255];
			int readLength;
			try {
				while ((readLength = in.read(content)) != -1) {
					writer.write(content, 0, readLength);
				}
			} catch (FolderClosedIOException e) {
				e.printStackTrace();
				targetFile.delete();
				if (folder != null) {
					folder.open(Folder.READ_WRITE);
				}
				throw e;
			} finally {
				writer.close();
			}
			if (in != null) {
				in.close();
			}

			Message message = mHandler.obtainMessage();
			message.arg1 = partFlag;
			message.what = SHOW_SUCCESS_RESULT;
			mHandler.sendMessage(message);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Message message = mHandler.obtainMessage();
			message.arg1 = partFlag;
			message.what = SHOW_FAIL_RESULT;
			mHandler.sendMessage(message);
		} catch (MessagingException e) {
			e.printStackTrace();
			Message message = mHandler.obtainMessage();
			message.arg1 = partFlag;
			message.what = SHOW_FAIL_RESULT;
			mHandler.sendMessage(message);
		} catch (IOException e) {
			e.printStackTrace();
			Message message = mHandler.obtainMessage();
			message.arg1 = partFlag;
			message.what = SHOW_FAIL_RESULT;
			mHandler.sendMessage(message);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Message message = mHandler.obtainMessage();
			message.arg1 = partFlag;
			message.what = SHOW_FAIL_RESULT;
			mHandler.sendMessage(message);
		} finally {
			try {
				if (folder != null && folder.isOpen()) {
					try {
						// close(true) also expunges messages flagged as deleted on the server
						// before the store is closed.
						folder.close(true);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				}
				if (store != null && store.isConnected()) {
					try {
						store.close();
					} catch (MessagingException e) {
						e.printStackTrace();
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reconnects, finds the message again by uid and passes body part partFlag to the BodyPart
	 * download; partFlag is used directly as the part index. Any missing piece along the way, such
	 * as no message, no multipart or no such part, ends in SHOW_FAIL_RESULT for that row.
	 */
	private void downloadAttachment(int partFlag) {
		if (properties == null || session == null || urlName == null) {
			properties = getProperties(mAccount);
			session = Session.getInstance(properties);
			urlName = new URLName(mAccount.recv_protocol,
					mAccount.recv_host, mAccount.recv_port, null,
					mAccount.user_name, mAccount.user_password);
		}
		try {
			if ("imap".equals(mAccount.recv_protocol)) {
				store = session.getStore(urlName);
				Multipart mp = null;
				if (!store.isConnected()) {
					store.connect();
				}
				if (store.isConnected()) {
					try {
						// A failed folder lookup reconnects the store if needed and tries once
						// more before giving up silently.
						folder = store.getDefaultFolder().getFolder("INBOX");
					} catch (Exception e) {
						e.printStackTrace();
						try {
							if (!store.isConnected()) {
								store.connect();
							}
							folder = store.getDefaultFolder().getFolder("INBOX");
						} catch (Exception e2) {
							e2.printStackTrace();
							return;
						}
					}
				}

				if (folder == null) {
					return;
				}
				if (!folder.isOpen())
					folder.open(Folder.READ_WRITE);

				javax.mail.Message message = null;
				try {
					message = ((IMAPFolder) folder)
							.getMessageByUID(Long.parseLong(mi.uid.trim()));
				} catch (IllegalStateException e) {
					e.printStackTrace();
					try {
						folder.open(Folder.READ_WRITE);
						message = ((IMAPFolder) folder)
								.getMessageByUID(Long.parseLong(mi.uid.trim()));
					} catch (IllegalStateException e2) {
						e2.printStackTrace();
					}
				} catch (NumberFormatException e) {

				}
				if (message != null && message.isMimeType("multipart/*")) {
					try {
						mp = (Multipart) message.getContent();
					} catch (IOException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(SHOW_ATTACHMENT_RESULT_1);
					} catch (OutOfMemoryError oe) {
						oe.printStackTrace();
						mHandler.sendEmptyMessage(SHOW_ATTACHMENT_RESULT_1);
						return;
					}
				}
				try {
					BodyPart bodyPart = null;
					try {
						bodyPart = mp.getBodyPart(partFlag);
					} catch (ArrayIndexOutOfBoundsException exception) {
						exception.printStackTrace();
					}

					if (bodyPart != null) {
						downloadAttachment(bodyPart, partFlag);
						return;
					}
					Message handMessage = mHandler.obtainMessage();
					handMessage.arg1 = partFlag;
					handMessage.what = SHOW_FAIL_RESULT;
					mHandler.sendMessage(handMessage);
					return;
				} catch (NullPointerException e) {
					Message handMessage = mHandler.obtainMessage();
					handMessage.arg1 = partFlag;
					handMessage.what = SHOW_FAIL_RESULT;
					mHandler.sendMessage(handMessage);
					return;
				}
			} else if ("pop3".equals(mAccount.recv_protocol)) {
				store = session.getStore("pop3");
				store.connect(mAccount.recv_host, mAccount.recv_port,
						mAccount.user_name, mAccount.user_password);
				folder = store.getFolder("inbox");
				Multipart mp = null;
				if (folder == null) {
					return;
				}
				if (!folder.isOpen()) {
					try {
						folder.open(Folder.READ_WRITE);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
				javax.mail.Message[] msgs;
				String uId;
				try {
					msgs = null;
					try {
						msgs = folder.getMessages();
					} catch (IllegalStateException e) {
						e.printStackTrace();
						try {
							folder.open(Folder.READ_WRITE);
							msgs = folder.getMessages();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					if (msgs == null) {
						return;
					}
					uId = "";
				} catch (NullPointerException e) {
					return;
				}
				// Walks the POP3 inbox comparing uids and stops at the first match, keeping its
				// multipart content in mp.
				for (int index = 0; index < msgs.length; index++) {
					try {
						uId = ((POP3Folder) folder).getUID(msgs[index]);
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
						try {
							folder.open(Folder.READ_WRITE);
							uId = ((POP3Folder) folder).getUID(msgs[index]);
							((POP3Message) msgs[index]).invalidate(true);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
					if (uId != null) {
						if (uId.equals(mi.uid)) {
							if (msgs[index].isMimeType("multipart/*")) {
								try {
									mp = (Multipart) msgs[index]
											.getContent();
									((POP3Message) msgs[index])
											.invalidate(true);
								} catch (IOException e) {
									e.printStackTrace();
								} catch (OutOfMemoryError oe) {
									oe.printStackTrace();
								}
							}
							break;
						}
					}
				}
				try {
					BodyPart bodyPart = null;
					try {
						bodyPart = mp.getBodyPart(partFlag);
					} catch (ArrayIndexOutOfBoundsException exception) {
						exception.printStackTrace();
					} catch (OutOfMemoryError exception) {
						exception.printStackTrace();
					}

					if (bodyPart != null) {
						downloadAttachment(bodyPart, partFlag);
					} else {
						Message message = mHandler.obtainMessage();
						message.arg1 = partFlag;
						message.what = SHOW_FAIL_RESULT;
						mHandler.sendMessage(message);
					}
				} catch (NullPointerException e) {
					Message message = mHandler.obtainMessage();
					message.arg1 = partFlag;
					message.what = SHOW_FAIL_RESULT;
					mHandler.sendMessage(message);
				}

			}
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
			Message message = mHandler.obtainMessage();
			message.arg1 = partFlag;
			message.what = SHOW_FAIL_RESULT;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Stores the attachment list for row currentId, cutting everything from the last comma:
	 * "1_a(2.0K),1_b(3.0K)," is stored as "1_a(2.0K),1_b(3.0K)". NO_ATTACHMENT has no comma and is
	 * stored whole.
	 */
	private void saveAttNames(String attName, int currentId) {
		String name;
		if (attName.contains(",")) {
			name = attName.substring(0, attName.lastIndexOf(","));
		} else {
			name = attName;
		}
		ContentValues cValues = new ContentValues();
		cValues.put("attachment_name", name);
		getContentResolver().update(EmailProvider.MESSAGECONTENT_URI, cValues,
				"_id=" + currentId, null);
	}

	/**
	 * Flags the message with this uid as deleted on the server, after the local row is gone. The
	 * DELETED flag takes effect through folder.close(true) at the end. Every failure path posts
	 * SYNC_DELETE_FAIL, which shows a toast.
	 */
	private void deleteSyncEmail(String uid, String attachmentName) {
		if (mAccount == null) {
			return;
		}
		if (properties == null || session == null || urlName == null) {
			properties = getProperties(mAccount);
			session = Session.getInstance(properties);
			urlName = new URLName(mAccount.recv_protocol,
					mAccount.recv_host, mAccount.recv_port, null,
					mAccount.user_name, mAccount.user_password);
		}
		try {
			if ("imap".equals(mAccount.recv_protocol)) {
				store = session.getStore(urlName);
				if (!store.isConnected()) {
					store.connect();
				}
				if (store.isConnected()) {
					try {
						folder = store.getDefaultFolder().getFolder("INBOX");
					} catch (IllegalStateException e) {
						e.printStackTrace();
						try {
							folder = store.getDefaultFolder().getFolder("INBOX");
						} catch (IllegalStateException exception) {
							exception.printStackTrace();
							folder = null;
						}
					}
				}

				if (folder == null) {
					return;
				}
				if (!folder.isOpen()) {
					try {
						folder.open(Folder.READ_WRITE);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					javax.mail.Message message = null;
					try {
						// The uid is parsed as the IMAP numeric uid; a non-numeric uid lands in
						// the NumberFormatException handler below.
						message = ((IMAPFolder) folder)
								.getMessageByUID(Long.parseLong(uid.trim()));
					} catch (NullPointerException e2) {
						e2.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
						try {
							folder.open(Folder.READ_WRITE);
							message = ((IMAPFolder) folder)
									.getMessageByUID(Long.parseLong(uid.trim()));
						} catch (IllegalStateException e2) {
							e2.printStackTrace();
							mHandler.sendEmptyMessage(SYNC_DELETE_FAIL);
						}
					}
					if (message != null) {
						try {
							message.setFlag(Flags.Flag.DELETED, true);
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					} else {
						mHandler.sendEmptyMessage(SYNC_DELETE_FAIL);
					}
				} catch (NumberFormatException ne) {
					mHandler.sendEmptyMessage(SYNC_DELETE_FAIL);
				} catch (MessageRemovedException me) {
					me.printStackTrace();
					if (mHandler != null) {
						mHandler.sendEmptyMessage(SYNC_DELETE_FAIL);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (mHandler != null) {
						mHandler.sendEmptyMessage(SYNC_DELETE_FAIL);
					}
				}
			} else if ("pop3".equals(mAccount.recv_protocol)) {
				// POP3 deletion runs only when the passed attachment name is null or empty;
				// otherwise only the final close runs, with folder and store as last left.
				if (attachmentName == null || "".equals(attachmentName)) {
					store = session.getStore("pop3");
					if (!store.isConnected()) {
						store.connect(mAccount.recv_host, mAccount.recv_port,
								mAccount.user_name, mAccount.user_password);
					}
					if (store.isConnected()) {
						folder = store.getFolder("inbox");
					}

					if (folder == null) {
						return;
					}
					try {
						if (!folder.isOpen()) {
							try {
								folder.open(Folder.READ_WRITE);
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
						try {
							folder.open(Folder.READ_WRITE);
						} catch (IllegalStateException e1) {
							e1.printStackTrace();
						}
					} catch (NullPointerException ne) {
						ne.printStackTrace();
					}

					javax.mail.Message[] msgs = null;
					try {
						msgs = folder.getMessages();
					} catch (IllegalStateException e) {
						try {
							folder.open(Folder.READ_WRITE);
							msgs = folder.getMessages();
						} catch (IllegalStateException e1) {
							e1.printStackTrace();
							mHandler.sendEmptyMessage(SYNC_DELETE_FAIL);
							return;
						}
					} catch (NullPointerException ne) {
						return;
					} catch (OutOfMemoryError oe) {
						System.gc();
					}
					String uId = "";
					if (uid != null && msgs != null) {
						// Scans the POP3 inbox for the matching uid, flags that message deleted
						// and stops; the close with expunge below removes it from the server.
						for (int index = 0; index < msgs.length; index++) {
							try {
								uId = ((POP3Folder) folder)
										.getUID(msgs[index]);
								((POP3Message) msgs[index]).invalidate(true);
							} catch (IllegalStateException e1) {
								e1.printStackTrace();
								try {
									folder.open(Folder.READ_WRITE);
									uId = ((POP3Folder) folder)
											.getUID(msgs[index]);
									((POP3Message) msgs[index])
											.invalidate(true);
								} catch (IllegalStateException e) {
									e.printStackTrace();
									mHandler.sendEmptyMessage(SYNC_DELETE_FAIL);
								}

							}
							if (uId != null) {
								if (uId.equals(uid)) {
									if (msgs[index] != null) {
										msgs[index].setFlag(Flags.Flag.DELETED,
												true);
										((POP3Message) msgs[index])
												.invalidate(true);
									} else {
										mHandler.sendEmptyMessage(SYNC_DELETE_FAIL);
									}
									break;
								}
							}
						}
					}
				}
			}
			try {
				if (folder != null && folder.isOpen()) {
					try {
						folder.close(true);
					} catch (IllegalStateException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(SYNC_DELETE_FAIL);
					}
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				folder = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				folder = null;
			}
			if (store != null && store.isConnected()) {
				store.close();
			}
		} catch (MessageRemovedException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(SYNC_DELETE_FAIL);
		} catch (MessagingException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(SYNC_DELETE_FAIL);
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(SYNC_DELETE_FAIL);
		}
	}

	/**
	 * Marks the current message as seen on the IMAP server. Other protocols do nothing here. Parse
	 * errors, a missing message and removed messages are logged or ignored rather than reported to
	 * the user.
	 */
	private void setReadSyncEmail() {
		// Its own store and folder, closed when done: the fields belong to the attachment list and downloads.
		Store store;
		Folder folder = null;
		if (mAccount == null) {
			return;
		}
		if (properties == null || session == null || urlName == null) {
			properties = getProperties(mAccount);
			session = Session.getInstance(properties);
			urlName = new URLName(mAccount.recv_protocol,
					mAccount.recv_host, mAccount.recv_port, null,
					mAccount.user_name, mAccount.user_password);
		}
		try {
			if ("imap".equals(mAccount.recv_protocol)) {
				store = session.getStore(urlName);
				if (!store.isConnected()) {
					store.connect();
				}
				if (store.isConnected()) {
					try {
						folder = store.getDefaultFolder().getFolder("INBOX");
					} catch (IllegalStateException e) {
						e.printStackTrace();
						if (!store.isConnected()) {
							store.connect();
						}
						folder = store.getDefaultFolder().getFolder("INBOX");
					}
				}

				if (folder != null) {
					if (!folder.isOpen())
						folder.open(Folder.READ_WRITE);
					try {
						javax.mail.Message message = null;
						try {
							message = ((IMAPFolder) folder)
									.getMessageByUID(Long.parseLong(mi.uid));
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
							try {
								folder.open(Folder.READ_WRITE);
								message = ((IMAPFolder) folder)
										.getMessageByUID(Long
												.parseLong(mi.uid));
							} catch (IllegalStateException e2) {
								e2.printStackTrace();
							}
						}
						if (message != null) {
							try {
								message.setFlag(Flags.Flag.SEEN, true);
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}
					} catch (NumberFormatException ne) {

					} catch (MessageRemovedException me) {
						me.printStackTrace();
					}
					// close(false) leaves the folder without expunging, since this path changes
					// only the seen flag.
					folder.close(false);
				}
				store.close();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (MessageRemovedException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError oe) {
			oe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With a downloaded body it hides the spinner and renders the HTML body, or the text body if
	 * there is no HTML, through loadDataWithBaseURL with an about:blank base. The show-pictures
	 * bar appears when the HTML holds img or image tags or a cid: source. Without a body it shows
	 * the spinner and starts getMessageContent, unless isCurrentUserLoading reports that this
	 * account's user is listed; mRefreshReceiver reloads the row when a matching content-download
	 * broadcast arrives.
	 */
	private void showMessageContent(boolean isShow) {
		if (isShow) {
			loadProgressBar.setVisibility(View.GONE);
			View messageContent = findViewById(R.id.messagecontent);
			messageContent.setVisibility(View.VISIBLE);
			View showDownload = findViewById(R.id.dowload_parent);
			String html_content = mi.html_content;
			if (html_content != null && !"".equals(html_content)) {
				if (mi.html_content.contains("<img")
						|| mi.html_content.contains("<image")
						|| mi.html_content.contains("<IMG")
						|| mi.html_content.contains("src=\"cid:")) {
					showDownload.setVisibility(View.VISIBLE);
				} else {
					showDownload.setVisibility(View.GONE);
				}
				try {
					mWebView.loadDataWithBaseURL(baseUrl, mi.html_content,
							mimeType, encoding, "");
				} catch (OutOfMemoryError oe) {
					oe.printStackTrace();
				}
			} else {
				findViewById(R.id.dowload_parent).setVisibility(View.GONE);
				try {
					mWebView.loadDataWithBaseURL(baseUrl, mi.text_content,
							mimeType, encoding, "");
				} catch (OutOfMemoryError oe) {
					oe.printStackTrace();
				}
			}
		} else {
			View messageContent = findViewById(R.id.messagecontent);
			messageContent.setVisibility(View.GONE);
			loadProgressBar.setVisibility(View.VISIBLE);
			if (!isCurrentUserLoading()) {
				new Thread(new Runnable() {
					public void run() {
						getMessageContent();
					}
				}).start();
			}
		}

	}

	/**
	 * Reloads the row without rebuilding attachment rows. The uid "error" always reloads;
	 * otherwise the reload happens only when both the user name and the uid match the message on
	 * screen.
	 */
	private void reInitMessage(String uid, String userName) {
		if ("error".equals(uid)) {
			new Thread(new Runnable() {
				public void run() {
					initMessage(mCurrentId, NOT_LOADING_ATTACHMENT);
				}
			}).start();
			return;
		}
		if (mAccount != null && mAccount.user_name.equals(userName)) {
			if (mi != null && mi.uid != null && mi.uid.equals(uid)) {
				new Thread(new Runnable() {
					public void run() {
						initMessage(mCurrentId, NOT_LOADING_ATTACHMENT);
					}
				}).start();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mRefreshReceiver);
		if (mi != null) {
			mi.clear();
		}
		try {
			if (topIn != null) {
				topIn.cancel();
			}
			if (topOut != null) {
				topOut.cancel();
			}
			if (mTopIn != null) {
				mTopIn.cancel();
			}
			if (mTopOut != null) {
				mTopOut.cancel();
			}
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
		}

		if (properties != null) {
			properties.clear();
		}
		oldIds.clear();
		releaseResources();
	}

	/**
	 * True when the account's user name appears in the comma-separated user_names preference of
	 * userName_msg. Entries are trimmed before comparing, so "u1, u2" matches u2. An empty list or
	 * missing account gives false.
	 */
	private boolean isCurrentUserLoading() {
		if (mAccount != null) {
			SharedPreferences preferences = getSharedPreferences(
					"userName_msg", MODE_PRIVATE);
			String nameS = preferences.getString("user_names", "");
			if (nameS != null && !"".equals(nameS)) {
				String[] userNames = nameS.split(",");
				for (int index = 0; index < userNames.length; index++) {
					if (userNames[index].trim().equals(
							mAccount.user_name.trim())) {
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Fetches the missing body of the current IMAP message, parses its HTML and text parts with
	 * ParseMail and stores both with isdownload = 1 in the row matching uid and user_name. It then
	 * reloads the row on another thread without attachment loading, so the rendered body replaces
	 * the spinner. Other protocols do nothing here; failures post SHOW_MESSAGE_RESULT_1 or _2,
	 * which hide the spinner.
	 */
	private void getMessageContent() {
		// Its own store and folder, closed when done: the fields belong to the attachment list and downloads.
		Store store;
		Folder folder = null;
		if (properties == null || session == null || urlName == null) {
			properties = getProperties(mAccount);
			session = Session.getInstance(properties);
			urlName = new URLName(mAccount.recv_protocol,
					mAccount.recv_host, mAccount.recv_port, null,
					mAccount.user_name, mAccount.user_password);
		}
		try {
			if ("imap".equals(mAccount.recv_protocol)) {
				store = session.getStore(urlName);
				if (!store.isConnected()) {
					store.connect();
				}
				if (store.isConnected()) {
					folder = store.getDefaultFolder().getFolder("INBOX");
				}

				if (folder != null) {
					if (!folder.isOpen())
						folder.open(Folder.READ_WRITE);
					javax.mail.Message message = null;
					try {
						message = ((IMAPFolder) folder)
								.getMessageByUID(Long.parseLong(mi.uid.trim()));
					} catch (IllegalStateException e) {
						e.printStackTrace();
						try {
							folder.open(Folder.READ_WRITE);
							message = ((IMAPFolder) folder)
									.getMessageByUID(Long.parseLong(mi.uid
											.trim()));
						} catch (IllegalStateException e2) {
							e2.printStackTrace();
						}
					} catch (NumberFormatException ne) {

					}
					if (message != null) {
						ParseMail parseMail = new ParseMail(
								(MimeMessage) message);
						ContentValues values = new ContentValues();
						values.put("html_content",
								parseMail.getHtmlBodyText());
						values.put("text_content",
								parseMail.getTxtBodyText());
						values.put("isdownload", 1);
						getContentResolver().update(
								EmailProvider.MESSAGECONTENT_URI,
								values,
								"uid='" + mi.uid
										+ "' and "
										+ "user_name"
										+ "='" + mAccount.user_name + "'",
								null);
						new Thread(new Runnable() {
							public void run() {
								initMessage(mCurrentId, NOT_LOADING_ATTACHMENT);
							}
						}).start();
					}
					folder.close(false);
				}
				store.close();
				return;
			}
		} catch (OutOfMemoryError oe) {
			oe.printStackTrace();
			mHandler.sendEmptyMessage(SHOW_MESSAGE_RESULT_1);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(SHOW_MESSAGE_RESULT_1);
		} catch (MessagingException e) {
			mHandler.sendEmptyMessage(SHOW_MESSAGE_RESULT_1);
			e.printStackTrace();
		} catch (Exception e) {
			mHandler.sendEmptyMessage(SHOW_MESSAGE_RESULT_2);
			e.printStackTrace();
		}
	}

	private void reloadPicAtt(MessageItem mi) {
		if (properties == null || session == null || urlName == null) {
			properties = getProperties(mAccount);
			session = Session.getInstance(properties);
			urlName = new URLName(mAccount.recv_protocol,
					mAccount.recv_host, mAccount.recv_port, null,
					mAccount.user_name, mAccount.user_password);
		}
		try {
			Multipart mp = null;
			if ("imap".equals(mAccount.recv_protocol)) {
				store = session.getStore(urlName);
				if (!store.isConnected()) {
					store.connect();
				}
				if (store.isConnected()) {
					folder = store.getDefaultFolder().getFolder("INBOX");
				}

				if (folder == null) {
					return;
				}
				if (!folder.isOpen())
					folder.open(Folder.READ_WRITE);

				javax.mail.Message message = null;
				try {
					message = ((IMAPFolder) folder)
							.getMessageByUID(Long.parseLong(mi.uid.trim()));
				} catch (IllegalStateException e) {
					e.printStackTrace();
					try {
						folder.open(Folder.READ_WRITE);
						message = ((IMAPFolder) folder)
								.getMessageByUID(Long.parseLong(mi.uid.trim()));
					} catch (IllegalStateException e2) {
						e2.printStackTrace();
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				if (message != null && message.isMimeType("multipart/*")) {
					try {
						mp = (Multipart) message.getContent();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						return;
					}
				}
			} else if ("pop3".equals(mAccount.recv_protocol)) {
				store = session.getStore("pop3");
				store.connect(mAccount.recv_host, mAccount.recv_port,
						mAccount.user_name, mAccount.user_password);
				if (store.isConnected()) {
					folder = store.getFolder("inbox");
				}

				if (folder == null) {
					return;
				}
				if (!folder.isOpen()) {
					try {
						folder.open(Folder.READ_WRITE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				javax.mail.Message[] msgs = null;
				try {
					msgs = folder.getMessages();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					try {
						folder.open(Folder.READ_WRITE);
						msgs = folder.getMessages();
					} catch (IllegalStateException e1) {
						e1.printStackTrace();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				} catch (Exception e3) {
					e3.printStackTrace();
				}

				if (mi.uid != null && msgs != null) {

					for (int index = 0; index < msgs.length; index++) {
						String uId = "";
						try {
							if (msgs[index] == null) {
								continue;
							}
							uId = ((POP3Folder) folder).getUID(msgs[index]);
							((POP3Message) msgs[index]).invalidate(true);
						} catch (IllegalStateException e1) {
							e1.printStackTrace();
							try {
								folder.open(Folder.READ_WRITE);
								uId = ((POP3Folder) folder)
										.getUID(msgs[index]);
								((POP3Message) msgs[index]).invalidate(true);
							} catch (IllegalStateException e) {
								e.printStackTrace();
								continue;
							}

						}
						if (uId != null) {
							if (uId.equals(mi.uid)) {
								try {
									if (msgs[index].isMimeType("multipart/*")) {
										try {
											mp = (Multipart) msgs[index]
													.getContent();
											((POP3Message) msgs[index])
													.invalidate(true);
										} catch (OutOfMemoryError e) {
											e.printStackTrace();
											return;
										}
									}
								} catch (NullPointerException e) {
									e.printStackTrace();
									if (msgs[index].isMimeType("multipart/*")) {
										try {
											mp = (Multipart) msgs[index]
													.getContent();
											((POP3Message) msgs[index])
													.invalidate(true);
										} catch (OutOfMemoryError e1) {
											e1.printStackTrace();
											return;
										}
									}
								}
								break;
							}
						}
					}
				}
			}
			// No multipart content means there are no parts to match against, so the user is told
			// pictures could not be shown.
			if (mp == null) {
				this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(),
								R.string.showpictureerror, Toast.LENGTH_SHORT)
								.show();
					}
				});
				return;
			}
			int count = 0;
			try {
				count = mp.getCount();
			} catch (OutOfMemoryError e) {
				System.gc();
				count = 999;
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// 999 here marks the OutOfMemoryError case of getCount, which also ends with the error
			// toast.
			if (count == 999) {
				this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(),
								R.string.showpictureerror,
								Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}

			String copyContent = mi.html_content;
			boolean isDownLoad = false;

			for (int index = 0; index < count; index++) {
				BodyPart bodyPart = mp.getBodyPart(index);
				String disposition = bodyPart.getDisposition();

				if ((disposition != null && disposition
						.equals("attachment"))
						|| (bodyPart.getFileName() != null && !"".equals(bodyPart
								.getFileName()))) {
					String fileName = bodyPart.getFileName();
					if (fileName == null || "".equals(fileName)) {
						return;
					}
					String cid = getCid(bodyPart);
					if (cid == null || "".equals(cid)) {
						continue;
					}

					String picPath = downLoadPic(bodyPart);
					if (picPath == null || "".equals(picPath)) {
						continue;
					}
					if (!copyContent.contains(cid.trim())) {
						continue;
					}
					String replaceStr = Pattern.quote(cid.trim());
					copyContent = copyContent.replaceAll(replaceStr,
							Matcher.quoteReplacement("file://" + picPath.trim()));
					isDownLoad = true;
					if (mi._id == mCurrentId) {
						Message message = mHandler.obtainMessage();
						message.obj = copyContent;
						message.what = SHOW_RELOAD_MAIL;
						mHandler.sendMessage(message);
					}
				}
			}
			// The rewritten HTML is saved only when at least one picture was replaced; otherwise
			// the error toast is shown.
			if (isDownLoad) {
				Utils.updatePicContent(getApplicationContext(), mi._id,
						copyContent);
				return;
			} else {
				this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(),
								R.string.showpictureerror,
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (MessagingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves an inline picture under DOWNLOAD_MAIL_PIC_PATH in a subfolder named after the
	 * account's user name and returns the file path. An existing file is reused without
	 * downloading again. Any exception, including a name resolving outside the account folder,
	 * returns null, which reloadPicAtt skips.
	 */
	private String downLoadPic(BodyPart bPart) {
		try {
			File downloadFile = new File(Constants.DOWNLOAD_MAIL_PIC_PATH);
			if (!downloadFile.exists()) {
				downloadFile.mkdir();
			}

			File accountFile = new File(Constants.DOWNLOAD_MAIL_PIC_PATH
					+ mAccount.user_name + "/");
			if (!accountFile.exists()) {
				accountFile.mkdir();
			}

			String s = bPart.getFileName();
			String fileName;
			if (s.startsWith("=?utf8")) {
				fileName = ParseMail.getDecodeText(s, 0);
			} else if (s.contains("=?")) {
				fileName = ParseMail.getDecodeText(s, 0);
			} else {
				fileName = s;
			}

			File picFile = new File(Constants.DOWNLOAD_MAIL_PIC_PATH
					+ mAccount.user_name + "/" + fileName);
			if (!isInsideFolder(accountFile, picFile)) {
				throw new IOException(fileName);
			}
			if (!picFile.exists()) {
				InputStream in = null;
				try {
					in = bPart.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
				}
				FileOutputStream writer = new FileOutputStream(new File(
						Constants.DOWNLOAD_MAIL_PIC_PATH + mAccount.user_name
								+ "/" + fileName));
				byte[] content = new byte[255];
				int readLength;

				try {
					while ((readLength = in.read(content)) != -1) {
						writer.write(content, 0, readLength);
					}
				} catch (FolderClosedIOException e) {
					e.printStackTrace();
					picFile.delete();
					throw e;
				} finally {
					writer.close();
				}
				if (in != null) {
					in.close();
				}
			}
			return Constants.DOWNLOAD_MAIL_PIC_PATH + mAccount.user_name + "/"
					+ fileName;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Compares canonical paths, so ".." steps and links are resolved first. Requiring the folder
	 * path plus a separator rejects the folder itself and siblings: a file in ".../download2" is
	 * not inside ".../download".
	 */
	private static boolean isInsideFolder(File folder, File file)
			throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(folderPath + File.separator);
	}

	/**
	 * Builds a cid: reference from the first Content-ID header, stripping surrounding angle
	 * brackets: "<part1>" and "part1" both give "cid:part1". A missing or empty header gives null.
	 */
	private String getCid(Part part) throws MessagingException {
		String cidraw = null;
		String cid = null;
		String[] headers = part.getHeader("Content-id");
		if (headers != null && headers.length > 0) {
			cidraw = headers[0];
		}
		if (cidraw == null || "".equals(cidraw)) {
			return cid;
		}

		if (cidraw.startsWith("<") && cidraw.endsWith(">")) {
			cid = "cid:" + cidraw.substring(1, cidraw.length() - 1);
		} else {
			cid = "cid:" + cidraw;
		}

		return cid;
	}

	/**
	 * Settings shared by every loadDataWithBaseURL call: an about:blank base, HTML MIME type and
	 * UTF-8 encoding.
	 */
	private final String baseUrl = "about:blank";
	private final String mimeType = "text/html";
	private final String encoding = "utf-8";

	private synchronized void removeID(int mCurrentId) {
	}

	/**
	 * Ids of messages whose attachment rows were built by showPOP3Att; addAttachment stops for ids
	 * in this list. resetView and onDestroy clear it.
	 */
	private ArrayList<Integer> oldIds = new ArrayList<Integer>();

	@Override
	public void onClick(View view) {
		boolean didSomething = false;
		switch (view.getId()) {
		case R.id.detail_from:
			if (mi != null) {
				Address fromEmail;
				int index = mi.message_from.indexOf("<");
				if (index <= 0) {
					fromEmail = new Address(mi.message_from);
				} else {
					fromEmail = new Address(mi.message_from,
							mi.message_from.substring(0, index));
				}
				try {
					mContacts.createContact(fromEmail);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			break;
		case R.id.detail_tos:
			didSomething = mTosView.getEllipsize() != null;
			expand(mTosView, didSomething);
			layoutChanged();
			break;
		case R.id.detail_ccs:
			didSomething = mCCview.getEllipsize() != null;
			expand(mCCview, didSomething);
			layoutChanged();
			break;
		}

	}

	/**
	 * Opens an empty compose screen; unlike reply and forward, this screen stays open.
	 */
	private void startCreateMailActivity(Context context) {
		Intent intent = new Intent(context, CreateMailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Shares a plain-text invitation. Html.fromHtml turns the anchor markup into its visible text,
	 * which is appended after the share_context string.
	 */
	private void shareFMail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources()
				.getString(R.string.share_title));

		StringBuilder builder = new StringBuilder();
		builder.append(getResources().getString(R.string.share_context));
		String shareContext = "<a "
				+ "href='https://play.google.com/store/apps/details?id=com.prinotix.tools.finalmail'>"
				+ "https://play.google.com/store/apps/details?id=com.prinotix.tools.finalmail"
				+ "</a>";
		builder.append(Html.fromHtml(shareContext));
		intent.putExtra(android.content.Intent.EXTRA_TEXT, builder.toString());
		startActivity(Intent.createChooser(intent, getResources().getString(
				R.string.share_top_title)));
	}

	private void layoutChanged() {
		if (mDetailLayout != null)
			mDetailLayout.invalidate();
	}

	/**
	 * Expand or collapse a TextView, as indicated.
	 */
	private void expand(TextView v, boolean expand) {
		if (expand) {
			v.setMaxLines(Integer.MAX_VALUE);
			v.setEllipsize(null);
		} else {
			v.setMaxLines(2);
			v.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		mDetailLayout = (LinearLayout) findViewById(R.id.detail_layout);

		mTopTitleLayout = (LinearLayout) findViewById(R.id.top_title_layout);

		mBackLayout = (LinearLayout) findViewById(R.id.back_detail);
		mBackLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DetailMailActivity.this.finish();
			}
		});
		mBackClickLayout = (LinearLayout) findViewById(R.id.detail_back_layout);
		mBackImageView = (ImageView) findViewById(R.id.detail_back_imageview);
		mBackTextView = (TextView) findViewById(R.id.detail_back_title);

		mShareView = (ImageView) findViewById(R.id.detail_share);
		mShareView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareFMail();
			}
		});
		mContentScroll = (ScrollView) findViewById(R.id.content_scroll);
		mContentScroll.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mReplyLayout.getVisibility() == View.VISIBLE) {
					mReplyLayout.setVisibility(View.GONE);
				}
				return false;
			}
		});
		mMailTitleView = (TextView) findViewById(R.id.detail_mail_title);
		mMailSendTitleTextView = (TextView) findViewById(R.id.detail_sender_title);
		mFromView = (TextView) findViewById(R.id.detail_from);
		mFromView.setOnClickListener(this);
		mFromSignImageView = (ImageView) findViewById(R.id.detail_from_sign);

		mTosView = (TextView) findViewById(R.id.detail_tos);
		mTosView.setOnClickListener(this);
		mMailTosTitleTextView = (TextView) findViewById(R.id.detail_receiver_title);

		mCcParentView = (LinearLayout) findViewById(R.id.cc_parent);
		mCCview = (TextView) findViewById(R.id.detail_ccs);
		mCCview.setOnClickListener(this);
		mMailCCTitleTextView = (TextView) findViewById(R.id.detail_cc_title);

		mDateView = (TextView) findViewById(R.id.year_date);
		mTimeView = (TextView) findViewById(R.id.time);

		mShowAttachmentView = (LinearLayout) findViewById(R.id.show_attachment);
		mProgressView = (LinearLayout) findViewById(R.id.load_id);
		mProgressTextView = (TextView) findViewById(R.id.load_text);

		mShowPOP3AttachmentView = (LinearLayout) findViewById(R.id.show_pop3);
		mShowPOP3ItemView = (LinearLayout) findViewById(R.id.show_attachment_pop3);
		mShowAttachmentTitleTextView = (TextView) findViewById(R.id.detail_attachment_title);

		mPOP3ProgressView = (LinearLayout) findViewById(R.id.load_id_pop3);
		mPOP3ProgressTextView = (TextView) findViewById(R.id.load_text_pop3);
		mWarnNoAttView = (TextView) findViewById(R.id.no_attchment);
		mWarnNoAttView.setText(R.string.show_attachment);

		loadProgressBar = (LinearLayout) findViewById(R.id.progress_id);
		mLoadMailProgressTextView = (TextView) findViewById(R.id.load_mail_text);

		mShowLocalAttachmentView = (LinearLayout) findViewById(R.id.show_local);
		mMessageContentLayout = (LinearLayout) findViewById(R.id.messagecontent);
		mWebView = (WebView) findViewById(R.id.webview);
		mLastLayout = (LinearLayout) findViewById(R.id.lastLayout);

		mBottomLayout = (LinearLayout) findViewById(R.id.bottom_view_detail);
		mPreView = (TextView) findViewById(R.id.pre_mail);
		mPreView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mReplyLayout.getVisibility() == View.VISIBLE) {
					mReplyLayout.setVisibility(View.GONE);
				}
				preMail();
			}
		});

		mNextView = (TextView) findViewById(R.id.next_mail);
		mNextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mReplyLayout.getVisibility() == View.VISIBLE) {
					mReplyLayout.setVisibility(View.GONE);
				}
				GoNext();
			}
		});
		mDeleteView = (TextView) findViewById(R.id.detail_delete);
		mDeleteView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mReplyLayout.getVisibility() == View.VISIBLE) {
					mReplyLayout.setVisibility(View.GONE);
				}
				deleteMail();
			}
		});
		mDetailNew = (TextView) findViewById(R.id.detail_addnew);
		mDetailNew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mReplyLayout.getVisibility() == View.VISIBLE) {
					mReplyLayout.setVisibility(View.GONE);
				}
				startCreateMailActivity(DetailMailActivity.this);
			}
		});

		mReplyLayout = (LinearLayout) findViewById(R.id.replay_layout);
		mReplyLayout.setVisibility(View.GONE);
		mReplyView = (TextView) findViewById(R.id.detail_replay);
		mReplyAllView = (TextView) findViewById(R.id.detail_replyAll);
		mForwardView = (TextView) findViewById(R.id.detail_foword);

		mReplyMenu = (TextView) findViewById(R.id.detail_reply);
		mReplyMenu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mReplyLayout.getVisibility() == View.VISIBLE) {
					mReplyLayout.setVisibility(View.GONE);
				} else {
					mReplyLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		mReplyView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				replyMail();
				if (mReplyLayout.getVisibility() == View.VISIBLE) {
					mReplyLayout.setVisibility(View.GONE);
				}
			}
		});
		mReplyAllView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				replyAllMail();
				if (mReplyLayout.getVisibility() == View.VISIBLE) {
					mReplyLayout.setVisibility(View.GONE);
				}
			}
		});
		mForwardView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mReplyLayout.getVisibility() == View.VISIBLE) {
					mReplyLayout.setVisibility(View.GONE);
				}
				// Forwarding decides whether to attach files by checking which saved attachment
				// names exist on storage. With several names, index counts the files found: all
				// found forwards with attachments, some found asks through warningForward, none
				// found shows a toast and forwards without. For "1_a(2.0K),1_b(3.0K)" with only
				// 1_a saved, index 1 differs from the length 2, so the warning appears.
				String attName = selectAttachmentName(mCurrentId);
				if (attName == null || "".equals(attName)) {
					forwardMail(false);
				} else {
					boolean isComplete = false;
					String fileString = "";
					int index = 0;
					if (attName.contains(",")) {
						String[] fileNames = attName.split(",");
						for (int i = 0; i < fileNames.length; i++) {
							if (fileNames[i] == null
									|| "".equals(fileNames[i])) {
								continue;
							}
							fileString = "";
							if (fileNames[i].contains("(")) {
								fileString = fileNames[i].substring(0,
										fileNames[i].lastIndexOf("("));
							}
							File file = new File(
									Environment.getExternalStorageDirectory()
											+ "/FinalMail/download/"
											+ fileString);
							if (!(Utils.isSDCARDMounted() && file.exists())) {
								continue;
							}
							isComplete = true;
							index++;
						}
					} else {
						// A single name is reduced to the text before its last '(' and checked on
						// storage the same way.
						fileString += attName;
						if (fileString.contains("(")) {
							fileString = fileString.substring(0,
									fileString.lastIndexOf("("));
						}
						File file = new File(
								Environment.getExternalStorageDirectory()
										+ "/FinalMail/download/" + fileString);
						if (Utils.isSDCARDMounted() && file.exists()) {
							isComplete = true;
						}
					}
					if (isComplete) {
						if (attName.contains(",")) {
							String[] fileNames = attName.split(",");
							if (index != fileNames.length) {
								warningForward();
							} else {
								forwardMail(true);
							}
						} else {
							forwardMail(true);
						}
					} else {
						showToast(R.string.noforwordinfo);
						forwardMail(false);
					}
				}
			}
		});

		mShowPicView = (TextView) findViewById(R.id.downlaodpic);
		mShowPicView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The bar hides on every tap. HTML with cid: sources has its inline parts
				// downloaded on a worker thread, while plain img tags only need network images
				// unblocked in the WebView.
				findViewById(R.id.dowload_parent).setVisibility(View.GONE);
				if (mi == null) {
					return;
				}
				if (mi.html_content != null) {
					if (mi != null) {
						if (mi.html_content.contains("src=\"cid:")) {
							new Thread(new Runnable() {
								public void run() {
									reloadPicAtt(mi);
								}
							}).start();
						} else if ((mi.html_content.contains("<img") || mi.html_content
								.contains("<IMG"))
								|| mi.html_content.contains("<image")) {
							mWebView.getSettings().setBlockNetworkImage(false);
						}
					}
				}
			}
		});
	}

	/**
	 * Clears the screen before another message is drawn. Removing all rows and clearing oldIds
	 * lets the next message build fresh rows. The progress view, the POP3 progress view and the
	 * no-attachment text are added back first, which gives the child offsets used in the success
	 * and failure handler cases.
	 */
	private void resetView() {
		mWebView.loadData("", "text/html", "utf-8");

		mShowAttachmentView.removeAllViews();
		mShowPOP3ItemView.removeAllViews();
		mShowLocalAttachmentView.removeAllViews();
		oldIds.clear();
		if (mProgressView != null) {
			mProgressView.setVisibility(View.GONE);
		}
		if (mShowPOP3AttachmentView != null) {
			mShowPOP3AttachmentView.setVisibility(View.GONE);
		}

		try {
			if (topIn != null) {
				topIn.cancel();
			}
			if (topOut != null) {
				topOut.cancel();
			}
			if (mTopIn != null) {
				mTopIn.cancel();
			}
			if (mTopOut != null) {
				mTopOut.cancel();
			}
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
		}
		mLastLayout = (LinearLayout) findViewById(R.id.lastLayout);
		mLastLayout.setVisibility(View.VISIBLE);
		mMailTitleView.setText("");
		mFromView.setText("");
		mTosView.setText("");
		mDateView.setText("");
		mTimeView.setText("");

		mCcParentView.setVisibility(View.GONE);
		mShowAttachmentView.addView(mProgressView);
		mShowPOP3ItemView.addView(mPOP3ProgressView);
		mShowPOP3ItemView.addView(mWarnNoAttView);
		mWarnNoAttView.setText(R.string.show_attachment);
		mWarnNoAttView.setVisibility(View.GONE);
		// Scrolls back to the top of the content.
		mContentScroll.scrollTo(10, 0);
		mContentScroll.clearAnimation();
	}

	/**
	 * Removes the deleted id and shows a neighbour. With ids [5, 9, 12]: deleting 9 at index 1
	 * leaves [5, 12] and shows index 1, which is 12; deleting 12 at index 2 shows index 1, which
	 * is 9; deleting the only id shows index -1, which finishes the screen.
	 */
	private void deleteAndGotoNextEmail() {
		int nextIndex = mCurrentIndex + 1;
		int size = mIds.size();
		if (mCurrentIndex == size - 1) {
			mIds.remove(mCurrentIndex);
			showEmail(mCurrentIndex - 1);
		} else if (nextIndex >= 0 && nextIndex <= size - 1) {
			mIds.remove(mCurrentIndex);
			showEmail(mCurrentIndex);
		}
	}

	/**
	 * An index outside mIds closes the screen. Otherwise the views are reset, the old item cleared
	 * and the new id loaded; initMessage runs on the calling thread, here the UI thread.
	 */
	private void showEmail(int index) {
		int size = mIds.size();
		if (index >= 0 && index <= size - 1) {
			resetView();
			if (mi != null) {
				mi.clear();
			}
			mCurrentId = mIds.get(index);
			mCurrentIndex = index;
			initMessage(mCurrentId, IS_LOADING_ATTACHMENT);
		} else {
			finish();
		}
	}

	/**
	 * Drops the theme drawable references so they can be collected after the screen is destroyed.
	 */
	private void releaseResources() {
		mListSelector = null;
		mMainTop = null;
		mDulPreDrawable = null;
		mFromIcon = null;
		mShareDrawable = null;
		mMainBottom = null;
		mPtListDivider = null;
		mPopupBg = null;
		mDulPreDrawable = null;
		mDulNextDrawable = null;
		mDulDeleteDrawable = null;
		mDulReplayDrawable = null;
		mDulNewMailDrawable = null;
		mShowPicDrawable = null;
	}

	/**
	 * Loads the app's own drawables and colours; also the fallback when reading a theme package
	 * fails.
	 */
	private void initResources() {
		android.content.res.Resources res = getResources();
		mListSelector = res.getDrawable(R.drawable.list_selector);
		mSubjectColorId = res.getColor(R.color.main_subject);
		mTimeColorId = res.getColor(R.color.main_top_text);
		mFromColorId = res.getColor(R.color.main_from);
		mFromIcon = res.getDrawable(R.drawable.img_from);
		mShareDrawable = res.getDrawable(R.drawable.btn_top_share);
		mMainTop = res.getDrawable(R.drawable.menu_bg);
		mMainBottom = res.getDrawable(R.drawable.menu_bg);
		mContentColor = res.getColor(R.color.content_bg);
		mPtListDivider = res.getDrawable(R.drawable.line);
		mPopupBg = res.getDrawable(R.drawable.popup_background);
		mDulPreDrawable = res.getDrawable(R.drawable.pre);
		mDulNextDrawable = res.getDrawable(R.drawable.next);
		mDulDeleteDrawable = res.getDrawable(R.drawable.ic_action_delete_dark);
		mDulReplayDrawable = res
				.getDrawable(R.drawable.ic_action_single_message_options_dark);
		mDulNewMailDrawable = res.getDrawable(R.drawable.ic_action_compose_dark);
		mShowPicDrawable = res.getDrawable(R.drawable.next_button_selector);
	}

	/**
	 * A theme bean supplies its list selector from the theme package as the background of every
	 * action button; without one, the app's list_selector is used. Below JELLY_BEAN the older
	 * setBackgroundDrawable is called, since setBackground needs API 16. The shared drawables and
	 * colours are applied afterwards in both cases.
	 */
	private void setFrameTheme(EmailThemeBean emailThemeBean,
			final String packageName) {
		if (emailThemeBean != null) {
			Resources resTheme = getGoWidgetResources(packageName);
			if (Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN) {
				mShareView.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mBackClickLayout.setBackgroundDrawable(getThemeDrawable(
						resTheme, emailThemeBean.mListSelecter, packageName));
				mReplyView.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mReplyAllView.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mForwardView.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mDeleteView.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mNextView.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mPreView.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mReplyMenu.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mDetailNew.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
			} else {
				mShareView.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mBackClickLayout.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mReplyView.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mReplyAllView.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mForwardView.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mDeleteView.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mNextView.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mPreView.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mReplyMenu.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
				mDetailNew.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName));
			}
		} else {
			if (Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN) {
				mShareView
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.list_selector));
				mBackClickLayout.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.list_selector));
				mReplyView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.list_selector));
				mReplyAllView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.list_selector));
				mForwardView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.list_selector));
				mDeleteView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.list_selector));
				mNextView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.list_selector));
				mPreView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.list_selector));
				mReplyMenu.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.list_selector));
				mDetailNew.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.list_selector));
			} else{
				mShareView.setBackground(getResources().getDrawable(
								R.drawable.list_selector));
				mBackClickLayout.setBackground(getResources().getDrawable(
								R.drawable.list_selector));
				mReplyView.setBackground(getResources().getDrawable(
						R.drawable.list_selector));
				mReplyAllView.setBackground(getResources().getDrawable(
						R.drawable.list_selector));
				mForwardView.setBackground(getResources().getDrawable(
						R.drawable.list_selector));
				mDeleteView.setBackground(getResources().getDrawable(
						R.drawable.list_selector));
				mNextView.setBackground(getResources().getDrawable(
						R.drawable.list_selector));
				mPreView.setBackground(getResources().getDrawable(
						R.drawable.list_selector));
				mReplyMenu.setBackground(getResources().getDrawable(
						R.drawable.list_selector));
				mDetailNew.setBackground(getResources().getDrawable(
						R.drawable.list_selector));
			}
		}

		if (Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN) {
			mTopTitleLayout.setBackgroundDrawable(mMainTop);
			mBackImageView.setBackgroundDrawable(mDulPreDrawable);
			mFromSignImageView.setBackgroundDrawable(mFromIcon);
			mShowPicView.setBackgroundDrawable(mShowPicDrawable);
			mReplyLayout.setBackgroundDrawable(mPopupBg);
			mBottomLayout.setBackgroundDrawable(mMainBottom);
		} else{
			mTopTitleLayout.setBackground(mMainTop);
			mBackImageView.setBackground(mDulPreDrawable);
			mFromSignImageView.setBackground(mFromIcon);
			mShowPicView.setBackground(mShowPicDrawable);
			mReplyLayout.setBackground(mPopupBg);
			mBottomLayout.setBackground(mMainBottom);
		}

		mDetailLayout.setBackgroundColor(mContentColor);
		mShareView.setImageDrawable(mShareDrawable);
		mBackTextView.setTextColor(mTimeColorId);
		mMailTitleView.setTextColor(mSubjectColorId);
		mMailSendTitleTextView.setTextColor(mSubjectColorId);
		mFromView.setTextColor(mFromColorId);
		mTosView.setTextColor(mFromColorId);
		mMailTosTitleTextView.setTextColor(mSubjectColorId);
		mCCview.setTextColor(mFromColorId);
		mMailCCTitleTextView.setTextColor(mSubjectColorId);
		mDateView.setTextColor(mFromColorId);
		mTimeView.setTextColor(mFromColorId);
		mProgressTextView.setTextColor(mSubjectColorId);
		mShowAttachmentTitleTextView.setTextColor(mSubjectColorId);
		mPOP3ProgressTextView.setTextColor(mFromColorId);
		mWarnNoAttView.setTextColor(mSubjectColorId);
		mLoadMailProgressTextView.setTextColor(mFromColorId);
		mMessageContentLayout.setBackgroundColor(mContentColor);
		mShowPicView.setTextColor(mFromColorId);
		mWebView.setBackgroundColor(mContentColor);

		mReplyView.setTextColor(mSubjectColorId);
		mReplyAllView.setTextColor(mSubjectColorId);
		mForwardView.setTextColor(mSubjectColorId);

		mDeleteView.setCompoundDrawablesWithIntrinsicBounds(null,
				mDulDeleteDrawable, null, null);
		mDeleteView.setTextColor(mTimeColorId);
		mPreView.setCompoundDrawablesWithIntrinsicBounds(null, mDulPreDrawable,
				null, null);
		mPreView.setTextColor(mTimeColorId);
		mNextView.setCompoundDrawablesWithIntrinsicBounds(null,
				mDulNextDrawable, null, null);
		mNextView.setTextColor(mTimeColorId);
		mReplyMenu.setCompoundDrawablesWithIntrinsicBounds(null,
				mDulReplayDrawable, null, null);
		mReplyMenu.setTextColor(mTimeColorId);
		mDetailNew.setCompoundDrawablesWithIntrinsicBounds(null,
				mDulNewMailDrawable, null, null);
		mDetailNew.setTextColor(mTimeColorId);
	}

	/**
	 * Returns the resources of another installed package, or null when the name is null or no such
	 * package is installed.
	 */
	private Resources getGoWidgetResources(String packageName) {
		if (packageName == null) {
			return null;
		}
		Resources resources = null;
		try {
			resources = getPackageManager()
					.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return resources;
	}

	/**
	 * 根据名称从主题包中获取图片
	 */

	public Drawable getThemeDrawable(Resources resources,
			String drawableString, String packageName) {
		Drawable drawable = null;
		if (resources == null || (drawableString.equals("none"))) {
			return drawable;
		}

		int drawId = resources.getIdentifier(drawableString, "drawable",
				packageName);

		if (drawId == 0) {
			return drawable;
		}
		drawable = resources.getDrawable(drawId);
		return drawable;
	}

	/**
	 * 加载Theme配置相关的图片和颜色，并设置到界面上。
	 */
	private boolean updateThemeImage(final String packageName) {
		if (packageName.equals("com.prinotix.tools.finalmail")) {
			initResources();
			setFrameTheme(null, packageName);
			return true;
		}

		EmailThemeBean emailThemeBean = ThemeBeanManager.getInstance()
				.getWidgetAttr(packageName);
		try {
			if (emailThemeBean == null && !"".equals(packageName)) {
				String theme = packageName
						.substring("com.prinotix.tools.finalmail.".length());
				String themeattrfilename = "theme_" + theme + ".xml";
				InputStream in = XmlParserFactory.createInputStream(this,
						packageName, themeattrfilename);
				EmailThemeAnalysis themeAnalysis = new EmailThemeAnalysis();
				Analysis.parser(themeAnalysis, in);
				emailThemeBean = themeAnalysis.emailThemeBean;
				ThemeBeanManager.getInstance().setWidgetAttr(packageName,
						emailThemeBean);
			}

			Resources resTheme = getGoWidgetResources(packageName);
			if (null != resTheme && emailThemeBean != null) {
				// 发件人图标
				mFromIcon = getThemeDrawable(resTheme,
						emailThemeBean.mFromIcon, packageName);
				// 主题颜色
				mSubjectColorId = Color
						.parseColor(emailThemeBean.mSubjectColorId);
				// 时间文字
				mTimeColorId = Color
						.parseColor(emailThemeBean.mSubjectColorId);
				// 发件人文字
				mFromColorId = Color.parseColor(emailThemeBean.mFromColorId);

				mListSelector = getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, packageName);
				mShareDrawable = getThemeDrawable(resTheme,
						emailThemeBean.mShareDrawable, packageName);

				mMainTop = getThemeDrawable(resTheme, emailThemeBean.mMainTop,
						packageName);
				mMainBottom = getThemeDrawable(resTheme,
						emailThemeBean.mMainBottom, packageName);
				mContentColor = Color
						.parseColor(emailThemeBean.mContentColor);

				mPtListDivider = getThemeDrawable(resTheme, emailThemeBean.mPtListDivider, packageName);
				mPopupBg = getThemeDrawable(resTheme, emailThemeBean.mPopupBg, packageName);
				mDulPreDrawable = getThemeDrawable(resTheme, emailThemeBean.mDulPre, packageName);
				mDulNextDrawable = getThemeDrawable(resTheme, emailThemeBean.mDulNextDrawable, packageName);
				mDulDeleteDrawable = getThemeDrawable(resTheme, emailThemeBean.mDulDeleteDrawable, packageName);
				mDulReplayDrawable = getThemeDrawable(resTheme, emailThemeBean.mDulReplayDrawable, packageName);
				mDulNewMailDrawable = getThemeDrawable(resTheme, emailThemeBean.mBottomAddnew, packageName);
				mShowPicDrawable = getThemeDrawable(resTheme, emailThemeBean.mShowPicDrawable, packageName);
			}
		} catch (OutOfMemoryError e) {
			initResources();
			e.printStackTrace();
			System.gc();
		} catch (Exception e) {
			initResources();
			e.printStackTrace();
		}
		setFrameTheme(emailThemeBean, packageName);
		return true;
	}

	/**
	 * Reloads the shown message after its body was downloaded elsewhere. POP3 broadcasts carry the
	 * uid as a string, other protocols as a long, where Constants.CONTENT_FAIL forces a reload.
	 * Otherwise the account's user name and the uid must both match the message on screen. Reloads
	 * run on a new thread because initMessage queries the database, and they skip attachment
	 * loading.
	 */
	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.final.email.contentdownload")) {
				Bundle bundle = intent.getExtras();
				String protocol = bundle.getString("content_receserver_type");
				if (protocol != null && protocol.trim().equals("pop3")) {
					String uid = bundle.getString("content_uid");
					String userName = bundle.getString("content_name");
					reInitMessage(uid, userName);
				} else {
					Long uidL = bundle.getLong("content_uid");
					if (uidL == Constants.CONTENT_FAIL) {
						new Thread(new Runnable() {
							public void run() {
								initMessage(mCurrentId, NOT_LOADING_ATTACHMENT);
							}
						}).start();
					} else {
						String uid = String.valueOf(uidL);
						String userName = bundle.getString("content_name");
						if (mAccount != null
								&& mAccount.user_name.equals(userName)) {
							if (mi != null
									&& mi.uid != null
									&& mi.uid.equals(uid)) {
								new Thread(new Runnable() {
									public void run() {
										initMessage(mCurrentId,
												NOT_LOADING_ATTACHMENT);
									}
								}).start();
							}
						}
					}
				}
			}
		}
	};

}
