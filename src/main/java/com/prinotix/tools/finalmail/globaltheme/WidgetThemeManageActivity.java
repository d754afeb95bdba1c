/*
 * Lists widget themes on two swipeable pages: page 0 shows featured themes that are not installed,
 * read from the email provider's featured-theme table, and page 1 shows installed theme packages
 * found on the device. init builds the views and adapters, starts an asynchronous query of the
 * featured table, then builds the installed list synchronously and asynchronously reads the active
 * theme from the common-setting table. mUsingThemePkgName, filled by the query and update
 * callbacks, lets both adapters mark the active theme. Tapping a cell opens a popup menu that
 * applies, uninstalls or downloads a theme. Three broadcast receivers, registered in onCreate and
 * unregistered in onDestroy, reload or refresh the lists.
 */
package com.prinotix.tools.finalmail.globaltheme;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.globaltheme.model.FeaturedThemeInfoBean;
import com.prinotix.tools.finalmail.globaltheme.util.HttpUtil;
import com.prinotix.tools.finalmail.globaltheme.util.ThemeConstant;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.finalmail.utils.Constants;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as click listener for the tab buttons and both grids, as listener for the popup menu, and
 * as the scroll listener of MyScrollLayout, whose callbacks keep the tab highlight in step with
 * the page shown.
 */
