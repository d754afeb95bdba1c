/*
 * Loads the rows of the folder in mModel.showType from EmailProvider and hands them to
 * EmailMainActivity as MessageItem lists. Every reload goes through the QUERY_DB_MESSAGE Handler
 * message: onStart, provider changes, changeShowList and loadMoreData drop any pending copy and
 * post a new one, so a burst of requests yields one query. handleMessage starts an asynchronous
 * query, and onQueryComplete converts the cursor and calls updateListView. After onRelease,
 * messages and results are ignored.
 */
package com.prinotix.tools.finalmail.handler;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.prinotix.tools.finalmail.activity.EmailMainActivity;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.model.Model;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.LogUnit;
import com.prinotix.tools.finalmail.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FinalEmailHandler {
	
	private Context    mContext;
	private EmailMainActivity mActivity;
	private Handler    mHandler;
	private QueryDatabaseHandler  mDBHandler;
	private Model      mModel;
	
	/**
	 * Used both as the Handler message code and as the query token. onQueryComplete only reads
	 * rows when the token equals this and QUERY_MESSAGE_INBOX, and startQuery passes this as the
	 * token, so both must stay 0.
	 */
	private static final int  QUERY_DB_MESSAGE           = 0;
	private static final int  QUERY_MESSAGE_INBOX      = 0;
	private static final int  PAGE_SIZE                = 20;
	
	/**
	 * Never reset once onRelease sets it, so a released instance stays inert even if onStart is
	 * called again.
	 */
	private boolean  mDestroy  = false;
	/**
	 * Written on onStart's worker thread and in onChange; when null, the query matches on folder
	 * only and returns every account's rows.
	 */
	private Account  account;
	
	/**
	 * Must run on a thread with a Looper: the Handler built in initHandler and the
	 * AsyncQueryHandler both bind to the current thread, so query messages, observer callbacks and
	 * query results are all handled there.
	 */
	public FinalEmailHandler(Context context,EmailMainActivity activity) {
		mContext = context;
		mActivity = activity;
		mDBHandler = new QueryDatabaseHandler(mContext.getContentResolver());
		mModel = new Model();
		initHandler();
		contentObserver = new MessageContentObserver(mHandler);
	}
	
	public void onStart(){
		// Unregistering first keeps a repeated onStart from registering the same observer twice;
		// the true flag also reports changes to URIs beneath MESSAGECONTENT_URI.
		mContext.getContentResolver().unregisterContentObserver(contentObserver);
		mContext.getContentResolver().registerContentObserver(EmailProvider.MESSAGECONTENT_URI, true, contentObserver);
		
		//第一次进来初始化数据
		new Thread() {
			public void run() {
				// The account lookup runs off the calling thread, and the query is posted only
				// afterwards so that it sees the fetched account.
				account = Utils.getDefaultAccount(mContext.getContentResolver());
				mHandler.removeMessages(QUERY_DB_MESSAGE);
				mHandler.sendEmptyMessageDelayed(QUERY_DB_MESSAGE, 0);
				
			}
		}.start();
		
	}
	
	public void onRelease() {
        if (!mDestroy) {
            mDestroy = true;
            mContext.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }
	
	private void initHandler() {
		mHandler = new Handler() {
			
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (!mDestroy) {
					switch (msg.what) {
					
					case QUERY_DB_MESSAGE:
						LogUnit.i("Start Query DataBase: ");
						//查询数据库
						String[] sqlColumn = new String[] { 
								"_id",
								"message_from",
								"to_list",
								"subject",
								"time",
								"is_contain_attachment",
								"is_read",
								"uid",
								"attachment_uri"
							};
						// The folder code is concatenated into the selection: with type 3 and an
						// account, the query is fold_id=3 and user_name=? with the account's
						// user_name as argument, newest first.
						int type = mModel.showType;
						if (account != null) {
							mDBHandler.startQuery(QUERY_DB_MESSAGE, null, 
								EmailProvider.MESSAGECONTENT_URI, 
								sqlColumn,
								"fold_id="
										+ type + " and user_name=?", 
								new String[] { String.valueOf(account.user_name) },"time DESC");
						}else {
							mDBHandler.startQuery(QUERY_DB_MESSAGE, null, 
									EmailProvider.MESSAGECONTENT_URI, 
									sqlColumn,
									"fold_id="
											+ type, 
									null,"time DESC");
						}
						break;

					default:
						break;
					}
				}
			}
		};
	}
	
	/**
	 * Changes the folder without posting a query; the next reload from any path uses it.
	 */
	public void setShowType(int showType) {
		mModel.showType = showType;
	}
	
	public int  getShowType() {
		return mModel.showType;
	}
	
	//切换不同的列表项
	public void changeShowList(int showType) {
		// With showType 0, changeShowList(0) does nothing; changeShowList(3) stores 3 before
		// posting, because handleMessage reads the type from mModel rather than from the message.
		if (!(mModel.showType == showType)) {
			mModel.showType = showType;
			mHandler.removeMessages(QUERY_DB_MESSAGE);
			Message msg = new Message();
			msg.arg1 = showType;
			msg.what = QUERY_DB_MESSAGE;
			mHandler.sendMessage(msg);
			mActivity.returnToFirstPosition();
		}
	}
	
	public  int sentBoxSize = 20;
    public  int draftsSize  = 20;
    public  int trashSize   = 20;
    
    public void loadMoreData(int type) {
    	String[] sqlColumn = new String[] { 
				"_id",
				"message_from",
				"to_list",
				"subject",
				"time",
				"is_contain_attachment",
				"is_read",
				"uid",
				"attachment_uri"
			};
    	mHandler.removeMessages(QUERY_DB_MESSAGE);
    	mHandler.sendEmptyMessage(QUERY_DB_MESSAGE);
    }
    
    private MessageContentObserver contentObserver;
    
	private class MessageContentObserver extends ContentObserver{

		public MessageContentObserver(Handler handler) {
			super(handler);
		}
		
		/**
		 * Runs on mHandler's thread; each change re-reads the default account and pushes the query
		 * back by Constants.DELAY_TIME_300, so changes arriving inside that delay trigger one
		 * query.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			synchronized (FinalEmailHandler.this) {
				if (!mDestroy) {
					LogUnit.i("database::onChange");
					account = Utils.getDefaultAccount(mContext.getContentResolver());
					mHandler.removeMessages(QUERY_DB_MESSAGE);
					mHandler.sendEmptyMessageDelayed(QUERY_DB_MESSAGE,
							Constants.DELAY_TIME_300);
				}
				
			}
		}
		
	}
	
	private class QueryDatabaseHandler extends AsyncQueryHandler {

		public QueryDatabaseHandler(ContentResolver cr) {
			super(cr);
		}
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor c) {
			if (!mDestroy) {
				if (c != null) {
					if (token == QUERY_DB_MESSAGE) {
						try {
							// Both constants are 0, so every completed query clears and fills
							// inboxList and replaces inboxShowList, whatever folder showType
							// names.
							if (token == QUERY_MESSAGE_INBOX) {
								mModel.inboxList.clear();
							}
							
							c.getCount();
							// On an empty cursor isAfterLast is already true, so the loop is
							// skipped and an empty list reaches updateListView.
							c.moveToFirst();
							while (!c.isAfterLast()) {
								MessageItem mi = new MessageItem();
								mi._id = c.getInt(
												c.getColumnIndex("_id"));
								mi.message_from = c
										.getString(c
												.getColumnIndex("message_from"));
								mi.subject = c
										.getString(c
												.getColumnIndex("subject"));
								mi.time = c
										.getString(c.getColumnIndex("time"));
								mi.to_list = c
										.getString(c
												.getColumnIndex("to_list"));
								// Only a stored 1 counts as true; 0 or any other value gives
								// false, and is_read below follows the same rule.
								if (c.getInt(c
										.getColumnIndex("is_contain_attachment")) == 1) {
									mi.is_contain_attachment = true;
								} else {
									mi.is_contain_attachment = false;
								}
								if (c.getInt(c
										.getColumnIndex("is_read")) == 1) {
									mi.is_read = true;
								} else {
									mi.is_read = false;
								}
								mi.uid = c
										.getString(c
												.getColumnIndex("uid"));
								mi.attachment_uri = c
										.getString(c
												.getColumnIndex("attachment_uri"));
								if(token == QUERY_MESSAGE_INBOX) {
									mModel.inboxList.add(mi);
								}
								
								c.moveToNext();
							}
							
							if (token == QUERY_MESSAGE_INBOX) {
								// The rows are copied into a new list that becomes inboxShowList
								// and goes to the activity; clearing the old inboxShowList first
								// empties that earlier list object for anyone still holding it.
								List<MessageItem> tempList = new ArrayList<MessageItem>(mModel.inboxList);
								
								mModel.inboxList.clear();
								mModel.inboxShowList.clear();
								mModel.inboxShowList = tempList;
								//更新显示的内容
								mActivity.updateListView(tempList, mModel.showType,account);
							}
							
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
						}finally {
							c.close();
						}
					}
				}
			} else if (c != null) {
				c.close();
			}
		}
	}

}
