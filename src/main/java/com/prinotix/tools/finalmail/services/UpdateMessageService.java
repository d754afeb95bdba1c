/*
 * Syncs one mail account's folder from an IMAP or POP3 server into the local email content
 * provider, on a background thread started for each service start. onStart reads the account name,
 * folder type and load type from the intent, and uses the static nameList to refuse a second
 * concurrent refresh of the same account. UpdateRunnable connects, picks a range of server message
 * numbers by comparing the server folder with UIDs already stored locally, inserts header rows,
 * then downloads content and adjusts server flags. Progress goes out as permission-guarded
 * broadcasts: start and stop on "android.final.email.refresh", per-message content on
 * "android.final.email.contentdownload". The stop path clears the account from nameList and may
 * post a notification.
 */
package com.prinotix.tools.finalmail.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.pop3.POP3Folder;
import com.sun.mail.pop3.POP3Message;
import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.model.Mailbox;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.LogUnit;
import com.prinotix.tools.finalmail.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.URLName;

public class UpdateMessageService extends Service {
	private static final String LOG_TAG = "UpdateMessageService";
	/**
	 * User names with a refresh in flight, shared by every service instance and worker thread. An
	 * entry is added in onStart and removed only in stopRotation. After each change its contents,
	 * without the brackets, are written to the "userName_msg" preferences under "user_names".
	 */
	private static List<String> nameList = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Kept so a new sound can stop and release the previous player, and so onDestroy can release
	 * the last one.
	 */
	private MediaPlayer mCurrentMediaPlayer;
	/**
	 * Batch size for every range computed below: at most 25 messages are fetched per run.
	 */
	private final static int MESSAGE_COUNT = 25;

	// 用户名
	private String userName;
	/**
	 * Set from the most recent start intent and overwritten by each onStart; stopRotation puts
	 * this field, not the runnable's copy, into the stop broadcast.
	 */
	private int loadType;
	private int folderType;

	private Runnable mUpdateRunnable;

	private Thread mUpdateThread;

	/**
	 * Shared by all worker threads and reset at the start of each run. It becomes true once the
	 * header stage has sent its stop broadcast, which makes the finally block call only stopSelf
	 * instead of broadcasting a second stop.
	 */
	private boolean isShowAlready = false;
	/**
	 * Assigned only in onStart when a user name is present; stopAutoUpdateService reads the
	 * receive-sound setting from it.
	 */
	private SharedPreferences mPreferences;

	@Override
	public IBinder onBind(Intent intent) {
		// Started service only; binding is not supported.
		return null;
	}

	/**
	 * Explicit intent for this service; callers add the extras onStart reads: "user_name_flag",
	 * "load_data_type" and "folderId".
	 */
	public static Intent getEmailIntent(Context context) {
		return new Intent(context, UpdateMessageService.class);
	}