public class WidgetThemeManageActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
		PopupMenu.PopupMenuItemClickListener, ScreenScrollerListener {

	private static final String NEXT_LAUNCHER_PACKAGE = "com.gtp.nextlauncher";
	/**
	 * Tokens passed to startQuery or startUpdate and matched in the handler's callbacks to tell
	 * which request has completed.
	 */
	private static final int TOKEN_QUERY_CURRENT_WIDGET_THEME = 0;
	private static final int TOKEN_UPDATE_CURRENT_WIDGET_THEME = 111;
	private static final int TOKEN_QUERY_WIDGET_THEME_CACHE = 2;

	/**
	 * Ids of popup menu items, dispatched in onPopupMenuItemClick together with the grid position
	 * stored in each PopupMenuItem.
	 */
	private static final int POPUP_MENU_APPLY = 0;
	private static final int POPUP_MENU_UNINSTALL = 1;
	private static final int POPUP_MENU_DOWNLOAD = 2;
	private View mBackHomePage;
	private Button mInstalledButton;
	private Button mUndownloadedButton;
	private GridView mInstalledThemeGridView;
	private GridView mUndownloadedThemeGridView;
	private WidgetThemeAdapter mInstalledThemeAdapter;
	private WidgetThemeAdapter mUndownloadedThemeAdapter;
	private List<WidgetThemeModel> mInstalledThemeModelList = new ArrayList<WidgetThemeModel>();
	private List<WidgetThemeModel> mUndownloadedThemeModelList = new ArrayList<WidgetThemeModel>();
	private PopupMenu mPopupMenu;
	/**
	 * Package stored under the key app_widget_theme. It stays null until the first query returns,
	 * and while it is null equalsIgnoreCase returns false, so no cell shows the in-use badge.
	 */
	private String mUsingThemePkgName;
	private WidgetThemePackageChangeReceiver mWidgetThemePackageChangeReceiver;
	private AsynProviderHandler mAsynProviderHandler;
	private Cursor mUndownloadedCursor = null;
	private GetThemeDataReceiver mGetThemeDataReceiver;
	private GOLauncherExChangeReceiver mGOLauncherExChangeReceiver;
	/**
	 * Preview bitmaps of not-installed themes, keyed by package name. Soft references let the
	 * garbage collector reclaim them under memory pressure, after which getView reloads the
	 * preview.
	 */
	private Map<String, SoftReference<Bitmap>> mBitmapCacheMap = new HashMap<String, SoftReference<Bitmap>>();

	private ThemeDataManager mThemeDataManager;
	private int mScreenWidth;
	
	private ImageView mCheckBox;
	/**
	 * Chooses between the GO-only and all-widgets package lists in loadLocalTheme and the
	 * theme_type filter of the cache query. No method of this class assigns it, so it keeps the
	 * ALL value.
	 */
	private String mTabSelected = "SELECTED_TYPE_ALL";

	private MyScrollLayout mScrollLayout;
	/**
	 * Number of pages in the scroll layout; setCurPoint rejects page indexes outside
	 * 0..mViewCount-1.
	 */
	private int mViewCount;
	private int mCurSel;
	private TextView mtipText;
	private Button mHelpBut;
	private Button mOkBut;
	private Dialog mAlertDialog;
	private View mUndownloadedThemeLinear;
	private View mInstalledThemeLinear;
	private LinearLayout mNoDataLayout;
    
    /**
     * Caches the child views of one grid cell. It is stored as the cell's tag, so a recycled cell
     * skips findViewById.
     */
    public class ViewHolder {
    	private ImageView mThemePreviewImageView;
		private TextView mCheckedTextView;
		private TextView mThemeNameTextView;//theme name
		private View mThemeBg;
		private TextView mCheckedNoAd;
    }
    
    /**
     * Both grids use this adapter. Each instance wraps one of the activity's model lists directly,
     * so code that changes that list and then calls notifyDataSetChanged redraws the grid.
     */
    public class WidgetThemeAdapter extends ArrayAdapter<WidgetThemeModel> {

    	private LayoutInflater mInflater;

		public WidgetThemeAdapter(Context context, int resource, int textViewResourceId, List<WidgetThemeModel> objects) {
			super(context, resource, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WidgetThemeModel model = getItem(position);
			ViewHolder holder;
			// A new cell is inflated and its views looked up only when there is no recycled view;
			// otherwise the holder comes from the tag set at the end of an earlier call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.act_widget_theme_grid_item, null);
				holder = new ViewHolder();
				holder.mThemePreviewImageView = (ImageView)convertView.findViewById(R.id.themePreviewImage);
				holder.mCheckedTextView = (TextView)convertView.findViewById(R.id.checkedTextView);
				holder.mThemeNameTextView = (TextView)convertView.findViewById(R.id.themeNameText);
				holder.mThemeBg = (FrameLayout)convertView.findViewById(R.id.image_zone);
				holder.mCheckedNoAd = (TextView) convertView.findViewById(R.id.noAdTips);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// For an installed theme the preview is read from the theme package by the drawable
			// name go_widget_theme_preview, and only for the GO widget type; the sample image is
			// used when the package has no such drawable.
			if (model.isInstalled()) {
				AppWidgetTheme theme = new AppWidgetTheme(getApplicationContext(), model.getPackageName());
				if (model.getmThemeType() == ThemeConstant.THEME_TYPE_GO_WIDGET) {
					Drawable drawable = theme.getDrawable("go_widget_theme_preview");
					if(drawable != null){
						holder.mThemePreviewImageView.setBackgroundDrawable(drawable);
					}else{
						holder.mThemePreviewImageView.setBackgroundResource(R.drawable.maintain_sample);
					}
				}
				holder.mThemeNameTextView.setText(model.getName());
				holder.mThemeBg.setVisibility(View.VISIBLE);
				holder.mCheckedNoAd.setVisibility(View.GONE);
			} else {
				// For a theme that is not installed, the cached bitmap is used if its soft
				// reference still holds one. Otherwise only three package names have bundled
				// previews: for example, com.prinotix.tools.finalmail.night loads
				// theme_preview_night and caches it, and the next call returns it from the map
				// without a resource lookup.
				Bitmap bitmap = null;
				SoftReference<Bitmap> softReference = mBitmapCacheMap.get(model.getPackageName());
				if (softReference != null) {
					bitmap = softReference.get();
				}
				
				if (bitmap == null) {
					Drawable drawable = null;
					String pkgName = model.getPackageName();
					if ("com.prinotix.tools.finalmail.orange".equals(pkgName)) {
						drawable = getResources().getDrawable(R.drawable.theme_preview_orange);
						bitmap = ((BitmapDrawable)drawable).getBitmap();
					} else if ("com.prinotix.tools.finalmail.night".equals(pkgName)) {
						drawable = getResources().getDrawable(R.drawable.theme_preview_night);
						bitmap = ((BitmapDrawable)drawable).getBitmap();
					} else if ("com.prinotix.tools.finalmail.light".equals(pkgName)) {
						drawable = getResources().getDrawable(R.drawable.theme_preview_light);
						bitmap = ((BitmapDrawable)drawable).getBitmap();
					}
					
					// Only real bitmaps are cached, so an unknown package falls back to the sample
					// image on each call.
					if (bitmap != null) {
						mBitmapCacheMap.put(model.getPackageName(), new SoftReference<Bitmap>(bitmap));
					}
				}
				
				if (bitmap != null) {
					holder.mThemePreviewImageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
					
				} else {
					holder.mThemePreviewImageView.setBackgroundResource(R.drawable.maintain_sample);
				}
				holder.mThemeNameTextView.setText(model.getName());
				holder.mThemeBg.setVisibility(View.VISIBLE);
				// The noAdTips label appears only on cells for themes that are not installed.
				holder.mCheckedNoAd.setVisibility(View.VISIBLE);
			}
			
			
			// Case-insensitive match against the active theme; each cell is either badged or
			// hidden, so a recycled cell never keeps a stale badge.
			if (model.getPackageName().equalsIgnoreCase(mUsingThemePkgName)) {
				holder.mCheckedTextView.setVisibility(View.VISIBLE);
				holder.mCheckedTextView.setBackgroundResource(R.drawable.wiget_theme_using_app);
			} else {
				holder.mCheckedTextView.setVisibility(View.GONE);
			}
			
			convertView.setTag(holder);
			return convertView;
		}
		
    }
    
	/**
	 * Data for one grid cell. The installed flag picks the branch in getView, the market URLs
	 * drive the download item, and a feature value of 1 makes onItemClick clear the featured flag
	 * in the table.
	 */
	public class WidgetThemeModel {
		
		private boolean mInstalled;
		private String mName;
		private String mPackageName;
		private String mFtpUrl;
		private String mAppMarketUrl;
		private String mWebMarketUrl;
		private String mGoBoutiqueUrl;
		private String mOtherUrl;
		private String mSdcardPreviewPath;
		private String mDataDataPreviewPath;
		private int mThemeType;
		private int mFeeType;//免费or收费
		private int mFeature;
		private int mIsNew;//是否是新主题
		public int getmFeature() {
			return mFeature;
		}
		public void setmFeature(int mFeature) {
			this.mFeature = mFeature;
		}
		public int getmIsNew() {
			return mIsNew;
		}
		public void setmIsNew(int mIsNew) {
			this.mIsNew = mIsNew;
		}
		/**
		 * This constructor leaves the theme type at 0.
		 */
		public WidgetThemeModel(boolean installed, String name, String packageName) {
			super();
			mInstalled = installed;
			mName = name;
			mPackageName = packageName;
		}
		public WidgetThemeModel(boolean installed, String name, String packageName,int themeType){
			super();
			mInstalled = installed;
			mName = name;
			mPackageName = packageName;
			mThemeType = themeType;
		}
		public int getmThemeType() {
			return mThemeType;
		}
		public void setmThemeType(int mThemeType) {
			this.mThemeType = mThemeType;
		}
		public boolean isInstalled() {
			return mInstalled;
		}
		public void setInstalled(boolean mInstalled) {
			this.mInstalled = mInstalled;
		}
		public String getName() {
			return mName;
		}
		public void setName(String mName) {
			this.mName = mName;
		}
		public String getPackageName() {
			return mPackageName;
		}
		public void setPackageName(String mPackageName) {
			this.mPackageName = mPackageName;
		}
		public String getFtpUrl() {
			return mFtpUrl;
		}
		public void setFtpUrl(String ftpUrl) {
			this.mFtpUrl = ftpUrl;
		}
		public String getAppMarketUrl() {
			return mAppMarketUrl;
		}
		public void setAppMarketUrl(String appMarketUrl) {
			this.mAppMarketUrl = appMarketUrl;
		}
		public String getGoBoutiqueUrl() {
			return mGoBoutiqueUrl;
		}
		public void setGoBoutiqueUrl(String goBoutiqueUrl) {
			this.mGoBoutiqueUrl = goBoutiqueUrl;
		}
		public String getOtherUrl() {
			return mOtherUrl;
		}
		public void setOtherUrl(String otherUrl) {
			this.mOtherUrl = otherUrl;
		}
		public String getWebMarketUrl() {
			return mWebMarketUrl;
		}
		public void setWebMarketUrl(String webMarketUrl) {
			this.mWebMarketUrl = webMarketUrl;
		}
		public String getSdcardPreviewPath() {
			return mSdcardPreviewPath;
		}
		public void setSdcardPreviewPath(String sdcardPreviewPath) {
			this.mSdcardPreviewPath = sdcardPreviewPath;
		}
		public String getDataDataPreviewPath() {
			return mDataDataPreviewPath;
		}
		public void setDataDataPreviewPath(String dataDataPreviewPath) {
			this.mDataDataPreviewPath = dataDataPreviewPath;
		}
		public int getmFeeType() {
			return mFeeType;
		}
		public void setmFeeType(int mFeeType) {
			this.mFeeType = mFeeType;
		}
		
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The data manager must exist before init, because the cache query callback and
		// onItemClick use it.
		mThemeDataManager = new ThemeDataManager(getApplicationContext());
		mScreenWidth = getScreenWidth(WidgetThemeManageActivity.this);
		// Receivers are registered before the first load, and onDestroy unregisters each one.
		registerReceiver();
		init();
	}

	/**
	 * finalmail 初始化
	 */
	private void init() {
		// Order matters here. initControls must create the grids before initBusiness attaches
		// adapters to them, and initBusiness creates mAsynProviderHandler, which
		// queryUndownloadedTheme and loadLocalTheme then use. A receiver that calls init again
		// re-inflates the layout and replaces the adapters and handler.
		setContentView(R.layout.act_widget_theme);

		initControls();

		initBusiness();
		displayUndownloadedTheme();
		queryUndownloadedTheme();
		
		loadLocalTheme();
	}

	public static int getScreenWidth(Context context){
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getHeight();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		// Each receiver is nulled after it is unregistered, so a second pass skips it;
		// unregistering a receiver twice throws IllegalArgumentException.
		if (mWidgetThemePackageChangeReceiver != null) {
			unregisterReceiver(mWidgetThemePackageChangeReceiver);
			mWidgetThemePackageChangeReceiver = null;
		}
		if (mGetThemeDataReceiver != null) {
			unregisterReceiver(mGetThemeDataReceiver);
			mGetThemeDataReceiver = null;
		}
		
		if (mGOLauncherExChangeReceiver != null) {
			unregisterReceiver(mGOLauncherExChangeReceiver);
			mGOLauncherExChangeReceiver = null;
		}
		
		if (mInstalledThemeModelList != null) {
			mInstalledThemeModelList.clear();
		}
		
		if (mUndownloadedThemeModelList != null) {
			mUndownloadedThemeModelList.clear();
		}
		
		if (mBitmapCacheMap != null) {
			mBitmapCacheMap.clear();
		}
		
		super.onDestroy();
	}

	private void registerReceiver() {
		mWidgetThemePackageChangeReceiver = new WidgetThemePackageChangeReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.prinotix.tools.finalmail.package.change");
		// Only senders holding Constants.BROADCAST_PERMISSION can reach this receiver. The other
		// two are registered without a permission.
		registerReceiver(mWidgetThemePackageChangeReceiver, intentFilter, Constants.BROADCAST_PERMISSION, null);
		
		mGetThemeDataReceiver = new GetThemeDataReceiver();
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction("SELECTED_TYPE_ALL");
		intentFilter1.addAction("SELECTED_TYPE_GO");
		intentFilter1.addAction("com.prinotix.tools.finalemail.widget.ACTION_APP_WIDGET_NEW_DATA");
		intentFilter1.addAction("com.prinotix.tools.finalemail.widget.ACTION_APP_WIDGET_NO_NEW_DATA");
		registerReceiver(mGetThemeDataReceiver, intentFilter1);
		
		mGOLauncherExChangeReceiver = new GOLauncherExChangeReceiver();
		IntentFilter intentFilter2 = new IntentFilter();
		// This action differs by one letter from the one at the top of this method, so it is a
		// distinct broadcast handled by a different receiver.
		intentFilter2.addAction("com.prinotix.tools.finalemail.package.change");
		registerReceiver(mGOLauncherExChangeReceiver, intentFilter2);
		
	}

	/**
	 * 加载控件
	 */
	private void initControls() {
		
		mBackHomePage = (View)findViewById(R.id.back_flag_homepage);
        mBackHomePage.setOnClickListener(this);
        
		mInstalledButton = (Button)findViewById(R.id.installedButton);
		mUndownloadedButton = (Button)findViewById(R.id.undownloadedButton);
		mInstalledButton.setOnClickListener(this);
		mUndownloadedButton.setOnClickListener(this);

		mInstalledThemeGridView = (GridView)findViewById(R.id.installedThemeGridView);
		mUndownloadedThemeGridView = (GridView)findViewById(R.id.undownloadedThemeGridView);
		mNoDataLayout = (LinearLayout) findViewById(R.id.noDataLayout);

		mInstalledThemeGridView.setOnItemClickListener(this);
		mUndownloadedThemeGridView.setOnItemClickListener(this);

		mPopupMenu = new PopupMenu(this);
		mPopupMenu.setPopupMenuItemClickListener(this);
		
		mUndownloadedThemeLinear = (View)findViewById(R.id.undownloadedThemeLinear);
		mInstalledThemeLinear = (View)findViewById(R.id.installedThemeLinear);
        
        mScrollLayout = (MyScrollLayout) findViewById(R.id.themeViewSwitch);
        
        // The page count comes from the children of the scroll layout in the inflated layout.
        mViewCount = mScrollLayout.getChildCount();
        mScrollLayout.setScreenCount(mViewCount);
        mCurSel = 0;
        
        // The app starts on page 0, so the not-downloaded tab starts highlighted.
        mUndownloadedButton.setTextColor(Color.parseColor("#7db801"));//按下状态
        mInstalledButton.setTextColor(Color.parseColor("#ffffff"));//未按下状态
        
        // The tags record each tab's page index: 0 for not-downloaded themes, 1 for installed
        // themes.
        mUndownloadedButton.setTag(0);
        mInstalledButton.setTag(1);
        mScrollLayout.setListener(this);
	}
	
	/**
	 * 设置选中状态
	 * 
	 * @param position
	 */
	private void setCurPoint(int position) {
		// With two pages, only 0 and 1 pass; any other index returns without changing mCurSel or
		// the buttons.
		if (position < 0 || position > mViewCount - 1 ) {
			return;
		}
		if (position == 0) {//未下载主题
			mInstalledButton.setSelected(false);
			mUndownloadedButton.setSelected(true);
			initNoDataLayout();
	        mUndownloadedButton.setTextColor(Color.parseColor("#7db801"));//按下状态
	        mInstalledButton.setTextColor(Color.parseColor("#ffffff"));//未按下状态
		} else if (position == 1) {//已下载主题
			mInstalledButton.setSelected(true);
			mUndownloadedButton.setSelected(false);
			initNoDataLayout();
			mUndownloadedButton.setTextColor(Color.parseColor("#ffffff"));//未按下状态
	        mInstalledButton.setTextColor(Color.parseColor("#7db801"));//按下状态
		} 
		mCurSel = position;
	}
	
	private void initNoDataLayout(){
		// The empty-state layout appears only on page 0 and only when its adapter has no items.
		// Page 1 always hides it. mUndownloadedThemeAdapter must already exist, which initBusiness
		// guarantees.
		if (mScrollLayout.getCurrentViewIndex() == 0) {
			if (mUndownloadedThemeAdapter.getCount() == 0) {
				mNoDataLayout.setVisibility(View.VISIBLE);
			} else {
				mNoDataLayout.setVisibility(View.GONE);
			}
		} else {
			mNoDataLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * finalmail 加载数据
	 */
	private void initBusiness() {
		// The adapters wrap the same list objects that the query callback and loadLocalTheme clear
		// and refill.
		mInstalledThemeAdapter = new WidgetThemeAdapter(this, 0, 0, mInstalledThemeModelList);
		mInstalledThemeGridView.setAdapter(mInstalledThemeAdapter);
		
		mUndownloadedThemeAdapter = new WidgetThemeAdapter(this, 0, 0, mUndownloadedThemeModelList);
		mUndownloadedThemeGridView.setAdapter(mUndownloadedThemeAdapter);

		mAsynProviderHandler = new AsynProviderHandler(getContentResolver());
		mAsynProviderHandler.setOnRequestReturnListener(new AsynProviderHandler.SimpleRequestReturnListener() {
			@Override
			public void onQueryComplete(int token, Object cookie, Cursor cursor) {
				switch (token) {
				case TOKEN_QUERY_CURRENT_WIDGET_THEME:
					
					// The active theme is the value column of the first row. An empty or null
					// cursor leaves mUsingThemePkgName unchanged, and the cursor is closed in
					// every case.
					try {
						if (cursor != null && cursor.getCount() > 0) {
							cursor.moveToFirst();
							mUsingThemePkgName = cursor.getString(cursor.getColumnIndex("value"));
							mInstalledThemeAdapter.notifyDataSetChanged();
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					
					
					break;
				// This branch runs its own synchronous query on the featured-theme table with a
				// fixed column list ordered by _id, and only closes the cursor the handler
				// delivered. The list is cleared first, so each run rebuilds the page from
				// scratch.
				case TOKEN_QUERY_WIDGET_THEME_CACHE:
					try {
						if (mUndownloadedThemeModelList != null) {
							mUndownloadedThemeModelList.clear();
						}
						String[] selectColumns = new String[] { "_id", "appid",
								"featured_type", "name",
								"packname", "pay_type",
								"version", "version_code",
								"theme_type", "new_theme",
								"isfree"};
						String selection = null;
						String[] selectionArgs = null;
						// On the GO tab the rows are narrowed by theme_type; otherwise every
						// featured row is read.
						if (mTabSelected.equals("SELECTED_TYPE_GO")) {
							selection = "34=theme_type";
						}
						Cursor c = getContentResolver().query(EmailProvider.FEATURED_THEME_URI, selectColumns, 
								selection, selectionArgs, "_id");
						ArrayList<FeaturedThemeInfoBean> featuredThemeInfoList = mThemeDataManager.queryFeaturedThemeData(c);
						if (featuredThemeInfoList != null && featuredThemeInfoList.size() > 0) {
							for (FeaturedThemeInfoBean featuredThemeInfoBean : featuredThemeInfoList) {
								// Packages already on the device are skipped, so a theme installed
								// at query time is not offered for download.
								boolean isInstalled = ThemeDataManager.isInstalled(featuredThemeInfoBean.getmPackname(), WidgetThemeManageActivity.this.getApplicationContext());
								if (!isInstalled) {
									WidgetThemeModel model = new WidgetThemeModel(false, featuredThemeInfoBean.getmName(), featuredThemeInfoBean.getmPackname());
									model.setAppMarketUrl(featuredThemeInfoBean.getmDetailurl());
									// A browser URL built from the package name is set for every
									// model added here, giving the download item a fallback when
									// the store app cannot be used.
									model.setWebMarketUrl("https://market.android.com/details?id=" + model.getPackageName());
									model.setmThemeType(featuredThemeInfoBean.getmThemeType());
									model.setmFeeType(featuredThemeInfoBean.getmIsFree());
									model.setmFeature(featuredThemeInfoBean.getmFeaturedType());
									mUndownloadedThemeModelList.add(model);
								}		
							}
						}
						mUndownloadedThemeGridView.setVisibility(View.VISIBLE);
						mUndownloadedThemeAdapter.notifyDataSetChanged();
						// The page is switched only if page 0 is already current, which refreshes
						// the tab selection without pulling the user away from the installed page.
						if (mScrollLayout.getCurrentViewIndex() == 0) {
							displayUndownloadedTheme();
						}
						initNoDataLayout();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					break;
				default:
					break;
				}

				super.onQueryComplete(token, cookie, cursor);
			}

			@Override
			public void onUpdateComplete(int token, Object cookie, int result) {

				// The update counts only if it changed at least one row. The cookie is the model
				// passed to startUpdate. The broadcast carries the new package name and needs
				// Constants.BROADCAST_PERMISSION on the receiving side.
				if (token == TOKEN_UPDATE_CURRENT_WIDGET_THEME && result > 0) {
					WidgetThemeModel model = (WidgetThemeModel) cookie;
					mUsingThemePkgName = model.getPackageName();
					mInstalledThemeAdapter.notifyDataSetChanged();
					Intent intent = new Intent("com.prinotix.tools.finalemail.constants.ACTION_GOWIDGET_THEME_CHANGED");
					intent.putExtra("extra_package_name", model.getPackageName());
					sendBroadcast(intent, Constants.BROADCAST_PERMISSION);

				}

				super.onUpdateComplete(token, cookie, result);
			}

		});

	}
	
	/**
	 * finalmail 加载本地插件
	 */
	private void loadLocalTheme() {
		// Reads a comma-separated package list. An empty string splits into one empty element,
		// which matches neither the own package nor the prefix check, so nothing is added for it.
		String packageNames = "";
		if (mTabSelected.equals("SELECTED_TYPE_GO")) {
			packageNames = GlobalThemeUtil.getGoWidgetPackageNames(getApplicationContext());
		}else {
			packageNames = GlobalThemeUtil.getAllWidgetPackageNames(getApplicationContext());
		}
		String[] resultArray = packageNames.split(",");
		resultArray = HttpUtil.sortPackageNames(getApplicationContext(), resultArray);
		String ownPackageName = getPackageName();
		mInstalledThemeModelList.clear();
		// In ALL mode the own package is added at most once even if it appears more than once in
		// the list; in GO mode each occurrence adds a default-theme entry.
		boolean defaultThemeAdded = false;
		for (String packageName : resultArray) {
			if (packageName.equals(ownPackageName)) {
				if (mTabSelected.equals("SELECTED_TYPE_GO")) {
					WidgetThemeModel model = new WidgetThemeModel(true, getString(R.string.default_widget_theme), packageName, ThemeConstant.THEME_TYPE_GO_WIDGET);
					mInstalledThemeModelList.add(model);
				}else {
					if (!defaultThemeAdded) {
						WidgetThemeModel model = new WidgetThemeModel(true, getString(R.string.default_widget_theme), packageName, ThemeConstant.THEME_TYPE_GO_WIDGET);
						mInstalledThemeModelList.add(model);
						defaultThemeAdded = true;
					}
				}
			}else {
				String themeName = null;
				try {
					// The plugin's resources are switched to the user's chosen language so that
					// app_name is read in that language. If the package is missing, or
					// getIdentifier returns 0 and getString throws, themeName stays null and the
					// unknown-theme label is used.
					Context pluginContext = createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
					Resources pluginResources = pluginContext.getResources();
					if (pluginResources != null) {
						Locale curLocale = new Locale(LanguageManager.getInstance(
								getApplicationContext()).getCurUserLang(), LanguageManager.getInstance(
								getApplicationContext()).getCurUserLocale());
						final Configuration conf = pluginResources.getConfiguration();
						DisplayMetrics dm = pluginResources.getDisplayMetrics();
						conf.locale = curLocale;
						pluginResources.updateConfiguration(conf, dm);
						themeName = pluginResources.getString(pluginResources.getIdentifier("app_name", "string", packageName));
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}catch (Exception e) {
					e.printStackTrace();
				}
				
				if (TextUtils.isEmpty(themeName)) {
					themeName = getString(R.string.unknown_widget_theme);
				}
				// Only packages under the app's own prefix are listed; other packages are dropped
				// after the name lookup. The own package also has this prefix but is handled by
				// the branch above.
				if (packageName.startsWith("com.prinotix.tools.finalmail")) {
					WidgetThemeModel model = new WidgetThemeModel(true, themeName, packageName, ThemeConstant.THEME_TYPE_GO_WIDGET);
					mInstalledThemeModelList.add(model);
				}
			}
		}
		
		String selection  = "key=?";
		String[] selectionArgs = {"app_widget_theme"};
		
		try {
			// The result arrives in the TOKEN_QUERY_CURRENT_WIDGET_THEME branch, which sets the
			// in-use badge.
			mAsynProviderHandler.startQuery(TOKEN_QUERY_CURRENT_WIDGET_THEME, null, EmailProvider.COMMON_SETTING_TABLE_URI, null, selection,
					selectionArgs, null);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		// Notifying now lets the installed grid show names before the active-theme query returns.
		mInstalledThemeAdapter.notifyDataSetChanged();
		
		
	}

	/**
	 * 查询缓存
	 */
	private void queryUndownloadedTheme() {
		// Starts the cache query. Its callback rebuilds the not-downloaded list with its own query
		// and only closes this cursor.
		String selection = "theme_type=?"; 
		String[] selectionArgs = {"1"};
		mAsynProviderHandler.startQuery(TOKEN_QUERY_WIDGET_THEME_CACHE,
				null, EmailProvider.FEATURED_THEME_URI, null, selection, selectionArgs, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		// A tab button acts only when the popup is closed and the other page is current; tapping
		// the tab of the page already shown does nothing.
		switch (v.getId()) {
		case R.id.back_flag_homepage:
			this.finish();
			break;
		case R.id.undownloadedButton:
			if (!mPopupMenu.isShowing() && mScrollLayout.getCurrentViewIndex() == 1) {
				displayUndownloadedTheme();
				initNoDataLayout();
				mInstalledButton.setTextColor(Color.parseColor("#ffffff"));//未按下状态
		        mUndownloadedButton.setTextColor(Color.parseColor("#7db801"));//按下状态
			}
			break;
		case R.id.installedButton:
			if (!mPopupMenu.isShowing() && mScrollLayout.getCurrentViewIndex() == 0) {
				displayInstalledTheme();
				initNoDataLayout();
				mInstalledButton.setTextColor(Color.parseColor("#7db801"));//按下状态
		        mUndownloadedButton.setTextColor(Color.parseColor("#ffffff"));//未按下状态
			}
			break;
		default:
			break;
		}
	}
	private void displayInstalledTheme() {
		mScrollLayout.gotoViewByIndex(1);
		mInstalledButton.setSelected(true);
		mUndownloadedButton.setSelected(false);
	}

	private void displayUndownloadedTheme() {
		mScrollLayout.gotoViewByIndex(0);
		mInstalledButton.setSelected(false);
		mUndownloadedButton.setSelected(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mInstalledThemeGridView) {
			WidgetThemeModel model = mInstalledThemeAdapter.getItem(position);
			mPopupMenu.removeAllItems();
			// Apply is always offered. Uninstall is left out for the app's own package, which is
			// the default theme. Each item carries the grid position so onPopupMenuItemClick can
			// look the model up again.
			mPopupMenu.addMenuItem(new PopupMenuItem(POPUP_MENU_APPLY, R.drawable.zpopupmenu_apply, R.string.choose, position));
			if (!model.getPackageName().equals("com.prinotix.tools.finalmail")) {
				mPopupMenu.addMenuItem(new PopupMenuItem(POPUP_MENU_UNINSTALL, R.drawable.zpopupmenu_uninstall, R.string.uninstall, position));
			}
			mPopupMenu.showAtBottom(view.findViewById(R.id.themePreviewImage));
		} else if (parent == mUndownloadedThemeGridView) {
			WidgetThemeModel model = mUndownloadedThemeAdapter.getItem(position);
			// The download item is not offered when the tapped package is the active theme.
			if (!model.getPackageName().equalsIgnoreCase(mUsingThemePkgName)) {
				mPopupMenu.removeAllItems();
				mPopupMenu.addMenuItem(new PopupMenuItem(POPUP_MENU_DOWNLOAD, R.drawable.zpopupmenu_download, R.string.download, position));
				mPopupMenu.showAtBottom(view.findViewById(R.id.themePreviewImage));
			}
			
			// The featured flag is cleared in the table whenever the cell is tapped, whether or
			// not the menu opened. The in-memory model keeps its old feature value until the next
			// reload.
			if (model.getmFeature() == 1) {
				ContentValues values = new ContentValues();
				values.put("featured_type", 0);
				String where = "packname=?";
				String[] selectionArgs = {String.valueOf(model.getPackageName())};
				mThemeDataManager.updateFeaturedThemeData(values, where, selectionArgs);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPopupMenuItemClick(int id, int position) {
		switch (id) {
		case POPUP_MENU_APPLY:
			WidgetThemeModel model = mInstalledThemeAdapter.getItem(position);
			// Only GO widget themes can be applied. Both branches write the same setting update,
			// which onUpdateComplete then confirms and broadcasts; other theme types do nothing.
			if (model.getmThemeType() == ThemeConstant.THEME_TYPE_GO_WIDGET) {
				if (model.getPackageName().equals("com.prinotix.tools.finalmail")) {
					ContentValues values = new ContentValues();
					values.put("value", model.getPackageName());
					mAsynProviderHandler.startUpdate(TOKEN_UPDATE_CURRENT_WIDGET_THEME, model, EmailProvider.COMMON_SETTING_TABLE_URI, values,
							"key=?", new String[] { "app_widget_theme" });
				} else {
					ContentValues values = new ContentValues();
					values.put("value", model.getPackageName());
					mAsynProviderHandler.startUpdate(TOKEN_UPDATE_CURRENT_WIDGET_THEME, model, EmailProvider.COMMON_SETTING_TABLE_URI, values,
							"key=?", new String[] { "app_widget_theme" });
				}
			}
			break;
		case POPUP_MENU_UNINSTALL:
			// A package: URI with ACTION_DELETE asks the system to show its uninstall screen for
			// that theme.
			Uri uri = Uri.fromParts("package", mInstalledThemeAdapter.getItem(position).getPackageName(), null);  
	    	startActivity(new Intent(Intent.ACTION_DELETE, uri));
	    	   
			break;
		case POPUP_MENU_DOWNLOAD:
			WidgetThemeModel undownloadedModel = mUndownloadedThemeAdapter.getItem(position);
			// The store app is tried only when a detail URL exists and GlobalThemeUtil.hasMarket
			// agrees. The intent is limited to the com.android.vending package, and a failure to
			// start it is caught and printed. Otherwise the browser URL is used, and the toast
			// appears only when neither URL is set.
			if (!TextUtils.isEmpty(undownloadedModel.getAppMarketUrl()) && GlobalThemeUtil.hasMarket(this, undownloadedModel.getPackageName())) {
				String appMarketUrl = undownloadedModel.getAppMarketUrl().trim();
				Uri marketUri = Uri.parse(appMarketUrl);
			    Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
			    
			    try {
			    	intent.setPackage("com.android.vending");
			    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			    	startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (!TextUtils.isEmpty(undownloadedModel.getWebMarketUrl())) {
				GlobalThemeUtil.gotoBrowser(WidgetThemeManageActivity.this, undownloadedModel.getWebMarketUrl());
			} else {
				showMessage(getString(R.string.theme_download_url_error));
			}
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Rebuilds the whole screen by running init again: the layout, controls, adapters, handler and
	 * both queries.
	 */
	private class GOLauncherExChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			init();
		}
		
	}
	
	/**
	 * Both data actions cause the same refresh of the not-downloaded grid; the SELECTED_TYPE
	 * actions in its filter are received but not acted on.
	 */
	private class GetThemeDataReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.prinotix.tools.finalemail.widget.ACTION_APP_WIDGET_NEW_DATA")) {//取数据成功
				mUndownloadedThemeGridView.setVisibility(View.VISIBLE);
				mUndownloadedThemeAdapter.notifyDataSetChanged();
			}else if (action.equals("com.prinotix.tools.finalemail.widget.ACTION_APP_WIDGET_NO_NEW_DATA")) {//取数单为空
				mUndownloadedThemeGridView.setVisibility(View.VISIBLE);
				mUndownloadedThemeAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	private void loadData() {
		loadLocalTheme();
	}

	private class WidgetThemePackageChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// After any package change both lists are reloaded. If the uninstalled package was the
			// active theme, the setting is reset to the app's own package, and onUpdateComplete
			// then marks it and broadcasts the change. A null or empty package name skips this
			// reset.
			if (intent.getAction().equals("com.prinotix.tools.finalmail.package.change")) {
				boolean isUninstall = intent.getBooleanExtra("is_uninstall", false);
				String pkgName = intent.getStringExtra("delete_pakage");
				queryUndownloadedTheme();
				loadData();
				if (isUninstall && pkgName != null && !"".equals(pkgName)) {
					if (pkgName.equals(mUsingThemePkgName)) {
						// Built only to carry the package name through startUpdate as the cookie
						// that onUpdateComplete reads.
						WidgetThemeModel model = new WidgetThemeModel(true, "default theme", "com.prinotix.tools.finalmail");
						ContentValues values = new ContentValues();
						values.put("value", model.getPackageName());
						mAsynProviderHandler.startUpdate(TOKEN_UPDATE_CURRENT_WIDGET_THEME, model, EmailProvider.COMMON_SETTING_TABLE_URI, values,
								"key=?", new String[] { "app_widget_theme" });
					}
				}
			}
		}

	}

	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	private void showMessage(int stringId) {
		Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void postInvalidate() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void scrollBy(int x, int y) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getScrollX() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setScreenScroller(ScreenScroller scroller) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getScrollY() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ScreenScroller getScreenScroller() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFlingIntercepted() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScrollStart() {
		// Hides the empty-state message while a swipe is in progress. setCurPoint shows it again
		// through initNoDataLayout when the page settles.
		if (mNoDataLayout.getVisibility() == View.VISIBLE) {
			mNoDataLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onFlingStart() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScrollChanged(int newScroll, int oldScroll) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScreenChanged(int newScreen, int oldScreen) {
		// Both this callback and onScrollFinish call setCurPoint. Repeated calls with the same
		// index give the same button state, so firing both is harmless.
		setCurPoint(newScreen);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onScrollFinish(int currentScreen) {
		setCurPoint(currentScreen);
	}

	protected boolean mInAnimation;
	protected boolean mAnimationing;
	protected float mDensity;
	private Animation mLeftIn;
	private Animation mLeftOut;
	private Animation mRightIn;
	private Animation mRightOut;
}
