/*
 * Carries one featured theme's data as private fields behind get/set pairs: ids, package, version,
 * download, detail and pay settings, picture locations and flags. It can also travel in an Android
 * Parcel. writeToParcel and the private Parcel constructor work as a pair: the first writes eight
 * fields in a fixed order and the second reads them back in that same order. The platform reaches
 * that constructor through CREATOR. Fields outside those eight are not carried, so an instance
 * rebuilt from a Parcel holds those eight values and declared defaults for the rest.
 */
package com.prinotix.tools.finalmail.globaltheme.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FeaturedThemeInfoBean implements Parcelable{
    /**
     * Starts at -1 rather than 0, and since it is one of the parcelled fields a -1 survives a
     * Parcel round trip unchanged.
     */
    private int mId = -1;
    private int mDbId;   //表示数据库中唯一的id 
    private int mAppid;
    private String mPackname;
    private String mName;
    private String mVersion;
    private int mVersionCode;
    private int mDownloadtype;
    private String mDownloadurl;
    private int mDetailtype;
    private String mDetailurl;
    private int mPaytype;
    private String mPayid;
    private String mPicUrl;
    private int mFeaturedType;
    private int mThemeType;
    private String mMark ;
    private String mPicsUrl;
    private String mPicPath;  //表示resource文件夹中的图片地址
    private String mPicsPath;
    private int mTypeId;
    /**
     * Printed by toString and reached through getmIsFree/setmIsFree at the end of the class, but
     * not written to the Parcel.
     */
    private int mIsFree;
    private int mIsNeedNotify;
    private boolean mIsNeedDownloadPic;
    private long mSynchroTime;  //对应到数据库中的synchro_time
    private int mIsNewTheme; //主页是否是最新主题

	public long getmSynchroTime() {
		return mSynchroTime;
	}

	public void setmSynchroTime(long mSynchroTime) {
		this.mSynchroTime = mSynchroTime;
	}

	public boolean ismIsNeedDownloadPic() {
		return mIsNeedDownloadPic;
	}

	public void setmIsNeedDownloadPic(boolean mIsNeedDownloadPic) {
		this.mIsNeedDownloadPic = mIsNeedDownloadPic;
	}

	public int getmIsNeedNotify() {
		return mIsNeedNotify;
	}

	public void setmIsNeedNotify(int mIsNeedNotify) {
		this.mIsNeedNotify = mIsNeedNotify;
	}

	public int getmId() {
		return mId;
	}
	
	public void setmId(int mId) {
		this.mId = mId;
	}
	
	public int getmAppid() {
		return mAppid;
	}
	
	public void setmAppid(int mAppid) {
		this.mAppid = mAppid;
	}
	
	public String getmPackname() {
		return mPackname;
	}
	
	public void setmPackname(String mPackname) {
		this.mPackname = mPackname;
	}
	
	public String getmName() {
		return mName;
	}
	
	public void setmName(String mName) {
		this.mName = mName;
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
	
	public int getmDetailtype() {
		return mDetailtype;
	}
	
	public void setmDetailtype(int mDetailtype) {
		this.mDetailtype = mDetailtype;
	}
	
	public String getmDetailurl() {
		return mDetailurl;
	}
	
	public void setmDetailurl(String mDetailurl) {
		this.mDetailurl = mDetailurl;
	}
	
	public int getmPaytype() {
		return mPaytype;
	}
	
	public void setmPaytype(int mPaytype) {
		this.mPaytype = mPaytype;
	}
	
	public String getmPayid() {
		return mPayid;
	}
	
	public void setmPayid(String mPayid) {
		this.mPayid = mPayid;
	}
	
	public String getmPicUrl() {
		return mPicUrl;
	}
	
	public void setmPicUrl(String mPicUrl) {
		this.mPicUrl = mPicUrl;
	}
	
	public int getmFeaturedType() {
		return mFeaturedType;
	}
	
	public void setmFeaturedType(int mFeaturedType) {
		this.mFeaturedType = mFeaturedType;
	}
	
	public int getmThemeType() {
		return mThemeType;
	}
	
	public void setmThemeType(int mThemeType) {
		this.mThemeType = mThemeType;
	}
	
	public String getmMark() {
		return mMark;
	}
	
	public void setmMark(String mMark) {
		this.mMark = mMark;
	}
	
	public String getmPicsUrl() {
		return mPicsUrl;
	}
	
	public void setmPicsUrl(String mPicsUrl) {
		this.mPicsUrl = mPicsUrl;
	}
    
	public int getmDbId() {
		return mDbId;
	}

	public void setmDbId(int mDbId) {
		this.mDbId = mDbId;
	}

	public String getmPicPath() {
		return mPicPath;
	}

	public void setmPicPath(String mPicPath) {
		this.mPicPath = mPicPath;
	}

	public String getmPicsPath() {
		return mPicsPath;
	}

	public void setmPicsPath(String mPicsPath) {
		this.mPicsPath = mPicsPath;
	}
	
	public int getmTypeId() {
		return mTypeId;
	}

	public void setmTypeId(int mTypeId) {
		this.mTypeId = mTypeId;
	}
	
	public int getmIsNewTheme() {
		return mIsNewTheme;
	}

	public void setmIsNewTheme(int mIsNewTheme) {
		this.mIsNewTheme = mIsNewTheme;
	}

	/**
	 * Builds one bracketed line of name=value pairs from mId through mIsFree. mIsNeedNotify,
	 * mIsNeedDownloadPic, mSynchroTime and mIsNewTheme are not included, and a null string shows
	 * as the text null.
	 */
	@Override
	public String toString() {
		return "FeaturedThemeInfoBean [mId=" + mId + ", mDbId=" + mDbId
				+ ", mAppid=" + mAppid + ", mPackname=" + mPackname
				+ ", mName=" + mName + ", mVersion=" + mVersion
				+ ", mVersionCode=" + mVersionCode + ", mDownloadtype="
				+ mDownloadtype + ", mDownloadurl=" + mDownloadurl
				+ ", mDetailtype=" + mDetailtype + ", mDetailurl=" + mDetailurl
				+ ", mPaytype=" + mPaytype + ", mPayid=" + mPayid
				+ ", mPicUrl=" + mPicUrl + ", mFeaturedType=" + mFeaturedType
				+ ", mThemeType=" + mThemeType + ", mMark=" + mMark
				+ ", mPicsUrl=" + mPicsUrl + ", mPicPath=" + mPicPath
				+ ", mPicsPath=" + mPicsPath + ", mTypeId=" + mTypeId
				+ ", mIsFree=" + mIsFree + "]";
	}

	/**
	 * Leaves each field at its declared default (mId -1, other ints 0, booleans false, strings
	 * null); callers fill it through the setters.
	 */
	public FeaturedThemeInfoBean() {}

	/**
	 * Reads in exactly the order writeToParcel writes: mId, mDbId, mAppid, mName, mPackname,
	 * mMark, mPicsPath, mIsNeedNotify. Parcel data carries no field tags, so a read added or moved
	 * here without the matching write shifts every later value into the wrong field.
	 */
	private FeaturedThemeInfoBean(Parcel source) {
		this.mId = source.readInt();
		this.mDbId = source.readInt();
		this.mAppid = source.readInt();
		this.mName = source.readString();
		this.mPackname = source.readString();
		this.mMark = source.readString();
		this.mPicsPath = source.readString();
		this.mIsNeedNotify = source.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcelable requires a public static field with exactly this name; the platform looks it up
	 * by name to rebuild instances.
	 */
	public static final Parcelable.Creator<FeaturedThemeInfoBean> CREATOR = new Parcelable.Creator<FeaturedThemeInfoBean>() {

		@Override
		public FeaturedThemeInfoBean createFromParcel(Parcel source) {
			return new FeaturedThemeInfoBean(source);
		}

		@Override
		public FeaturedThemeInfoBean[] newArray(int size) {
			return new FeaturedThemeInfoBean[size];
		}
		
	};
	
	/**
	 * Any change here must be mirrored in the Parcel constructor above; the flags argument is not
	 * consulted.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mId);
		dest.writeInt(mDbId);
		dest.writeInt(mAppid);
		dest.writeString(mName);
		dest.writeString(mPackname);
		dest.writeString(mMark);
		dest.writeString(mPicsPath);
		dest.writeInt(mIsNeedNotify);
	}

	public int getmIsFree() {
		return mIsFree;
	}

	public void setmIsFree(int mIsFree) {
		this.mIsFree = mIsFree;
	}
	
}