	public void showToast(Context context, int id) {
		String message = context.getResources().getString(id);
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A null intent does nothing, and a missing user name stops the service. Otherwise, unless the
	 * account is already refreshing, the name is recorded and a worker thread is started with this
	 * start's parameters.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LogUnit.i(LOG_TAG, LOG_TAG + " start.");
		if (intent != null) {
			loadType = intent.getIntExtra("load_data_type", Constants.LOAD_FIRST);
			userName = intent.getStringExtra("user_name_flag");
			folderType = intent.getIntExtra("folderId", 0);
			if (userName == null) {
				stopSelf();
			} else {
				mPreferences = getSharedPreferences("sharePreferences_fmail", Context.MODE_PRIVATE);
				// 判断该邮箱是否正在刷新或者加载中
				if (nameList.contains(userName)) {
					// A refresh of this account is still running: only a toast is shown and the
					// running thread continues.
					showToast(this, R.string.isrunning);
				} else {
					nameList.add(userName);
					// Strips the brackets from the list's toString, e.g. ["a@x", "b@y"] gives
					// "a@x, b@y"; an empty list gives "".
					String userNameStr = (String) nameList.toString().subSequence(nameList.toString().indexOf("[") + 1,
							nameList.toString().indexOf("]"));
					SharedPreferences spf = getSharedPreferences("userName_msg", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = spf.edit();
					editor.putString("user_names", userNameStr);
					editor.commit();
					try {
						// Each start gets its own runnable holding copies of the parameters, so
						// threads for different accounts do not share them.
						mUpdateRunnable = new UpdateRunnable(userName, folderType, loadType);
						mUpdateThread = new Thread(mUpdateRunnable);
						mUpdateThread.start();
					} catch (Exception e) {
						e.printStackTrace();
						// Thread creation failed: stop the service and clear the nameList entry
						// through stopRotation, with a null result action and count 0.
						stopService(null, 0, userName, true);
					}
				}
			}
		}
	}

	/**
	 * Optionally stops the whole service, then always runs stopRotation. stopSelf() without a
	 * start id stops the service even while other accounts' threads run, and it does not interrupt
	 * those threads.
	 */
	private void stopService(String action, int index, String userName, boolean isNeedStop) {
		if (isNeedStop) {
			stopSelf();
		}

		// 停止旋转
		stopRotation(action, index, userName);
	}

	/**
	 * 开始旋转
	 */
	private void startRotation() {
		// Tells listeners holding Constants.BROADCAST_PERMISSION that the progress indicator
		// should start.
		Bundle refreshBundle = new Bundle();
		refreshBundle.putString("refreshtype", "progressbar");
		refreshBundle.putInt("refreshstate", Constants.REFRESH_START);

		Intent intent = new Intent("android.final.email.refresh");
		intent.putExtras(refreshBundle);
		sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
	}

	/**
	 * Finishing path used only for automatic refresh. When at least one message was inserted, it
	 * posts a notification with the count from R.string.newemail and plays R.raw.wireless unless
	 * "global_setting_receive_sound" is false (default true). Unlike stopService it never calls
	 * stopSelf.
	 */
	private void stopAutoUpdateService(String action, int index, String userName) {
		if (index > 0) {
			StringBuilder mNotifyMessage = new StringBuilder();
			mNotifyMessage.append(String.format(getResources().getString(R.string.newemail, index)));
			Utils.notification(userName, this, mNotifyMessage);
			boolean isPlayReceive = mPreferences.getBoolean("global_setting_receive_sound", true);
			if (isPlayReceive) {
				playSound(R.raw.wireless);
			}
		}
		stopRotation(action, index, userName);
	}

	/**
	 * Releases any earlier player first so only one plays at a time. MediaPlayer.create returns
	 * null when the resource cannot be prepared, which is why start is guarded.
	 */
	private void playSound(int id) {
		/*----播放新邮件到来的声音-----*/
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.release();
		}
		mCurrentMediaPlayer = MediaPlayer.create(getApplicationContext(), id);
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.start();
		}
	}

	/**
	 * 结束旋转
	 */
	private void stopRotation(String action, int index, String userName) {
		if (nameList.contains(userName)) {
			nameList.remove(userName);
			String userNameStr = (String) nameList.toString().subSequence(nameList.toString().indexOf("[") + 1,
					nameList.toString().indexOf("]"));
			SharedPreferences spf = getSharedPreferences("userName_msg", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = spf.edit();
			editor.putString("user_names", userNameStr);
			editor.commit();
		}
		Account defAccount = Utils.getDefaultAccount(getContentResolver());
		// A refresh of a non-default account still clears its nameList entry but sends no stop
		// broadcast.
		if (defAccount != null && userName != null && defAccount.user_name.equals(userName)) {
			Bundle refreshBundle = new Bundle();
			refreshBundle.putString("refreshtype", "progressbar");
			refreshBundle.putInt("refreshstate", Constants.REFRESH_STOP);
			refreshBundle.putInt("load_data_type", loadType);
			refreshBundle.putString("refresh_result", action);
			refreshBundle.putInt("refresh_new_count", index);
			Intent intent = new Intent("android.final.email.refresh");
			intent.putExtras(refreshBundle);
			sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
		}
	}

	/**
	 * 发送广播
	 */
	private void sendMessageContentBroadcast(String userName, long uid) {
		Bundle bundle = new Bundle();
		bundle.putString("content_name", userName);
		bundle.putLong("content_uid", uid);
		Intent intent = new Intent("android.final.email.contentdownload");
		intent.putExtras(bundle);
		sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
	}

	/**
	 * 发送广播
	 * 
	 * @param userName
	 * @param uid
	 */
	private void sendMessageContentBroadcast(String userName, String uid, String receServerType) {
		Bundle bundle = new Bundle();
		bundle.putString("content_name", userName);
		if (receServerType.equals("pop3")) {
			bundle.putString("content_receserver_type", "pop3");
			bundle.putString("content_uid", uid);
		}
		Intent intent = new Intent("android.final.email.contentdownload");
		intent.putExtras(bundle);
		sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.release();
		}
	}

	/**
	 * 获取邮箱配置信息
	 */
	private Properties getProperties(Account account) {
		Properties properties = new Properties();
		properties.setProperty("mail.smtp.auth", "true");
		properties.setProperty("mail.smtp.timeout", "30000");
		// 判断收件服务器的类型
		if (account.recv_protocol.equals("imap")) {
			properties.setProperty("mail.imap.timeout", "30000");
			// 判断收件服务器是否设置SSL安全协议
			if (account.recv_security_type == 1) {
				properties.setProperty("mail.imap.socketFactory.class",
						"javax.net.ssl.SSLSocketFactory");
				properties.setProperty("mail.imap.socketFactory.fallback", "false");
				properties.setProperty("mail.imap.socketFactory.port", String.valueOf(account.recv_port));
			} else if (account.recv_security_type == 2) {// 收件服务器是否设置TLS安全协议
				properties.setProperty("mail.imap.starttls.enable", "true");
				properties.setProperty("mail.imap.starttls.required", "true");
			}
		} else if (account.recv_protocol.equals("pop3")) {
			properties.setProperty("mail.pop3.timeout", "30000");
			// 判断收件服务器是否设置SSL安全协议
			if (account.recv_security_type == 1) {
				properties.setProperty("mail.pop3.socketFactory.class",
						"javax.net.ssl.SSLSocketFactory");
				properties.setProperty("mail.pop3.socketFactory.fallback", "false");
				properties.setProperty("mail.pop3.socketFactory.port", String.valueOf(account.recv_port));
			} else if (account.recv_security_type == 2) {// 收件服务器是否设置TLS安全协议
				properties.setProperty("mail.pop3.starttls.enable", "true");
				properties.setProperty("mail.pop3.starttls.required", "true");
			}
		}

		properties.setProperty("mail.smtp.timeout", "30000");
		// 判断发件服务器是否设置SSL安全协议
		if (account.send_security_type == 1) {
			properties.setProperty("mail.smtp.socketFactory.class",
					"javax.net.ssl.SSLSocketFactory");
			properties.setProperty("mail.smtp.socketFactory.fallback", "false");
			properties.setProperty("mail.smtp.socketFactory.port", String.valueOf(account.send_port));
		} else if (account.send_security_type == 2) {// 发件服务器是否设置TLS安全协议
			properties.setProperty("mail.smtp.starttls.enable", "true");
		}
		return properties;
	}

	/**
	 * 第一次加载
	 * 
	 * @param msgs
	 * @param folder
	 * @param length
	 * @return
	 * @throws MessagingException
	 */
	private Message[] loadMessagesFirst(Message[] msgs, Folder folder, int length) throws MessagingException {
		if (length > MESSAGE_COUNT) {
			int startNum = length - MESSAGE_COUNT + 1;// 取到邮件编号的。
			try {
				msgs = folder.getMessages(startNum, length);
			} catch (IllegalStateException e) {
				try {
					folder.open(Folder.READ_WRITE);
					msgs = folder.getMessages(length - MESSAGE_COUNT + 1, length);
				} catch (IllegalStateException e2) {
					e2.printStackTrace();
				}
			}
		} else {
			try {
				msgs = folder.getMessages(1, length);
			} catch (IllegalStateException e2) {
				e2.printStackTrace();
				try {
					folder.open(Folder.READ_WRITE);
					msgs = folder.getMessages(1, length);
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				}
			}
		}
		return msgs;
	}

	/**
	 * @param inbox
	 * @param msgs
	 * @param cachMsgs
	 * @return
	 */
	private Message[] preReadMsg(Folder inbox, Message[] msgs, Message[] cachMsgs) {
		if (msgs != null) {
			try {
				Vector<Message> cacheMsg = new Vector<Message>();
				for (int i = 0; i < msgs.length; i++) {
					if (msgs[i] != null) {
						cacheMsg.addElement(msgs[i]);
					}
				}
				int caSize = cacheMsg.size();
				if (caSize != 0) {
					cachMsgs = new Message[caSize];
					cacheMsg.copyInto(cachMsgs);
					FetchProfile fp = new FetchProfile();
					fp.add(FetchProfile.Item.ENVELOPE); // 信封信息FETCH
					fp.add(FetchProfile.Item.FLAGS); // 邮件标志FETCH
					fp.add(FetchProfile.Item.CONTENT_INFO); // 邮件结构信息FETCH
					fp.add("Subject"); // 邮件主题
					fp.add(UIDFolder.FetchProfileItem.UID);
					inbox.fetch(cachMsgs, fp);
				}
			} catch (MessagingException e1) {
				e1.printStackTrace();
			} catch (NullPointerException e2) {
				e2.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return cachMsgs;
	}

	/**
	 * pop3协议时，成功接收邮件后，解析邮件内容
	 * 
	 * @param msgs
	 * @param length
	 * @param index_id
	 * @param inbox
	 * @param account
	 * @return
	 * @throws Exception
	 */
	private boolean processPop3MsgContent(Message[] msgs, int length, int index_id, POP3Folder inbox, Account account)
			throws Exception {
		boolean flag = false;
		if (msgs != null && msgs.length > 0) {
			// 解析邮件内容
			String uid = null;
			for (Message msg : msgs) {
				try {
					uid = inbox.getUID(msg);
					if (mailHaveDeleted(account.user_name, uid)) {
						continue;
					}
				} catch (MessagingException e2) {
					try {
						inbox.open(Folder.READ_WRITE);
						uid = inbox.getUID(msg);
					} catch (MessagingException e1) {
						throw new Exception();
					}
				}
				if (Utils.insertMessageContent(getContentResolver(), msg, String.valueOf(uid), account)) {
					sendMessageContentBroadcast(account.user_name, uid, "pop3");
				} else {
					throw new Exception();
				}
			}
		}
		return flag;
	}

	/**
	 * 判断邮件是否已经删除了
	 * 
	 * @param accountName
	 * @param uniqueKey
	 * @return
	 */
	private boolean mailHaveDeleted(String accountName, String uniqueKey) {
		boolean result = false;
		String deleteMailKeys = "";
		SharedPreferences preferences = getSharedPreferences("deletedMails", Context.MODE_PRIVATE);
		if (preferences != null && accountName != null) {
			deleteMailKeys = preferences.getString(accountName.trim(), "");
		}
		if (!deleteMailKeys.equals("")) {
			String[] deleteMailKeyArray = deleteMailKeys.split(",");
			if (deleteMailKeyArray != null) {
				for (String key : deleteMailKeyArray) {
					if (key.equals(uniqueKey)) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Worker for one start; its fields shadow the service fields of the same names, so the sync
	 * logic uses this start's values.
	 */
	class UpdateRunnable implements Runnable {
		private String userName;
		private int folderType;
		private int loadType;

		public UpdateRunnable(String userName, int folderType, int loadType) {
			this.userName = userName;
			this.folderType = folderType;
			this.loadType = loadType;
		}

		@Override
		public void run() {
			// No local account for the name: the service is stopped and no connection is made.
			ContentResolver contentResolver = getContentResolver();
			Account account = Utils.getAccountByUserName(contentResolver, userName);
			if (account == null) {
				stopSelf();
			} else {
				// refresh_success_count counts inserted header rows and is reported as the
				// new-mail count. index_id is the ordering key handed out to inserted rows.
				int refresh_success_count = 0;
				int index_id = 0;
				// 设置旋转
				startRotation();
				isShowAlready = false;
				Properties properties = getProperties(account);
				// A new Session per run, built from this account's properties, rather than a
				// shared default session.
				Session session = Session.getInstance(properties);
				URLName urlName = new URLName(account.recv_protocol, account.recv_host, account.recv_port, null,
						account.user_name, account.user_password);
				String action = "success";
				Store store = null;
				Folder folder = null;
				boolean duringDeleteMail = false;
				try {
					// duringDeleteMail is false at this point, so a store is always obtained.
					if (!duringDeleteMail) {
						store = session.getStore(urlName);
					}
					if (!store.isConnected()) {
						store.connect();
					}
					// First sync for this account: INBOX is recorded with type 0, then each other
					// top-level server folder with type equal to its list position plus one. For
					// example, [INBOX, Sent, Trash] gives Sent type 2 and Trash type 3. Failures
					// here are printed and the sync goes on.
					boolean isExistMailBox = Utils.isExistMailboxByUserName(contentResolver, account.user_name);
					if (!isExistMailBox) {
						try {
							Mailbox mailBox = new Mailbox();
							mailBox.account_name = account.user_name;
							mailBox.display_name = "INBOX";
							mailBox.type = 0;
							Utils.insertMailbox(contentResolver, mailBox, false);
							Folder defaultFolder = store.getDefaultFolder();
							Folder[] list = defaultFolder.list();
							for (int i = 0; i < list.length; i++) {
								Folder iFolder = list[i];
								if (iFolder != null) {
									mailBox = new Mailbox();
									mailBox.account_name = account.user_name;
									mailBox.display_name = iFolder.getName();
									if (!"INBOX".equals(mailBox.display_name)) {
										mailBox.type = i + 1;
										Utils.insertMailbox(contentResolver, mailBox, false);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// 获取文件夹对象
					// 不同文件夹刷新。
					if (folderType == 0) {
						// Type 0 always means the server INBOX; any other type is resolved to a
						// server folder name through the local mailbox table.
						folder = store.getFolder("INBOX");
					} else {
						Mailbox inboxItem = Utils.getMailboxForLocal(contentResolver, account.user_name, folderType);
						if (inboxItem != null) {
							String inboxName = inboxItem.display_name;
							folder = store.getFolder(inboxName);
						} else {
							// Unknown folder type: the outer MessagingException catch turns this
							// into an "error" result.
							throw new MessagingException("no local mailbox of type " + folderType);
						}
					}
					if (folder != null && !folder.isOpen()) {
						// Opened READ_WRITE because later steps set DELETED and clear SEEN on
						// server messages.
						folder.open(Folder.READ_WRITE);
					}
					// Message numbers run from 1 to length, with the newest highest.
					int length = folder.getMessageCount();
					LogUnit.i(LOG_TAG, "message length: " + length);
					Message[] msgs = null;
					// From the local rows sorted by index_id descending, max_index_id comes from
					// the first row and min_index_id from the last.
					int min_index_id = 0, max_index_id = 0;
					if (length > 0) {
						// 判断信息是刷新还是加载更多
						switch (loadType) {
						// 第一次加载邮件信息，默认获取最新N条
						case Constants.LOAD_FIRST:
							msgs = loadMessagesFirst(msgs, folder, length);
							break;
						// 下拉刷新(加载更多时)
						case Constants.LOAD_MORE:
							// Load more (IMAP): starting at the local row with the lowest
							// index_id, finds the first stored UID still on the server, takes its
							// message number msgNum and fetches up to 25 messages numbered below
							// it.
							if (folder instanceof IMAPFolder) {
								int msgNum = 0, index = 0;
								Cursor c = null;
								long[] uids = null; // 创建UID数组
								// 从数据库读取UID
								c = contentResolver.query(EmailProvider.MESSAGECONTENT_URI, new String[] { "uid",
										"index_id" }, "fold_id=" + folderType + " and user_name=?",
										new String[] { account.user_name }, "index_id DESC");
								// 读取uid 并放入UID数组中
								if (c != null && c.getCount() > 0) {
									c.moveToFirst();
									uids = new long[c.getCount()];
									while (!c.isAfterLast()) {
										if (c.isFirst()) {
											max_index_id = c.getInt(1);
										}
										if (c.isLast()) {
											min_index_id = c.getInt(1);
										}
										uids[index] = c.getLong(0);
										index++;
										c.moveToNext();
									}
									c.close();
								} else if (c != null) {
									c.close();
								}

								if (uids == null) {
									msgs = loadMessagesFirst(msgs, folder, length);
								} else {
									IMAPFolder inbox = (IMAPFolder) folder;
									Message latestOldMessage = null;
									for (int j = uids.length - 1; j >= 0; j--) {
										try {
											// getMessageByUID returns null for a UID no longer on
											// the server, so the loop moves to the next newer
											// local row.
											latestOldMessage = inbox.getMessageByUID(uids[j]);
										} catch (IllegalStateException e2) {
											e2.printStackTrace();
											try {
												inbox.open(Folder.READ_WRITE);
												latestOldMessage = inbox.getMessageByUID(uids[j]);
											} catch (IllegalStateException e1) {
												e1.printStackTrace();
											}
										} catch (Exception e) {
											e.printStackTrace();
											continue;
										}
										if (latestOldMessage != null) {
											msgNum = latestOldMessage.getMessageNumber();
											break;
										}
									}
									// E.g. msgNum 60 fetches 35..59 and msgNum 10 fetches 1..9.
									// msgNum 1 leaves msgs null because nothing is older. msgNum
									// 0, meaning no local UID was found, falls back to the newest
									// batch.
									if (msgNum - MESSAGE_COUNT > 0) {
										try {
											msgs = inbox.getMessages(msgNum - MESSAGE_COUNT, msgNum - 1);
										} catch (IllegalStateException e) {
											e.printStackTrace();
											try {
												inbox.open(Folder.READ_WRITE);
												msgs = inbox.getMessages(msgNum - MESSAGE_COUNT, msgNum - 1);
											} catch (IllegalStateException e1) {
												e1.printStackTrace();
											}
										}
									} else if (msgNum > 1) {
										try {
											msgs = inbox.getMessages(1, msgNum - 1);
										} catch (IllegalStateException e) {
											e.printStackTrace();
											try {
												inbox.open(Folder.READ_WRITE);
												msgs = inbox.getMessages(1, msgNum - 1);
											} catch (IllegalStateException e1) {
												e1.printStackTrace();
											}
										}
									} else if (msgNum == 0) {
										msgs = loadMessagesFirst(msgs, folder, length);
									}
									LogUnit.i(LOG_TAG, "msgNum: " + msgNum);
								}
							}
							// Load more (POP3): POP3 UIDs are strings with no lookup by UID, so
							// every server message is listed and scanned for each local UID,
							// oldest local row first, until one matches. The same range rules as
							// IMAP then apply to its message number.
							if (folder instanceof POP3Folder) {
								int msgNum = 0, index = 0;
								Cursor c = null;
								String[] uids = null;// 创建UID数组
								// 从数据库读取UID
								c = contentResolver.query(EmailProvider.MESSAGECONTENT_URI, new String[] { "uid",
										"index_id" }, "fold_id=" + folderType + " and user_name=?",
										new String[] { account.user_name }, "index_id DESC");
								if (c != null && c.getCount() > 0) {
									c.moveToFirst();
									uids = new String[c.getCount()];
									while (!c.isAfterLast()) {
										if (c.isFirst()) {
											max_index_id = c.getInt(1);
										}
										if (c.isLast()) {
											min_index_id = c.getInt(1);
										}
										uids[index] = c.getString(0);
										index++;
										c.moveToNext();
									}
									c.close();
								} else if (c != null) {
									c.close();
								}
								// 如果本地暂时显示在列表的数据为空，则走第一次加载
								if (uids == null) {
									msgs = loadMessagesFirst(msgs, folder, length);
								} else {
									POP3Folder inbox = (POP3Folder) folder;
									String serverUid = "";

									Message[] messages = folder.getMessages();
									if (messages != null) {
										LogUnit.i(LOG_TAG, "message count: " + messages.length);
										boolean isFound = false;
										for (int j = uids.length - 1; j >= 0; j--) {
											if (isFound) {
												break;
											}
											for (int i = messages.length - 1; i >= 0; i--) {
												try {
													serverUid = inbox.getUID(messages[i]);
													if (messages[i] == null) {
														continue;
													}
													if (uids[j].equals(serverUid)) {
														isFound = true;
														msgNum = messages[i].getMessageNumber();
														((POP3Message) messages[i]).invalidate(true);
														break;
													}
												} catch (NullPointerException e) {
													e.printStackTrace();
												}

											}
										}
										if (msgNum - MESSAGE_COUNT > 0) {
											try {
												msgs = inbox.getMessages(msgNum - MESSAGE_COUNT, msgNum - 1);
											} catch (IllegalStateException e) {
												e.printStackTrace();
												try {
													inbox.open(Folder.READ_WRITE);
													msgs = inbox.getMessages(msgNum - MESSAGE_COUNT, msgNum - 1);
												} catch (IllegalStateException e1) {
													e1.printStackTrace();
												}
											}
										} else if (msgNum > 1) {
											try {
												msgs = inbox.getMessages(1, msgNum - 1);
											} catch (IllegalStateException e) {
												e.printStackTrace();
												try {
													inbox.open(Folder.READ_WRITE);
													msgs = inbox.getMessages(1, msgNum - 1);
												} catch (IllegalStateException e1) {
													e1.printStackTrace();
												}
											}
										} else if (msgNum == 0) {
											// 此账户不存在最新邮件，重新加载
											msgs = loadMessagesFirst(msgs, folder, length);
										}
										LogUnit.i(LOG_TAG, "msgNum: " + msgNum);
									} else {
										// 取不到服务器邮件时直接结束
										return;
									}
								}
							}
							break;
						// Manual and automatic refresh share this branch by falling through.
						case Constants.LOAD_REFRESH:
						// 自动刷新
						case Constants.LOAD_AUTO_REFRESH:
							// Refresh (IMAP): getMessagesByUID returns an array aligned with the
							// stored UIDs, holding null where the server no longer has that UID.
							// The first non-null entry is the newest local message still on the
							// server, and its number becomes msgNum.
							if (folder instanceof IMAPFolder) {
								// 本地已经显示在列表中的邮件uid集合
								int msgNum = 0, index = 0;
								Cursor c = null;
								long[] uids = null; // 创建UID数组
								// 从数据库读取UID
								c = contentResolver.query(EmailProvider.MESSAGECONTENT_URI, new String[] { "uid",
										"index_id" }, "fold_id=" + folderType + " and user_name=?",
										new String[] { account.user_name }, "index_id DESC");
								// 读取uid 并放入UID数组中
								if (c != null && c.getCount() > 0) {
									c.moveToFirst();
									uids = new long[c.getCount()];
									while (!c.isAfterLast()) {
										if (c.isFirst()) {
											max_index_id = c.getInt(1);
										} else if (c.isLast()) {
											min_index_id = c.getInt(1);
										}
										uids[index] = c.getLong(0);
										index++;
										c.moveToNext();
									}
									c.close();
								} else if (c != null) {
									c.close();
								}
								// 如果本地暂时显示在列表的数据为空，则走第一次加载
								if (uids == null) {
									msgs = loadMessagesFirst(msgs, folder, length);
								} else {
									IMAPFolder inbox = (IMAPFolder) folder;
									Message[] createMsgs = null;
									try {
										createMsgs = ((IMAPFolder) folder).getMessagesByUID(uids);
									} catch (MessagingException e1) {
										e1.printStackTrace();
									} catch (NullPointerException e) {
										e.printStackTrace();
									}
									if (createMsgs != null) {
										// 标识 获取createMsgs数组里非空值的第一个值
										boolean messageFoundLocal = true;
										for (int i = 0; i < createMsgs.length; i++) {
											if (createMsgs[i] != null && messageFoundLocal) {
												// 存储第一个非空邮件的 messageNumber
												msgNum = createMsgs[i].getMessageNumber();
												messageFoundLocal = false;
											}
											// 服务器已删除的邮件
											if (createMsgs[i] == null) {
												// Server no longer has this message, so its local
												// row for this folder and account is deleted and
												// observers are notified.
												contentResolver
														.delete(EmailProvider.MESSAGECONTENT_URI,
																"uid=? and fold_id=? and user_name=?", new String[] { String.valueOf(uids[i]),
																		String.valueOf(folderType), account.user_name });
												contentResolver.notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
											}
										}
									}
									int totalCount = 0;
									try {
										totalCount = inbox.getMessageCount();
									} catch (IllegalStateException e2) {
										e2.printStackTrace();
										try {
											inbox.open(Folder.READ_WRITE);
											totalCount = inbox.getMessageCount();
										} catch (IllegalStateException e1) {
											e1.printStackTrace();
										}
									} catch (NullPointerException e) {
										e.printStackTrace();
									}
									// Fetches only what is newer than msgNum, capped at 25. msgNum
									// 90 with total 100 fetches 91..100. msgNum 50 with total 100
									// fetches only 76..100. msgNum equal to total fetches nothing.
									// msgNum 0 with total 20 fetches 1..20.
									if (msgNum + MESSAGE_COUNT >= totalCount && msgNum < totalCount) {
										try {
											msgs = inbox.getMessages(msgNum + 1, totalCount);
										} catch (IllegalStateException e) {
											e.printStackTrace();
											try {
												inbox.open(Folder.READ_WRITE);
												msgs = inbox.getMessages(msgNum + 1, totalCount);
											} catch (IllegalStateException e1) {
												e1.printStackTrace();
											}
										}
									} else if (msgNum + MESSAGE_COUNT < totalCount) {
										try {
											msgs = inbox.getMessages(totalCount - MESSAGE_COUNT + 1, totalCount);
										} catch (IllegalStateException e) {
											e.printStackTrace();
											try {
												inbox.open(Folder.READ_WRITE);
												msgs = inbox.getMessages(totalCount - MESSAGE_COUNT + 1, totalCount);
											} catch (IllegalStateException e1) {
												e1.printStackTrace();
											}
										}
									}
									// Runs after the fetch range is chosen; the header and content
									// stages below still use msgs.
									Utils.syncMail(contentResolver, account.user_name, folder, false);
								}
							}
							// Refresh (POP3): only the newest 25 server messages, or all when
							// there are fewer, are mapped by UID. The first stored UID, in
							// descending index_id order, found among them gives msgNum; the range
							// rules match the IMAP refresh but use length.
							if (folder instanceof POP3Folder) {
								// 本地已经显示在列表中的邮件uid集合
								int msgNum = 0, index = 0;
								Cursor c = null;
								String[] uids = null;// 创建UID数组
								// 从数据库读取UID
								c = contentResolver.query(EmailProvider.MESSAGECONTENT_URI, new String[] { "uid",
										"index_id" }, "fold_id=" + folderType + " and user_name=?",
										new String[] { account.user_name }, "index_id DESC");
								if (c != null && c.getCount() > 0) {
									c.moveToFirst();
									uids = new String[c.getCount()];
									while (!c.isAfterLast()) {
										if (c.isFirst()) {
											max_index_id = c.getInt(1);
										} else if (c.isLast()) {
											min_index_id = c.getInt(1);
										}
										uids[index] = c.getString(0);
										index++;
										c.moveToNext();
									}
									c.close();
								} else if (c != null) {
									c.close();
								}
								// 如果本地暂时显示在列表的数据为空，则走第一次加载
								if (uids == null) {
									msgs = loadMessagesFirst(msgs, folder, length);
								} else {
									POP3Folder inbox = (POP3Folder) folder;
									Message[] messages = null;
									if (length > MESSAGE_COUNT) {
										try {
											messages = folder.getMessages(length - MESSAGE_COUNT + 1, length);
										} catch (IllegalStateException e) {
											e.printStackTrace();
											try {
												folder.open(Folder.READ_WRITE);
												messages = folder.getMessages(length - MESSAGE_COUNT + 1, length);
											} catch (IllegalStateException e1) {
												e1.printStackTrace();
											}
										}
									} else {
										try {
											messages = folder.getMessages();
										} catch (IllegalStateException e) {
											e.printStackTrace();
											try {
												folder.open(Folder.READ_WRITE);
												messages = folder.getMessages();
											} catch (IllegalStateException e1) {
												e1.printStackTrace();
											}
										}
									}
									if (messages != null) {
										LogUnit.i(LOG_TAG, "message count: " + messages.length);
										int eMailCount = messages.length;
										// 存储服务器上uid
										HashMap<String, Message> remoteUid = new HashMap<String, Message>();
										for (int i = eMailCount - 1; i >= 0; i--) {
											// Each listed message is keyed by its UID, then its
											// cached data is dropped.
											remoteUid.put(inbox.getUID(messages[i]), messages[i]);
											((POP3Message) messages[i]).invalidate(true);
										}

										for (int j = 0; j < uids.length; j++) {
											if (remoteUid.containsKey(uids[j])) {
												msgNum = remoteUid.get(uids[j]).getMessageNumber();
												break;
											}
										}
										remoteUid.clear();
										// E.g. length 40 with msgNum 37 fetches 38..40. If no
										// local UID was in the window, msgNum stays 0: length 20
										// fetches 1..20 and length 40 fetches 16..40.
										if (msgNum + MESSAGE_COUNT >= length && msgNum < length) {
											try {
												msgs = inbox.getMessages(msgNum + 1, length);
											} catch (IllegalStateException e) {
												e.printStackTrace();
												try {
													inbox.open(Folder.READ_WRITE);
													msgs = inbox.getMessages(msgNum + 1, length);
												} catch (IllegalStateException e1) {
													e1.printStackTrace();
												}
											}
										} else if (msgNum + MESSAGE_COUNT < length) {
											try {
												msgs = inbox.getMessages(length - MESSAGE_COUNT + 1, length);
											} catch (IllegalStateException e) {
												e.printStackTrace();
												try {
													inbox.open(Folder.READ_WRITE);
													msgs = inbox.getMessages(length - MESSAGE_COUNT + 1, length);
												} catch (IllegalStateException e1) {
													e1.printStackTrace();
												}
											}
										}
										LogUnit.i(LOG_TAG, "msgNum: " + msgNum);
									} else {
										// 取不到服务器邮件时直接结束
										return;
									}
								}
							}
							break;
						}
						// 获取最新的信息集合
						int messageCount = 0;
						if (msgs != null) {
							messageCount = msgs.length;
						}
						LogUnit.i(LOG_TAG, "message length: " + messageCount);

						// Each insert pre-decrements index_id, newest first. On refresh, max 40
						// and 3 new messages start at 44, giving 43, 42 and 41, above the existing
						// rows. Other loads start at min_index_id and go downward, e.g. 0 gives
						// -1, -2 and so on.
						if (loadType == Constants.LOAD_REFRESH || loadType == Constants.LOAD_AUTO_REFRESH) {
							index_id = max_index_id + messageCount + 1;
						} else {
							index_id = min_index_id;
						}
						// 打开文件夹
						if (folder instanceof IMAPFolder) {

							// IMAP header stage: rows are inserted newest first and observers are
							// notified after each one, so the list fills progressively.
							IMAPFolder inbox = (IMAPFolder) folder;
							if (!inbox.isOpen()) {
								inbox.open(Folder.READ_WRITE);
							}
							Message[] cachMsgs = null;
							cachMsgs = preReadMsg(inbox, msgs, cachMsgs);
							m_forloop: for (int i = messageCount - 1; i >= 0; i--) {
								try {
									// 先获取 uid ，判断此邮件是否已被删除
									long uid = 0l;
									try {
										uid = inbox.getUID(msgs[i]);
										// Messages the user deleted locally are skipped and do not
										// use up an index_id.
										if (mailHaveDeleted(account.user_name, String.valueOf(uid))) {
											continue m_forloop;
										}
									} catch (IllegalStateException e2) {
										e2.printStackTrace();
										try {
											inbox.open(Folder.READ_WRITE);
											uid = inbox.getUID(msgs[i]);
										} catch (IllegalStateException e1) {
											e1.printStackTrace();
										}
									} catch (ArrayIndexOutOfBoundsException e) {
										e.printStackTrace();
										continue m_forloop;
									}
									boolean isInsert = false;
									isInsert = Utils.insertMessage(getContentResolver(), msgs[i], folderType,
											String.valueOf(uid), --index_id, "imap", account);
									if (isInsert) {
										refresh_success_count++;
									}
									getContentResolver().notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
								} catch (MessageRemovedException e) {
									action = "success";
									e.printStackTrace();
									return;
								} catch (MessagingException e) {
									continue;
								} catch (NullPointerException e) {
									continue;
								}
							}
							// Sends the stop broadcast and clears nameList before content
							// download, while the service keeps running.
							stopService(action, refresh_success_count, userName, false);

							// 保存邮件内容，并处理删除及未读标志
							try {
								// IMAP content stage: content is stored for each message and a
								// content notice is broadcast.
								isShowAlready = true;
								Vector<Message> unseenMsgs = new Vector<Message>();
								for (int i = messageCount - 1; i >= 0; i--) {
									try {

										long uid = 0l;
										try {
											uid = inbox.getUID(msgs[i]);
											if (mailHaveDeleted(account.user_name, String.valueOf(uid))) {
												continue;
											}
										} catch (IllegalStateException e2) {
											e2.printStackTrace();
											try {
												inbox.open(Folder.READ_WRITE);
												uid = inbox.getUID(msgs[i]);
											} catch (IllegalStateException e1) {
												e1.printStackTrace();
											}
										}
										Message msg = msgs[i];
										// Unseen state is captured before the body is read, since
										// reading it may set \Seen on the server; SEEN is cleared
										// again below.
										if (msg != null && !msg.isSet(Flags.Flag.SEEN)) {
											unseenMsgs.addElement(msg);
										}
										Utils.insertMessageContent(getContentResolver(), msg, String.valueOf(uid),
												account);
										sendMessageContentBroadcast(account.user_name, uid);
									} catch (MessageRemovedException e) {
										action = "success";
										e.printStackTrace();
										return;
									} catch (MessagingException e) {
										continue;
									} catch (NullPointerException e) {
										continue;
									}
								}
								// With server_back 0, all prefetched messages are flagged DELETED;
								// close(true) then expunges them, so the server copy is removed
								// after download.
								if (account.server_back == 0 && cachMsgs != null) {
									Flags f = new Flags(Flags.Flag.DELETED);
									((IMAPFolder) folder).setFlags(cachMsgs, f, true);
								}
								int si = unseenMsgs.size();
								if (si > 0) {
									Message[] unreadMsg = new Message[si];
									unseenMsgs.copyInto(unreadMsg);
									Flags f = new Flags(Flags.Flag.SEEN);
									try {
										((IMAPFolder) folder).setFlags(unreadMsg, f, false);
									} catch (MessagingException e2) {
										e2.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							} catch (Exception e1) {
								e1.printStackTrace();
								// Any failure in the content stage is reported as a content
								// broadcast with uid "error".
								sendMessageContentBroadcast(account.user_name, "error", "pop3");
							}
							// Closing with expunge applies the DELETED flags; the finally block
							// closes again inside its own exception handlers.
							if (inbox != null && inbox.isOpen()) {
								try {
									inbox.close(true);
								} catch (MessagingException e) {
									e.printStackTrace();
								}
							}
							if (store != null && store.isConnected()) {
								store.close();
							}

						} else if (folder instanceof POP3Folder) {
							// For POP3 this is set before the header loop, so even an early return
							// leads only to stopSelf in the finally block.
							isShowAlready = true;
							POP3Folder inbox = (POP3Folder) folder;
							if (!inbox.isOpen()) {
								inbox.open(Folder.READ_WRITE);
							}
							Message[] cachMsgs = null;
							cachMsgs = preReadMsg(inbox, msgs, cachMsgs);
							m_forloop: for (int i = messageCount - 1; i >= 0; i--) {
								try {
									String uid = null;
									try {
										// The cached data of each message is dropped right after
										// its UID is read.
										uid = inbox.getUID(msgs[i]);
										((POP3Message) msgs[i]).invalidate(true);
										if (mailHaveDeleted(account.user_name, uid)) {
											continue m_forloop;
										}
									} catch (IllegalStateException e2) {
										e2.printStackTrace();
										try {
											inbox.open(Folder.READ_WRITE);
											uid = inbox.getUID(msgs[i]);
											((POP3Message) msgs[i]).invalidate(true);
										} catch (IllegalStateException e1) {
											e1.printStackTrace();
											continue;
										}
									}
									boolean isInsert = false;
									// Messages with an empty UID are neither inserted nor flagged.
									if (!"".equals(uid)) {
										try {
											isInsert = Utils.insertMessage(getContentResolver(), msgs[i], folderType, uid,
													--index_id, "pop3", account);
											if (isInsert) {
												refresh_success_count++;
											}
										} catch (IllegalStateException e) {
											e.printStackTrace();
											// Retried only when the folder had closed; otherwise
											// the message is left uninserted.
											if (!inbox.isOpen()) {
												inbox.open(Folder.READ_WRITE);
												isInsert = Utils.insertMessage(getContentResolver(), msgs[i],
														folderType, uid, --index_id, "pop3", account);
												if (isInsert) {
													refresh_success_count++;
												}
											}
										}
										getContentResolver().notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
										// POP3 deletion takes effect when the folder closes with
										// expunge, so the body is still readable in the content
										// stage.
										if (account.server_back == 0 && msgs[i] != null) {
											msgs[i].setFlag(Flags.Flag.DELETED, true);
										}
									}
								} catch (MessageRemovedException e) {
									action = "success";
									e.printStackTrace();
									return;
								} catch (MessagingException e) {
									continue;
								} catch (NullPointerException e) {
									continue;
								}
							}
							stopService(action, refresh_success_count, userName, false);
							try {
								// Content is downloaded from the prefetched array; any failure is
								// reported through Constants.CONTENT_FAIL.
								processPop3MsgContent(cachMsgs, messageCount, index_id, inbox, account);

								if (inbox != null && inbox.isOpen()) {
									inbox.close(true);
								}

								if (store != null && store.isConnected()) {
									store.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
								sendMessageContentBroadcast(account.user_name, Constants.CONTENT_FAIL);
							}
						}
					}
				} catch (OutOfMemoryError e) {
					action = "error";
					e.printStackTrace();
				} catch (MessageRemovedException e) {
					action = "success";
					e.printStackTrace();
				} catch (NoSuchProviderException e) {
					action = "error";
					e.printStackTrace();
				} catch (MessagingException e) {
					action = "error";
					e.printStackTrace();
				} finally {
					// Exactly one finishing path is taken. Automatic refresh posts a notification
					// and broadcasts stop. When results were already shown, the service only
					// stops. Otherwise stop is broadcast and the service stops, e.g. a failed
					// manual connect reports "error" with count 0.
					LogUnit.i(LOG_TAG, "stop service");

					if (loadType == Constants.LOAD_AUTO_REFRESH) {
						stopAutoUpdateService(action, refresh_success_count, userName);
					} else if (isShowAlready) {
						stopSelf();
					} else {
						stopService(action, refresh_success_count, userName, true);
					}

					// 关闭文件夹
					if (folder != null) {
						try {
							// Also runs after a normal close; exceptions from closing an already
							// closed folder or store are caught and printed.
							folder.close(true);
						} catch (MessagingException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (store != null) {
						try {
							store.close();
						} catch (MessagingException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

	}
}
