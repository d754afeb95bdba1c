package com.prinotix.tools.finalmail.globaltheme.model;

/**
 * A theme offered for download, with its pay type, preview path, featured type and new flag.
 */
public class FeaturedThemeBean extends ThemeBaseBean {
	private int mPaytype;
	private String mPreviewPath;
	private int mFeaturedType;
	private boolean mIsNewTheme;

	public void setmPaytype(int mPaytype) {
		this.mPaytype = mPaytype;
	}

	public void setmPreviewPath(String mPreviewPath) {
		this.mPreviewPath = mPreviewPath;
	}

	public void setmFeaturedType(int mFeaturedType) {
		this.mFeaturedType = mFeaturedType;
	}

	public void setmIsNewTheme(boolean mIsNewTheme) {
		this.mIsNewTheme = mIsNewTheme;
	}
}
