/*
 * Schedules a one-shot wake-up alarm that starts ExchangeReceiveService with the read/delete sync
 * flag after Constants.EXCHANGE_SYNC_DELETE_DELAY_TIME, then stops itself. Each start does this on
 * a new thread. Because the PendingIntent uses request code 0 with an equal intent, a later start
 * replaces the pending alarm rather than adding a second one.
 */
package com.prinotix.tools.finalmail.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.prinotix.tools.finalmail.utils.Constants;

public class SyncReadExchangeService extends Service {
	public static final int SEND_MAIL_TIMEOUT = 15 * 60 * 1000;

	/**
	 * Millisecond units: MINUTES is 60000, HOURS is 3600000 and DAYS is 86400000.
	 */
	public final static int SECONDS = 1000;
	public final static int MINUTES = 60 * SECONDS;
	public final static int HOURS = 60 * MINUTES;
	public final static int DAYS = 24 * HOURS;
	private Thread mSendThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static Intent getIntent(Context context) {
		return new Intent(context, SyncReadExchangeService.class);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if (intent != null) {
			try {
				mSendThread = new Thread(mSendRunnable);
				mSendThread.start();
			} catch (Exception e) {
				e.printStackTrace();
				stopSelf();
			}
		}
	}

	class SendRunnable implements Runnable {

		public void run() {
			AlarmManager mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			// Schedule an exchange sync ten seconds from now
			Intent intent = new Intent(getApplicationContext(),
					ExchangeReceiveService.class);
			intent.putExtra("exchange_sync_flag", Constants.EXCHANGE_SYNC_READ_DELETE);

			PendingIntent readDeleteIntent = PendingIntent.getService(
					getApplicationContext(), 0, intent, 0);

			// RTC_WAKEUP measures from wall-clock time and wakes the device if it is asleep.
			mAlarmManager.set(AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + Constants.EXCHANGE_SYNC_DELETE_DELAY_TIME, readDeleteIntent);
			stopSelf();
		}
	}

	private void StopService(int status) {
		stopSelf();

	}

	private Runnable mSendRunnable = new SendRunnable();
}
