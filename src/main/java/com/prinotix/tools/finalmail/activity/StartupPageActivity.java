/*
 * Launch screen that decides where the app opens. On a first run, read from the "APP_ISFIRST_RUN"
 * preference, it goes straight to CreateAccountActivity. Otherwise the background comes from the
 * theme package stored in preferences: either the bundled menu_bg or a drawable named in that
 * package's theme XML, cached in ThemeBeanManager. After at least 1200 ms it opens
 * EmailMainActivity when logged in, or CreateAccountActivity when not, and finishes.
 */
package com.prinotix.tools.finalmail.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.theme.Analysis;
import com.prinotix.tools.finalmail.theme.EmailThemeAnalysis;
import com.prinotix.tools.finalmail.theme.EmailThemeBean;
import com.prinotix.tools.finalmail.theme.ThemeBeanManager;
import com.prinotix.tools.finalmail.theme.XmlParserFactory;
import com.prinotix.tools.finalmail.utils.Utils;

import java.io.InputStream;
import java.util.List;

public class StartupPageActivity extends Activity {
	private FrameLayout mPageLayout;
	private Drawable mFrameBgDrawable;
	private SharedPreferences mPreferences;
	
	private Handler mHandler = new Handler();
	/**
	 * Minimum time, in milliseconds, that the startup page stays visible.
	 */
	private static final int SHOW_DELAY = 1200;
	private long mStartupTime = -1l;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.startup_page);
		mPageLayout = (FrameLayout) findViewById(R.id.start_page_bg);
		mPreferences = getSharedPreferences("sharePreferences_fmail", MODE_PRIVATE);
		boolean isFirstRun = mPreferences.getBoolean("APP_ISFIRST_RUN", true);
		if (isFirstRun) {
			// 第一次运行该程序，进入创建账户界面
			Intent i = new Intent(StartupPageActivity.this, CreateAccountActivity.class);
			startActivity(i);
			finish();
		} else {

			// 加载主题图片
			String themePackage = mPreferences.getString("using_theme_package", "com.prinotix.tools.finalmail");
			// An empty stored package name falls back to the built-in theme.
			if (!TextUtils.isEmpty(themePackage)) {
				updateThemeImage(themePackage);
			} else {
				updateThemeImage("com.prinotix.tools.finalmail");
			}
			
			mStartupTime = System.currentTimeMillis();
			// The worker measures elapsed time right after mStartupTime is set, so the duration is
			// usually a few ms. For example, 5 ms leads to a delayed post of 1195 ms on mHandler,
			// which was created on the main thread, so startMainActivity then runs there.
			new Thread (new Runnable() {
				@Override
				public void run() {
					long endTime = System.currentTimeMillis();
					long duration = endTime - mStartupTime;
					
					if (duration >= SHOW_DELAY) {
						startMainActivity();
					} else {
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								startMainActivity();
							}
						}, SHOW_DELAY - duration);
					}
				}
			}).start();
		}
	}

	private boolean isServiceRunning(String serviceClassName) {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		List<ActivityManager.RunningServiceInfo> serviceList = manager.getRunningServices(Integer.MAX_VALUE);
		if (serviceList.size() > 0) {
			for (int i = 0; i < serviceList.size(); i++) {
				String runningServiceName = serviceList.get(i).service.getClassName();
				if (serviceClassName.equals(runningServiceName)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Chooses the next screen by login state from the content resolver, then finishes so that back
	 * does not return to the startup page.
	 */
	private void startMainActivity() {
		if (Utils.isLogin(getContentResolver())) {
			Intent intent = new Intent(this, EmailMainActivity.class);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, CreateAccountActivity.class);
			startActivity(intent);
		}
		
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending delayed start, so a destroyed page never opens the next screen.
		mHandler.removeCallbacksAndMessages(null);
	}

	

	/**
	 * Any failure to load or resolve the theme, including OutOfMemoryError, falls back to menu_bg;
	 * the return value is always true.
	 */
	private boolean updateThemeImage(String packageName) {
		if (packageName.equals("com.prinotix.tools.finalmail")) {
			initResources();
			setFrameTheme();
		} else {
			EmailThemeBean emailThemeAttr = null;

			try {

				// 先从缓存拿
				emailThemeAttr = ThemeBeanManager.getInstance().getWidgetAttr(packageName);

				// 缓存中没有，则从xml中获取
				if (emailThemeAttr == null && !"".equals(packageName)) {
					// The package name must begin with "com.prinotix.tools.finalmail.". For
					// example "com.prinotix.tools.finalmail.blue" reads "theme_blue.xml". A
					// shorter name throws, and the catch below falls back to menu_bg.
					String themeName = packageName.substring("com.prinotix.tools.finalmail.".length());
					String xmlFileName = "theme_" + themeName + ".xml";
					InputStream is = XmlParserFactory.createInputStream(this, packageName, xmlFileName);
					EmailThemeAnalysis analysis = new EmailThemeAnalysis();
					Analysis.parser(analysis, is);
					emailThemeAttr = analysis.emailThemeBean;

					// 放入缓存
					ThemeBeanManager.getInstance().setWidgetAttr(packageName, emailThemeAttr);
				}

				// Resources of the installed theme package, or null when it is not installed; in
				// that case the bundled background is used.
				Resources resTheme = getGoWidgetResources(packageName);
				if (resTheme != null && emailThemeAttr != null) {
					mFrameBgDrawable = getThemeDrawable(resTheme, emailThemeAttr.mFrameBgDrawable, packageName);
				}
				if (mFrameBgDrawable == null) {
					initResources();
				}
			} catch (OutOfMemoryError e) {
				initResources();
				e.printStackTrace();
				System.gc();
			} catch (Exception e) {
				initResources();
				e.printStackTrace();
			}
			setFrameTheme();
		}

		return true;
	}
	
	/**
	 * The name "none" means the theme sets no drawable. getIdentifier returns 0 for an unknown
	 * name, which also yields null.
	 */
	public Drawable getThemeDrawable(Resources res, String name, String packageName) {
		Drawable drawable = null;
		if (res != null && !name.equals("none")) {
			int id = res.getIdentifier(name, "drawable", packageName);
			if (id != 0) {
				drawable = res.getDrawable(id);
			}
		}
		return drawable;
	}
	
	private Resources getGoWidgetResources(String packageName) {
		if (packageName == null) {
			return null;
		}
		Resources res = null;
		try {
			res = getPackageManager().getResourcesForApplication(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	private void initResources() {
		mFrameBgDrawable =  getResources().getDrawable(R.drawable.menu_bg);
	}

	private void setFrameTheme() {
		// setBackground exists only from API 16 (Jelly Bean), so older devices use
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mPageLayout.setBackgroundDrawable(mFrameBgDrawable);
		} else {
			mPageLayout.setBackground(mFrameBgDrawable);
		}
	}
}
