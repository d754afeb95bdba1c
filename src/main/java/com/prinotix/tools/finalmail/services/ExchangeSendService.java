package com.prinotix.tools.finalmail.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.prinotix.tools.finalmail.activity.CreateMailActivity;
import com.prinotix.tools.finalmail.exchange.EasSyncService;
import com.prinotix.tools.finalmail.exchange.Rfc822Output;
import com.prinotix.tools.finalmail.exchange.SyncManager;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.mail.MessagingException;

import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;

public class ExchangeSendService extends Service {
	
	/**
	 * Durations are in milliseconds. SEND_MAIL_TIMEOUT is 15 * 60 * 1000 = 900000 ms, and DAYS =
	 * 86400000 still fits in an int.
	 */
	public static final int SECONDS = 1000;
	public static final int MINUTES = 60*SECONDS;
	public static final int HOURS = 60*MINUTES;
	public static final int DAYS = 24*HOURS;
	public static final int SEND_MAIL_TIMEOUT = 15*MINUTES; 
	
    protected static final int SENDFAIL = 0;
    
    private Thread mSendThread ;//send email thread
    private Runnable mSendRunnable = null;//send email runnable
    
    private int flag;
    private Account account;//email account;A Exchange Account;
    //附件列表
    private ArrayList<CreateMailActivity.Attachment> attList = new ArrayList<CreateMailActivity.Attachment>();
    private String mUid;//待发送邮件的ID
    private static boolean isDone = true;
	
