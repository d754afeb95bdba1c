/*
 * Runs the compose screen for a new, reply, reply-all, forward, draft-edit or prefilled message,
 * chosen by the "send_flag" intent extra, then saves the result through the email content provider
 * and hands it to a send service. onCreate loads the source MessageItem, init fills the fields for
 * that flag and wires the buttons, and a worker thread gathers autocomplete addresses that come
 * back through mHandler. Attachments exist only as child views of mShowAttachView, each tagged
 * with an Attachment, and addUris, saveMail and sendService read them from there. The shared
 * fields tos, ccs, title, content and source_content must be filled before saveMail runs. Colors
 * and drawables come from the app's own resources or from an installed theme package.
 */
package com.prinotix.tools.finalmail.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.model.Address;
import com.prinotix.tools.finalmail.model.ContactItem;
import com.prinotix.tools.finalmail.model.Contacts;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.model.SysContacts;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.services.ExchangeSendService;
import com.prinotix.tools.finalmail.services.SendTextService;
import com.prinotix.tools.finalmail.theme.Analysis;
import com.prinotix.tools.finalmail.theme.EmailThemeAnalysis;
import com.prinotix.tools.finalmail.theme.EmailThemeBean;
import com.prinotix.tools.finalmail.theme.ThemeBeanManager;
import com.prinotix.tools.finalmail.theme.XmlParserFactory;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.DESPlus;
import com.prinotix.tools.finalmail.utils.MimeUtility;
import com.prinotix.tools.finalmail.utils.MyDialogListener;
import com.prinotix.tools.finalmail.utils.StringUtils;
import com.prinotix.tools.finalmail.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.activation.FileDataSource;
import javax.mail.internet.MimeBodyPart;

/**
 * The Activity for creating email.
 * */
public class CreateMailActivity extends Activity implements MyDialogListener {
	/**
	 * 描述:选择contact控件
	 */
	private static final int CONTACT_PICKER_TO = 4;
	private static final int CONTACT_PICKER_CC = 5;
	private static final int CONTACT_PICKER_BCC = 6;
	/**
	 * The "2" request codes are for a second step, used when a picked contact has several
	 * addresses: onActivityResult maps 4 to 7, 5 to 8 and 6 to 9 and opens an address chooser with
	 * that code.
	 */
	private static final int CONTACT_PICKER_TO2 = 7;
	private static final int CONTACT_PICKER_CC2 = 8;
	private static final int CONTACT_PICKER_BCC2 = 9;
	
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private EditText mEditTitleView;
	private EditText mEditContentView;
	private MultiAutoCompleteTextView mEditReceiverView;
	private MultiAutoCompleteTextView mEditCcView;
	/**
	 * tos, ccs, title and content hold the field text captured when saving or sending; saveMail
	 * and sendService read these fields, not the views, so each must be set first.
	 */
	private String tos;
	private String ccs;
	private String title;
	private String content;
	/**
	 * Holds the timestamp that saveMail returns; sendService passes it to the service as
	 * "message_uid".
	 */
	private long uid;
	/**
	 * Besides the two values in the trailing note, init sets 3 when there is no source message, 4
	 * when a draft is edited and 5 for a prefilled message; the quote toggle sets only 1 or 2 and
	 * only outside draft mode.
	 */
	private int isShow = 1; // 1显示原文，2不显示原文

	private int mSubjectColorId;
	private int mTitleColorId;
	private int mFromColorId;
	
	public static final String COMMON_EMAIL_LIST = "common_email_list";
	
	private LinearLayout mBackLayout;
	private LinearLayout mBackSelectorLayout;
	private WebView mWebView;
	private ImageView mChooseSourceView;
	private LinearLayout mChooseLinearLayout;
	private LinearLayout mShowAttachView;
	
	private ArrayList<MimeBodyPart> mAttachList;
	/**
	 * The "send_flag" extra: 1 reply, 2 reply-all, 3 forward, 4 draft edit, 5 prefilled from the
	 * "to_address" and "feedback_title" extras; 0 or any other value gives a blank message with mi
	 * left null.
	 */
	private int flag;
	/**
	 * Source message for replies, forwards and drafts; when it is null, init sets isShow to 3 and
	 * shows no quoted part.
	 */
	private MessageItem mi;
	private EditText mSignatureEdit;
	private SysContacts mContacts;
	private Handler mHandler;
	/**
	 * Read only for a forward whose stored row has no attachment_uri; then the names in
	 * attachment_name are looked up in the download folder on external storage.
	 */
	private boolean isForwardAtt = false;
	private int isSource = 2; // 1显示原文，2不显示原文
	/**
	 * Quoted original written to the source_text column by saveMail; it is set only by the two
	 * save-on-exit dialogs.
	 */
	private String source_content;
	public static final String DEFAULT_ATTACHMENT_MIME_TYPE = "application/octet-stream";
	/**
	 * Row id of the draft being edited, or -1. When set, saveMail updates that row rather than
	 * inserting, and leaving the screen skips the save prompt if hasChange finds no edit.
	 */
	private int _id = -1;
	private LinearLayout mParentLayout;
	private LinearLayout mTopTitleLayout;
	private ImageView mBackImageView;
	private TextView mBackTextView;
	private LinearLayout mMailInputLayout;
	private TextView mChooseSourceTextView;
	private LinearLayout mAddAttButton;
	private ImageView mAddAttImageView;
	private LinearLayout mSendButton;
	private ImageView mSendImageView;
	private ImageView mAddTosButton;
	private ImageView mAddCcsButton;
	private Drawable mListSelector;
	private Drawable mDulPreDrawable;
	private Drawable mMainTop;
	private Drawable mAddAttDrawable;
	private Drawable mSendMailDrawable;
	private Drawable mAddContactDrawable;
	private Drawable mAttachmentSignDrawable;
	private Drawable mAttachmentBgDrawable;
	private Drawable mAttachmentDeleteDrawable;
	private int mContentColor;
	private ProgressDialog mSpinner;
	
	private final String baseUrl = "about:blank";
	private final String mimeType = "text/html";
	private final String encoding = "utf-8";
	
