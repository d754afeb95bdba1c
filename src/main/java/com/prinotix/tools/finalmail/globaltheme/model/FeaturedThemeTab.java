/*
 * Groups featured themes under one tab: its ids, name, order and type, plus a FeaturedThemeBean
 * list that starts null. The list is filled either all at once by the setter or one bean at a time
 * by addFeaturedThemeBean.
 */
package com.prinotix.tools.finalmail.globaltheme.model;

import java.util.ArrayList;

public class FeaturedThemeTab {
    private int mDbId = -1 ;
    private int mTypeId;  //与FeaturedThemeBean中的mTypeId相同
    private String mMark;
    private String mTypeName;
    private int mSequenceNum;
    private ArrayList<FeaturedThemeBean> mFeaturedThemeBeans;
    private int mTabType;   //0代表精华主题栏里面的TAB，1代表主题广场里面的TAB
  
    private boolean mHasNewTheme;//为true 说明这个标签下的主题有更新
    
    public int getmDbId() {
		return mDbId;
	}

	public void setmDbId(int mDbId) {
		this.mDbId = mDbId;
	}

	public int getmTypeId() {
		return mTypeId;
	}

	public void setmTypeId(int mTypeId) {
		this.mTypeId = mTypeId;
	}

	public String getmMark() {
		return mMark;
	}

	public void setmMark(String mMark) {
		this.mMark = mMark;
	}

	public String getmTypeName() {
		return mTypeName;
	}

	public void setmTypeName(String mTypeName) {
		this.mTypeName = mTypeName;
	}

	public int getmSequenceNum() {
		return mSequenceNum;
	}

	public void setmSequenceNum(int mSequenceNum) {
		this.mSequenceNum = mSequenceNum;
	}

	public ArrayList<FeaturedThemeBean> getmFeaturedThemeBeans() {
		return mFeaturedThemeBeans;
	}

	/**
	 * Keeps the caller's list itself rather than a copy, so later addFeaturedThemeBean calls
	 * change that same list.
	 */
	public void setmFeaturedThemeBeans(ArrayList<FeaturedThemeBean> mFeaturedThemeBeans) {
		this.mFeaturedThemeBeans = mFeaturedThemeBeans;
	}

	public int getmTabType() {
		return mTabType;
	}

	public void setmTabType(int mTabType) {
		this.mTabType = mTabType;
	}

	public boolean ismHasNewTheme() {
		return mHasNewTheme;
	}

	public void setmHasNewTheme(boolean mHasNewTheme) {
		this.mHasNewTheme = mHasNewTheme;
	}

	/**
	 * Creates the list on first use, then appends the bean only if it is non-null and contains()
	 * does not already find it. contains() compares by the bean's equals, so adding the same
	 * instance twice leaves one entry.
	 */
	public void addFeaturedThemeBean(FeaturedThemeBean featuredThemeBean) {
    	if(null == mFeaturedThemeBeans){
    		mFeaturedThemeBeans = new ArrayList<FeaturedThemeBean>();
    	}
    	if(null != featuredThemeBean && !mFeaturedThemeBeans.contains(featuredThemeBean)){
    		mFeaturedThemeBeans.add(featuredThemeBean);
    	}
    }
}
