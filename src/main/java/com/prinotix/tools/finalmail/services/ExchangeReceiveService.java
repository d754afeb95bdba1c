/*
 * Runs an Exchange mail sync on a background thread for the account named in the start intent, and
 * broadcasts start and stop events so a progress bar can turn during the sync. onStartCommand
 * stores the user name and sync flag in fields, then starts an UpdateRunnable unless the previous
 * thread is still alive. The runnable reads those fields when it runs, looks up the account, syncs
 * and stops the service.
 */
package com.prinotix.tools.finalmail.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.exchange.EasSyncService;
import com.prinotix.tools.finalmail.exchange.adapter.AbstractSyncAdapter;
import com.prinotix.tools.finalmail.exchange.adapter.EmailSyncAdapter;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.LogUnit;
import com.prinotix.tools.finalmail.utils.Utils;

import java.io.IOException;

public class ExchangeReceiveService extends Service {

    private static final String TAG = "ExchangeReceiveService";
	/**
	 * Both userName and flag are overwritten on each start. A thread reads them only when run
	 * reaches them, so a start that comes before that point changes what the thread uses.
	 */
	private String userName;
	private Thread mUpdateThread;
	private int flag;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void showToast(Context context, int rid) {
		Toast.makeText(context, context.getResources().getString(rid), Toast.LENGTH_SHORT).show();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUnit.i(TAG, "ExchangeReceiveService Start");
		if (intent == null) {
			// Without an intent there is no user name to sync, so the service stops at once.
			this.stopSelf();
			return START_STICKY_COMPATIBILITY;
		} else {
			userName = intent.getStringExtra("user_name_flag");
			this.flag = intent.getIntExtra("exchange_sync_flag", Constants.EXCHANGE_SYNC_REFRESH);
			// A refresh request while a sync thread is alive shows a toast instead of starting a
			// second thread. Any other flag also leaves a live thread alone, but shows no toast.
			if (this.flag == Constants.EXCHANGE_SYNC_REFRESH) {
				if (mUpdateThread != null && mUpdateThread.isAlive()) {
					showToast(getApplicationContext(), R.string.isrunning);
				} else {
					mUpdateThread = new Thread(new UpdateRunnable());
					mUpdateThread.start();
				}
			} else if (mUpdateThread == null || !mUpdateThread.isAlive()) {
				mUpdateThread = new Thread(new UpdateRunnable());
				mUpdateThread.start();
			}
		}
		// Returns the base Service default rather than a mode chosen here.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void startRotation(){
		Bundle bundle = new Bundle();
		bundle.putString("refreshtype", "progressbar");
		bundle.putInt("refreshstate", Constants.REFRESH_START);
		Intent refreshintent = new Intent("android.final.email.refresh");
		refreshintent.putExtras(bundle);
		// Only receivers holding Constants.BROADCAST_PERMISSION get this; stopRotation sends the
		// same action with REFRESH_STOP.
		this.sendBroadcast(refreshintent, Constants.BROADCAST_PERMISSION);
	}
	
	private void stopRotation(){
		Bundle bundle1 = new Bundle();
		bundle1.putString("refreshtype", "progressbar");
		bundle1.putInt("refreshstate", Constants.REFRESH_STOP);
		Intent refreshintent1 = new Intent("android.final.email.refresh");
		refreshintent1.putExtras(bundle1);
		this.sendBroadcast(refreshintent1, Constants.BROADCAST_PERMISSION);
	}
	
	class UpdateRunnable implements Runnable {
		@Override
		public void run() {
			Account mAccount = Utils.getAccountByUserName(getContentResolver(), userName);
			// When the user name matches no account, the service stops without any broadcast, so
			// no progress bar is started. Only the refresh flag syncs; for any other flag with a
			// found account, run returns without syncing or stopping the service.
			if (null == mAccount) {
				stopSelf();
			} else if (flag == Constants.EXCHANGE_SYNC_REFRESH) {
				startRotation();
				AbstractSyncAdapter mMessageAdapter = new EmailSyncAdapter(getApplicationContext(), mAccount);
				EasSyncService service;
				try {
					service = new EasSyncService(getApplicationContext());
					service.sync(mMessageAdapter, mAccount, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// This also runs after an IOException, so a failed sync still sends the stop
				// broadcast and calls stopSelf.
				stopRotation();
				stopSelf();
			}
		}
	}
}