	/**
	 * Semicolon-terminated attachment Uri list that addUris rebuilds just before each save;
	 * saveMail stores it as attachment_uri, and an empty builder stores "".
	 */
	private StringBuilder uris = new StringBuilder();
	private final String MAIL_SMTP_HOST = "mail.smtp.host";
	private final String MAIL_SMTP_AUTH = "mail.smtp.auth";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_mail);
		mAttachList = new ArrayList<MimeBodyPart>();
		// Read before init runs, because init chooses what to put in each field by this value.
		flag = getIntent().getIntExtra("send_flag", 0);
		if(flag==1){ //回复发件人
			mi = (MessageItem) getIntent().getSerializableExtra("send_object");
		}else if(flag==2){ //回复所有人
			mi = (MessageItem) getIntent().getSerializableExtra("send_object_all");
		}else if(flag==3){ //转发
			mi = (MessageItem) getIntent().getSerializableExtra("send_object_forword");
			// A forward re-reads the row by its _id so that the attachment and source columns come
			// from the provider. If the extra is missing, mi._id throws, the exception is caught
			// and mi stays null, so init treats the screen as a new message.
			try {
				mi = getMessageItem(mi._id);
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			}
			isForwardAtt = getIntent().getBooleanExtra("is_forword_att", false);
		}else if(flag==4){ //编辑草稿，重新设置_id
			// With no id extra the lookup uses -1, matches no row and yields an item with null
			// fields; _id then stays -1, so a save inserts a new row.
			_id = getIntent().getIntExtra("send_object_edit", -1);
			mi = getMessageItem(_id);
		}else if(flag==5){
		    mi = new MessageItem();
		    Bundle bundle = getIntent().getExtras();
		    mi.to_list = bundle.getString("to_address");
		    mi.subject = bundle.getString("feedback_title");
		}
		// Registered with a permission, so only senders holding Constants.BROADCAST_PERMISSION can
		// deliver the picked contacts; onDestroy unregisters it.
		registerReceiver(mObtainReceiver, new IntentFilter("android.final.email.obtain.message"),
				Constants.BROADCAST_PERMISSION, null);
		mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setCancelable(true);
        mSpinner.setMessage(getString(R.string.wait));
		mContacts = SysContacts.getInstance(this);
		// initHandler must come before init, because init starts the thread whose result is posted
		// to mHandler.
		initHandler();
		init();
		// The theme is applied after init, since setFrameTheme touches views that init looks up; a
		// missing or empty preference falls back to the app's own package.
		SharedPreferences preferences = getSharedPreferences(
				"sharePreferences_fmail", Context.MODE_PRIVATE);
		String packageName = preferences.getString(
				"using_theme_package", "com.prinotix.tools.finalmail");
		if (!TextUtils.isEmpty(packageName)) {
			updateThemeImage(packageName);
		} else {
			updateThemeImage("com.prinotix.tools.finalmail");
		}
		
		// Share and mailto intents are applied only when a default account exists; otherwise the
		// user gets a toast, the main activity opens and this one finishes.
		if(Utils.getDefaultAccount(getContentResolver()) != null){
		    initSharedFromIntent(getIntent());
		}else{
		    forwardToLoginMail();
		}
		
		// Any EXTRA_TEXT is written into the body again here, whatever the intent action,
		// replacing what initSharedFromIntent set.
		String shareMessage = getIntent().getStringExtra(Intent.EXTRA_TEXT);
        if (shareMessage != null && shareMessage.length() > 0) {
            Account account =  Utils.getDefaultAccount(getContentResolver());
            if(account != null){
                mEditContentView.setText(shareMessage);
            }else{
                forwardToLoginMail();
            }
        }
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
      super.onStop();
      EasyTracker.getInstance(this).activityStop(this);
    }
	
	private void forwardToLoginMail(){
	    showToast(getApplicationContext(), R.string.login_first);
        Intent loginIntent = new Intent(getApplicationContext(),
                EmailMainActivity.class);
        startActivity(loginIntent);
         finish();
	}
	
    private void initSharedFromIntent(Intent intent) {
        // mailto data is applied first and the ACTION_SEND extras after it, so subject, body and
        // recipients from extras override those parsed from the Uri.
        final String action = intent.getAction();
        if (intent.getData() != null) {
            final Uri uri = intent.getData();
            if ("mailto".equals(uri.getScheme())) {
                initMailMessageFromUri(uri);
            }
        }

        // Handle possible ACTION_SEND action
        if (Intent.ACTION_SEND.equals(action)) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (text != null) {
                mEditContentView.setText(text);
            }
            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (subject != null) {
                mEditTitleView.setText(subject);
            }
            final String[] extraEmail = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
            final String[] extraCc = intent.getStringArrayExtra(Intent.EXTRA_CC);
            final String[] extraBcc = intent.getStringArrayExtra(Intent.EXTRA_BCC);
            if (extraEmail != null) {
                setRecipients(mEditReceiverView, Arrays.asList(extraEmail));
            }
            if (extraCc != null) {
                setRecipients(mEditCcView, Arrays.asList(extraCc));
            }
        }
        
        // Handle possible ACTION_SEND_MULTIPLE action
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            String type = intent.getType();
            ArrayList<Parcelable> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) {
                for (Parcelable parcelable : list) {
                    Uri uri = (Uri) parcelable;
                    // File Uris inside this app's data directory are dropped, so a share can never
                    // make this app attach its own private files.
                    if (uri != null && !isPrivateAppFile(uri)) {
                        addAttachment(uri, type);
                    }
                }
            }
        }
        
        
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // For a single ACTION_SEND stream no type is passed, so addAttachment works the type
            // out from the resolver or the file extension.
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = (Uri)extras.getParcelable(Intent.EXTRA_STREAM);
                if (!isPrivateAppFile(uri)) {
                    addAttachment(uri);
                }
            }
        }
    }

    /**
     * Only file: Uris are checked; content: and other schemes return false. Canonical paths
     * resolve ".." and links before the prefix test, and the separator is appended so that a data
     * dir "/data/data/pkg" matches "/data/data/pkg/files/a" but not "/data/data/pkg2/a". If either
     * path cannot be resolved, the Uri counts as private and is skipped.
     */
    private boolean isPrivateAppFile(Uri uri) {
        if (uri == null || !"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }
    
    /**
     * If we were invoked with a mailto: URI, parse the URI and fill out the
     * recipient, cc, subject and body fields.
     * 
     * @param mailtoUri
     *            the uri object we received
     */
    private void initMailMessageFromUri(final Uri mailtoUri) {
        String schemaSpecific = mailtoUri.getSchemeSpecificPart();
        int end = schemaSpecific.indexOf('?');
        if (end == -1) {
            end = schemaSpecific.length();
        }
        String recipient = Uri.decode(schemaSpecific.substring(0, end));
        // The query is re-parsed under a placeholder hierarchical Uri so that getQueryParameters
        // can split it into the to, cc, subject and body values.
        Uri uri = Uri.parse("foo://bar?" + mailtoUri.getEncodedQuery());
        List<String> toList = uri.getQueryParameters("to");
        if (recipient.length() != 0) {
            // The list is copied into an ArrayList before the path recipient is inserted at index
            // 0, so that it comes before any "to" parameters.
            toList = new ArrayList<String>(toList);
            toList.add(0, recipient);
        }

        setRecipients(mEditReceiverView, toList);
        setRecipients(mEditCcView, uri.getQueryParameters("cc"));
        List<String> subject = uri.getQueryParameters("subject");
        if (subject.size() > 0) {
            this.mEditTitleView.setText(subject.get(0));
        }
        List<String> body = uri.getQueryParameters("body");
        if (body.size() > 0) {
            this.mEditContentView.setText(body.get(0));
        }
    }
    
    /**
     * Joins each recipient with "; " and replaces the view's text; ["a@x", "b@y"] becomes "a@x;
     * b@y; ". A null list leaves the view unchanged, and an empty list clears it.
     */
    private void setRecipients(final TextView view, final List<String> recipients) {
        if (recipients != null) {
            StringBuilder addressList = new StringBuilder();
            for (String recipient : recipients) {
                addressList.append(recipient);
                addressList.append("; ");
            }
            view.setText(addressList);
        }
    }
	
	private BroadcastReceiver mObtainReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.final.email.obtain.message")) {
				Bundle bundle = intent.getExtras();
				String type = bundle.getString("refreshtype");
				ArrayList<Contacts> cList = (ArrayList<Contacts>)bundle.getSerializable("obtain_obj");
				if(type.equals("obtain_tos")){
					for(Contacts contacts : cList){
						if(mEditReceiverView.getText().toString().contains("@") && !mEditReceiverView.getText().toString().endsWith(";")){
							mEditReceiverView.append(";" + contacts.getEmail() + ";");
						}else{
							mEditReceiverView.append(contacts.getEmail()+";");
						}
						Editable ea = mEditReceiverView.getText();
						Selection.setSelection(ea, ea.toString().length());
					}
				}else if(type.equals("obtain_ccs")){
					for(Contacts contacts : cList){
						if(mEditCcView.getText().toString().contains("@") && !mEditCcView.getText().toString().endsWith(";"))
							mEditCcView.append(";" + contacts.getEmail() + ";");
						else
							mEditCcView.append(contacts.getEmail()+";");
						Editable ea = mEditCcView.getText();
						Selection.setSelection(ea, ea.toString().length());
					}
				}
			}
		}
	};

	/**
	 * Reads a single row from the message provider by _id into a new MessageItem; if nothing
	 * matches, every field stays null. A null uid becomes "", so the prefix test in addAttachment
	 * builds "_" rather than "null_".
	 */
	private MessageItem getMessageItem(int id) {
		MessageItem mi = new MessageItem();
		String[] columns = { "to_list", "cc_list",
				"subject", "html_content", "text_content",
				"attachment_name", "attachment_uri",
				"source_text", "uid" };
		Cursor cursor = getContentResolver().query(
				EmailProvider.MESSAGECONTENT_URI, columns, "_id="
						+ id, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				mi.to_list = cursor.getString(cursor
						.getColumnIndex("to_list"));
				mi.cc_list = cursor.getString(cursor
						.getColumnIndex("cc_list"));
				mi.subject = cursor.getString(cursor
						.getColumnIndex("subject"));
				mi.html_content = cursor.getString(cursor
						.getColumnIndex("html_content"));
				mi.text_content = cursor.getString(cursor.getColumnIndex("text_content"));
				mi.attachment_name = cursor
						.getString(cursor
								.getColumnIndex("attachment_name"));
				mi.attachment_uri = cursor
						.getString(cursor
								.getColumnIndex("attachment_uri"));
				mi.source_text = cursor.getString(cursor.getColumnIndex("source_text"));
				if(cursor.getString(cursor.getColumnIndex("uid"))!=null)
					mi.uid = cursor.getString(cursor.getColumnIndex("uid"));
				else
					mi.uid = "";
			}
		}
		if (cursor != null)
			cursor.close();
		return mi;
	}

	private void init() {
		mParentLayout = (LinearLayout) findViewById(R.id.newMailLayout);
		mTopTitleLayout = (LinearLayout) findViewById(R.id.top_title_layout);
		mBackLayout = (LinearLayout) findViewById(R.id.back_layout);
		mBackSelectorLayout = (LinearLayout) findViewById(R.id.back_new_mail);
		// Uses the same rules as the back key in onKeyDown: an empty form closes at once, an
		// unchanged draft closes, and anything else asks whether to save.
		mBackLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only To, subject and body are checked here; text in Cc or attached files alone
				// do not cause a prompt.
				if("".equals(mEditReceiverView.getText().toString()) &&
						"".equals(mEditTitleView.getText().toString()) &&
						"".equals(mEditContentView.getText().toString())){
					finish();
				}else{
					final Account account = queryDefaultAccount();
					if (_id != -1 && !hasChange(mi)) {
						finish();
					}else{
						new AlertDialog.Builder(CreateMailActivity.this)
					    .setTitle(R.string.warning)
					    .setMessage(R.string.saveinfo)
					    .setCancelable(false)
					    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	try {
						        	if(account!=null){
										tos = mEditReceiverView.getText().toString();
										ccs = mEditCcView.getText().toString();
										title = mEditTitleView.getText().toString();
										// When quoting is on, the quoted part saved is source_text
										// if isSource is 1, else the original's html_content or
										// text_content; with quoting off it is "". Unlike sending,
										// the body saved here has no signature appended.
										if(isShow==1 || isSource==1){
											if(mi.html_content!=null && !"".equals(mi.html_content)){
												content = mEditContentView.getText().toString();
												if(isSource==1){
													source_content = mi.source_text;
												}else{
													source_content = mi.html_content;
												}
											}else{
												content = mEditContentView.getText().toString();
												if(isSource==1){
													source_content = mi.source_text;
												}else{
													source_content = mi.text_content;
												}
											}
										}else{
											content = mEditContentView.getText().toString();
											source_content = "";
										}
										// addUris must come before saveMail, because saveMail
										// writes the uris builder into attachment_uri.
										addUris();
										saveMail(account, 2);
										showToast(R.string.savesuccess);
										finish();
						        	}else{
						        		finish();
						        	}
								} catch (Exception e) {
									e.printStackTrace();
								}
					        }
					     })
					    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        	finish();
					        }
					     })
					     .show();
					}
				}
			}
		});
		mBackImageView = (ImageView) findViewById(R.id.back_imageview);
		mBackTextView = (TextView) findViewById(R.id.detail_mail_header);
		mMailInputLayout = (LinearLayout)findViewById(R.id.mail_input_layout);
		mEditReceiverView = (MultiAutoCompleteTextView) findViewById(R.id.receiver);
		if (mEditReceiverView != null) {
			// The semicolon tokenizer lets each address be completed on its own, and threshold 1
			// shows suggestions after the first typed character.
			mEditReceiverView.setTokenizer(new SemicolonTokenizer());
			mEditReceiverView.setThreshold(1);
		}
		mEditCcView = (MultiAutoCompleteTextView) findViewById(R.id.cc);
		if (mEditCcView != null) {
			mEditCcView.setTokenizer(new SemicolonTokenizer());
			mEditCcView.setThreshold(1);
		}
		mEditTitleView = (EditText) findViewById(R.id.title);
		mEditContentView = (EditText) findViewById(R.id.content);

		mWebView = (WebView) findViewById(R.id.quto_content);
		mChooseSourceView = (ImageView) findViewById(R.id.choose_source);
		mChooseSourceTextView = (TextView) findViewById(R.id.source_forword_tips);
		mChooseLinearLayout = (LinearLayout) findViewById(R.id.is_show_source);
		mSendButton = (LinearLayout) findViewById(R.id.issue);
		mSendImageView = (ImageView) findViewById(R.id.send_icon);
		mShowAttachView = (LinearLayout) findViewById(R.id.showattach);
		mSignatureEdit = (EditText) findViewById(R.id.upper_signature);
		WebSettings webSettings = mWebView.getSettings();
		// quoted mail content is untrusted, so no scripts run in the preview
		webSettings.setJavaScriptEnabled(false);
		// Passing false lets network images in the quoted content load in the preview.
		webSettings.setBlockNetworkImage(false);

		if (mi != null) {
			mChooseLinearLayout.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.VISIBLE);
			if (flag == 1) {
				mEditCcView.setText("");
				// A reply addresses only the original sender and clears Cc; the quoted preview
				// shows the HTML body when present, else the plain text.
				mEditReceiverView.setText(mi.message_from);
				mEditTitleView.setText("Re:" + mi.subject);
				if (mi.html_content != null) {
					mWebView.loadDataWithBaseURL(baseUrl, mi.html_content, mimeType,
							encoding, "");
				} else {
					mWebView.loadDataWithBaseURL(baseUrl, mi.text_content,mimeType,
							encoding, "");
				}
			} else if (flag == 2) {
				// Reply-all sends to the original sender plus the original To list, with the
				// user's own address removed by removeOwnAddress; Cc gets the same filtering.
				mEditReceiverView.setText(mi.message_from + ";"
						+ removeOwnAddress(mi.to_list));
				if (mi.cc_list != null && !"".equals(mi.cc_list)) {
					mEditCcView.setText(removeOwnAddress(mi.cc_list));
				} else {
					mEditCcView.setText("");
				}
				mEditTitleView.setText("Re:" + mi.subject);
				if (mi.html_content != null) {
					mWebView.loadDataWithBaseURL(baseUrl, mi.html_content, mimeType,
							encoding, "");
				} else {
					mWebView.loadDataWithBaseURL(baseUrl, mi.text_content, mimeType,
							encoding, "");
				}
			} else if (flag == 3) {
				mEditTitleView.setText("Fw:" + mi.subject);
				mEditReceiverView.setText("");
				mEditCcView.setText("");
				if (mi.html_content != null) {
					mWebView.loadDataWithBaseURL(baseUrl, mi.html_content, mimeType,
							encoding, "");
				} else {
					mWebView.loadDataWithBaseURL(baseUrl, mi.text_content, mimeType,
							encoding, "");
				}

				// Stored Uris are split on ";", and the loop stops at the first empty entry
				// instead of skipping it.
				if (mi.attachment_uri != null && !"".equals(mi.attachment_uri)) {
					String[] uris = mi.attachment_uri.split(";");
					for(int i = 0; i < uris.length; i++){
					    if(uris[i] != null && !uris[i].equals("")){
					        addAttachment(Uri.parse(uris[i]));
					    }else{
					        break;
					    }
					}
				} else if(mi.attachment_name != null && !"".equals(mi.attachment_name) && isForwardAtt){
				    
				    // Names are comma-separated, and a trailing "(...)" suffix is cut at the last
				    // "(", so "report.pdf(12KB)" becomes "report.pdf". A file is attached only if
				    // external storage is mounted and the file exists in FinalMail/download.
				    if(mi.attachment_name.contains(",")){
				        String[] fileNames = mi.attachment_name.split(",");
				        for(int i = 0; i < fileNames.length; i++){
				            if(fileNames[i] != null && !fileNames[i].equals("")){
				                String fileString = fileNames[i];
				                if(fileNames[i].contains("(")){
				                    fileString = fileNames[i].substring(0, fileNames[i].lastIndexOf("("));
				                }
			                    File file = new File(Environment.getExternalStorageDirectory()+"/FinalMail/download/"+fileString);
                                if(Utils.isSDCARDMounted() && file.exists()){
                                    addAttachment(Uri.fromFile(file));
                                }
				            }
				        }
				    }else{
				        String fileString = mi.attachment_name;
				        if(fileString.contains("(")){
				            fileString = fileString.substring(0, fileString.lastIndexOf("("));
				        }
				        File file = new File(Environment.getExternalStorageDirectory()+"/FinalMail/download/"+fileString);
                        if(Utils.isSDCARDMounted() && file.exists()){
                            addAttachment(Uri.fromFile(file));
                        }
				    }
				}
			} else if(flag == 4){
				// Editing a draft puts the stored body back in the edit box and shows the quoted
				// preview only when source_text is not empty; isSource records which of these
				// cases holds.
				isShow = 4;
				mEditReceiverView.setText(mi.to_list);
				if (mi.cc_list != null && !"".equals(mi.cc_list)) {
					mEditCcView.setText(mi.cc_list);
				} else {
					mEditCcView.setText("");
				}
				if(mi.source_text!=null && !"".equals(mi.source_text)){
					isSource = 1;
					mChooseLinearLayout.setVisibility(View.VISIBLE);
					mWebView.setVisibility(View.VISIBLE);
					mWebView.loadDataWithBaseURL(baseUrl, mi.source_text, mimeType,
							encoding, "");
				}else{
					isSource = 2;
					mChooseLinearLayout.setVisibility(View.GONE);
					mWebView.loadDataWithBaseURL(baseUrl, "", mimeType,
							encoding, "");
					mWebView.setVisibility(View.GONE);
				}
				mEditTitleView.setText(mi.subject);
				if (mi.html_content != null) {
					mEditContentView.setText(mi.html_content);
				} else {
					mEditContentView.setText(mi.text_content);
				}

				if (mi.attachment_uri != null && !"".equals(mi.attachment_uri)) {
					String[] uris = mi.attachment_uri.split(";");
					for(int i = 0; i < uris.length; i++){
					    if(uris[i] != null && !uris[i].equals("")){
					        addAttachment(Uri.parse(uris[i]));
					    }else{
					        break;
					    }
					}
				}
			}else if(flag == 5){
			    // A prefilled message hides the quote controls and fills only To and the subject.
			    isShow = 5;
			    mChooseLinearLayout.setVisibility(View.GONE);
                mWebView.setVisibility(View.GONE);
			    mEditReceiverView.setText(mi.to_list);
			    mEditTitleView.setText(mi.subject);
			}
		} else {
			isShow = 3;
		}
		mAddTosButton = (ImageView) findViewById(R.id.add_tos);
		mAddCcsButton = (ImageView) findViewById(R.id.add_ccs);
		// When SysContacts reports no contact picker, the add-recipient buttons are hidden and
		// have no listeners.
		if (mContacts.hasContactPicker()){
			mAddTosButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doLaunchContactPicker(CONTACT_PICKER_TO);
				}
			});
			mAddCcsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doLaunchContactPicker(CONTACT_PICKER_CC);
				}
			});
		}else {
			mAddTosButton.setVisibility(View.GONE);
			mAddCcsButton.setVisibility(View.GONE);
		}

		final Account account = queryDefaultAccount();
		// The signature is shown for every flag except draft editing; the cursor goes to the start
		// of the body so the user types above it.
		if (account != null && account.show_signature != null && flag != 4) {
			Selection.setSelection(mEditContentView.getText(), 0);
			mSignatureEdit.setVisibility(View.VISIBLE);
			mSignatureEdit.setText(account.show_signature);
		} else {
			mSignatureEdit.setVisibility(View.GONE);
		}
		
		if (mSendButton != null) {
			mSendButton.setTag(R.string.issue);
			mSendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (account != null) {
						tos = mEditReceiverView.getText().toString();
						//去掉空格
						tos = tos.trim();
						ccs = mEditCcView.getText().toString();
						ccs = ccs.trim();
						title = mEditTitleView.getText().toString();
						// The body and the signature are joined with a newline; when quoting is
						// on, the joined text is HTML-escaped and the original is appended after
						// it.
						content = mEditContentView.getText().toString() + "\n"
								+ mSignatureEdit.getText().toString();
						// isShow 1 appends the original's HTML, or its plain text if there is
						// none. Otherwise, isSource 1 with a stored source_text appends that; in
						// any other case only the escaped typed text is sent.
						if (isShow == 1){
							if (mi.html_content != null && !"".equals(mi.html_content)) {
								content = content + "\n";
								
								content = StringUtils.replaceSpecialCharToHtml(content);
								content = StringUtils.replaceSpaceToHtml(content);
								
								content = content + mi.html_content;
							} else {
								content = content + "\n";
								
								content = StringUtils.replaceSpecialCharToHtml(content);
								content = StringUtils.replaceSpaceToHtml(content);
								
								content = content + mi.text_content;
							}
						} else {
							if (isSource == 1
									&& mi.source_text != null && !"".equals(mi.source_text)) {
								content = content + "\n";
								
								content = StringUtils.replaceSpecialCharToHtml(content);
								content = StringUtils.replaceSpaceToHtml(content);
								
								content = content + mi.source_text;
							} else {
								content = content + "\n";
								
								content = StringUtils.replaceSpecialCharToHtml(content);
								content = StringUtils.replaceSpaceToHtml(content);
							}
						}
						// An empty To only shows a toast. An invalid To, an invalid non-empty Cc
						// or an empty subject opens warningNoSubject, whose Yes button sends
						// anyway.
						if (tos == null || "".equals(tos)) {
							showToast(R.string.towarn);
						} else if(!Utils.isEmail(tos)){
						    warningNoSubject(account, R.string.tosillegal);
						}else if(ccs != null && !"".equals(ccs) && !Utils.isEmail(ccs)){
						    warningNoSubject(account, R.string.ccsillegal);
						} else if (title == null
								|| "".equals(title)) {
							warningNoSubject(account, R.string.nosubject);
						} else {
							// The activity can finish at once, because the actual sending runs in
							// a started service.
							sendMail(account);
							finish();
						}
					}
				}
			});
		}

		// The drawable on the toggle is the state: present means quoting is on. In draft mode
		// (isShow 4) only isSource changes; otherwise isShow and isSource are set together to 1 or
		// 2.
		mChooseSourceView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isShow==4){
					if(mChooseSourceView.getDrawable()!=null){
						mChooseSourceView.setImageDrawable(null);
						
						mWebView.setVisibility(View.GONE);
						isSource = 2;
					}else{
						mChooseSourceView.setImageResource(R.drawable.quto_click);
						mWebView.setVisibility(View.VISIBLE);
						isSource = 1;
					}
				}else{
					if (mChooseSourceView.getDrawable() != null) {
						mChooseSourceView.setImageDrawable(null);
						mWebView.setVisibility(View.GONE);
						isShow = 2;
						isSource = 2;
					} else {
						mChooseSourceView.setImageResource(R.drawable.quto_click);
						mWebView.setVisibility(View.VISIBLE);
						isShow = 1;
						isSource = 1;
					}
				}
			}
		});
		mAddAttButton = (LinearLayout) findViewById(R.id.write_add);
		mAddAttImageView = (ImageView) findViewById(R.id.add_att_icon);
		mAddAttButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks any openable-content provider for a file of any type; the result comes back
				// in onActivityResult under ACTIVITY_REQUEST_PICK_ATTACHMENT.
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				try {
					startActivityForResult(
							Intent.createChooser(i, null),
							ACTIVITY_REQUEST_PICK_ATTACHMENT);
				} catch (ActivityNotFoundException e) {
					showToast(CreateMailActivity.this, R.string.err_add_att);
				}

			}
		});
		
		// The address lookup runs off the main thread, and its result comes back through mHandler,
		// since adapters must be set on the UI thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				initContact();				
			}
		}).start();

	}
	public void doLaunchContactPicker(int requestCode) {
		startActivityForResult(mContacts.contactPickerIntent(), requestCode);
	}
	
	/**
	 * Builds the autocomplete list from system contact emails plus addresses found in stored
	 * messages. tempList collects only the new addresses taken from messages; updateListView saves
	 * it to preferences as a fallback.
	 */
	private void initContact() {
		ArrayList<String> cList = new ArrayList<String>();
		ArrayList<String> tempList = new ArrayList<String>();
		// Run query
	    Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
	    		new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID,
	    			ContactsContract.CommonDataKinds.Email.DATA}, 
				ContactsContract.Data.MIMETYPE + "=?",
				new String[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, 
	    		null);
	    if(cursor!=null){
		    while (cursor.moveToNext()) {
		    	String emailAddress = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		    	if(emailAddress!=null && !"".equals(emailAddress)){
		    		cList.add(emailAddress.trim());
		    	}
		    }
	    }
	    if(cursor!=null)
	    	cursor.close();
		Cursor fromCursor = getContentResolver().query(
				EmailProvider.MESSAGECONTENT_URI,
				new String[] { "message_from" },
				null, null, null);
		Cursor toCursor = getContentResolver().query(
				EmailProvider.MESSAGECONTENT_URI,
				new String[] { "to_list" },
				"fold_id=1", null, null);
		Cursor ccCursor = getContentResolver().query(
				EmailProvider.MESSAGECONTENT_URI,
				new String[] { "cc_list" },
				"fold_id=1", null, null);
		// On a freshly opened cursor, isAfterLast is true only when it has no rows, so the saved
		// preference list is used only when both the sender query and the To query are empty.
		if((fromCursor==null || fromCursor.isAfterLast()) && (toCursor==null || toCursor.isAfterLast())){
			SharedPreferences settings = getSharedPreferences("msg1", 0);
			String emailAddsList = settings.getString(COMMON_EMAIL_LIST, null);
			if(emailAddsList!=null && !"".equals(emailAddsList)){
				// The stored value is an ArrayList toString, so "[a@x, b@y]" has its brackets
				// removed and is then split on commas; a value without brackets is split as it is.
				if(emailAddsList.contains("[") && emailAddsList.contains("]")){
					String[] addStr = emailAddsList.substring(1, emailAddsList.length()-1).split(",");
					for(int i = 0; i < addStr.length; i++){
						cList.add(addStr[i]);
					}
				}else{
					String[] addStr = emailAddsList.split(",");
					for(int i = 0; i < addStr.length; i++){
						cList.add(addStr[i]);
					}
				}
			}
		}else{
			if(fromCursor!=null && !fromCursor.isAfterLast()){
				while(fromCursor.moveToNext()){
					String emailAddress = fromCursor.getString(fromCursor.getColumnIndex("message_from"));
					if(emailAddress != null){
						if(emailAddress.contains("<") && emailAddress.contains(">")){
							String add = "";
							try{
							    add = emailAddress.substring(emailAddress.indexOf("<")+1, emailAddress.indexOf(">"));
							}catch(java.lang.StringIndexOutOfBoundsException e){
							    e.printStackTrace();
							    add = emailAddress;
							}
							if(!cList.contains(add)){
								cList.add(add);
								tempList.add(add);
							}
						}else{
							if(!cList.contains(emailAddress)){
								cList.add(emailAddress);
								tempList.add(emailAddress);
							}
						}
					}
				}
			}
			// To lists come only from rows with fold_id=1; lists with ";" are split and each entry
			// is trimmed, and entries that are blank or already present are skipped.
			if(toCursor!=null && !toCursor.isAfterLast()){
				while(toCursor.moveToNext()){
					String emailAddress = toCursor.getString(toCursor.getColumnIndex("to_list"));
					if(emailAddress!=null && !emailAddress.contains(";")){
						if(emailAddress.contains("<") && emailAddress.contains(">")){
							String add = "";
							try{
							    add = emailAddress.substring(emailAddress.indexOf("<")+1, emailAddress.indexOf(">"));
							}catch(java.lang.StringIndexOutOfBoundsException e){
							    e.printStackTrace();
							    add = emailAddress.trim();
							}
							if(!cList.contains(add)){
								cList.add(add);
								tempList.add(add);
							}
						}else{
							if(!cList.contains(emailAddress)){
								cList.add(emailAddress.trim());
								tempList.add(emailAddress.trim());
							}
						}
					}else if(emailAddress!=null && emailAddress.contains(";")){
						String[] emails = emailAddress.split(";");
						for(int i = 0; i < emails.length; i++){
							if(emails[i]!=null && !"".equals(emails[i].trim()) && !cList.contains(emails[i].trim())){
								cList.add(emails[i].trim());
								tempList.add(emails[i].trim());
							}
						}
					}
				}
			}
			// Cc lists follow the same rules as the To lists and also drop entries that are blank
			// after trimming.
			if(ccCursor!=null && !ccCursor.isAfterLast()){
				while(ccCursor.moveToNext()){
					String emailAddress = ccCursor.getString(ccCursor.getColumnIndex("cc_list"));
					if(emailAddress!=null && !emailAddress.contains(";")){
						if(emailAddress.contains("<") && emailAddress.contains(">")){
							String add = "";
							try{
							    add = emailAddress.substring(emailAddress.indexOf("<")+1, emailAddress.indexOf(">"));
							}catch(java.lang.StringIndexOutOfBoundsException e){
							    e.printStackTrace();
							    add = emailAddress.trim();
							}
							if(!cList.contains(add) && !add.trim().equals("")){
								cList.add(add);
								tempList.add(add);
							}
						}else{
							if(!cList.contains(emailAddress) && !emailAddress.trim().equals("")){
								cList.add(emailAddress.trim());
								tempList.add(emailAddress.trim());
							}
						}
					}else if(emailAddress!=null && emailAddress.contains(";")){
						String[] emails = emailAddress.split(";");
						for(int i = 0; i < emails.length; i++){
							if(emails[i]!=null && !"".equals(emails[i].trim()) && !cList.contains(emails[i].trim()) && !emails[i].trim().equals("")){
								cList.add(emails[i].trim());
								tempList.add(emails[i].trim());
							}
						}
					}
				}
			}
		}
		if(fromCursor!=null)
			fromCursor.close();
		if(toCursor!=null)
			toCursor.close();
		if(ccCursor!=null)
			ccCursor.close();
		
		
		// what -999 marks this result for the handler: obj carries the full list and the bundle
		// carries tempList.
		Message message = mHandler.obtainMessage();
		message.obj = cList;
		Bundle mBundle = new Bundle();
		mBundle.putStringArrayList(COMMON_EMAIL_LIST, tempList);
		message.setData(mBundle);
		message.what = -999;
		mHandler.sendMessage(message);
	}

	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case -999:
					ArrayList<String> tempList = msg.getData().getStringArrayList(COMMON_EMAIL_LIST);
					ArrayList<String> cList = (ArrayList<String>) msg.obj;
					updateListView(cList, tempList);
					break;
				}
			}
		};
	}

	/**
	 * The same adapter serves To and Cc. Preferences are written only when the message tables gave
	 * new addresses, in ArrayList toString form, which initContact parses back.
	 */
	private void updateListView(ArrayList<String> cList, ArrayList<String> tempList) {
		if (cList != null && cList.size() > 0) {
			String[] arr = cList.toArray(new String[cList.size()]);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, arr);
			if (adapter != null) {
				try {
					mEditReceiverView.setAdapter(adapter);
					mEditCcView.setAdapter(adapter);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		}
		if(tempList!=null && tempList.size()>0){
			SharedPreferences settings = getSharedPreferences("msg1", 0);
			settings.edit().putString(COMMON_EMAIL_LIST, tempList.toString()).commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back event acts, so a held key does not stack dialogs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if("".equals(mEditReceiverView.getText().toString()) &&
					"".equals(mEditTitleView.getText().toString()) &&
					"".equals(mEditContentView.getText().toString())){
				finish();
			}else{
				final Account account = queryDefaultAccount();
				if (_id != -1 && !hasChange(mi)) {
					finish();
				} else {
					new AlertDialog.Builder(CreateMailActivity.this)
							    .setCancelable(false)
							    .setTitle(R.string.warning)
							    .setMessage(R.string.saveinfo)
							    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) {
							        	try {
								        	if(account!=null){
												tos = mEditReceiverView.getText().toString();
												ccs = mEditCcView.getText().toString();
												title = mEditTitleView.getText().toString();
												if(isShow==1 || isSource==1){
													if(mi.html_content!=null && !"".equals(mi.html_content)){
														content = mEditContentView.getText().toString();
														if(isSource==1){
															source_content = mi.source_text;
														}else{
															source_content = mi.html_content;
														}
													}else{
														content = mEditContentView.getText().toString();
														if(isSource==1){
															source_content = mi.source_text;
														}else{
															source_content = mi.text_content;
														}
													}
												}else{
													content = mEditContentView.getText().toString();
													source_content = "";
												}
												addUris();
												saveMail(account, 2);
												showToast(R.string.savesuccess);
												finish();
								        	}else{
								        		finish();
								        	}
										} catch (Exception e) {
											e.printStackTrace();
										}
							        }
							    })
							    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) { 
							        	finish();
							        }
							    })
							    .show();
				}
			}
		}
		// The back key is always consumed, so the system never finishes the activity by itself;
		// only the branches above close it.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Confirms sending despite a warning given by resource id: Yes saves, starts the send and
	 * finishes; Cancel leaves the form open for editing.
	 */
	private void warningNoSubject(final Account account, int id) {
		new AlertDialog.Builder(this)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				})
				.setTitle(R.string.warning)
				.setMessage(id)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								sendMail(account);
								finish();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Discard
							}
						}).show();
	}
	
	/**
	 * Saves a draft on Yes and looks up the new row's _id from the returned uid, so later saves
	 * update that row instead of inserting again; isClose decides whether the screen closes.
	 */
	private void warnNoTitleSend(int id, final Account account, final boolean isClose) {
		new AlertDialog.Builder(this)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				})
				.setTitle(R.string.warning)
				.setMessage(id)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								addUris();
								long draftUid = saveMail(account, 2);
								_id = Utils.findDraftId(getContentResolver(), draftUid);
								showToast(R.string.savesuccess);
								if(isClose)
									finish();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Discard
							}
						}).show();
	}
	
	private boolean hasChange(MessageItem mi){
		boolean b = false;
		if(mi.to_list!=null && !"".equals(mi.to_list))
			b = !mi.to_list.trim().equals(mEditReceiverView.getText().toString());
		else
			b = !"".equals(mEditReceiverView.getText().toString());
		if(mi.cc_list!=null && !"".equals(mi.cc_list))
			b = b | !mi.cc_list.trim().equals(mEditCcView.getText().toString());
		else
			b = b | !"".equals(mEditCcView.getText().toString());
		if(mi.subject!=null && !"".equals(mi.subject))
			b = b | !mi.subject.trim().equals(mEditTitleView.getText().toString());
		else
			b = b | !"".equals(mEditTitleView.getText().toString());
		if(mi.html_content!=null && !"".equals(mi.html_content))
			b = b | !mi.html_content.trim().equals(mEditContentView.getText().toString());
		else if(mi.text_content!=null && !"".equals(mi.text_content))
			b = b | !mi.text_content.trim().equals(mEditContentView.getText().toString());
		else
			b = b | !"".equals(mEditContentView.getText().toString());
		if((mi.attachment_uri == null && mShowAttachView.getChildCount()!=0) || 
				("".equals(mi.attachment_uri) && mShowAttachView.getChildCount()!=0) || 
				(mi.attachment_uri!=null && !"".equals(mi.attachment_uri) && mi.attachment_uri.split(";").length!=mShowAttachView.getChildCount())){
		    b = b | true;
		}
		return b;
	}

	public void showToast(int id) {
		Toast.makeText(CreateMailActivity.this, getResources().getString(id), Toast.LENGTH_SHORT)
				.show();
	}
	
	public void showToast(String s) {
		Toast.makeText(CreateMailActivity.this, s, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Saves a copy first and keeps its timestamp uid, so the service can refer to that row as
	 * "message_uid".
	 */
	private void sendMail(Account account) {
		addUris();
		uid = saveMail(account, 2);
		sendService(account);
	}
	
	/**
	 * Attachments are read from the tags of the attachment row views and sent as a parcelable
	 * list. An account whose recv_protocol is "exchange" goes to ExchangeSendService; every other
	 * account goes to SendTextService.
	 */
	private void sendService(Account account) {
		ArrayList<Attachment> attList = new ArrayList<Attachment>();
		int count = mShowAttachView.getChildCount();
		for (int i = 0; i < count; i++) {
			Attachment attachment = (Attachment)mShowAttachView.getChildAt(i).getTag();
			attList.add(attachment);
		}
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("attachment_obj", attList);
		bundle.putSerializable("account_flag", account);
		bundle.putString("message_uid", String.valueOf(uid));
		bundle.putString("tos", tos);
		bundle.putString("ccs", ccs);
		bundle.putString("title", title);
		bundle.putString("content", content);
		bundle.putInt("send_flag", flag);
		if("exchange".equals(account.recv_protocol)){
			Intent intent = ExchangeSendService.getIntent(getApplicationContext());
			intent.putExtras(bundle);
			startService(intent);
		}else{
			Intent intent = SendTextService.getIntent(getApplicationContext());
			intent.putExtras(bundle);
			startService(intent);
		}
	}


	/**
	 * Always returns a non-null Account; when no row has default_account=1, its fields keep their
	 * initial values. If the stored password cannot be decrypted, the exception is logged and
	 * user_password stays unset.
	 */
	private Account queryDefaultAccount() {
		Account account = new Account();
		String s = "default_account=1";
		String[] columns = { "user_name", "show_name",
				"user_password", "send_host",
				"send_security_type", "send_port",
				"show_signature", "recv_protocol",
				"recv_host", "mail_domain",
                "mail_ssl", "mail_trustssl"
        };
		Cursor cur = getContentResolver().query(
				EmailProvider.ACCOUNTCONTENT_URI, columns, s, null, null);
		if (cur != null) {
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				account.user_name = cur.getString(cur
						.getColumnIndex("user_name"));
				account.show_name = cur.getString(cur
						.getColumnIndex("show_name"));
				String pwd = cur.getString(cur
						.getColumnIndex("user_password"));
				try {
					account.user_password = new DESPlus("final_email").decrypt(pwd);
				} catch (Exception e) {
					e.printStackTrace();
				}
				account.send_host = cur.getString(cur
						.getColumnIndex("send_host"));
				account.send_security_type = cur.getInt(cur
						.getColumnIndex("send_security_type"));
				account.send_port = cur.getInt(cur
						.getColumnIndex("send_port"));
				account.show_signature = cur.getString(cur
						.getColumnIndex("show_signature"));
				account.recv_protocol = cur.getString(cur
						.getColumnIndex("recv_protocol"));
				account.recv_host = cur.getString(cur
						.getColumnIndex("recv_host"));
				account.mail_domain = cur.getString(cur.getColumnIndex("mail_domain"));
                account.mail_ssl = cur.getInt(cur.getColumnIndex("mail_ssl"));
                account.mail_trustssl = cur.getInt(cur.getColumnIndex("mail_trustssl"));
			}
		}

		if (cur != null)
			cur.close();
		return account;
	}

	/**
	 * Writes the current form as one message row with fold_id set to typeFlag and returns the
	 * timestamp used as its uid. With a draft _id the row is updated, and inserted if the update
	 * matched nothing. source_text is written when it is non-empty and quoting is on, set to ""
	 * when empty, and left out otherwise.
	 */
	private long saveMail(Account account, int typeFlag) {
		long timeId = System.currentTimeMillis();
		if (account != null) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("uid", String.valueOf(timeId));
			contentValues.put("to_list", tos);
			contentValues.put("cc_list", ccs);
			contentValues.put("message_from", account.user_name);
			contentValues.put("subject", title);
			contentValues.put("html_content", content);

			contentValues.put("isdownload", 1);
			
			if(!"".equals(source_content) && (source_content!=null)){
				if(isSource==1 || isShow==1){
					contentValues.put("source_text", source_content);
				}
			}else{
				contentValues.put("source_text", "");
			}
			contentValues
					.put("time",
							new SimpleDateFormat(
									"yy-MM-dd HH:mm")
									.format(new Date()));
			contentValues.put("fold_id", typeFlag);
			contentValues.put("is_read", 1);
			contentValues.put("is_contain_attachment", 0);
			
			if(uris!=null && uris.length()>0)
				contentValues.put("attachment_uri", uris.toString().trim());
			else
				contentValues.put("attachment_uri", "");
			contentValues.put("user_name", account.user_name);
			// An update that touches zero rows means the draft row no longer exists, so the values
			// are inserted as a new row.
			if (_id != -1) {
				int i = getContentResolver().update(
						EmailProvider.MESSAGECONTENT_URI, contentValues,
						"_id=" + _id, null);
				if (i == 0) {
					getContentResolver().insert(
							EmailProvider.MESSAGECONTENT_URI, contentValues);
				}
			} else {
				getContentResolver().insert(EmailProvider.MESSAGECONTENT_URI,
						contentValues);
			}
			// Finishing an edited draft with typeFlag 1 also moves the original row to fold_id 1.
			if(typeFlag==1 && flag==4 && _id!=-1){
				ContentValues cv = new ContentValues();
				cv.put("fold_id", 1);
				getContentResolver().update(
						EmailProvider.MESSAGECONTENT_URI, cv,
						"_id=" + _id, null);
			}
			// Observers of the message Uri are notified, so that open lists reload after every
			// save.
			getContentResolver().notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
		}
		return timeId;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mEditReceiverView = null;
		mEditCcView = null;
		// Pairs with the registration in onCreate; the drawables are then released.
		unregisterReceiver(mObtainReceiver);
		releaseResources();
	}

	
	@Override
	public void OnOkClick(String result) {
		FileDataSource filedatasource = new FileDataSource(result);
		if (filedatasource != null) {
			TextView sizetxt = new TextView(this);
			mShowAttachView.addView(sizetxt);
		}
	}

	/**
	 * Kept apart from the contact codes 4 to 9, so that onActivityResult can tell the results
	 * apart.
	 */
	private static final int ACTIVITY_REQUEST_PICK_ATTACHMENT = 1;

	private void addAttachment(Uri uri) {
		addAttachment(uri, null);
	}

	/**
	 * Pull out the parts of the Uri we need and add an attachment entry based
	 * on that data.
	 * 
	 * @param uri
	 * @param contentType
	 */
	private void addAttachment(Uri uri, String contentType) {
		String name = null;
		long size = -1;
		ContentResolver contentResolver = getContentResolver();
		Cursor metadataCursor = null;
		try {
			metadataCursor = contentResolver.query(uri, new String[] {
					OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null,
					null);
			if (metadataCursor != null && metadataCursor.moveToFirst()) {
				name = metadataCursor.getString(0);
				size = metadataCursor.getInt(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (metadataCursor != null) {
				metadataCursor.close();
			}
		}
		if (name == null) {
			name = uri.getLastPathSegment();
		}
		if (contentType == null || contentType.indexOf('*') != -1) {
			contentType = contentResolver.getType(uri);
		}
		if (contentType == null) {
			contentType = getMimeTypeByExtension(name);
		}
		// When the provider gives no size, a file: Uri is measured on disk; any other Uri keeps
		// -1, which passes the size check below.
		if (size <= 0) {
			String uriString = uri.toString();
			if (uriString.startsWith("file://")) {
				File f = new File(uriString.substring("file://".length()));
				size = f.length();
			}
		}
		Attachment attachment = new Attachment(name, contentType, size, uri);
		attachment.uri = uri;
		attachment.contentType = contentType;
		attachment.name = name;
		attachment.size = size;
		// Files over 2,000,000 bytes are refused with a toast: a 2,500,000-byte file is never
		// added, while a 1,500,000-byte file gets a row.
		if(size<=2000000){
			View view = getLayoutInflater().inflate(R.layout.message_compose_attachment, mShowAttachView, false);
			TextView nameView = (TextView) view.findViewById(R.id.attachment_name);
			ImageView delete = (ImageView) view.findViewById(R.id.attachment_delete);
			ImageView signView = (ImageView) view.findViewById(R.id.attachment_sign);
			nameView.setTextColor(mFromColorId);
			if (Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN) {
				nameView.setBackgroundDrawable(mAttachmentBgDrawable);
				delete.setBackgroundDrawable(mAttachmentDeleteDrawable);
				signView.setBackgroundDrawable(mAttachmentSignDrawable);
			}else {
				nameView.setBackground(mAttachmentBgDrawable);
				delete.setBackground(mAttachmentDeleteDrawable);
				signView.setBackground(mAttachmentSignDrawable);
			}
			// Downloaded files are named with the message uid as a prefix, which is hidden here:
			// with uid "123", "123_a.pdf" shows and travels as "a.pdf".
			if(mi!=null){
			    if(attachment.name.startsWith(mi.uid+"_")){
			        attachment.name = attachment.name.substring(mi.uid.length()+1);
			        nameView.setText(attachment.name);
			    }else{
			        nameView.setText(attachment.name);
			    }
			}else
			    nameView.setText(attachment.name);
			// The Uri and name are stored on the view, so the click handler opens a viewer with a
			// MIME type derived from the name.
			nameView.setTag(R.id.tag_first, attachment.uri);
			nameView.setTag(R.id.tag_second, attachment.name);
			nameView.setClickable(true);
			nameView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = (Uri)v.getTag(R.id.tag_first);
					String name = (String)v.getTag(R.id.tag_second);
					
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(android.content.Intent.ACTION_VIEW);
					String type = Utils.getMIMEType(name);
					intent.setDataAndType(uri, type);
					startActivity(intent);				
				}
			});
			// The delete button holds its own row view, so one tap removes exactly that
			// attachment; since attachments live only in this container, that also drops it from
			// saving and sending.
			delete.setTag(view);
			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mShowAttachView.removeView((View)v.getTag());
				}
			});
			// addUris, sendService and hasChange rely on every child of the container carrying an
			// Attachment tag.
			view.setTag(attachment);
			mShowAttachView.addView(view);
		}else{
			showToast(this, R.string.outsize);
		}
	}
	
	public void showToast(Context context, int id) {
		Toast.makeText(context, context.getResources().getString(id), Toast.LENGTH_SHORT)
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelled pickers or results without data are ignored.
		if (resultCode == Activity.RESULT_OK && data != null) {
			switch (requestCode) {
			case ACTIVITY_REQUEST_PICK_ATTACHMENT:
				if (data.getData() != null) {
					addAttachment(data.getData());
				}
				break;
			// 从联系人挑取的邮件地址
			case CONTACT_PICKER_TO:
			case CONTACT_PICKER_CC:
			case CONTACT_PICKER_BCC:
				ContactItem c = mContacts.extractInfoFromContactPickerIntent(data);
				if (c == null) {
					Toast.makeText(this, getString(R.string.error_contact_address_not_found),
							Toast.LENGTH_LONG).show();
					return;
				}
				// A contact with more than one address opens EmailAddressList to choose one,
				// carrying the request code through the "2" variant. A single address is added
				// directly to To or Cc.
				if (c.emailAddresses.size() > 1) {
					Intent i = new Intent(this, EmailAddressList.class);
					i.putExtra("contact", c);
					if (requestCode == CONTACT_PICKER_TO) {
						startActivityForResult(i, CONTACT_PICKER_TO2);
					} else if (requestCode == CONTACT_PICKER_CC) {
						startActivityForResult(i, CONTACT_PICKER_CC2);
					} else if (requestCode == CONTACT_PICKER_BCC) {
						startActivityForResult(i, CONTACT_PICKER_BCC2);
					}
				} else {
					String email = c.emailAddresses.get(0);
					if (requestCode == CONTACT_PICKER_TO) {
						addAddress(mEditReceiverView, new Address(email, ""));
					} else if (requestCode == CONTACT_PICKER_CC) {
						addAddress(mEditCcView, new Address(email, ""));
					}
				}
				break;
				
			// 挑取邮件地址活动的返回
			case CONTACT_PICKER_TO2:
			case CONTACT_PICKER_CC2:
			case CONTACT_PICKER_BCC2:
				String emailAddr = data.getStringExtra("emailAddress");
				if (requestCode == CONTACT_PICKER_TO2) {
					addAddress(mEditReceiverView, new Address(emailAddr, ""));
				} else if (requestCode == CONTACT_PICKER_CC2) {
					addAddress(mEditCcView, new Address(emailAddr, ""));
				}
				break;
			}
		}
	}
	
	/**
	 * Appends the address's string form and "; ", the same separator the tokenizer uses.
	 */
	private void addAddress(MultiAutoCompleteTextView view, Address address) {
		view.append(address + "; ");
	}

	
	/**
	 * Carries the attachment to the send service; only name, contentType, size and uri are written
	 * to the parcel, so mMimeType, mLocation and mEncoding are lost in transit.
	 */
	public static class Attachment implements Parcelable {

		public Uri uri;
		public String name;
		public String contentType;
		public long size;
		public String mMimeType;
		public String mLocation;
		public String mEncoding;

		private static final long serialVersionUID = 3642382876618963734L;

		public Attachment() {
		}

		public Attachment(String name, String contentType, long size, Uri uri) {
			super();
			this.name = name;
			this.contentType = contentType;
			this.size = size;
			this.uri = uri;
		}

		/**
		 * Reads the four strings in the order writeToParcel wrote them; the size travels as
		 * decimal text and is parsed back with Long.parseLong.
		 */
		public Attachment(Parcel in) {
			String[] data = new String[4];
			in.readStringArray(data);
			this.name = data[0];
			this.contentType = data[1];
			this.size = Long.parseLong(data[2]);
			this.uri = Uri.parse(data[3]);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeStringArray(new String[] { this.name, this.contentType,
					Long.valueOf(this.size).toString(), this.uri.toString(), });
		}

		public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
			public Attachment createFromParcel(Parcel in) {
				return new Attachment(in);
			}

			public Attachment[] newArray(int size) {
				return new Attachment[size];
			}
		};

	}
	
	/**
	 * getMimeTypeByExtension from filename
	 * 
	 * @param fileName
	 *            filename
	 * @return mimetype
	 */
	public static String getMimeTypeByExtension(String fileName) {
		// Takes the text after the last dot in lower case, so "Photo.JPG" looks up "jpg" in the
		// platform MimeTypeMap. An unknown type or a plain octet-stream answer triggers a search
		// of MimeUtility's extension table; with no match, or no dot at all, the result is
		// application/octet-stream.
		String type = null;
		String extension = null;
		if (fileName != null) {
			int dotPos = fileName.lastIndexOf('.');
			if (0 <= dotPos) {
				extension = fileName.substring(dotPos + 1).toLowerCase();
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			}
		}
		if (type == null || DEFAULT_ATTACHMENT_MIME_TYPE.equalsIgnoreCase(type)) {
			// could not identify the file, treat it as binary data
			type = DEFAULT_ATTACHMENT_MIME_TYPE;
			if (extension != null) {
				for (String[] contentTypeMapEntry : MimeUtility.MIME_TYPE_BY_EXTENSION_MAP) {
					if (contentTypeMapEntry[0].equals(extension)) {
						type = contentTypeMapEntry[1];
						break;
					}
				}
			}
		}
		return type;
	}
	
    /**
     * Collects the Uris of the listed attachments into {@link #uris}, each followed by ';'.
     * */
    private void addUris(){
        // The builder is cleared first, so repeated saves do not duplicate entries.
        uris.delete(0, uris.length());
        int count = mShowAttachView.getChildCount();
        for(int i = 0; i < count; i++){
            Attachment attachment = (Attachment) mShowAttachView.getChildAt(i).getTag();
            uris.append(attachment.uri.toString() + ";");
        }
    }
    
    private String removeOwnAddress(String adds){
    	if(adds==null)
    		adds = "";
    	else {
    		String add = "";
    		Account account = queryDefaultAccount();
    		if(adds.contains(";")){
    			StringBuilder sb = new StringBuilder();
    			String[] ss = adds.split(";");
    			for(int i = 0; i < ss.length; i++){
    				if(!ss[i].contains(account.user_name)){
    					sb.append(ss[i]+";");
    				}
    			}
    			if(sb!=null && sb.length()>0)
    				adds = sb.toString();
    			else
    				adds = "";
    		}else{
    			if(!adds.contains(account.user_name))
    				add = adds;
    			adds = add;
    		}
		}
    	return adds;
    }
    
    
    
	/**
	 * Runs sendMail off the main thread with the spinner shown; if it throws, the form is saved
	 * again unless a draft is being edited, and onPostExecute shows a toast and finishes.
	 */
	public class SendTask extends AsyncTask<Object, String, String> {

		@Override
		protected String doInBackground(Object... params) {
			String result = "fail";
			Account account = (Account) params[0];
			try {
				sendMail(account);
			} catch (Exception e) {
				e.printStackTrace();
				addUris();
				if(flag!=4)
					saveMail(account, 2);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String returnString) {
			
			// The spinner is dismissed only while the activity is still running.
			if (!isFinishing() && mSpinner != null) {
				mSpinner.dismiss();
			}
			try {
				if (returnString.equals("success")) {
					showToast(R.string.sendsuccess);
				} else {
					showToast(R.string.sendfail);
				}
				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			if (mSpinner != null) {
				
				mSpinner.show();
			}
		}
	}
	
    public static class SemicolonTokenizer implements
			MultiAutoCompleteTextView.Tokenizer {
		/**
		 * Walks back to just after the previous ';' and skips the spaces after it: in "a@x; bo"
		 * with the cursor at the end, the token starts at "b".
		 */
		public int findTokenStart(CharSequence text, int cursor) {
			int i = cursor;

			while (i > 0 && text.charAt(i - 1) != ';') {
				i--;
			}
			while (i < cursor && text.charAt(i) == ' ') {
				i++;
			}

			return i;
		}

		/**
		 * A token ends at the next ';' at or after the cursor, or at the end of the text.
		 */
		public int findTokenEnd(CharSequence text, int cursor) {
			int i = cursor;
			int len = text.length();

			while (i < len) {
				if (text.charAt(i) == ';') {
					return i;
				} else {
					i++;
				}
			}

			return len;
		}

		/**
		 * Text already ending in ';' (trailing spaces ignored) is returned as it is; otherwise ";
		 * " is appended, and spans are copied onto the new text so that styled suggestions keep
		 * their formatting.
		 */
		public CharSequence terminateToken(CharSequence text) {
			int i = text.length();

			while (i > 0 && text.charAt(i - 1) == ' ') {
				i--;
			}

			if (i > 0 && text.charAt(i - 1) == ';') {
				return text;
			} else {
				if (text instanceof Spanned) {
					SpannableString sp = new SpannableString(text + "; ");
					TextUtils.copySpansFrom((Spanned) text, 0,
							text.length(), Object.class, sp, 0);
					return sp;
				} else {
					return text + "; ";
				}
			}
		}
	}

	/**
	 * Loads the colors and drawables of the given theme package and applies them.
	 */
	private boolean updateThemeImage(String packageName) {

		// The app's own package uses its built-in resources with a null theme bean. Any other
		// package loads a theme bean, parsed once and cached in ThemeBeanManager. Its XML name is
		// "theme_" plus the part of the package after the app's package and a dot, so a ".blue"
		// suffix gives theme_blue.xml.
		if (packageName.equals("com.prinotix.tools.finalmail")) {
			initResources();
			setFrameTheme(null, packageName);
		} else {
			EmailThemeBean emailThemeBean = ThemeBeanManager.getInstance()
					.getWidgetAttr(packageName);
			try {
				// parse the theme xml once and cache the bean
				if (emailThemeBean == null && !"".equals(packageName)) {

					String theme = packageName.substring("com.prinotix.tools.finalmail."
							.length());
					String themeXml = "theme_"
							+ theme + ".xml";

					InputStream inputStream = XmlParserFactory
							.createInputStream(this, packageName, themeXml);
					EmailThemeAnalysis themeAnalysis = new EmailThemeAnalysis();
					Analysis.parser(themeAnalysis, inputStream);
					emailThemeBean = themeAnalysis.emailThemeBean;
					ThemeBeanManager.getInstance().setWidgetAttr(packageName,
							emailThemeBean);
				}
				// Colors and drawables are taken from the theme only when the package is installed
				// and the bean exists; the title color uses the subject color entry as well.
				Resources resTheme = getGoWidgetResources(packageName);
				if (resTheme != null && emailThemeBean != null) {
					mSubjectColorId = Color
							.parseColor(emailThemeBean.mSubjectColorId);
					mFromColorId = Color
							.parseColor(emailThemeBean.mFromColorId);
					mTitleColorId = Color
							.parseColor(emailThemeBean.mSubjectColorId);
					mListSelector = getThemeDrawable(resTheme,
							emailThemeBean.mListSelecter, packageName);
					mMainTop = getThemeDrawable(resTheme,
							emailThemeBean.mMainTop, packageName);
					
					mContentColor = Color.parseColor(emailThemeBean.mContentColor);
					mDulPreDrawable = getThemeDrawable(resTheme, 
							emailThemeBean.mDulPre, packageName);
					mAddAttDrawable = getThemeDrawable(resTheme, 
							emailThemeBean.mAddAttDrawable, packageName);
					mSendMailDrawable = getThemeDrawable(resTheme, 
							emailThemeBean.mSendMailDrawable, packageName);
					mAddContactDrawable = getThemeDrawable(resTheme, 
							emailThemeBean.mAddContactDrawable, packageName);
					mAttachmentSignDrawable = getThemeDrawable(resTheme, emailThemeBean.mAttachmentSignDrawable, packageName);
					mAttachmentBgDrawable = getThemeDrawable(resTheme,emailThemeBean.mAttachmentBgDrawable, packageName);
					mAttachmentDeleteDrawable = getThemeDrawable(resTheme, emailThemeBean.mAttachmentDeleteDrawable, packageName);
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
		}
		return true;
	}	

	/**
	 * Looks up a drawable by name in the theme package; null if it is "none" or missing.
	 */
	public Drawable getThemeDrawable(Resources resources, String drawable,
			String packageName) {
		// Returns null when there are no resources, when the name is "none" or when the package
		// has no drawable by that name.
		Drawable d = null;
		if (resources != null) {
			if (!drawable.equals("none")) {
				int drawableId = resources.getIdentifier(drawable, "drawable",
						packageName);
				if (drawableId != 0) {
					d = resources.getDrawable(drawableId);
				}
			}
		}
		return d;
	}

	/**
	 * Returns the resources of the given theme package, or null if it is not installed.
	 */
	private Resources getGoWidgetResources(String themePackage) {
		// Returns null, after logging, when the package is not installed; callers treat null as
		// having no theme.
		Resources themeResources = null;
		if (themePackage != null) {
			try {
				themeResources = this.getPackageManager()
						.getResourcesForApplication(themePackage);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}
		return themeResources;
	}
	
	/**
	 * Fills every color and drawable field from the app's own resources; setFrameTheme reads these
	 * fields in both of its branches.
	 */
	private void initResources() {
		Resources res = getResources();
		mListSelector = res.getDrawable(R.drawable.list_selector);

		mSubjectColorId = res.getColor(R.color.main_subject);
		mFromColorId = res.getColor(R.color.edit_mail_input_color);
		mTitleColorId = res.getColor(R.color.main_top_text);
		mMainTop = res.getDrawable(R.drawable.menu_bg);
		
		mContentColor = res.getColor(R.color.content_bg);
		mDulPreDrawable = res.getDrawable(R.drawable.pre);
		mAddAttDrawable = res.getDrawable(R.drawable.add_attachment_selector);
		mSendMailDrawable = res.getDrawable(R.drawable.send_selector);
		mAddContactDrawable = res.getDrawable(R.drawable.addtos_selector);
		mAttachmentSignDrawable = res.getDrawable(R.drawable.ic_email_attachment);
		mAttachmentBgDrawable = res.getDrawable(R.drawable.text_box);
		mAttachmentDeleteDrawable = res.getDrawable(R.drawable.btn_dialog);
	}

	/**
	 * Drops the references to the theme drawables.
	 * */
	private void releaseResources(){
		// Called from onDestroy to drop the drawable references; the colors are plain ints and are
		// left as they are.
		mListSelector = null;
		mMainTop = null;
		
		mDulPreDrawable = null;
		mAddAttDrawable = null;
		mSendMailDrawable = null;
		mAddContactDrawable = null;
		mAttachmentSignDrawable = null;
		mAttachmentBgDrawable = null;
		mAttachmentDeleteDrawable = null;
	}
	
	/**
	 * With a bean, the button backgrounds come from the theme package; without one, they come from
	 * the app's drawables, and the input area gets a fixed translucent gray. Below JELLY_BEAN the
	 * older setBackgroundDrawable is used, because setBackground only exists from that API level.
	 */
	private void setFrameTheme(EmailThemeBean emailThemeBean, String packageName) {
		if (emailThemeBean != null) {
			Resources resTheme = getGoWidgetResources(packageName);
			
			if (Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN) {
				mBackSelectorLayout.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, packageName));
				mAddAttButton.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, packageName));
				mSendButton.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, packageName));
				mAddTosButton.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mAddContactDrawable, packageName));
				mAddCcsButton.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mAddContactDrawable, packageName));
			}else {
				mBackSelectorLayout.setBackground(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, packageName));
				mAddAttButton.setBackground(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, packageName));
				mSendButton.setBackground(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, packageName));
				mAddTosButton.setBackground(getThemeDrawable(resTheme, emailThemeBean.mAddContactDrawable, packageName));
				mAddCcsButton.setBackground(getThemeDrawable(resTheme, emailThemeBean.mAddContactDrawable, packageName));
			}
			mMailInputLayout.setBackgroundColor(mContentColor);
		}else {
		    if (Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN) {
	            mBackSelectorLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
	            mAddAttButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
	            mSendButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
	            mAddTosButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.addtos_selector));
	            mAddCcsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.addtos_selector));
            }else {
                mBackSelectorLayout.setBackground(getResources().getDrawable(R.drawable.list_selector));
                mAddAttButton.setBackground(getResources().getDrawable(R.drawable.list_selector));
                mSendButton.setBackground(getResources().getDrawable(R.drawable.list_selector));
                mAddTosButton.setBackground(getResources().getDrawable(R.drawable.addtos_selector));
                mAddCcsButton.setBackground(getResources().getDrawable(R.drawable.addtos_selector));
            }
			mMailInputLayout.setBackgroundColor(Color.parseColor("#45bcbcbc"));
		}
		// These views take the shared drawable and color fields, so initResources or a theme load
		// must have set them before this method runs.
		if (Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN) {
			mTopTitleLayout.setBackgroundDrawable(mMainTop);
			mBackImageView.setBackgroundDrawable(mDulPreDrawable);
			mAddAttImageView.setBackgroundDrawable(mAddAttDrawable);
			mSendImageView.setBackgroundDrawable(mSendMailDrawable);
		}else {
		    mTopTitleLayout.setBackground(mMainTop);
            mBackImageView.setBackground(mDulPreDrawable);
            mAddAttImageView.setBackground(mAddAttDrawable);
            mSendImageView.setBackground(mSendMailDrawable);
        }
		mParentLayout.setBackgroundColor(mContentColor);
		mBackTextView.setTextColor(mTitleColorId);
		mEditReceiverView.setTextColor(mFromColorId);
		mEditCcView.setTextColor(mFromColorId);
		mEditTitleView.setTextColor(mSubjectColorId);
		mSignatureEdit.setTextColor(mSubjectColorId);
		mEditContentView.setTextColor(mFromColorId);
		mWebView.setBackgroundColor(mContentColor);
		mChooseSourceTextView.setTextColor(mFromColorId);
	}
	
}
