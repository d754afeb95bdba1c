/*
 * Runs the main mailbox screen: it shows one account's messages for the current folder inside a
 * sliding-menu activity and reacts to broadcasts about syncing, sending, account changes and
 * themes. onCreate builds the views and starts CheckLoginTask, which either sends the user to
 * account creation or reveals the pull-to-refresh list through showLogin. Message lists arrive
 * through the public updateListView, which stores them in mAdapterList, sorts them by the key and
 * direction kept in preferences and redraws MessageAdapter; FolderAdapter lists the account's
 * mailboxes in the menu and asks FinalEmailHandler to switch folders. A selection mode (mIsDulView
 * with selectIds and selectReadIds) swaps the bottom bar for delete and mark-read actions. Colors
 * and drawables are loaded by updateThemeImage, either from built-in resources or from an
 * installed theme package, and setFrameTheme pushes them onto the views; mSelfHandler serialises
 * banner, ad, exit and menu work by message code.
 */
package com.prinotix.tools.finalmail.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.extras.SoundPullEventListener;
import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.framework.AccountMenuFragment;
import com.prinotix.tools.finalmail.framework.SlidingBaseActivity;
import com.prinotix.tools.finalmail.globaltheme.WidgetThemeManageActivity;
import com.prinotix.tools.finalmail.handler.FinalEmailHandler;
import com.prinotix.tools.finalmail.model.Account;
import com.prinotix.tools.finalmail.model.Mailbox;
import com.prinotix.tools.finalmail.model.MessageItem;
import com.prinotix.tools.finalmail.model.Model;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.services.ExchangeSendService;
import com.prinotix.tools.finalmail.services.SendTextService;
import com.prinotix.tools.finalmail.theme.Analysis;
import com.prinotix.tools.finalmail.theme.EmailThemeAnalysis;
import com.prinotix.tools.finalmail.theme.EmailThemeBean;
import com.prinotix.tools.finalmail.theme.ThemeBeanManager;
import com.prinotix.tools.finalmail.theme.XmlParserFactory;
import com.prinotix.tools.finalmail.utils.Constants;
import com.prinotix.tools.finalmail.utils.EmailUtils;
import com.prinotix.tools.finalmail.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EmailMainActivity extends SlidingBaseActivity implements OnClickListener, OnLongClickListener,
		AnimationListener {

	/**
	 * Ad unit id given to mInterstitialAd in initView; the banner mAdView is only loaded here, not
	 * assigned a unit in this class.
	 */
	private static final String ADMOD_FULL_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	private TextView mSortButton;

	private TextView mSortDate;
	private TextView mSortSubject;
	private TextView mSortSender;
	private TextView mSortRead;
	private TextView mSortAttachment;
	/**
	 * Active sort key, one of the Constants.SORT_*_VALUE codes; sortList rereads it from the
	 * SORT_USING preference on every call, so the preference and not this field is the source of
	 * truth.
	 */
	private int mSortUsing;
	private LinearLayout mSortLayout;

	private ListView mFolderListView;
	private LinearLayout changeAccountLayout;
	private LinearLayout mAccountLayout;

	/**
	 * The pull list is the one switchPullView installs as mListView; mNoPullListView is hidden and
	 * stripped of its adapter and listeners there, so mListView always refers to the pull list's
	 * inner ListView once set.
	 */
	private PullToRefreshListView mPullListView;
	private ListView mNoPullListView;
	private ListView mListView;

	private TextView mRefreshButton;
	private TextView mSelectAllButton;
	private ProgressBar mLoadingBar;
	private View mListFootView;
	private TextView moreTextView;
	private View loadingView;
	private TextView loadTextView;
	private TextView emailLogView;

	private View mLayoutAd;
	private AdView mAdView;
	private ImageView mCancelAdView;

	/**
	 * Folder type currently shown (for example Model.INBOX or Model.DRAFTS); updateListView sets
	 * it and it decides the name column, the highlighted folder, what a row click opens and how
	 * "load more" fetches.
	 */
	private int showType;
	private MessageAdapter mAdapter;
	private FolderAdapter mFolderAdapter;

	/**
	 * Ids of rows checked in selection mode; selectReadIds holds the subset that was unread when
	 * checked, which is all the mark-read action sends. Both are emptied on entering or leaving
	 * selection mode and after delete or read results arrive.
	 */
	private ArrayList<Integer> selectIds = new ArrayList<Integer>();
	private ArrayList<Integer> selectReadIds = new ArrayList<Integer>();
	/**
	 * Backing list of MessageAdapter; updateListView replaces the reference with the list it is
	 * given and sorts that list in place.
	 */
	private List<MessageItem> mAdapterList;
	private List<Mailbox> mFolderList;
	private Context mContext;
	private String accountName;

	//顶部广播显示
	private Animation mTopOut, mTopIn, mTopSendingIn;
	private View mNoteView;
	private Button retryButton;
	private Button cancelButton;
	/**
	 * Handlers for the banner's retry and cancel buttons; RetryListener resends using the fields
	 * filled by the last SEND_FAIL broadcast.
	 */
	private RetryListener mRetryListener;
	private CancelListener mCancelListener;

	/**
	 * Cancelled and released in onDestroy; the end of mRightOut clears mIsSwitching in
	 * onAnimationEnd.
	 */
	private AnimationSet mLeftIn;
	private AnimationSet mRightIn;
	private AnimationSet mLeftOut;
	private AnimationSet mRightOut;
	private boolean mIsSwitching = false;

	/**
	 * Checked before the interstitial request in mSelfHandler; the background thread in initView
	 * writes it.
	 */
	private boolean mIsPaid = false;
	private LinearLayout mMainLayout;
	private LinearLayout mFrameMenu;
	private TextView mFrameTitle;
	private LinearLayout mSettingLayout;
	private LinearLayout mRateLayout;
	private LinearLayout mFeedBackLayout;
	private LinearLayout mAboutLayout;
	private LinearLayout mBottomBarLayout;

	private FrameLayout mAPP2SDLayout;
	private TextView mPluginA2sdView;
	private FrameLayout mDownFKLayout;
	private TextView mPluginFkView;
	private FrameLayout mSwitchLayout;
	private TextView mPluginSwitchView;

	private ImageView mSettingIcon;
	private ImageView mRateIcon;
	private ImageView mFeedBackIcon;
	private ImageView mAboutIcon;

	private TextView mAccountTextView;
	private TextView mMenuTextView;
	private TextView mPluginTextView;

	private ImageView mDividerView;
	private TextView mWriteMailButton;
	private FrameLayout mAllContent;
	private View mWidgetContent;
	private LinearLayout mWidgetTitle;
	private View mEmptyTipView;
	private LinearLayout mTopView;
	private LinearLayout mMenuIconLayout;
	private ImageView mMenuStyle1;
	private ImageView mMenuStyle2;
	private ImageView mEmpty;
	private TextView mEmptyTip1;
	private TextView mEmptyTip2;

	private FrameLayout mThemeLayout;
	private ImageView mThemeView;
	private ImageView mThemeViewPoint;
	private ImageView mMenuFlag;

	/**
	 * Data of the last failed send, copied from the SEND_FAIL broadcast and put back into a bundle
	 * by RetryListener; mailType "exchange" picks the Exchange send service.
	 */
	private String ccs;
	private String tos;
	private String title;
	private String content;
	private String mailType;

	private Account account;
	private String mUid;
	private ArrayList<CreateMailActivity.Attachment> attList = new ArrayList<CreateMailActivity.Attachment>();
	private int sendFlag;

	/**
	 * Snapshot of the account label taken in updateListView before a new account name overwrites
	 * it.
	 */
	private String mCurrentAccountName;
	/**
	 * emailAccount is the user name passed to every update service start; email_protocol is the
	 * receive protocol, where "exchange" selects the Exchange update service instead of the
	 * generic one.
	 */
	private String emailAccount;
	private String email_protocol;
	/**
	 * True between a REFRESH_START progress broadcast and the matching end, or while a switched-to
	 * account is listed as loading; it picks spinner versus refresh button and footer spinner
	 * versus "more" text.
	 */
	private boolean isLoadingData;

	/**
	 * Message ids in the order shown after the last sort, handed with a clicked id to the detail
	 * screen.
	 */
	private int[] indexArray;
	private boolean mIsFirstShow = true;
	/**
	 * One-shot guard so the interstitial is requested at most once per activity: set in initView
	 * and cleared by whichever of onAdLoaded or the isRequestInterstitialAd message requests
	 * first.
	 */
	private boolean mIsRequestInterstitialAd;
	/**
	 * True while selection mode is on; row clicks then toggle checks instead of opening mail, the
	 * footer is removed and pull-to-refresh is disabled.
	 */
	private boolean mIsDulView;
	/**
	 * When true the pull header sits at position 0 of mListView, so click handlers subtract one
	 * from the position and "scroll to top" targets position 1.
	 */
	private boolean isPullEffect = true;
	private boolean mIsFirst = true;
	private LinearLayout mBottomViewParent;
	private LinearLayout mBottomView;
	private LinearLayout mDulTitleView;
	private TextView mDulBack;
	private ImageView mDulDelete;
	private ImageView mDulRead;
	private TextView mDulMailShow;
	private ImageView mDulDividerView;
	private SharedPreferences mPreferences;
	/**
	 * showPopupWindow and showPopupText only act while this is true; the end of mTopOut sets it
	 * true again.
	 */
	private boolean mIsHide = true;
	/**
	 * Message code for mSelfHandler that starts the banner's slide-out.
	 */
	private static final int hideNote = 0;
	private boolean mSwitchAccount = true;
	private static boolean mIsFirstToast = true;
	private InterstitialAd mInterstitialAd;

	/**
	 * Theme drawables and colors: initResources fills them from built-in resources,
	 * updateThemeImage from a theme package, setFrameTheme and the adapters apply them, and
	 * setDrawableEmpty drops them in onDestroy.
	 */
	private Drawable mMessageSelectorDrawable;
	private Drawable mMessageUnSelectorDrawable;
	private Drawable mReadStateDrawable;
	private Drawable mUnreadStateDrawable;
	private Drawable mFromIcon;
	private Drawable mAttachmentIcon;
	private Drawable mListSelector;
	private Drawable mFrameBgDrawable;
	private Drawable mFrameTitleBg;

	private Drawable mSettingDrawable;
	private Drawable mRateDrawable;
	private Drawable mFeedbackDrawable;
	private Drawable mAboutDrawable;
	private Drawable mListDivide;
	private Drawable mListTitle;
	private Drawable mFrameBottomBarBg;
	private Drawable mFrameAccountIconDrawable;
	private Drawable mFrameFoldIconDrawable;
	private Drawable mFrameMenuDomDrawable;
	private Drawable mMainTop;
	private Drawable mMainBottom;
	private Drawable mMenuStyle;
	private Drawable mThemeImageDrawable;
	private Drawable mFoldListSelector;
	private Drawable mFoldListDownDrawable;
	private Drawable mFoldListDefaultDrawable;
	private Drawable mPtListDivider;
	private Drawable mEmptyDrawable;
	private Drawable mPopupBg;
	//DUL
	private Drawable mBottomSort;
	private Drawable mBottomRefresh;
	private Drawable mBottomSelectAll;
	private Drawable mBottomAddnew;

	private Drawable mDulPre;
	private Drawable mDulDivider;
	private Drawable mDulDeleteDrawable;

	private Drawable mDulReadDrawable;

	private int mSubjectColorId;
	private int mTimeColorId;
	private int mFromColorId;
	private int mAddmoreColorId;
	private int mFrameBg;
	private int mFrameTitleTextColor;
	private int mTagTextColor;
	private int mPluginTextColor;
	private int mContentColor;
	private int mEmptyTipColor1;
	private int mEmptyTipColor2;

	private int mDulTextColor;
	private int mSortTextColor;
	/**
	 * Direction per sort key: 0 sorts "DESC" in sortList and any other value "ASC"; each tap on
	 * that key flips and persists it.
	 */
	private int mSortDateValue;
	private int mSortSubjectValue;
	private int mSortSenderValue;
	private int mSortReadValue;
	private int mSortAttachmentValue;

	private ImageView mFKNewView;
	private boolean mIsStartTimer = false;
	private LinearLayout mTopIntroduceSwitchLayout;
	public EmailMainActivity() {
		super("");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_main);
		mContext = this;
		// onPostExecute of this task is posted to the main thread and cannot run until onCreate
		// returns, so initView below has set every view that showLogin touches.
		new CheckLoginTask().execute();
		setBehindContentView(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new AccountMenuFragment()).commit();
		getSlidingMenu().setMode(0);
		getSlidingMenu().setTouchModeAbove(1);

		// The adapter and its list exist before initView so switchPullView and footer handling can
		// attach them.
		mAdapterList = new ArrayList<MessageItem>();
		mAdapter = new MessageAdapter();

		// FinalEmailHandler is started here and released in onDestroy; this class asks it for the
		// current show type, to reset it to the inbox, to change folder and to load more local
		// data.
		mHandler = new FinalEmailHandler(mContext, this);
		mHandler.onStart();
		mRetryListener = new RetryListener();
		mCancelListener = new CancelListener();
		initView();
		// The interstitial request and the first-run rating counter run one second after creation
		// through the isRequestInterstitialAd message.
		mSelfHandler.sendEmptyMessageDelayed(isRequestInterstitialAd, 1000);
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("android.final.email.refresh");
		mIntentFilter.addAction("CHANGE_ACCOUNT_ACTION");
		mIntentFilter.addAction("CLOSE_ACCOUNT_ACTION_ONLY");
		mIntentFilter.addAction("com.prinotix.tools.finalemail.constants.ACTION_GOWIDGET_THEME_CHANGED");
		// Registering with Constants.BROADCAST_PERMISSION means only senders holding that
		// permission reach mRefreshReceiver; onDestroy unregisters it.
		mContext.registerReceiver(mRefreshReceiver, mIntentFilter, Constants.BROADCAST_PERMISSION, null);
	}

	protected void initView() {
		mMainLayout = (LinearLayout) findViewById(R.id.main_layout);
		mFrameMenu = (LinearLayout) findViewById(R.id.menu_frame_layout);
		mFrameTitle = (TextView) findViewById(R.id.slide_title);
		mSettingLayout = (LinearLayout) findViewById(R.id.menu_setup_item);
		mSettingIcon = (ImageView) findViewById(R.id.setting_icon);

		mRateLayout = (LinearLayout) findViewById(R.id.menu_rate_item);
		mRateIcon = (ImageView) findViewById(R.id.rate_icon);
		mFeedBackLayout = (LinearLayout) findViewById(R.id.menu_feedback_item);
		mFeedBackIcon = (ImageView) findViewById(R.id.feedback_icon);
		mAboutLayout = (LinearLayout) findViewById(R.id.menu_about_item);
		mAboutIcon = (ImageView) findViewById(R.id.about_icon);
		mDividerView = (ImageView) findViewById(R.id.list_divider);
		mAccountTextView = (TextView) findViewById(R.id.account_title);
		mMenuTextView = (TextView) findViewById(R.id.menu_title);
		mPluginTextView = (TextView) findViewById(R.id.plugin_title);
		mAccountLayout = (LinearLayout) findViewById(R.id.menu_frame);
		mBottomBarLayout = (LinearLayout) findViewById(R.id.frame_bottombar_layout);

		mAPP2SDLayout = (FrameLayout) findViewById(R.id.flag_layout);
		mPluginA2sdView = (TextView) findViewById(R.id.plugin_a2sd);
		mAPP2SDLayout.setOnClickListener(this);

		mSwitchLayout = (FrameLayout) findViewById(R.id.switch_layout);
		mPluginSwitchView = (TextView) findViewById(R.id.plugin_switch);
		mSwitchLayout.setOnClickListener(this);

		mDownFKLayout = (FrameLayout) findViewById(R.id.finalkiller_layout);
		mPluginFkView = (TextView) findViewById(R.id.plugin_fk);
		mDownFKLayout.setOnClickListener(this);

		mSettingLayout.setOnClickListener(this);
		mRateLayout.setOnClickListener(this);
		mFeedBackLayout.setOnClickListener(this);
		mAboutLayout.setOnClickListener(this);

		mAllContent = (FrameLayout) findViewById(R.id.all_content);
		mWidgetContent = findViewById(R.id.widget_content);
		mEmptyTipView = findViewById(R.id.empty_tip_frame);
		mTopView = (LinearLayout) findViewById(R.id.top_view);
		mMenuIconLayout = (LinearLayout) findViewById(R.id.menu_icon_layout);
		mMenuStyle1 = (ImageView) findViewById(R.id.menu_style_1);
		mMenuStyle2 = (ImageView) findViewById(R.id.menu_style_2);
		mEmpty = (ImageView) findViewById(R.id.empty_box);
		mEmptyTip1 = (TextView) findViewById(R.id.tip_empty);
		mEmptyTip2 = (TextView) findViewById(R.id.tip_refresh);

		mThemeLayout = (FrameLayout) findViewById(R.id.theme_layout);
		mThemeView = (ImageView) findViewById(R.id.theme_change);
		mThemeLayout.setOnClickListener(this);

		mWidgetTitle = (LinearLayout) findViewById(R.id.widget_title);
		mWidgetTitle.setOnLongClickListener(this);
		mWidgetTitle.setOnClickListener(this);
		mBottomViewParent = (LinearLayout) findViewById(R.id.bottom_view);
		mBottomView = (LinearLayout) findViewById(R.id.bottom_function);

		mDulTitleView = (LinearLayout) findViewById(R.id.dul_title_view);
		mDulBack = (TextView) findViewById(R.id.dul_back);
		mDulDelete = (ImageView) findViewById(R.id.dul_delete);
		mDulRead = (ImageView) findViewById(R.id.dul_read);
		mDulMailShow = (TextView) findViewById(R.id.dul_mail_show);
		mDulDividerView = (ImageView) findViewById(R.id.line4);

		mDulBack.setOnClickListener(this);
		mDulDelete.setOnClickListener(this);
		mDulDelete.setOnLongClickListener(this);
		mDulRead.setOnClickListener(this);
		mDulRead.setOnLongClickListener(this);

		// The theme entry is hidden for users Utils.isCnUser reports true for.
		if (Utils.isCnUser(mContext)) {
			mThemeLayout.setVisibility(View.GONE);
		} else {
			mThemeLayout.setVisibility(View.VISIBLE);
		}
		mPreferences = getSharedPreferences("sharePreferences_fmail", Context.MODE_PRIVATE);
		// Each "new" badge is backed by a preference that defaults to true; the badge stays
		// visible until the matching click handler writes false.
		boolean isThemeNew = mPreferences.getBoolean("FLAG_THEME_NEW_2", true);
		mThemeViewPoint = (ImageView) findViewById(R.id.theme_new_flag);
		if (isThemeNew) {
			mThemeViewPoint.setVisibility(View.VISIBLE);
		} else {
			mThemeViewPoint.setVisibility(View.GONE);
		}
		mMenuFlag = (ImageView) findViewById(R.id.menu_new_flag);
		boolean first_show = mPreferences.getBoolean("FIRST_SHOW_SHARE", true);
		if (first_show) {
			mMenuFlag.setVisibility(View.VISIBLE);
		}
		//FrameMenu
		boolean isFreePlugin = mPreferences.getBoolean("FLAG_UPDATE_MAIN_MENU_NEW_4", true);
		mFKNewView = (ImageView) findViewById(R.id.finalkiller_new_redpoint);
		if (isFreePlugin) {
			mFKNewView.setVisibility(View.VISIBLE);
		} else {
			mFKNewView.setVisibility(View.GONE);
		}

		changeAccountLayout = (LinearLayout) findViewById(R.id.change_accout_layout);
		changeAccountLayout.setOnClickListener(this);
		changeAccountLayout.setOnLongClickListener(this);
		mFolderList = new ArrayList<Mailbox>();
		mFolderListView = (ListView) findViewById(R.id.folder_list);
		mFolderAdapter = new FolderAdapter();
		mFolderListView.setAdapter(mFolderAdapter);
		mFolderListView.setOnItemClickListener(mFolderAdapter);
		emailLogView = (TextView) findViewById(R.id.email_log);
		mSortButton = (TextView) findViewById(R.id.mail_sort);
		mSortButton.setOnClickListener(this);
		mSortButton.setOnLongClickListener(this);
		mSortLayout = (LinearLayout) findViewById(R.id.sort_layout);
		mSortDate = (TextView) findViewById(R.id.sort_date);
		mSortDate.setOnClickListener(this);
		mSortSubject = (TextView) findViewById(R.id.sort_subjict);
		mSortSubject.setOnClickListener(this);
		mSortSender = (TextView) findViewById(R.id.sort_sender);
		mSortSender.setOnClickListener(this);
		mSortRead = (TextView) findViewById(R.id.sort_read);
		mSortRead.setOnClickListener(this);
		mSortAttachment = (TextView) findViewById(R.id.sort_attachments);
		mSortAttachment.setOnClickListener(this);
		// Sort state restored from preferences: the key defaults to date and every direction to 0,
		// which sortList treats as descending.
		mSortUsing = mPreferences.getInt("SORT_USING", Constants.SORT_DATE_VALUE);
		mSortDateValue = mPreferences.getInt("SORT_DATE", 0);
		mSortSubjectValue = mPreferences.getInt("SORT_SUBJECT", 0);
		mSortSenderValue = mPreferences.getInt("SORT_SENDER", 0);
		mSortReadValue = mPreferences.getInt("SORT_READ", 0);
		mSortAttachmentValue = mPreferences.getInt("SORT_ATTACHMENT", 0);
		mRefreshButton = (TextView) findViewById(R.id.main_refresh);
		mRefreshButton.setOnLongClickListener(this);
		mRefreshButton.setOnClickListener(this);
		mSelectAllButton = (TextView) findViewById(R.id.main_selectall);
		mSelectAllButton.setOnClickListener(this);
		mSelectAllButton.setOnClickListener(this);
		mWriteMailButton = (TextView) findViewById(R.id.main_addnew);
		mWriteMailButton.setOnLongClickListener(this);
		mWriteMailButton.setOnClickListener(this);
		mLoadingBar = (ProgressBar) findViewById(R.id.loadingbar);
		mPullListView = (PullToRefreshListView) findViewById(R.id.pull_list_view);
		// A pull starts the same update service the refresh button does, chosen by email_protocol;
		// the spinner stops when a progress broadcast ends and showProgressBar(false) calls
		// onRefreshComplete.
		mPullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if ("exchange".equals(email_protocol)) {
					Utils.startExchangeUpdateService(mContext, emailAccount);
				} else {
					Utils.startUpdateService(mContext, Constants.LOAD_REFRESH, emailAccount, showType);
				}
			}
		});
		mPullListView.setMode(Mode.PULL_FROM_START);
		mPullListView.setScrollingWhileRefreshingEnabled(true);
		ListView actualListView = mPullListView.getRefreshableView();
		// The pull sound is attached only when the global setting is on; a switch_pull_effect
		// broadcast later replaces or removes it through playSoundPullToFresh.
		boolean isPlayPull = mPreferences.getBoolean("global_setting_pullfresh_sound", true);
		if (isPlayPull) {
			SoundPullEventListener<ListView> soundListener = new SoundPullEventListener<ListView>(mContext);
			soundListener.addSoundEvent(State.RESET, R.raw.wireless);
			mPullListView.setOnPullEventListener(soundListener);
		}
		registerForContextMenu(actualListView);
		mNoPullListView = (ListView) findViewById(R.id.content_list_view);
		// Builds the single footer view that later code adds to or removes from mListView.
		addFooterView();
		
		mTopIntroduceSwitchLayout = (LinearLayout) findViewById(R.id.introduce_switch);
		mTopIntroduceSwitchLayout.setOnClickListener(this);
		// The top introduction strip shows until it is clicked once, which stores false for this
		// key.
		boolean isKillerShow = mPreferences.getBoolean("FLAG_UPDATE_MAIN_MENU_NEW_SHOW_KILLER", true);
		if (isKillerShow){
			mTopIntroduceSwitchLayout.setVisibility(View.VISIBLE);
		}else{
			mTopIntroduceSwitchLayout.setVisibility(View.GONE);
		}
		mNoteView = findViewById(R.id.note_frame);
		mNoteView.setVisibility(View.GONE);
		mTopOut = AnimationUtils.loadAnimation(this, R.anim.top_out);
		mTopIn = AnimationUtils.loadAnimation(this, R.anim.top_in);
		mTopSendingIn = AnimationUtils.loadAnimation(this, R.anim.top_in);
		// The buttons are looked up inside the banner and wired only when the layout contains
		// them.
		retryButton = (Button) mNoteView.findViewById(R.id.retry);
		cancelButton = (Button) mNoteView.findViewById(R.id.cancel);
		if (retryButton != null) {
			retryButton.setOnClickListener(mRetryListener);
		}
		if (cancelButton != null) {
			cancelButton.setOnClickListener(mCancelListener);
		}
		//下面广告显示
		mLayoutAd = findViewById(R.id.adLayout);
		mCancelAdView = (ImageView) findViewById(R.id.cancel_admobe_view);
		mCancelAdView.setOnClickListener(this);
		mAdView = (AdView) findViewById(R.id.adView);
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(ADMOD_FULL_ID);
		// Allows one interstitial load for this activity.
		mIsRequestInterstitialAd = true;
		// The chosen theme package defaults to the app's own package; an empty stored value falls
		// back to the built-in theme without touching the ad layout.
		String packageName = mPreferences.getString("using_theme_package",
				"com.prinotix.tools.finalmail");
		if (!TextUtils.isEmpty(packageName)) {
			updateThemeImage(packageName, false);
			// Banner ads are considered only for the default package and its ".night" variant; any
			// other theme package hides the ad layout.
			if ("com.prinotix.tools.finalmail".equals(packageName)
					|| "com.prinotix.tools.finalmail.night".equals(packageName)) {
				// The marker file check runs off the main thread. Without the file the banner is
				// requested through showAdmob after 500 ms; with it no banner is requested, and
				// the file is deleted while the FIRST_SHOW_SHARE flag is still set.
				new Thread(new Runnable() {

					@Override
					public void run() {
						File paidFile = new File(EmailUtils.createSaveFilePath()
								+ "stack_mail_paid.txt");
						if (!paidFile.exists()) {
							mIsPaid = false;
							mSelfHandler.sendEmptyMessageDelayed(showAdmob, 500);
						} else {
							mIsPaid = false;
							if (paidFile.exists() && first_show) {
								try {
									paidFile.delete();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				}).start();
			} else {
				mLayoutAd.setVisibility(View.GONE);
			}
		} else {
			updateThemeImage("com.prinotix.tools.finalmail", false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics tracking is started here and stopped in onStop so each visible period is
		// reported.
		EasyTracker.getInstance(mContext).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(mContext).activityStop(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Loads the banner; on its first successful load the layout is shown and, if still allowed,
	 * the interstitial is requested as well. A failed load hides the whole ad layout.
	 */
	private void showAdmobe() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mAdView.setEnabled(true);
				mAdView.setVisibility(View.VISIBLE);
				mLayoutAd.setVisibility(View.VISIBLE);
				if (mIsRequestInterstitialAd) {
					AdRequest adRequest = new AdRequest.Builder().build();
					mInterstitialAd.loadAd(adRequest);
					mIsRequestInterstitialAd = false;
				}
			}
			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
				mAdView.setVisibility(View.GONE);
				mLayoutAd.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Counts exits in ENTER_COUNT_INTERSTITIALAD_FULLAD and shows the interstitial on every third.
	 * Example: stored 2 becomes 3; if the ad is loaded it is shown and the count resets to 0,
	 * otherwise 2 is stored so the next exit tries again. Every branch ends in super.finish.
	 */
	@Override
	public void finish() {
		int enterCount = mPreferences.getInt("ENTER_COUNT_INTERSTITIALAD_FULLAD", 0);
		SharedPreferences.Editor edit = mPreferences.edit();
		enterCount++;
		if (enterCount == 3) {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
				edit.putInt("ENTER_COUNT_INTERSTITIALAD_FULLAD", 0);
				edit.commit();
				super.finish();
			} else {
				edit.putInt("ENTER_COUNT_INTERSTITIALAD_FULLAD", 2);
				edit.commit();
				super.finish();
			}
		} else {
			edit.putInt("ENTER_COUNT_INTERSTITIALAD_FULLAD", enterCount);
			edit.commit();
			super.finish();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Animation.cancel exists only from API level 8, so on older platforms the call raises
		// NoSuchMethodError, which is caught here.
		try {
			if (mLeftIn != null) {
				mLeftIn.cancel();
				mLeftIn = null;
			}
			if (mRightIn != null) {
				mRightIn.cancel();
				mRightIn = null;
			}
			if (mLeftOut != null) {
				mLeftOut.cancel();
				mLeftOut = null;
			}
			if (mRightOut != null) {
				mRightOut.cancel();
				mRightOut = null;
			}
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
		}
		if (mAdView != null) {
			mAdView.destroy();
		}
		if (mInterstitialAd != null) {
			mInterstitialAd = null;
		}
		// Detaching the adapter and clearing the list before unregistering keeps late callbacks
		// from drawing into a dead activity's list.
		if (this.mListView != null) {
			mListView.setAdapter(null);
		}
		mAdapterList.clear();
		mContext.unregisterReceiver(mRefreshReceiver);
		mHandler.onRelease();
		setDrawableEmpty();
	}

	/**
	 * Adapter over mAdapterList that is also mListView's click and long-click listener, so it sees
	 * the same positions the list reports.
	 */
	private class MessageAdapter extends BaseAdapter implements OnItemClickListener, OnItemLongClickListener {

		@Override
		public int getCount() {
			return mAdapterList.size();
		}

		@Override
		public Object getItem(int pos) {
			if (mAdapterList == null || mAdapterList.size() == 0) {
				return null;
			}
			return mAdapterList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Rows are inflated once and reused through convertView; setContentView applies the
		 * current theme colors and read-state icon before the text fields are filled.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int lastIndex = getCount() - 1;
			if (position >= 0 && position <= lastIndex) {
				final MessageItem item = mAdapterList.get(position);
				if (item == null) {
					return view;
				}
				if (convertView == null) {
					view = LayoutInflater.from(mContext).inflate(R.layout.listview_content_item, null);
				} else {
					view = convertView;
				}
				setContentView(view, item);
				View vName = view.findViewById(R.id.name);
				if (vName != null) {
					TextView name = (TextView) vName;
					// In the inbox the sender is cut at the first '<', so "Ann <ann@host>" shows
					// "Ann "; when '<' is absent or at index 0 the whole string is shown. Other
					// folders show the recipient list instead.
					if (showType == Model.INBOX && item != null) {
						int index = item.message_from.indexOf("<");
						if (index <= 0) {
							name.setText(item.message_from);
						} else {
							name.setText(item.message_from.subSequence(0, index));
						}
					} else {
						name.setText(item.to_list);
					}
				}
				TextView subject = (TextView) view.findViewById(R.id.subject);
				if (item.subject != null && !"".equals(item.subject)) {
					subject.setText(item.subject);
				} else {
					subject.setText(R.string.no_subject);
				}
				TextView date = (TextView) view.findViewById(R.id.date);
				date.setText(item.time);
				ImageView attach = (ImageView) view.findViewById(R.id.attachment);

				// The attachment icon shows when the item is flagged as having attachments or
				// carries a non-empty attachment uri.
				if (!item.is_contain_attachment
						&& (item.attachment_uri == null || "".equals(item.attachment_uri))) {
					attach.setVisibility(View.GONE);
				} else {
					attach.setVisibility(View.VISIBLE);
				}
				// In selection mode the check area appears and its background follows
				// item.isSelected; setBackground exists only from Jelly Bean, so older versions
				// use setBackgroundDrawable.
				if (mIsDulView) {
					view.findViewById(R.id.dul_select).setVisibility(View.VISIBLE);
					ImageView imageView = (ImageView) view.findViewById(R.id.add_check);
					imageView.setSelected(item.isSelected);
					if (item.isSelected) {
						if (Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN) {
							imageView.setBackgroundDrawable(mMessageSelectorDrawable);
						} else {
							imageView.setBackground(mMessageSelectorDrawable);
						}
					} else {
						if (Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN) {
							imageView.setBackgroundDrawable(mMessageUnSelectorDrawable);
						} else {
							imageView.setBackground(mMessageUnSelectorDrawable);
						}
					}
				} else {
					view.findViewById(R.id.dul_select).setVisibility(View.GONE);
				}
			}
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (isPullEffect) {
				position--;
			}
			if (mAdapter != null && position >= 0 && position < mAdapterList.size()) {
				MessageItem mi = mAdapterList.get(position);
				if (mIsDulView) {
					ImageView imageView = (ImageView) view.findViewById(R.id.add_check);
					// The check image's selected state was set from the item in getView, so it
					// tells whether this tap checks or unchecks the row.
					if (imageView.isSelected()) {
						mi.isSelected = false;
						if (selectIds.contains(mi._id)) {
							// Casting to Integer makes remove work by value; remove(int) would
							// remove by index instead.
							selectIds.remove((Integer) mi._id);
						}
						if (selectReadIds.contains(mi._id)) {
							selectReadIds.remove((Integer) mi._id);
						}
						mDulMailShow.setText(String.format(getResources().getString(R.string.choosetips),
								selectIds.size()));
					} else {
						mi.isSelected = true;
						if (!selectIds.contains(mi._id)) {
							selectIds.add(mi._id);
						}
						// Only unread messages go into selectReadIds, so the mark-read action
						// sends nothing for rows that are already read.
						if (!selectReadIds.contains(mi._id) && !mi.is_read) {
							selectReadIds.add(mi._id);
						}
						mDulMailShow.setText(String.format(getResources().getString(R.string.choosetips),
								selectIds.size()));
					}
					notifyDataSetChanged();
				} else {
					// Drafts open in the editor, everything else in the detail view
					if (showType != Model.DRAFTS) {
						Bundle bundle = new Bundle();
						bundle.putInt("_id", mi._id);
						bundle.putIntArray("_id_array", indexArray);
						// The detail screen receives the clicked id together with indexArray, the
						// ids in the order currently shown.
						EmailUtils.startDetailMailActivity(mContext, bundle);
					} else {
						Intent intent = new Intent(mContext, CreateMailActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("send_flag", Constants.SEND_EDIT);
						intent.putExtra("send_object_edit", mi._id);
						mContext.startActivity(intent);
					}
				}
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (isPullEffect) {
				position--;
			}
			if (mAdapter != null && position >= 0 && position < mAdapterList.size()) {
				if (!mIsDulView) {
					goToDulAction();
				}
			}
			return true;
		}
	}

	/**
	 * Scrolls to the first message, skipping the pull header when it is present, and re-enables
	 * pulling.
	 */
	public void returnToFirstPosition() {
		if (mListView != null) {
			if (isPullEffect) {
				mListView.setSelection(1);
			} else {
				mListView.setSelection(0);
			}
			hidePullViewHead(false);
		}
	}

	/**
	 * Entry point for a freshly loaded list. It reloads the account's folders, re-marks rows still
	 * in selectIds, updates the account label and protocol, shows the empty tip or the list,
	 * manages the footer, sorts and displays the list, and starts a first sync for a never-synced
	 * empty folder.
	 */
	public void updateListView(List<MessageItem> list, int showType, Account account) {
		if (account != null) {
			mFolderList = Utils.getMailboxByUserName(getContentResolver(), account.user_name);
			mFolderAdapter.notifyDataSetChanged();
		}
		// The new list holds fresh MessageItem objects, so checks made before the reload are
		// copied back from selectIds; the cost is selected ids times list size.
		for (Integer mid : selectIds) {
			for (MessageItem messageItem : list) {
				if (messageItem._id == mid) {
					messageItem.isSelected = true;
				}
			}
		}

		// The list view must exist before its visibility or footer is touched below.
		makeSureListView();
		mCurrentAccountName = (emailLogView != null ? emailLogView.getText().toString() : null);
		if (account != null) {
			emailAccount = account.user_name;
			email_protocol = account.recv_protocol;
			if (account.account_name != null && !"".equals(account.account_name)) {
				if (account.account_name.equals("email_widget")) {
					String tempName;
					if (account.user_name != null && account.user_name.contains("@")) {
						tempName = account.user_name.substring(0, account.user_name.indexOf("@"));
					} else {
						tempName = account.user_name;
					}
					emailLogView.setText(tempName);
					accountName = tempName;
				} else {
					emailLogView.setText(account.account_name);
					accountName = account.account_name;
				}
			}
		}
		if (list != null) {
			this.showType = showType;
			mFolderAdapter.notifyDataSetChanged();
			if (list.size() == 0) {
				mEmptyTipView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			} else {
				mEmptyTipView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
			}
			if (account != null) {
				// Exchange accounts get no "load more" footer.
				if ("exchange".equals(account.recv_protocol)) {
					mListView.removeFooterView(mListFootView);
				} else {
					// With the pull list, a footer count of 1 means only the library's own footer
					// is present and this footer is absent; without it, a count of 0 means the
					// same. After adding, the adapter is set again because older ListView versions
					// only honour footers added before setAdapter.
					if (!mIsDulView && isPullEffect && mListView.getFooterViewsCount() == 1
							|| !mIsDulView && !isPullEffect && mListView.getFooterViewsCount() == 0) {
						mListView.addFooterView(mListFootView);
						mListView.setAdapter(mAdapter);
					}
				}
			}
			showRefreshButton();

			if (isLoadingData) {
				moreTextView.setVisibility(View.GONE);
				loadingView.setVisibility(View.VISIBLE);
			} else {
				moreTextView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
			}
			((TextView) findViewById(R.id.tip_empty)).setText(R.string.inbox_is_empty);
			findViewById(R.id.tip_refresh).setVisibility(View.GONE);

			// Pulling is re-enabled for a normal list and then disabled again while selection mode
			// is on.
			hidePullViewHead(false);
			if (mIsDulView) {
				hidePullViewHead(true);
			}
			// The reference is replaced, not copied, and sortList reorders it in place before the
			// adapter is told to redraw.
			mAdapterList = list;
			sortList(mAdapterList);
			mAdapter.notifyDataSetChanged();
			// An empty mailbox that was never synced triggers a first sync
			if (account != null && (list == null || list.size() <= 0)) {
				Mailbox mb = Utils.getMailbox(getContentResolver(), account.user_name, showType);
				// sync_time 0 marks a mailbox never synced; the current time is stored right away
				// so later empty loads do not start another first sync.
				if (mb.sync_time == 0) {
					if ("exchange".equals(account.recv_protocol)) {
						Utils.startExchangeUpdateService(mContext, emailAccount);
					} else {
						Utils.startUpdateService(mContext, Constants.LOAD_REFRESH, emailAccount, showType);
					}
					mb.sync_time = (new Date()).getTime();
					Utils.insertMailbox(getContentResolver(), mb, true);
				}
			}
		}
	}

	/**
	 * Sorts in place by handing EmailUtils.sort the getter name of the active key, "DESC" when
	 * that key's direction is 0 and "ASC" otherwise. A failed sort is only printed and leaves the
	 * order unchanged.
	 */
	private void sortList(List<MessageItem> list) {
		mSortUsing = mPreferences.getInt("SORT_USING", Constants.SORT_DATE_VALUE);
		if (mSortUsing == Constants.SORT_DATE_VALUE) {
			if (mSortDateValue == 0) {
				try {
					EmailUtils.sort(list, "getTime", null, null, "DESC");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					EmailUtils.sort(list, "getTime", null, null, "ASC");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (mSortUsing == Constants.SORT_SUBJECT_VALUE) {
			if (mSortSubjectValue == 0) {
				try {
					EmailUtils.sort(list, "getSubject", null, null, "DESC");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					EmailUtils.sort(list, "getSubject", null, null, "ASC");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (mSortUsing == Constants.SORT_SENDER_VALUE) {
			if (mSortSenderValue == 0) {
				try {
					EmailUtils.sort(list, "getMessage_from", null, null, "DESC");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					EmailUtils.sort(list, "getMessage_from", null, null, "ASC");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (mSortUsing == Constants.SORT_READ_VALUE) {
			if (mSortReadValue == 0) {
				try {
					EmailUtils.sort(list, "isIs_read", null, null, "DESC");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					EmailUtils.sort(list, "isIs_read", null, null, "ASC");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (mSortUsing == Constants.SORT_ATTACHMENT_VALUE) {
			if (mSortAttachmentValue == 0) {
				try {
					EmailUtils.sort(list, "isIs_contain_attachment", null, null, "DESC");
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					EmailUtils.sort(list, "isIs_contain_attachment", null, null, "ASC");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Rebuilt after every sort, even a failed one, so indexArray always matches the order the
		// adapter shows.
		indexArray = new int[list.size()];
		for (int i = 0; i < list.size(); i++) {
			indexArray[i] = list.get(i)._id;
		}
	}

	/**
	 * Dispatches by comparing the clicked view with each field; most branches first close the sort
	 * popup so it does not stay open over the next screen.
	 */
	@Override
	public void onClick(View v) {

		if (v.equals(mWriteMailButton)) {
			if (mSortLayout.getVisibility() == View.VISIBLE) {
				mSortLayout.setVisibility(View.GONE);
			}
			startCreateMailActivity(this);
		}else if (v.equals(mTopIntroduceSwitchLayout)){
			// The introduction strip is dismissed for good, then the tool is opened if installed
			// or its store page otherwise.
			mPreferences.edit().putBoolean("FLAG_UPDATE_MAIN_MENU_NEW_SHOW_KILLER", false).commit();
			mTopIntroduceSwitchLayout.setVisibility(View.GONE);
			if (EmailUtils.isInstalledFmail(getApplicationContext(), FINAL_KILLER_ACTION)) {
				inToTools(FINAL_KILLER_ACTION, FINAL_KILLER);
			} else {
				introduceFinalTools(FINAL_KILLER_ACTION);
			}
		} else if (v.equals(mSortButton)) {
			if (mSortLayout.getVisibility() == View.VISIBLE) {
				mSortLayout.setVisibility(View.GONE);
			} else {
				mSortLayout.setVisibility(View.VISIBLE);
			}
		} else if (v.equals(mSortDate)) {
			// Choosing a sort key makes it active and flips its stored direction, even when
			// another key was active before; for example SORT_DATE 0 becomes 1, so dates switch to
			// ascending. The list is resorted in place and redrawn.
			mPreferences.edit().putInt("SORT_USING", Constants.SORT_DATE_VALUE).commit();
			if (mSortLayout.getVisibility() == View.VISIBLE) {
				mSortLayout.setVisibility(View.GONE);
			}
			int sort_date = mPreferences.getInt("SORT_DATE", 0);
			if (sort_date == 0) {
				mPreferences.edit().putInt("SORT_DATE", 1).commit();
				mSortDateValue = 1;
			} else {
				mPreferences.edit().putInt("SORT_DATE", 0).commit();
				mSortDateValue = 0;
			}
			sortList(mAdapterList);
			mAdapter.notifyDataSetChanged();
		} else if (v.equals(mSortSubject)) {
			mPreferences.edit().putInt("SORT_USING", Constants.SORT_SUBJECT_VALUE).commit();
			if (mSortLayout.getVisibility() == View.VISIBLE) {
				mSortLayout.setVisibility(View.GONE);
			}
			int sort_subject = mPreferences.getInt("SORT_SUBJECT", 0);
			if (sort_subject == 0) {
				mPreferences.edit().putInt("SORT_SUBJECT", 1).commit();
				mSortSubjectValue = 1;
			} else {
				mPreferences.edit().putInt("SORT_SUBJECT", 0).commit();
				mSortSubjectValue = 0;
			}
			sortList(mAdapterList);
			mAdapter.notifyDataSetChanged();
		} else if (v.equals(mSortSender)) {
			mPreferences.edit().putInt("SORT_USING", Constants.SORT_SENDER_VALUE).commit();
			if (mSortLayout.getVisibility() == View.VISIBLE) {
				mSortLayout.setVisibility(View.GONE);
			}
			int sort_sender = mPreferences.getInt("SORT_SENDER", 0);
			if (sort_sender == 0) {
				mPreferences.edit().putInt("SORT_SENDER", 1).commit();
				mSortSenderValue = 1;
			} else {
				mPreferences.edit().putInt("SORT_SENDER", 0).commit();
				mSortSenderValue = 0;
			}
			sortList(mAdapterList);
			mAdapter.notifyDataSetChanged();
		} else if (v.equals(mSortRead)) {
			mPreferences.edit().putInt("SORT_USING", Constants.SORT_READ_VALUE).commit();
			if (mSortLayout.getVisibility() == View.VISIBLE) {
				mSortLayout.setVisibility(View.GONE);
			}
			int sort_read = mPreferences.getInt("SORT_READ", 0);
			if (sort_read == 0) {
				mPreferences.edit().putInt("SORT_READ", 1).commit();
				mSortReadValue = 1;
			} else {
				mPreferences.edit().putInt("SORT_READ", 0).commit();
				mSortReadValue = 0;
			}
			sortList(mAdapterList);
			mAdapter.notifyDataSetChanged();
		} else if (v.equals(mSortAttachment)) {
			mPreferences.edit().putInt("SORT_USING", Constants.SORT_ATTACHMENT_VALUE).commit();
			if (mSortLayout.getVisibility() == View.VISIBLE) {
				mSortLayout.setVisibility(View.GONE);
			}
			int sort_attachment = mPreferences.getInt("SORT_ATTACHMENT", 0);
			if (sort_attachment == 0) {
				mPreferences.edit().putInt("SORT_ATTACHMENT", 1).commit();
				mSortAttachmentValue = 1;
			} else {
				mPreferences.edit().putInt("SORT_ATTACHMENT", 0).commit();
				mSortAttachmentValue = 0;
			}
			sortList(mAdapterList);
			mAdapter.notifyDataSetChanged();
		} else if (v.equals(mRefreshButton)) {
			if (mSortLayout.getVisibility() == View.VISIBLE) {
				mSortLayout.setVisibility(View.GONE);
			}
			// Starts the same update service as a pull, then scrolls past the header and puts the
			// pull list into its refreshing state; the spinner ends when the progress broadcast
			// reports completion.
			if ("exchange".equals(email_protocol)) {
				Utils.startExchangeUpdateService(mContext, emailAccount);
			} else {
				Utils.startUpdateService(mContext, Constants.LOAD_REFRESH, emailAccount, showType);
			}
			if (isPullEffect) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					mListView.smoothScrollToPosition(1);
				} else {
					mListView.setSelection(1);
				}
				mPullListView.setRefreshing(false);
			}
		} else if (v.equals(mSelectAllButton)) {
			if (mSortLayout.getVisibility() == View.VISIBLE) {
				mSortLayout.setVisibility(View.GONE);
			}
			// This button toggles selection mode rather than checking every row.
			if (mIsDulView) {
				backDulAction();
			} else {
				goToDulAction();
			}
		} else if (v.equals(mWidgetTitle)) {
			if (mSortLayout.getVisibility() == View.VISIBLE) {
				mSortLayout.setVisibility(View.GONE);
			}
			// Tapping the title scrolls back to the top; smooth scrolling exists from Froyo, older
			// versions jump with setSelection.
			makeSureListView();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				if (isPullEffect) {
					mListView.smoothScrollToPosition(1);
					hidePullViewHead(false);
				} else {
					mListView.smoothScrollToPosition(0);
				}
			} else {
				if (isPullEffect) {
					mListView.setSelection(1);
					hidePullViewHead(false);
				} else {
					mListView.setSelection(0);
				}
			}
		} else if (v.equals(changeAccountLayout)) {

			// The sliding menu is opened 50 ms later through SHOW_MENU rather than inside the
			// click.
			mSelfHandler.sendEmptyMessageDelayed(SHOW_MENU, 50);
		} else if (v.equals(mDulBack)) {
			backDulAction();
		} else if (v.equals(mDulDelete)) {
			// Deletion is handed to DeleteStatusActivity with the selected ids and current show
			// type; its dul_delete_action broadcast clears the selection afterwards. Nothing
			// happens with no selection.
			if (selectIds.size() > 0) {
				Bundle bundle = new Bundle();
				bundle.putIntegerArrayList("dul_ids", selectIds);
				bundle.putInt("dul_show_type", mHandler.getShowType());
				Intent i = new Intent(this, DeleteStatusActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtras(bundle);
				startActivity(i);
			}
		} else if (v.equals(mDulRead)) {
			// A copy of selectReadIds is passed so that clearing the selection after the
			// dul_read_action broadcast does not alter the list given to Utils.dulMarkRead.
			if (selectIds.size() > 0 && selectReadIds.size() > 0) {
				ArrayList<Integer> selectReadIdsParams = new ArrayList<Integer>();
				if (selectReadIds != null && selectReadIds.size() > 0) {
					selectReadIdsParams.addAll(selectReadIds);
				}

				Utils.dulMarkRead(mContext, selectReadIdsParams);
			}
		} else if (v.equals(mSettingLayout)) {
			// Menu entries close the sliding menu before leaving so the main content shows on
			// return.
			getSlidingMenu().showContent();
			Intent intent = new Intent(mContext, AccountDetailSettingActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (v.equals(mRateLayout)) {
			getSlidingMenu().showContent();
			viewAppDetail(mContext, getPackageName());
		} else if (v.equals(mFeedBackLayout)) {
			getSlidingMenu().showContent();
			startFeedbackIntentByMail();
		} else if (v.equals(mAboutLayout)) {
			getSlidingMenu().showContent();
			shareFMail();
		} else if (v.equals(mAPP2SDLayout)) {
			if (EmailUtils.isInstalledFmail(getApplicationContext(), FREE_APP2SD_ACTION)) {
				inToTools(FREE_APP2SD_ACTION, FREE_APP2SD);
			} else {
				introduceFinalTools(FREE_APP2SD_ACTION);
			}
		} else if (v.equals(mDownFKLayout)) {
			// This entry clears both the share badge and the plugin badge and stores false for
			// each, then opens the tool or its store page.
			mMenuFlag.setVisibility(View.GONE);
			boolean first_show = mPreferences.getBoolean("FIRST_SHOW_SHARE", true);
			if (first_show) {
				mPreferences.edit().putBoolean("FIRST_SHOW_SHARE", false).commit();
			}
			mFKNewView.setVisibility(View.GONE);
			boolean isFreePlugin = mPreferences.getBoolean("FLAG_UPDATE_MAIN_MENU_NEW_4", true);
			if (isFreePlugin) {
				mPreferences.edit().putBoolean("FLAG_UPDATE_MAIN_MENU_NEW_4", false).commit();
			}
			if (EmailUtils.isInstalledFmail(getApplicationContext(), FINAL_KILLER_ACTION)) {
				inToTools(FINAL_KILLER_ACTION, FINAL_KILLER);
			} else {
				introduceFinalTools(FINAL_KILLER_ACTION);
			}
		} else if (v.equals(mSwitchLayout)) {
			if (EmailUtils.isInstalledFmail(getApplicationContext(), FREE_FSWITCH_ACTION)) {
				inToTools(FREE_FSWITCH_ACTION, FREE_FSWITCH);
			} else {
				introduceFinalTools(FREE_FSWITCH_ACTION);
			}
		} else if (v.equals(mThemeLayout)) {
			// Opening the theme manager clears its "new" badge for good.
			mThemeViewPoint.setVisibility(View.GONE);
			mPreferences.edit().putBoolean("FLAG_THEME_NEW_2", false).commit();
			Intent intent = new Intent();
			intent.setClass(this, WidgetThemeManageActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Sends feedback through any app handling ACTION_SEND; when none exists it opens a store web
	 * page instead, and a second failure is only printed.
	 */
	private void startFeedbackIntent() {
		try {
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			final String[] receiver = { "feedback@support.example" };
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, receiver);
			String subject = getString(R.string.finalkiller_feedback);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			String body = "\n\n";
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
			emailIntent.setType("plain/text");
			startActivity(emailIntent);
		} catch (android.content.ActivityNotFoundException ex) {
			ex.printStackTrace();
			try {
				String keyWord = "https://play.google.com/store/apps/details?id=com.prinotix.tools.optimization&feature=search_result#?t=W10.";
				Uri uri = Uri.parse(keyWord);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (android.content.ActivityNotFoundException ex0) {
				ex0.printStackTrace();
			}
		}
	}

	/**
	 * Feedback is written in this app's own composer, flagged SEND_CONTACT_US with the address and
	 * title prefilled.
	 */
	private void startFeedbackIntentByMail() {
		Bundle bundle = new Bundle();
		bundle.putInt("send_flag", Constants.SEND_CONTACT_US);
		bundle.putString("to_address", "feedback@support.example");
		bundle.putString("feedback_title", getResources()
				.getString(R.string.finalkiller_feedback));
		Intent i = new Intent(this, CreateMailActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtras(bundle);
		startActivity(i);
	}

	/**
	 * Shares a text made of a localized string plus a store link, offered through a chooser.
	 */
	private void shareFMail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_title));
		intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_context)
				+ Html.fromHtml("<a href='https://play.google.com/store/apps/details?id=com.prinotix.tools.finalmail'>https://play.google.com/store/apps/details?id=com.prinotix.tools.finalmail</a>"));
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_top_title)));
	}

	private void viewAppDetail(Context context, final String packageName) {
		final View rate_view = LayoutInflater.from(context).inflate(R.layout.rate_layout, null);
		AlertDialog.Builder localBuilder1 = new AlertDialog.Builder(context).setView(rate_view).setCancelable(true);
		localBuilder1.setPositiveButton(R.string.rate_5, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String keyWord = "market://details?id=" + packageName;
				Uri uri = Uri.parse(keyWord);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException ex) {
					try {
						String link = "https://play.google.com/store/apps/details?id=com.prinotix.tools.finalmail";
						Uri uri2 = Uri.parse(link);
						Intent intent2 = new Intent(Intent.ACTION_VIEW, uri2);
						intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent2);
					} catch (android.content.ActivityNotFoundException ex0) {
						ex0.printStackTrace();
					}
				}
			}
		}).
				setNeutralButton(R.string.menu_feedback, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startFeedbackIntentByMail();
					}
				}).show();

	}

	private void toast(int resid) {
		Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Enters selection mode: swaps the bottom bar for the selection title, empties both id lists,
	 * removes the footer, disables pulling and shows mark-read only in the inbox.
	 */
	private void goToDulAction() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.top_out);
		mBottomView.setAnimation(animation);
		Animation am = AnimationUtils.loadAnimation(mContext, R.anim.dul_top_out);
		mDulTitleView.setAnimation(am);
		mBottomView.setVisibility(View.GONE);
		mDulTitleView.setVisibility(View.VISIBLE);
		selectIds.clear();
		selectReadIds.clear();
		mDulMailShow.setText(String.format(getResources().getString(R.string.choosetips),
				selectIds.size()));
		mIsDulView = true;
		if (mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(mListFootView);
		}
		mAdapter.notifyDataSetChanged();
		hidePullViewHead(true);
		doNeedMarkAsRead();
	}

	/**
	 * Leaves selection mode: restores the bottom bar, empties both id lists, adds the footer back
	 * by the same count rule as updateListView, resets the adapter and notifies observers of
	 * MESSAGECONTENT_URI.
	 */
	private void backDulAction() {
		Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dul_top_in);
		mDulTitleView.setAnimation(animation);
		Animation am = AnimationUtils.loadAnimation(mContext, R.anim.top_in);
		mBottomView.setAnimation(am);
		mBottomView.setVisibility(View.VISIBLE);
		mDulTitleView.setVisibility(View.GONE);
		selectIds.clear();
		selectReadIds.clear();
		mDulMailShow.setText(String.format(getResources().getString(R.string.choosetips),
				selectIds.size()));
		mIsDulView = false;
		if (isPullEffect && mListView.getFooterViewsCount() == 1
				|| !isPullEffect && mListView.getFooterViewsCount() == 0) {
			mListView.addFooterView(mListFootView);
		}
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		mContext.getContentResolver().notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
	}

	private void hideRefreshButton() {
		findViewById(R.id.refresh_frame).setVisibility(View.GONE);
	}

	/**
	 * Shows the refresh area with either the spinner or the button, chosen by isLoadingData.
	 */
	private void showRefreshButton() {
		findViewById(R.id.refresh_frame).setVisibility(View.VISIBLE);
		if (isLoadingData) {
			mRefreshButton.setVisibility(View.GONE);
			mLoadingBar.setVisibility(View.VISIBLE);
		} else {
			mRefreshButton.setVisibility(View.VISIBLE);
			mLoadingBar.setVisibility(View.GONE);
		}
	}

	private void startCreateMailActivity(Context context) {
		Intent intent = new Intent(context, CreateMailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Checks for a logged-in account off the main thread; the result decides between account
	 * creation and the list.
	 */
	private class CheckLoginTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return Utils.isLogin(getContentResolver());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showLogin(!result.booleanValue());
		}

	}

	/**
	 * With no account the account creation screen is opened and this one finishes, which also
	 * passes through the exit counter in finish.
	 */
	private void showLogin(boolean isShowLogin) {
		if (isShowLogin) {
			Intent intent = new Intent(mContext, CreateAccountActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			finish();
		} else {
			// The update-time rows are cleared in the background once per login; the logout
			// broadcast resets mIsStartTimer so the next login clears them again.
			if (!mIsStartTimer) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						getContentResolver().delete(EmailProvider.UPDATETIME_CONTENT_URI, null, null);
					}
				}).start();
				mIsStartTimer = true;
			}
			mTopView.setVisibility(View.VISIBLE);
			mWidgetContent.setVisibility(View.VISIBLE);
			// Shows the list in pull mode and puts it into its refreshing state.
			switchPullView(true);
			mPullListView.setRefreshing(false);
		}
	}

	/**
	 * Picks the banner text: "error" with no new mail shows the connection error; refresh and
	 * auto-refresh report new counts; other load types report "more" counts. Example: LOAD_REFRESH
	 * with newCount 3 formats the update string with 3. The caller ensures result is not null.
	 */
	private void showPopupWindow(int loadType, String result, int newCount) {

		if (mIsHide) {
			mTopIn.reset();
			mTopIn.setAnimationListener(this);
			TextView noteText = (TextView) mNoteView.findViewById(R.id.note_text);
			if (result.equals("error") && newCount == 0) {
				noteText.setText(R.string.tip_connect_error);
			} else if (loadType == Constants.LOAD_REFRESH || loadType == Constants.LOAD_AUTO_REFRESH) {
				if (newCount == 0) {
					noteText.setText(R.string.no_new_message);
				} else {
					noteText.setText(String.format(getResources().getString(R.string.update), newCount));
				}
			} else {
				if (newCount == 0) {
					noteText.setText(R.string.no_more_message);
				} else {
					noteText.setText(String.format(getResources().getString(R.string.load_more), newCount));
				}
			}
			mNoteView.findViewById(R.id.send_fail).setVisibility(View.GONE);
			mNoteView.findViewById(R.id.send_id).setVisibility(View.GONE);
			mNoteView.findViewById(R.id.note_text).setVisibility(View.VISIBLE);
			mNoteView.setVisibility(View.VISIBLE);
			mNoteView.startAnimation(mTopIn);

		}
	}

	private void showPopupText(String text) {

		if (mIsHide) {
			mTopIn.reset();
			mTopIn.setAnimationListener(this);
			TextView noteText = (TextView) mNoteView.findViewById(R.id.note_text);
			noteText.setText(text);
			mNoteView.findViewById(R.id.send_fail).setVisibility(View.GONE);
			mNoteView.findViewById(R.id.send_id).setVisibility(View.GONE);
			mNoteView.findViewById(R.id.note_text).setVisibility(View.VISIBLE);
			mNoteView.setVisibility(View.VISIBLE);
			mNoteView.startAnimation(mTopIn);
		}
	}

	/**
	 * INVISIBLE keeps the refresh button's space while the spinner shows; stopping also ends the
	 * pull list's refreshing state.
	 */
	private void showProgressBar(Boolean isShow) {
		if (isShow) {
			mLoadingBar.setVisibility(View.VISIBLE);
			mRefreshButton.setVisibility(View.INVISIBLE);
		} else {
			mLoadingBar.setVisibility(View.GONE);
			mRefreshButton.setVisibility(View.VISIBLE);
			if (isPullEffect) {
				mPullListView.onRefreshComplete();
			}
		}
	}

	private void changeFooterView(boolean isLoading) {
		if (isLoading) {
			loadingView.setVisibility(View.VISIBLE);
			moreTextView.setVisibility(View.GONE);
		} else {
			loadingView.setVisibility(View.GONE);
			moreTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the footer once. In the inbox "more" starts the update service with LOAD_MORE and the
	 * spinner appears through progress broadcasts; other folders load from the handler and switch
	 * to the spinner at once.
	 */
	private void addFooterView() {
		mListFootView = LayoutInflater.from(mContext).inflate(R.layout.listview_page_load, null);
		moreTextView = (TextView) mListFootView.findViewById(R.id.more_id);
		loadingView = mListFootView.findViewById(R.id.load_id);
		loadTextView = (TextView) mListFootView.findViewById(R.id.load_text);
		moreTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showType == Model.INBOX) {
					Utils.startUpdateService(mContext, Constants.LOAD_MORE, emailAccount, showType);
				} else {
					moreTextView.setVisibility(View.GONE);
					loadingView.setVisibility(View.VISIBLE);
					mHandler.loadMoreData(showType);
					mIsFirst = false;
				}
			}
		});
		// Recolors the "more" text while pressed; returning false lets the click still fire.
		moreTextView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((TextView) v).setTextColor(mSubjectColorId);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL
						|| event.getAction() == MotionEvent.ACTION_UP) {
					((TextView) v).setTextColor(mFromColorId);
				}
				return false;
			}
		});
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	/**
	 * The end of mTopIn schedules hideNote after SHOW_NOTE_TIME; the end of mTopOut marks the
	 * banner hidden and removes it from layout so the next note can show.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == mTopIn) {
			Message msg = mSelfHandler.obtainMessage(hideNote);
			mSelfHandler.sendMessageDelayed(msg, SHOW_NOTE_TIME);
		}
		if (animation == mTopOut) {
			mIsHide = true;
			mNoteView.setVisibility(View.GONE);
		}
		if (animation == mRightOut) {
			mIsSwitching = false;
		}
	}

	//设置为空
	private void setDrawableEmpty() {
		mMessageSelectorDrawable = null;
		mMessageUnSelectorDrawable = null;
		mReadStateDrawable = null;
		mUnreadStateDrawable = null;
		mFromIcon = null;
		mAttachmentIcon = null;
		mListSelector = null;
		mFrameBgDrawable = null;
		mFrameTitleBg = null;
		mSettingDrawable = null;
		mRateDrawable = null;
		mFeedbackDrawable = null;
		mAboutDrawable = null;
		mListDivide = null;
		mListTitle = null;
		mFrameBottomBarBg = null;
		mFrameAccountIconDrawable = null;
		mFrameFoldIconDrawable = null;
		mFrameMenuDomDrawable = null;
		mMainTop = null;
		mMainBottom = null;
		mMenuStyle = null;
		mThemeImageDrawable = null;
		mFoldListSelector = null;
		mFoldListDownDrawable = null;
		mFoldListDefaultDrawable = null;
		mPtListDivider = null;
		mEmptyDrawable = null;
		mPopupBg = null;
		//DUL
		mBottomSort = null;
		mBottomRefresh = null;
		mBottomSelectAll = null;
		mBottomAddnew = null;
		mDulPre = null;
		mDulDivider = null;
		mDulDeleteDrawable = null;
		mDulReadDrawable = null;

	}

	/**
	 * Loads the built-in theme; mFrameBgDrawable is left null so setFrameTheme uses the plain
	 * background color branch.
	 */
	private void initResources() {
		Resources res = getResources();
		mMessageSelectorDrawable = res.getDrawable(R.drawable.dul_select);
		mMessageUnSelectorDrawable = res.getDrawable(R.drawable.dul_unselect);
		mReadStateDrawable = res.getDrawable(R.drawable.message_read);
		mUnreadStateDrawable = res.getDrawable(R.drawable.message_unread);
		mFromIcon = res.getDrawable(R.drawable.img_from);
		mAttachmentIcon = res.getDrawable(R.drawable.attachment);
		mSubjectColorId = res.getColor(R.color.main_subject);
		mTimeColorId = res.getColor(R.color.main_time);
		mFromColorId = res.getColor(R.color.main_from);
		mAddmoreColorId = res.getColor(R.color.addmore_light);
		mListSelector = res.getDrawable(R.drawable.list_selector);
		mFrameBg = res.getColor(R.color.frame_bg);
		mFrameBgDrawable = null;
		mFrameTitleBg = res.getDrawable(R.drawable.tab_top);
		mSettingDrawable = res.getDrawable(R.drawable.menu_setting);
		mRateDrawable = res.getDrawable(R.drawable.menu_rate);
		mFeedbackDrawable = res.getDrawable(R.drawable.menu_feedback);
		mAboutDrawable = res.getDrawable(R.drawable.menu_share);
		mListDivide = res.getDrawable(R.drawable.fb_detail_menu_divider);
		mListTitle = res.getDrawable(R.drawable.list_title);
		mFrameTitleTextColor = res.getColor(R.color.slide_title_color);
		mTagTextColor = res.getColor(R.color.tag_title_color);
		mPluginTextColor = res.getColor(R.color.plugin_text_color);
		mFrameBottomBarBg = res.getDrawable(R.drawable.tab_top);
		mFrameAccountIconDrawable = res.getDrawable(R.drawable.startup_page_smoosh_icon);
		mFrameFoldIconDrawable = res.getDrawable(R.drawable.format_folder);
		mFrameMenuDomDrawable = res.getDrawable(R.drawable.tab_new_blue_point);
		mMainTop = res.getDrawable(R.drawable.menu_bg);
		mMainBottom = res.getDrawable(R.drawable.menu_bg);
		mMenuStyle = res.getDrawable(R.drawable.style_menu);
		mThemeImageDrawable = res.getDrawable(R.drawable.theme_change);
		mContentColor = res.getColor(R.color.content_bg);
		mFoldListSelector = res.getDrawable(R.drawable.list_selector);
		mFoldListDownDrawable = res.getDrawable(R.drawable.menu_item_bg_sel);
		mFoldListDefaultDrawable = res.getDrawable(R.drawable.list_transparent);
		mPtListDivider = res.getDrawable(R.drawable.line);
		mEmptyDrawable = res.getDrawable(R.drawable.empty_box);
		mEmptyTipColor1 = res.getColor(R.color.empty_tip);
		mEmptyTipColor2 = res.getColor(R.color.refresh_tip);
		mPopupBg = res.getDrawable(R.drawable.popup_background);
		mSortTextColor = res.getColor(R.color.sort_text_color);
		//dul
		mBottomSort = res.getDrawable(R.drawable.ic_action_sort_dark);
		mBottomRefresh = res.getDrawable(R.drawable.ic_action_refresh_dark);
		mBottomSelectAll = res.getDrawable(R.drawable.ic_action_select_all_dark);
		mBottomAddnew = res.getDrawable(R.drawable.ic_action_compose_dark);

		mDulPre = res.getDrawable(R.drawable.pre);
		mDulDivider = res.getDrawable(R.drawable.line_button);
		mDulTextColor = res.getColor(R.color.dul_text_color);
		mDulDeleteDrawable = res.getDrawable(R.drawable.ic_action_delete_dark);
		mDulReadDrawable = res.getDrawable(R.drawable.ic_action_mark_as_read_dark);
	}

	/**
	 * Applies the loaded colors and drawables to the views. A null bean means the built-in theme
	 * and built-in selectors; otherwise each selector is fetched again from the theme package for
	 * every view, since each getThemeDrawable call returns its own Drawable so views do not share
	 * one instance's pressed state.
	 */
	private void setFrameTheme(EmailThemeBean emailThemeBean, final String pkgName, boolean isChangeTheme) {
		final int sdk = Build.VERSION.SDK_INT;
		// A theme that supplies a frame drawable gets it plus the shadow title and no bottom bar
		// background; otherwise the frame uses the flat color and the title and bar drawables.
		if (mFrameBgDrawable != null) {
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				mFrameMenu.setBackgroundDrawable(mFrameBgDrawable);
				mFrameTitle.setBackgroundDrawable(getResources().getDrawable(R.drawable.lightmail_shadow_down));
				mBottomBarLayout.setBackgroundDrawable(null);
			} else {
				mFrameMenu.setBackground(mFrameBgDrawable);
				mFrameTitle.setBackground(getResources().getDrawable(R.drawable.lightmail_shadow_down));
				mBottomBarLayout.setBackground(null);
			}
		} else {
			mFrameMenu.setBackgroundColor(mFrameBg);
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				mFrameTitle.setBackgroundDrawable(mFrameTitleBg);
				mBottomBarLayout.setBackgroundDrawable(mFrameBottomBarBg);
			} else {
				mFrameTitle.setBackground(mFrameTitleBg);
				mBottomBarLayout.setBackground(mFrameBottomBarBg);
			}
		}
		if (emailThemeBean != null) {
			Resources resTheme = getGoWidgetResources(pkgName);
			mFolderListView.setSelector(getThemeDrawable(resTheme, emailThemeBean.mFoldListSelector, pkgName));
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				mSettingLayout.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
				mRateLayout.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
				mFeedBackLayout.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
				mAboutLayout.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
				mDownFKLayout.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
				mSwitchLayout.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));

				mAPP2SDLayout.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
				mThemeLayout.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));

			} else {
				mSettingLayout.setBackground(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
				mRateLayout.setBackground(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
				mFeedBackLayout.setBackground(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
				mAboutLayout.setBackground(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
				mDownFKLayout.setBackground(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
				mSwitchLayout.setBackground(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));

				mAPP2SDLayout.setBackground(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
				mThemeLayout.setBackground(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
			}
		} else {
			mFolderListView.setSelector(getResources().getDrawable(R.drawable.list_selector));
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				mSettingLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mRateLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mFeedBackLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mAboutLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mDownFKLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mSwitchLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mAPP2SDLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mThemeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
			} else {
				mSettingLayout.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mRateLayout.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mFeedBackLayout.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mAboutLayout.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mDownFKLayout.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mSwitchLayout.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mAPP2SDLayout.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mThemeLayout.setBackground(getResources().getDrawable(R.drawable.list_selector));
			}
		}
		mFrameTitle.setTextColor(mFrameTitleTextColor);
		mSettingIcon.setImageDrawable(mSettingDrawable);
		mRateIcon.setImageDrawable(mRateDrawable);
		mFeedBackIcon.setImageDrawable(mFeedbackDrawable);
		mAboutIcon.setImageDrawable(mAboutDrawable);
		if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
			mFolderListView.setBackgroundDrawable(mFoldListDefaultDrawable);
			mAccountTextView.setBackgroundDrawable(mListTitle);
			mMenuTextView.setBackgroundDrawable(mListTitle);
			mPluginTextView.setBackgroundDrawable(mListTitle);
			mTopView.setBackgroundDrawable(mMainTop);
			mMenuStyle1.setBackgroundDrawable(mMenuStyle);
			mMenuStyle2.setBackgroundDrawable(mMenuStyle);
			mEmpty.setBackgroundDrawable(mEmptyDrawable);
			mSortLayout.setBackgroundDrawable(mPopupBg);

			mBottomViewParent.setBackgroundDrawable(mMainBottom);

			mDulDividerView.setBackgroundDrawable(mDulDivider);
		} else {
			mFolderListView.setBackground(mFoldListDefaultDrawable);
			mAccountTextView.setBackground(mListTitle);
			mMenuTextView.setBackground(mListTitle);
			mPluginTextView.setBackground(mListTitle);
			mTopView.setBackground(mMainTop);
			mMenuStyle1.setBackground(mMenuStyle);
			mMenuStyle2.setBackground(mMenuStyle);
			mEmpty.setBackground(mEmptyDrawable);
			mSortLayout.setBackground(mPopupBg);

			mBottomViewParent.setBackground(mMainBottom);

			mDulDividerView.setBackground(mDulDivider);
		}

		mAccountTextView.setTextColor(mTagTextColor);
		mAccountTextView.setCompoundDrawablesWithIntrinsicBounds(mFrameMenuDomDrawable, null, null, null);
		mMenuTextView.setTextColor(mTagTextColor);
		mMenuTextView.setCompoundDrawablesWithIntrinsicBounds(mFrameMenuDomDrawable, null, null, null);
		mPluginTextView.setTextColor(mTagTextColor);
		mPluginTextView.setCompoundDrawablesWithIntrinsicBounds(mFrameMenuDomDrawable, null, null, null);
		mPluginFkView.setTextColor(mPluginTextColor);
		mPluginSwitchView.setTextColor(mPluginTextColor);
		mPluginA2sdView.setTextColor(mPluginTextColor);

		mMainLayout.setBackgroundColor(mContentColor);
		emailLogView.setTextColor(mFrameTitleTextColor);
		mThemeView.setImageDrawable(mThemeImageDrawable);
		mAllContent.setBackgroundColor(mContentColor);
		mPullListView.getRefreshableView().setDivider(mPtListDivider);
		mNoPullListView.setDivider(mPtListDivider);
		mEmptyTip1.setTextColor(mEmptyTipColor1);
		mEmptyTip2.setTextColor(mEmptyTipColor2);

		mSortDate.setTextColor(mSortTextColor);
		mSortSubject.setTextColor(mSortTextColor);
		mSortSender.setTextColor(mSortTextColor);
		mSortRead.setTextColor(mSortTextColor);
		mSortAttachment.setTextColor(mSortTextColor);

		mSortButton.setCompoundDrawablesWithIntrinsicBounds(null, mBottomSort, null, null);
		mSortButton.setTextColor(mFrameTitleTextColor);
		mRefreshButton.setCompoundDrawablesWithIntrinsicBounds(null, mBottomRefresh, null, null);
		mRefreshButton.setTextColor(mFrameTitleTextColor);
		mSelectAllButton.setCompoundDrawablesWithIntrinsicBounds(null, mBottomSelectAll, null, null);
		mSelectAllButton.setTextColor(mFrameTitleTextColor);
		mWriteMailButton.setCompoundDrawablesWithIntrinsicBounds(null, mBottomAddnew, null, null);
		mWriteMailButton.setTextColor(mFrameTitleTextColor);
		mDulBack.setCompoundDrawablesWithIntrinsicBounds(mDulPre, null, null, null);
		mDulBack.setTextColor(mFrameTitleTextColor);
		mDulMailShow.setTextColor(mDulTextColor);
		mDulDelete.setImageDrawable(mDulDeleteDrawable);
		mDulRead.setImageDrawable(mDulReadDrawable);

		mListFootView.setBackgroundColor(mContentColor);
		moreTextView.setTextColor(mSubjectColorId);
		loadingView.setBackgroundColor(mContentColor);
		loadTextView.setTextColor(mSubjectColorId);

		if (emailThemeBean != null) {
			Resources resTheme = getGoWidgetResources(pkgName);
			mPullListView.getRefreshableView().setSelector(
					getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
			mNoPullListView.setSelector(getThemeDrawable(resTheme, emailThemeBean.mListSelecter, pkgName));
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				mMenuIconLayout.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mListSelecter,
						pkgName));
				mTopIntroduceSwitchLayout.setBackgroundDrawable(getThemeDrawable(resTheme, emailThemeBean.mListSelecter,
						pkgName));

				mSortDate.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mSortSubject.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mSortSender.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mSortRead.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mSortAttachment.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));

				mSortButton.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mRefreshButton.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mSelectAllButton.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mWriteMailButton.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));

				mDulBack.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mDulDelete.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mDulRead.setBackgroundDrawable(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
			} else {
				mMenuIconLayout.setBackground(getThemeDrawable(resTheme, emailThemeBean.mListSelecter,
						pkgName));
				mTopIntroduceSwitchLayout.setBackground(getThemeDrawable(resTheme, emailThemeBean.mListSelecter,
						pkgName));
				
				mSortDate.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mSortSubject.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mSortSender.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mSortRead.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mSortAttachment.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));

				mSortButton.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mRefreshButton.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mSelectAllButton.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mWriteMailButton.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				
				mDulBack.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mDulDelete.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
				mDulRead.setBackground(getThemeDrawable(resTheme,
						emailThemeBean.mListSelecter, pkgName));
			}
			// On a theme change the adapter is set again, which discards recycled rows drawn with
			// the old theme.
			if (isChangeTheme) {
				mListView.setAdapter(mAdapter);
			}
			mFolderAdapter.notifyDataSetChanged();
			mAdapter.notifyDataSetChanged();
			final String packageTemp = pkgName;
			final String foldSelectorTemp = emailThemeBean.mFoldListSelector;
			final String foldSelectorDownTemp = emailThemeBean.mFoldListDownDrawable;
			final String foldSelectorDefaultTemp = emailThemeBean.mFoldListDefaultDrawable;
			final String accountNameColorTemp = emailThemeBean.mFrameTitleTextColor;
			final String accountIconTemp = emailThemeBean.mFrameAccountIconDrawable;

			// Tell the sliding menu about the theme once it has had time to start
			mSelfHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent frameIntent = new Intent("OPENMENU_INIT_ACTION");
					frameIntent.putExtra("pkgName", packageTemp);
					frameIntent.putExtra("drawableString", foldSelectorTemp);
					frameIntent.putExtra("list_down_drawable", foldSelectorDownTemp);
					frameIntent.putExtra("list_default_drawable", foldSelectorDefaultTemp);
					frameIntent.putExtra("account_name_color", accountNameColorTemp);
					frameIntent.putExtra("account_icon_drawable", accountIconTemp);
					sendBroadcast(frameIntent, Constants.BROADCAST_PERMISSION);
				}
			}, 2000);

		} else {
			mPullListView.getRefreshableView().setSelector(getResources().getDrawable(R.drawable.list_selector));
			mNoPullListView.setSelector(getResources().getDrawable(R.drawable.list_selector));
			if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
				mMenuIconLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mTopIntroduceSwitchLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				
				mSortDate.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mSortSubject.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mSortSender.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mSortRead.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mSortAttachment.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));

				mSortButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mRefreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mSelectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mWriteMailButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				
				mDulBack.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mDulDelete.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
				mDulRead.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_selector));
			} else {
				mMenuIconLayout.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mTopIntroduceSwitchLayout.setBackground(getResources().getDrawable(R.drawable.list_selector));
				
				mSortDate.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mSortSubject.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mSortSender.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mSortRead.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mSortAttachment.setBackground(getResources().getDrawable(R.drawable.list_selector));

				mSortButton.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mRefreshButton.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mSelectAllButton.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mWriteMailButton.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mDulBack.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mDulDelete.setBackground(getResources().getDrawable(R.drawable.list_selector));
				mDulRead.setBackground(getResources().getDrawable(R.drawable.list_selector));
			}
			if (isChangeTheme) {
				mListView.setAdapter(mAdapter);
			}
			mFolderAdapter.notifyDataSetChanged();
			mAdapter.notifyDataSetChanged();
			// For the built-in theme the menu is told at once, with empty strings instead of theme
			// names.
			Intent frameIntent = new Intent("OPENMENU_INIT_ACTION");
			frameIntent.putExtra("pkgName", "");
			frameIntent.putExtra("drawableString", "");
			sendBroadcast(frameIntent, Constants.BROADCAST_PERMISSION);
		}
	}

	/**
	 * Applies theme colors and icons to one row; the folder icon shows read or unread state from
	 * item.is_read.
	 */
	private void setContentView(View view, MessageItem item) {

		TextView subject = (TextView) view.findViewById(R.id.subject);
		TextView time = (TextView) view.findViewById(R.id.date);
		TextView from = (TextView) view.findViewById(R.id.name);
		ImageView attachment = (ImageView) view.findViewById(R.id.attachment);
		ImageView fromImage = (ImageView) view.findViewById(R.id.img_from);
		ImageView message_fold = (ImageView) view.findViewById(R.id.message_folder);
		subject.setTextColor(mSubjectColorId);
		time.setTextColor(mTimeColorId);
		from.setTextColor(mFromColorId);
		fromImage.setBackgroundDrawable(mFromIcon);
		attachment.setBackgroundDrawable(mAttachmentIcon);

		if (item.is_read) {
			message_fold.setBackgroundDrawable(mReadStateDrawable);
		} else {
			message_fold.setBackgroundDrawable(mUnreadStateDrawable);
		}
	}

	/**
	 * Attaches or removes the pull sound, then refreshes the list reference and redraws.
	 */
	private void playSoundPullToFresh(boolean isTrue) {
		if (isTrue) {
			SoundPullEventListener<ListView> soundListener1 = new SoundPullEventListener<ListView>(mContext);
			soundListener1.addSoundEvent(State.RESET, R.raw.wireless);
			mPullListView.setOnPullEventListener(soundListener1);
		} else {
			mPullListView.setOnPullEventListener(null);
		}
		mListView = mPullListView.getRefreshableView();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Installs the pull list as mListView and detaches the unused list. The footer is added by the
	 * same count rule as updateListView, then adapter, click, long-click and a touch listener that
	 * closes the sort popup are attached; the touch listener returns false so scrolling and clicks
	 * still work.
	 */
	private void switchPullView(boolean isTrue) {
		mListView = mPullListView.getRefreshableView();
		mPullListView.setVisibility(View.VISIBLE);
		mNoPullListView.setVisibility(View.GONE);
		mNoPullListView.setAdapter(null);
		mNoPullListView.setOnItemClickListener(null);
		mNoPullListView.setOnTouchListener(null);
		isPullEffect = isTrue;
		if (!mIsDulView && isPullEffect && mListView.getFooterViewsCount() == 1
				|| !mIsDulView && !isPullEffect && mListView.getFooterViewsCount() == 0) {
			mListView.addFooterView(mListFootView);
		}
		mListView.setFocusableInTouchMode(false);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setLongClickable(true);
		mListView.setOnItemLongClickListener(mAdapter);
		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mSortLayout.getVisibility() == View.VISIBLE) {
					mSortLayout.setVisibility(View.GONE);
				}
				return false;
			}
		});
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Turns pulling off or on; it does nothing without the pull effect, and failures from the
	 * library are only printed.
	 */
	private void hidePullViewHead(boolean isHide) {
		try {
			if (isPullEffect) {
				mPullListView.setPullToRefreshEnabled(!isHide);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lazily installs the pull list the first time any list work is needed.
	 */
	private void makeSureListView() {
		if (mListView == null) {
			switchPullView(true);
		}
	}

	/**
	 * Mark-read appears only for the inbox, along with its divider.
	 */
	private void doNeedMarkAsRead() {
		if (mHandler.getShowType() == Model.INBOX) {
			mDulRead.setVisibility(View.VISIBLE);
			findViewById(R.id.line5).setVisibility(View.VISIBLE);
		} else {
			mDulRead.setVisibility(View.GONE);
			findViewById(R.id.line5).setVisibility(View.GONE);
		}
	}

	/**
	 * Receives the broadcasts registered in onCreate; "android.final.email.refresh" carries a
	 * "refreshtype" extra that selects the sub-action, and the bundle is expected to be present.
	 */
	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.final.email.refresh")) {
				Bundle bundle = intent.getExtras();
				String type = bundle.getString("refreshtype");
				if (type.equals("refreshLogin")) {
					showLogin(false);
				} else if (type.equals("progressbar")) {
					// Progress start and end drive the header spinner and footer; an end with a
					// result also shows the banner with the load type and new-mail count.
					int state = bundle.getInt("refreshstate");
					if (state == Constants.REFRESH_START) {
						isLoadingData = true;
						showProgressBar(true);
						changeFooterView(true);
					} else {
						isLoadingData = false;
						showProgressBar(false);
						changeFooterView(false);
						int loadType = bundle.getInt("load_data_type");
						String result = bundle.getString("refresh_result");
						int new_count = bundle.getInt("refresh_new_count");
						if (result != null) {
							showPopupWindow(loadType, result, new_count);
						}
					}
				} else if (type.equals("refreshlogout")) {
					// On logout the list is emptied, the handler is reset to the inbox,
					// update-time clearing is armed again and the login check reruns.
					mAdapterList.clear();
					mAdapter.notifyDataSetChanged();
					mHandler.setShowType(Model.INBOX);
					mIsStartTimer = false;
					new CheckLoginTask().execute();
				} else if (type.equals("refreshsend")) {
					// Each send state replaces any pending message of the same code so repeated
					// broadcasts do not stack banners; success also schedules the hide, and
					// HIDE_NOTE hides immediately.
					int sendType = bundle.getInt("sendtype");
					if (sendType == Constants.SEND_ING) {
						mSelfHandler.removeMessages(SHOW_SENDING);
						Message msg = mSelfHandler.obtainMessage(SHOW_SENDING);
						mSelfHandler.sendMessageDelayed(msg, 0);
					} else if (sendType == Constants.SEND_SUCCESS) {
						sendFlag = bundle.getInt("send_flag");
						mSelfHandler.removeMessages(SHOW_SEND_SUCCESS);
						Message msg = mSelfHandler.obtainMessage(SHOW_SEND_SUCCESS);
						mSelfHandler.sendMessageDelayed(msg, 0);
						mSelfHandler.removeMessages(hideNote);
						msg = mSelfHandler.obtainMessage(hideNote);
						mSelfHandler.sendMessageDelayed(msg, SHOW_NOTE_TIME);
					} else if (sendType == Constants.SEND_FAIL) {

						// Stores everything RetryListener needs to resend the failed mail.
						attList = (ArrayList<CreateMailActivity.Attachment>) bundle.getSerializable("attachment_obj");
						account = (Account) bundle.getSerializable("account_flag");
						mUid = bundle.getString("message_uid");
						tos = bundle.getString("tos");
						ccs = bundle.getString("ccs");
						title = bundle.getString("title");
						content = bundle.getString("content");
						sendFlag = bundle.getInt("send_flag");

						mailType = bundle.getString("send_mail_type");
						mSelfHandler.removeMessages(SHOW_SEND_FAIL);
						Message msg = mSelfHandler.obtainMessage(SHOW_SEND_FAIL);
						mSelfHandler.sendMessageDelayed(msg, 0);
					} else if (sendType == Constants.HIDE_NOTE) {
						mSelfHandler.removeMessages(hideNote);
						Message msg = mSelfHandler.obtainMessage(hideNote);
						mSelfHandler.sendMessageDelayed(msg, 0);
					}
				} else if (type.equals("switch_pull_effect")) {
					// The pull-sound change is applied DELAY_TIME_300 later, with the boolean
					// carried in msg.obj.
					boolean isSwitch = bundle.getBoolean("switch_pull_effect_value");
					mSelfHandler.removeMessages(PLAYSOUND);
					Message msg = mSelfHandler.obtainMessage(PLAYSOUND);
					msg.obj = isSwitch;
					mSelfHandler.sendMessageDelayed(msg, Constants.DELAY_TIME_300);
				} else if (type.equals("dul_delete_action")) {
					// After delete or mark-read finishes the selection is cleared; the counts in
					// the bundle are read but not used.
					bundle.getInt("dul_delete_num");
					selectIds.clear();
					selectReadIds.clear();
					mDulMailShow.setText(String.format(getResources().getString(R.string.choosetips),
							selectIds.size()));
				} else if (type.equals("dul_read_action")) {
					bundle.getInt("dul_read_num");
					selectIds.clear();
					selectReadIds.clear();
					mDulMailShow.setText(String.format(getResources().getString(R.string.choosetips),
							selectIds.size()));
					mContext.getContentResolver().notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
				} else if (type.equals("dul_loading")) {

				}

			} else if (action.equals("CHANGE_ACCOUNT_ACTION")) {
				String userName = intent.getStringExtra("CHANGE_ACCOUNT_DOMAIN");
				if (!userName.equals(emailAccount)) {

					Utils.changeDefaultAccount(mContext.getContentResolver(), userName.trim());
					SharedPreferences spf = getSharedPreferences("userName_msg", Context.MODE_PRIVATE);
					String nameS = spf.getString("user_names", "");
					boolean isloading = false;
					if (nameS != null && !"".equals(nameS)) {
						String[] userNames = nameS.split(",");
						for (int i = 0; i < userNames.length; i++) {
							if (userNames[i].trim().equals(userName.trim())) {
								isloading = true;
							}
						}
					}
					if (isloading) {
						isLoadingData = true;
						showProgressBar(true);
						changeFooterView(true);
					} else {
						isLoadingData = false;
						showProgressBar(false);
						changeFooterView(false);
					}

					// Update-time rows are cleared off the main thread, then the folder menu is
					// reloaded and the inbox shown, and observers of MESSAGECONTENT_URI are
					// notified.
					new Thread(new Runnable() {

						@Override
						public void run() {
							getContentResolver().delete(EmailProvider.UPDATETIME_CONTENT_URI, null, null);
						}
					}).start();
					if (userName != null) {
						mFolderList = Utils.getMailboxByUserName(getContentResolver(), userName);
						mFolderAdapter.notifyDataSetChanged();
					}
					mHandler.setShowType(Model.INBOX);
					mContext.getContentResolver().notifyChange(EmailProvider.MESSAGECONTENT_URI, null);
				}
			}

			else if (action.equals("CLOSE_ACCOUNT_ACTION_ONLY")) {
				// Closes the menu and opens account creation.
				getSlidingMenu().showContent(true);
				Intent intent_add = new Intent(mContext, CreateAccountActivity.class);
				intent_add.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				mContext.startActivity(intent_add);
			} else if (action.equals("com.prinotix.tools.finalemail.constants.ACTION_GOWIDGET_THEME_CHANGED")) {
				String packageName = intent.getStringExtra("extra_package_name");
				// Applies the new theme with isChangeTheme true so rows are rebuilt. Only the
				// default package keeps the ad layout here, and the choice is saved for the next
				// start.
				updateThemeImage(packageName, true);
				if (!"com.prinotix.tools.finalmail".equals(packageName)) {
					mLayoutAd.setVisibility(View.GONE);
				}
				mPreferences.edit().putString("using_theme_package", packageName).commit();
			}
		}
	};

	// A second back press within two seconds exits
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !getSlidingMenu().isMenuShowing()) {
			int enterCount = mPreferences.getInt("ENTER_COUNT_INTERSTITIALAD_FULLAD", 0);
			enterCount++;
			if (mIsExit || enterCount == 3) {
				return super.onKeyDown(keyCode, event);
			} else {
				mIsExit = true;
				Toast.makeText(getApplicationContext(), R.string.repeat_back_key_toexit, Toast.LENGTH_SHORT)
						.show();
				mSelfHandler.sendEmptyMessageDelayed(isExit, 2000);
				return false;
			}
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	/**
	 * Starts a known activity of another package by explicit component; any failure, such as the
	 * package not being installed, is only printed.
	 */
	private void inToTools(String pkgName, String className) {
		Intent intent = new Intent();
		try {
			ComponentName cn = new ComponentName(pkgName, className);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setComponent(cn);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The argument is a package id; the store app page is tried first, then the web page, and a
	 * toast reports when neither can be opened.
	 */
	private void introduceFinalTools(String pkgName) {
		String keyWord = "market://details?id=" + pkgName;
		Uri uri = Uri.parse(keyWord);
		Intent intent_market = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent_market);
		} catch (android.content.ActivityNotFoundException ex) {
			ex.printStackTrace();
			try {
				String url = "https://play.google.com/store/apps/details?id=" + pkgName
						+ "&feature=search_result#?t=W10.";
				Uri uri2 = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri2);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (android.content.ActivityNotFoundException ex0) {
				ex0.printStackTrace();
				toast(R.string.no_market);
			}
		}
	}

	/**
	 * Returns another app's Resources, or null when the name is null or the package is not
	 * installed.
	 */
	private Resources getGoWidgetResources(String packageName) {
		Resources resource = null;
		if (packageName == null) {
			return resource;
		}
		try {
			PackageManager pm = mContext.getPackageManager();
			resource = pm.getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return resource;
	}

	/**
	 * Loads theme values: the default package uses built-in resources and a null bean. Any other
	 * package uses the bean cached in ThemeBeanManager, or parses "theme_<suffix>.xml" from that
	 * package and caches it; the suffix is the part after "com.prinotix.tools.finalmail.", so the
	 * ".night" package reads "theme_night.xml". Errors fall back to built-in values and
	 * setFrameTheme still runs with the possibly null bean.
	 */
	private boolean updateThemeImage(String packageName, boolean isChangeTheme) {
		if (packageName.equals("com.prinotix.tools.finalmail")) {
			initResources();
			setFrameTheme(null, packageName, isChangeTheme);
		} else {
			EmailThemeBean emailThemeBean = ThemeBeanManager.getInstance().getWidgetAttr(
					packageName);
			try {
				if (emailThemeBean == null && !"".equals(packageName)) {
					// A name shorter than the prefix makes substring throw, which the catch below
					// turns into the built-in values.
					String themeName = packageName.substring("com.prinotix.tools.finalmail.".length());
					String fileName = "theme_" + themeName + ".xml";
					InputStream inputStream = XmlParserFactory.createInputStream(this, packageName, fileName);
					EmailThemeAnalysis themeAnalysis = new EmailThemeAnalysis();
					Analysis.parser(themeAnalysis, inputStream);
					emailThemeBean = themeAnalysis.emailThemeBean;
					ThemeBeanManager.getInstance().setWidgetAttr(packageName, emailThemeBean);
				}
				Resources resTheme = getGoWidgetResources(packageName);
				// Without the package's Resources or a bean, the previous values are kept.
				if (resTheme != null && emailThemeBean != null) {
					mMessageSelectorDrawable = getThemeDrawable(resTheme,
							emailThemeBean.mMessageSelectorDrawable, packageName);
					mMessageUnSelectorDrawable = getThemeDrawable(resTheme,
							emailThemeBean.mMessageUnSelectorDrawable, packageName);
					mReadStateDrawable = getThemeDrawable(resTheme,
							emailThemeBean.mReadStateDrawable, packageName);
					mUnreadStateDrawable = getThemeDrawable(resTheme,
							emailThemeBean.mUnreadStateDrawable, packageName);
					mFromIcon = getThemeDrawable(resTheme, emailThemeBean.mFromIcon,
							packageName);
					mAttachmentIcon = getThemeDrawable(resTheme, emailThemeBean.mAttachmentIcon,
							packageName);

					mSubjectColorId = Color.parseColor(emailThemeBean.mSubjectColorId);
					mTimeColorId = Color.parseColor(emailThemeBean.mTimeColorId);
					mFromColorId = Color.parseColor(emailThemeBean.mFromColorId);
					mAddmoreColorId = Color.parseColor(emailThemeBean.mAddmoreColorId);
					mListSelector = getThemeDrawable(resTheme,
							emailThemeBean.mListSelecter, packageName);
					mFrameBg = Color.parseColor(emailThemeBean.mFrameBg);
					mFrameBgDrawable = getThemeDrawable(resTheme,
							emailThemeBean.mFrameBgDrawable, packageName);
					mFrameTitleBg = getThemeDrawable(resTheme, emailThemeBean.mFrameTitleBg,
							packageName);
					mSettingDrawable = getThemeDrawable(resTheme, emailThemeBean.mSettingDrawable,packageName);
					mRateDrawable = getThemeDrawable(resTheme, emailThemeBean.mRateDrawable,packageName);
					mFeedbackDrawable = getThemeDrawable(resTheme, emailThemeBean.mFeedbackDrawable,packageName);
					mAboutDrawable = getThemeDrawable(resTheme, emailThemeBean.mAboutDrawable,packageName);
					mFoldListSelector = getThemeDrawable(resTheme, emailThemeBean.mFoldListSelector,
							packageName);
					mFoldListDownDrawable = getThemeDrawable(resTheme, emailThemeBean.mFoldListDownDrawable,
							packageName);
					mFoldListDefaultDrawable = getThemeDrawable(resTheme, emailThemeBean.mFoldListDefaultDrawable,
							packageName);
					mListDivide = getThemeDrawable(resTheme,
							emailThemeBean.mListDivide, packageName);
					mListTitle = getThemeDrawable(resTheme, emailThemeBean.mListTitle,
							packageName);
					mFrameTitleTextColor = Color.parseColor(emailThemeBean.mFrameTitleTextColor);
					mTagTextColor = Color.parseColor(emailThemeBean.mTagTextColor);
					mPluginTextColor = Color.parseColor(emailThemeBean.mPluginTextColor);
					mFrameBottomBarBg = getThemeDrawable(resTheme,
							emailThemeBean.mFrameBottomBg, packageName);
					mFrameAccountIconDrawable = getThemeDrawable(resTheme,
							emailThemeBean.mFrameAccountIconDrawable, packageName);
					mFrameFoldIconDrawable = getThemeDrawable(resTheme,
							emailThemeBean.mFrameFoldIconDrawable, packageName);
					mFrameMenuDomDrawable = getThemeDrawable(resTheme,
							emailThemeBean.mFrameMenuDomDrawable, packageName);
					mMainTop = getThemeDrawable(resTheme, emailThemeBean.mMainTop, packageName);
					mMainBottom = getThemeDrawable(resTheme, emailThemeBean.mMainBottom,
							packageName);
					mMenuStyle = getThemeDrawable(resTheme, emailThemeBean.mMenuStyle, packageName);
					mThemeImageDrawable = getThemeDrawable(resTheme, emailThemeBean.mThemeChangeSelector,
							packageName);
					mContentColor = Color.parseColor(emailThemeBean.mContentColor);
					mPtListDivider = getThemeDrawable(resTheme, emailThemeBean.mPtListDivider, packageName);
					mEmptyDrawable = getThemeDrawable(resTheme, emailThemeBean.mEmptyDrawable, packageName);
					mEmptyTipColor1 = Color.parseColor(emailThemeBean.mEmptyTipColor1);
					mEmptyTipColor2 = Color.parseColor(emailThemeBean.mEmptyTipColor2);
					mPopupBg = getThemeDrawable(resTheme, emailThemeBean.mPopupBg, packageName);
					mSortTextColor = Color.parseColor(emailThemeBean.mSortTextColor);
					//dul
					mBottomSort = getThemeDrawable(resTheme, emailThemeBean.mBottomSort, packageName);
					mBottomRefresh = getThemeDrawable(resTheme, emailThemeBean.mBottomRefresh, packageName);

					mBottomSelectAll = getThemeDrawable(resTheme, emailThemeBean.mBottomSelectAll, packageName);
					mBottomAddnew = getThemeDrawable(resTheme, emailThemeBean.mBottomAddnew, packageName);
					mDulPre = getThemeDrawable(resTheme, emailThemeBean.mDulPre, packageName);
					mDulDivider = getThemeDrawable(resTheme, emailThemeBean.mDulDivider, packageName);
					mDulTextColor = Color.parseColor(emailThemeBean.mDulTextColor);

					mDulDeleteDrawable = getThemeDrawable(resTheme, emailThemeBean.mDulDeleteDrawable, packageName);
					mDulReadDrawable = getThemeDrawable(resTheme, emailThemeBean.mDulReadDrawable, packageName);
				}
			} catch (OutOfMemoryError e) {
				initResources();
				e.printStackTrace();
				System.gc();
			} catch (Exception e) {
				initResources();
				e.printStackTrace();
			}
			setFrameTheme(emailThemeBean, packageName, isChangeTheme);
		}
		return true;
	}

	/**
	 * Resolves a drawable name inside the theme package; the name "none", a null Resources or an
	 * unknown name give null.
	 */
	public Drawable getThemeDrawable(Resources resources, String idStr, String pkgName) {
		Drawable d = null;
		if (resources != null && !idStr.equals("none")) {
			int id = resources.getIdentifier(idStr, "drawable", pkgName);
			if (id != 0) {
				d = resources.getDrawable(id);
			}
		}
		return d;
	}

	private static final String FINAL_KILLER = "com.prinotix.tools.optimization.activity.FragmentManagerActivity";
	private static final String FINAL_KILLER_ACTION = "com.prinotix.tools.optimization";
	private static final String FREE_FSWITCH = "com.gomistudio.tools.finalswitch.framework.GoWidgetActivity";
	private static final String FREE_FSWITCH_ACTION = "com.gomistudio.tools.finalswitch";
	private static final String FREE_APP2SD_ACTION = "com.prinotix.tools.app2sd";
	private static final String FREE_APP2SD = "com.prinotix.tools.app2sd.activity.App2SDActivity";
	/**
	 * Message codes for mSelfHandler; each value is distinct so one switch can tell them apart.
	 */
	private static final int SHOW_MENU = 10000;
	private static final int isExit = 10001;
	private static final int isRequestInterstitialAd = 11111;
	private static final int showAdmob = 22222;

	private static final int SHOW_SENDING = 10;
	private static final int SHOW_SEND_SUCCESS = 11;
	private static final int SHOW_SEND_FAIL = 12;
	private static final int PLAYSOUND = 13;
	private boolean mIsExit = false;
	private FinalEmailHandler mHandler;
	private static final int SHOW_NOTE_TIME = 2000;

	/**
	 * Main-thread handler for delayed UI work: banner show and hide, sound switch, menu opening,
	 * exit timeout, ad requests and the rating counter.
	 */
	private Handler mSelfHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case hideNote:
					mTopOut.reset();
					mTopOut.setAnimationListener(EmailMainActivity.this);
					mNoteView.startAnimation(mTopOut);
					break;
				case SHOW_SENDING:
					mTopSendingIn.reset();
					mTopIn.setAnimationListener(EmailMainActivity.this);
					mNoteView.findViewById(R.id.note_text).setVisibility(View.GONE);
					mNoteView.findViewById(R.id.send_fail).setVisibility(View.GONE);
					String messageSend = getResources().getString(R.string.sending);
					((TextView) mNoteView.findViewById(R.id.sending_text)).setText(messageSend);
					mNoteView.findViewById(R.id.send_id).setVisibility(View.VISIBLE);
					mNoteView.setVisibility(View.VISIBLE);
					mNoteView.startAnimation(mTopSendingIn);
					break;
				case SHOW_SEND_SUCCESS:
					String message = null;
					switch (sendFlag) {
						case Constants.SEND_REPLY:
							message = getResources().getString(R.string.replyS);
							break;
						case Constants.SEND_REPLY_ALL:
							message = getResources().getString(R.string.replyS);
							break;
						case Constants.SEND_FORWARD:
							message = getResources().getString(R.string.forwordS);
							break;
						default:
							message = getResources().getString(R.string.sendsuccess);
							break;
					}
					mNoteView.findViewById(R.id.send_id).setVisibility(View.GONE);
					mNoteView.findViewById(R.id.send_fail).setVisibility(View.GONE);
					TextView tv = (TextView) mNoteView.findViewById(R.id.note_text);
					tv.setText(message);
					tv.setVisibility(View.VISIBLE);
					mNoteView.setVisibility(View.VISIBLE);
					break;
				case SHOW_SEND_FAIL:
					String fail_message = null;
					switch (sendFlag) {
						case Constants.SEND_REPLY:
							fail_message = getResources().getString(R.string.replyF);
							break;
						case Constants.SEND_REPLY_ALL:
							fail_message = getResources().getString(R.string.replyF);
							break;
						case Constants.SEND_FORWARD:
							fail_message = getResources().getString(R.string.forwordF);
							break;
						default:
							fail_message = getResources().getString(R.string.sendfail);
							break;
					}
					mNoteView.findViewById(R.id.send_id).setVisibility(View.GONE);
					mNoteView.findViewById(R.id.note_text).setVisibility(View.GONE);
					TextView failText = (TextView) mNoteView.findViewById(R.id.fail_message);
					failText.setText(fail_message);
					mNoteView.findViewById(R.id.send_fail).setVisibility(View.VISIBLE);
					break;
				case PLAYSOUND:
					boolean isSwitch = (Boolean) msg.obj;
					playSoundPullToFresh(isSwitch);
					break;
				case SHOW_MENU:
					getSlidingMenu().showMenu(true);
					break;
				case isExit:
					mIsExit = false;
					break;
				case isRequestInterstitialAd:
					// The interstitial is requested here only if showAdmobe has not already
					// requested it and mIsPaid is false.
					if (mIsRequestInterstitialAd && !mIsPaid && mInterstitialAd != null) {
						AdRequest adRequest = new AdRequest.Builder().build();
						mInterstitialAd.loadAd(adRequest);
						mIsRequestInterstitialAd = false;
					}
					// On the second run the rating dialog is shown once
					int firstRun = mPreferences.getInt("APP_ISFIRST_RUN3", 1);
					if (firstRun < 3) {
						if (firstRun == 2) {
							firstRun++;
							mPreferences.edit().putInt("APP_ISFIRST_RUN3", firstRun).commit();
							viewAppDetail(EmailMainActivity.this, getPackageName());
						} else {
							firstRun++;
							mPreferences.edit().putInt("APP_ISFIRST_RUN3", firstRun).commit();
						}
					}
					break;
				case showAdmob:
					showAdmobe();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Adapter and click listener for the menu's folder list, backed by mFolderList.
	 */
	private class FolderAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			return mFolderList.size();
		}

		@Override
		public Object getItem(int position) {
			if (mFolderList == null || mFolderList.size() == 0) {
				return null;
			}
			return mFolderList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			int lastIndex = getCount() - 1;
			if (position >= 0 && position <= lastIndex) {
				final Mailbox item = mFolderList.get(position);
				if (item == null) {
					return view;
				}
				if (convertView == null) {
					view = LayoutInflater.from(mContext).inflate(R.layout.menu_list_item, null);
				} else {
					view = convertView;
				}
				ImageView iv = (ImageView) view.findViewById(R.id.menuIcon);
				iv.setImageDrawable(mFrameFoldIconDrawable);
				TextView tv = (TextView) view.findViewById(R.id.menuText);
				tv.setTextColor(mFrameTitleTextColor);
				// The server name "INBOX" is shown as the localized inbox label; other folders
				// show their own display name.
				if ("INBOX".equals(item.display_name)) {
					tv.setText(R.string.folder_inbox);
				} else {
					tv.setText(item.display_name);
				}
				// Highlight the folder currently shown
				if (showType == item.type) {
					if (Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN) {
						view.setBackgroundDrawable(mFoldListDownDrawable);
					} else {
						view.setBackground(mFoldListDownDrawable);
					}

				} else {
					// Other folders get the transparent background so reused rows lose an earlier
					// highlight.
					view.setBackgroundResource(R.drawable.list_transparent);
				}
			}
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mFolderAdapter != null && position >= 0 && position < mFolderList.size()) {
				Mailbox mi = mFolderList.get(position);
				// The handler switches the shown folder and the menu closes over the main content.
				mHandler.changeShowList(mi.type);
				getSlidingMenu().showContent();
			}
		}
	}

	/**
	 * Hides the banner at once, replacing any pending delayed hide.
	 */
	private class CancelListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			mSelfHandler.removeMessages(hideNote);
			Message msg = mSelfHandler.obtainMessage(hideNote);
			mSelfHandler.sendMessageDelayed(msg, 0);
		}
	}

	/**
	 * Resends the last failed mail with the same bundle keys the SEND_FAIL broadcast carried;
	 * "exchange" goes to ExchangeSendService and anything else to SendTextService. Failures are
	 * only printed.
	 */
	private class RetryListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			try {
				Bundle b = new Bundle();

				b.putParcelableArrayList("attachment_obj", attList);
				b.putSerializable("account_flag", account);
				// message UID
				b.putString("message_uid", mUid);

				b.putString("tos", tos);
				b.putString("ccs", ccs);

				b.putString("title", title);
				b.putString("content", content);

				if (mailType != null && !"".equals(mailType) && mailType.equals("exchange")) {
					Intent intent_exchange_send = ExchangeSendService.getIntent(mContext);
					intent_exchange_send.putExtras(b);
					startService(intent_exchange_send);
				} else {
					Intent intent = SendTextService.getIntent(mContext);
					intent.putExtras(b);
					startService(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
