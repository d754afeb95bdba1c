/*
 * Holds the common data of a theme as private fields with one getter and setter each. The data
 * covers ids, package name, name, version, download settings, preview resource, installed and
 * built-in flags, mark and picture path, and support flags for dynamic backgrounds, live wallpaper
 * and widgets. There is no logic: setters assign without checks and getters return the stored
 * value. Boolean getters are named ism… and the others getm….
 */
package com.prinotix.tools.finalmail.globaltheme.model;

public class ThemeBaseBean {
	private boolean mIsSupportDynamicBackground;//是否支持自定义桌面动态背景
	private boolean mIsSupportLiveWallpaper;//是否支持动态壁纸
	/**
	 * Defaults to 0, while mPreviewResourceId and mDbId below default to -1, so a check for an
	 * unset value must use the matching default.
	 */
	private int mId;
    private int mAppid;
    private String mPackageName;
    private String mName;
    private String mVersion;
    private int mVersionCode;
    private int mDownloadtype;
    private String mDownloadurl;
    /**
     * Starts at -1 rather than Java's 0 and keeps that value until setmPreviewResourceId assigns
     * another.
     */
    private int mPreviewResourceId = -1;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean mIsInstalled;
    private boolean mIsBuiltInTheme;
    /**
     * Starts at -1, and nothing in this class changes it except setmDbId.
     */
    private int mDbId = -1;  //插入本地数据库的ID
    private String mMark ;
    private String mPicsPath;
    private boolean mIsSupportGoWidget;//是否支持GO WIDGET
    private boolean mIsSupportAppWidget;//是否支持APP Widget
    
    
    public boolean ismIsSupportDynamicBackground() {
		return mIsSupportDynamicBackground;
	}
	public void setmIsSupportDynamicBackground(boolean mIsSupportDynamicBackground) {
		this.mIsSupportDynamicBackground = mIsSupportDynamicBackground;
	}
	public boolean ismIsSupportLiveWallpaper() {
		return mIsSupportLiveWallpaper;
	}
	public void setmIsSupportLiveWallpaper(boolean mIsSupportLiveWallpaper) {
		this.mIsSupportLiveWallpaper = mIsSupportLiveWallpaper;
	}
	public String getmMark() {
		return mMark;
	}
	public void setmMark(String mMark) {
		this.mMark = mMark;
	}
	public String getmPicsPath() {
		return mPicsPath;
	}
	public void setmPicsPath(String mPicsPath) {
		this.mPicsPath = mPicsPath;
	}
	public int getmAppid() {
		return mAppid;
	}
	public void setmAppid(int mAppid) {
		this.mAppid = mAppid;
	}
	public int getmId() {
		return mId;
	}
	public void setmId(int mId) {
		this.mId = mId;
	}
	public String getmName() {
		return mName;
	}
	public void setmName(String mName) {
		this.mName = mName;
	}
	public String getmPackageName() {
		return mPackageName;
	}
	public void setmPackageName(String mPackageName) {
		this.mPackageName = mPackageName;
	}
	public String getmVersion() {
		return mVersion;
	}
	public void setmVersion(String mVersion) {
		this.mVersion = mVersion;
	}
	public int getmVersionCode() {
		return mVersionCode;
	}
	public void setmVersionCode(int mVersionCode) {
		this.mVersionCode = mVersionCode;
	}
	public int getmDownloadtype() {
		return mDownloadtype;
	}
	public void setmDownloadtype(int mDownloadtype) {
		this.mDownloadtype = mDownloadtype;
	}
	public String getmDownloadurl() {
		return mDownloadurl;
	}
	public void setmDownloadurl(String mDownloadurl) {
		this.mDownloadurl = mDownloadurl;
	}
	public boolean ismIsInstalled() {
		return mIsInstalled;
	}
	public void setmIsInstalled(boolean mIsInstalled) {
		this.mIsInstalled = mIsInstalled;
	}
	public boolean ismIsBuiltInTheme() {
		return mIsBuiltInTheme;
	}
	public void setmIsBuiltInTheme(boolean mIsBuiltInTheme) {
		this.mIsBuiltInTheme = mIsBuiltInTheme;
	}
	public int getmDbId() {
		return mDbId;
	}
	public void setmDbId(int mDbId) {
		this.mDbId = mDbId;
	}
	public int getmPreviewResourceId() {
		return mPreviewResourceId;
	}
	public void setmPreviewResourceId(int mPreviewResourceId) {
		this.mPreviewResourceId = mPreviewResourceId;
	}
	public boolean ismIsSupportGoWidget() {
		return mIsSupportGoWidget;
	}
	public void setmIsSupportGoWidget(boolean mIsSupportGoWidget) {
		this.mIsSupportGoWidget = mIsSupportGoWidget;
	}
	public boolean ismIsSupportAppWidget() {
		return mIsSupportAppWidget;
	}
	public void setmIsSupportAppWidget(boolean mIsSupportAppWidget) {
		this.mIsSupportAppWidget = mIsSupportAppWidget;
	}
    
    
}
