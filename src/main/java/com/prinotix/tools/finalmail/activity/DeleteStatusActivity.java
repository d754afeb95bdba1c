/*
 * An invisible activity that asks the user to confirm deleting the message ids passed in its
 * intent, then deletes them on a worker thread. For each id it loads the message, removes its row
 * from the provider, and, when the show type is 0, either stores an update record for exchange
 * accounts or collects the uid for a server delete. Afterwards it deletes collected uids through
 * Utils or sets an alarm for the read/delete sync service. It then appends the uids to the
 * "deletedMails" preferences, broadcasts a refresh and posts a count toast through the UI-thread
 * handler.
 */
package com.prinotix.tools.finalmail.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.services.ExchangeReceiveService;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.PreferencesUtils;
import com.prinotix.tools.finalmail.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

public class DeleteStatusActivity extends Activity {
	private String TAG_LOG = DeleteStatusActivity.class.getSimpleName();
	private Bundle receiveBundle;
	/**
	 * Replaced in onCreate by the "dul_ids" list from the intent, so the initial empty list is
	 * only a placeholder value.
	 */
	private ArrayList<Integer> mIds = new ArrayList<Integer>();
	/**
	 * Only the value 0 turns on the per-message exchange update or uid collection; other values
	 * delete rows locally only.
	 */
	private int mShowType;
	private Handler mHandler;
	private final int SHOW_TIP = 0;
	private AlarmManager mAlarmManager;
	private PendingIntent readDeleteIntent;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 0.0f; // 0.0-1.0，完全透明
		getWindow().setAttributes(lp);
		receiveBundle = getIntent().getExtras();
		mIds = receiveBundle.getIntegerArrayList("dul_ids");
		// Defaults to 1, so an intent without this extra gets local deletion only.
		mShowType = receiveBundle.getInt("dul_show_type", 1);
		mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent syncIntent = new Intent(
				getApplicationContext(),
				ExchangeReceiveService.class);
		syncIntent.putExtra("exchange_sync_flag",
				Constants.EXCHANGE_SYNC_READ_DELETE);
		// With request code 0 and flags 0, the same matching PendingIntent is returned each time,
		// and setting an alarm with it replaces any earlier alarm for that intent.
		readDeleteIntent = PendingIntent.getService(getApplicationContext(), 0,
				syncIntent, 0);
		initHandler();
		deleteStatusDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set here, before the dialog can be answered, and later handed to writeMailInfo from the
		// worker thread.
		context = this;
	}

	private void initHandler() {
		// Created on the main thread in onCreate, so handleMessage runs there and may show toasts
		// for messages posted by the worker.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOW_TIP:
					int count = msg.arg1;
					showToast(
							getApplicationContext(),
							String.format(
									getResources().getString(R.string.delete_dul), count));
					break;
				}
			}
		};
	}

	public void showToast(Context context, String toast) {
		Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
	}

	public void showToast(Context context, int toast, int showTime) {
		String string = context.getResources().getString(toast);
		Toast.makeText(context, string, showTime).show();
	}

	private void deleteStatusDialog() {
		new AlertDialog.Builder(DeleteStatusActivity.this)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				})
				.setTitle(R.string.remaining)
				.setMessage(R.string.messageinfo)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showToast(getApplicationContext(),
										R.string.dulloading, 300);
								// Provider lookups and deletes run off the main thread; the
								// activity finishes right after start while this thread continues.
								new Thread(new Runnable() {
									public void run() {
										try {
											if (mIds != null && mIds.size() > 0) {
												ArrayList<String> uIds = new ArrayList<String>();
												Account mAccount;
												mAccount = Utils
														.getDefaultAccount(getContentResolver());
												StringBuffer mailKeys = new StringBuffer(
														"");
												for (Integer eId : mIds) {
													MessageItem item = Utils
															.findMessageById(
																	getContentResolver(),
																	eId.intValue());
													// Only non-empty uids are recorded, each followed by
													// a comma, e.g. "u1" and "u2" give "u1,u2,".
													if (item != null
															&& item.uid != null
															&& !item.uid
																	.equals("")) {
														mailKeys.append(item.uid);
														mailKeys.append(",");
													}
													// The row is removed before the protocol branch; the
													// already loaded item is still used afterwards for
													// the exchange insert.
													getContentResolver()
															.delete(EmailProvider.MESSAGECONTENT_URI,
																	"_id"
																			+ "=" + eId,
																	null);
													if (item != null
															&& mShowType == 0) {
														if (mAccount.recv_protocol
																.equals("exchange")) {
															Utils.insertMessage(
																	getContentResolver(),
																	EmailProvider.UPDATE_MESSAGE_CONTENT_URI,
																	item,
																	3,
																	mAccount.user_name);
														} else if (item.uid != null
																&& !"".equals(item.uid)) {
															uIds.add(item.uid);
														}
													}
													// Observers of the message URI are notified once per
													// deleted id, not once per batch.
													getContentResolver()
															.notifyChange(
																	EmailProvider.MESSAGECONTENT_URI,
																	null);
												}
												// The alarm branch runs for exchange accounts and
												// also for other accounts when no uid was collected,
												// e.g. show type 1.
												if (!mAccount.recv_protocol
														.equals("exchange")
														&& uIds.size() > 0) {
													Utils.deleteSyncEmail(uIds,
															DeleteStatusActivity.this);
												} else {
													// RTC_WAKEUP fires at wall-clock now plus the delay,
													// waking the device if it is asleep.
													mAlarmManager
															.set(AlarmManager.RTC_WAKEUP,
																	System.currentTimeMillis() + Constants.EXCHANGE_SYNC_DELETE_DELAY_TIME,
																	readDeleteIntent);
												}
												/**
												 * 记录邮件uid，便于删除
												 */
												String mailUids = "";
												if (!mailKeys.toString().equals("")) {
													mailUids = mailKeys
															.toString();
												}
												// Drops the trailing comma, turning "u1,u2," into
												// "u1,u2" before it is stored with "," as separator.
												if (mailUids.endsWith(",")) {
													mailUids = mailUids
															.substring(
																	0,
																	mailUids.length() - 1);
												}
												PreferencesUtils
														.writeMailInfo(
																mAccount.user_name,
																mailUids,
																context,
																"deletedMails",
																",");
											}
											Bundle bundle = new Bundle();
											bundle.putString("refreshtype",
													"dul_delete_action");
											// Receivers of the refresh get the number of requested
											// ids, not the number of rows actually deleted.
											bundle.putInt("dul_delete_num",
													mIds.size());
											Intent intent = new Intent(
													"android.final.email.refresh");
											intent.putExtras(bundle);
											sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
											// Removing a pending tip first means only this latest
											// count is shown.
											mHandler.removeMessages(SHOW_TIP);
											Message msg = mHandler
													.obtainMessage();
											msg.what = SHOW_TIP;
											// arg1 carries the count into the string format of
											// R.string.delete_dul in handleMessage.
											msg.arg1 = mIds.size();
											mHandler.sendMessage(msg);
										} catch (Exception e) {
											e.printStackTrace();
											// The failure toast must be shown on the main thread
											// because this catch block runs on the worker.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													showToast(
															DeleteStatusActivity.this,
															R.string.delete_f,
															300);
												}
											});
											finish();
										}
									}
								}).start();
								// Closes the transparent activity at once after the confirmation;
								// results arrive later via the broadcast and toast.
								finish();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Cancelling leaves all messages untouched and just closes the
								// activity.
								finish();
							}
						}).show();
	}

	/**
	 * This appends value to the text stored under userName, joined by split. For example, "a"
	 * plus "b" with "," gives "a,b". An absent or empty text is replaced by value alone. The map
	 * returned holds every stored preference.
	 */
	private Map<String, String> initNewValues(String userName, String value,
			Context context, String fileName, String split) {
		SharedPreferences sharedPreferences = getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		sharedPreferences.edit();
		// Keys are trimmed user names, so " bob" and "bob" share one entry.
		String tmp = sharedPreferences.getString(userName.trim(), null);
		Map<String, String> map = (Map<String, String>) sharedPreferences
				.getAll();
		if (tmp != null && tmp.length() > 0) {
			tmp += split;
			tmp += value;
			map.put(userName.trim(), tmp);
		} else {
			map.put(userName.trim(), value);
		}
		return map;
	}

}