    /**
     * onStart makes a new runnable for each start; it keeps that start's attList, account, mUid
     * and flag, so a later onStart cannot change them under a running send.
     */
    public ExchangeSendService(){
    	mSendRunnable = new SendRunnable();//初始化邮件发送线程();Initializes the send email thread;
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	public static Intent getIntent (Context context){
		return new Intent(context, ExchangeSendService.class);
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(intent != null){
			Bundle bundle = intent.getExtras();
			if(bundle == null){
				finishSend(4, attList, account, mUid, flag);
			}else{
				attList = bundle.getParcelableArrayList("attachment_obj");
				account = (Account)bundle.getSerializable("account_flag");	
				mUid = bundle.getString("message_uid");
				flag = bundle.getInt("send_flag");
				try {
					/*********** Start sending email notice. Is invoked SendRunnable *************/
					mSendRunnable = new SendRunnable();
					mSendThread = new Thread(this.mSendRunnable);
				    mSendThread.start();
					// 发送广播 Send broadcast
					Bundle refreshBundle = new Bundle();
					refreshBundle.putString("refreshtype", "refreshsend");
					refreshBundle.putInt("sendtype", Constants.SEND_ING);// 开始发送邮件 Start sending
					// email
					Intent refreshIntent = new Intent("android.final.email.refresh");
					refreshIntent.putExtras(refreshBundle);
					ExchangeSendService.this.sendBroadcast(refreshIntent, Constants.BROADCAST_PERMISSION);
				} catch (Exception e) {
					e.printStackTrace();
					this.stopSelf();
				}
			}
		}
	}	
	/**
	 * 关闭Service
	 * 
	 * @param flag
	 */
	private void finishSend(int flag, ArrayList<CreateMailActivity.Attachment> attList,
			Account account, String mUid, int sendFlag) {
		// Code 1 reports success. Code 2 reports failure and hands back the given attachments,
		// account, uid and send flag. Code 4 stops silently. Any other value does nothing, not
		// even stop the service.
		if (flag == 1) {// 发送成功
			Bundle refreshBundle = new Bundle();
			refreshBundle.putString("refreshtype", "refreshsend");
			refreshBundle.putInt("sendtype", Constants.SEND_SUCCESS);// 发送邮件成功 Sent successfully
			refreshBundle.putInt("send_flag", sendFlag);
			Intent refreshIntent = new Intent("android.final.email.refresh");
			refreshIntent.putExtras(refreshBundle);
			this.sendBroadcast(refreshIntent, Constants.BROADCAST_PERMISSION);
			this.stopSelf();
		} else if (flag == 2) {
			// 发送邮件失败 Send failed
			Bundle refreshBundle = new Bundle();
			refreshBundle.putString("refreshtype", "refreshsend");
			refreshBundle.putInt("sendtype", Constants.SEND_FAIL);
			refreshBundle.putParcelableArrayList("attachment_obj", attList);
			refreshBundle.putSerializable("account_flag", account);
			refreshBundle
					.putString("message_uid", mUid);
			refreshBundle.putInt("send_flag", sendFlag);
			refreshBundle.putString("send_mail_type", "exchange");
			Intent refreshIntent = new Intent("android.final.email.refresh");
			// Only the failure broadcast is limited to this app's package. It carries the Account
			// object.
			refreshIntent.setPackage(getPackageName());
			refreshIntent.putExtras(refreshBundle);
			this.sendBroadcast(refreshIntent, Constants.BROADCAST_PERMISSION);
			this.stopSelf();
		} else if (flag == 4) {
			this.stopSelf();// 停止Service
		}
	}

	
	/**
	 * 通过 Exchange 发送邮件。
	 * Sends the stored message through Exchange.
	 * @param cacheDir
	 * @param mSourceMessageId
	 * @param attList
	 * @param mDeviceId
	 * @param account
	 * @param mUid
	 * @return 0 发送成功，22 授权失败，-1 发送失败
	 * @throws IOException
	 * @throws MessagingException
	 */
    private int sendMessage(File cacheDir, long mSourceMessageId, 
            ArrayList<CreateMailActivity.Attachment> attList, String mDeviceId,
            Account account, String mUid) throws IOException, MessagingException {
    	// Result codes: 0 means the server returned 200. 22 means isAuthError matched the status
    	// code. -1 covers every other status and any caught IOException or mail
    	// MessagingException.
    	int result = -1;
        // Write the output data to a temporary file 创建一个新的文件
        File tmpFile = File.createTempFile("eas_", "tmp", cacheDir);
        
        boolean smartSend = false;
		
		try {
			FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
			try {
				MessageItem msg = Utils.findMessage(this.getContentResolver(),String.valueOf(mSourceMessageId));
				// If the message is not found, nothing is written and the empty file is still posted.
				if (msg != null) {
					Rfc822Output.writeTo(getApplication(), this,
							msg, fileOutputStream, !smartSend, true,attList);
				}
			} finally {
				fileOutputStream.close();
			}
			FileInputStream instream = new FileInputStream(tmpFile);
			InputStreamEntity inputEntity = new InputStreamEntity(instream, tmpFile.length());
			// SaveInSent=T asks the Exchange server to keep a copy in Sent Items.
			String cmd = "SendMail&SaveInSent=T";
			EasSyncService service = new EasSyncService();
			HttpResponse resp;
			try {
				resp = service.sendHttpClientPost(cmd, inputEntity,
						SEND_MAIL_TIMEOUT, account, mDeviceId);
			} finally {
				instream.close();
			}
			final int code = resp.getStatusLine().getStatusCode();
			if (code == 200) {//电子邮件已发送。
				// The local row is updated only when there is a non-empty uid. It is matched on
				// both uid and account user_name.
				if (mUid != null && !"".equals(mUid)) {
					ContentValues cv = new ContentValues();
					cv.put("fold_id", 1);
					getContentResolver().update(EmailProvider.MESSAGECONTENT_URI, cv,
							"uid=? and user_name=?",
							new String[] { mUid, String.valueOf(account.user_name) });
					getContentResolver().notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
				}
				result = 0;// 电子邮件已发送;the message is send successfully
			}else if(EasSyncService.isAuthError(code)){
				result = 22;// 授权失败
			}else{
				result = -1;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (com.prinotix.tools.finalmail.exchange.mail.MessagingException e) {
			e.printStackTrace();
		}finally{
			// The finally block removes the temp file on every outcome, including caught
			// exceptions.
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
		}
		return result;
    }

	class SendRunnable implements Runnable {
		// This start's values, taken when onStart makes the runnable.
		private final ArrayList<CreateMailActivity.Attachment> attList = ExchangeSendService.this.attList;
		private final Account account = ExchangeSendService.this.account;
		private final String mUid = ExchangeSendService.this.mUid;
		private final int flag = ExchangeSendService.this.flag;

		@Override
		public void run() {
			if(account==null){
				ExchangeSendService.this.stopSelf();
				return;
			}
			File cacheDir = null;
			// Without a mounted SD card, cacheDir stays null and sendMessage falls back to the
			// default temp directory.
			if (Utils.isSDCARDMounted()) {
				cacheDir = new File(Environment.getExternalStorageDirectory()
						+ "/Email_widget_CACHE/");
				if (!cacheDir.exists()) {
					cacheDir.mkdir();
				}
			}
			try {
				//得到设备独一无二的ID
				String mDeviceId = SyncManager.getDeviceId(ExchangeSendService.this.getApplicationContext());
				// A null or non-numeric mUid makes Long.parseLong throw, and the catch below turns
				// that into failure code 2. Every result other than 0 ends as failure.
				int rvalue = ExchangeSendService.this.sendMessage(cacheDir, Long.parseLong(mUid),
						attList,mDeviceId, account, mUid);
				if (rvalue == 22) {//授权失败;Authorization failed
					finishSend(2, attList, account, mUid, flag);
				} else if (rvalue == 21) {
					finishSend(2, attList, account, mUid, flag);// 发送邮件失败;failed to send mail
				} else if(rvalue == 0){//the mail is successfully send;邮件发送成功
					finishSend(1, attList, account, mUid, flag);
				}else{
					finishSend(2, attList, account, mUid, flag);// 发送邮件失败;failed to send mail
				}
			} catch (IOException e) {
				e.printStackTrace();
				finishSend(2, attList, account, mUid, flag);// 发送邮件失败;failed to send mail
			} catch (Exception e) {
				e.printStackTrace();
				finishSend(2, attList, account, mUid, flag);// 发送邮件失败;failed to send mail
			}
		}
	}
}
