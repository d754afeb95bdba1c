/*
 * Looks up strings, drawables, layouts, colors and IDs by resource name inside a theme package, so
 * a separately installed skin can supply resources read at run time. The constructor's init builds
 * a Context for that package, and every lookup then calls getIdentifier on the theme Resources
 * with the theme package name. If the package cannot be found, the theme fields point at the app's
 * own resources, so lookups resolve locally. loadAllSkin lists activities that answer the
 * SKINACTION intent, which is how installed skins are found.
 */
package com.prinotix.tools.finalmail.globaltheme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.List;

public class AppWidgetTheme {

	private HashMap<Integer,Drawable>	mDrawableMap = new HashMap<Integer,Drawable>();
	private Context 					mThemeContext;

	public static final int 			UNAVAILABLE_RESOURCE_ID = 0;
	public static final String 			SKINACTION = "com.mediawoz.xbrowser.skin";

	private Resources 					mLocalResources;
	private Resources 					mThemeResources;
	private String 						mThemePackageName;

	public Resources getLocalResources() {
		return mLocalResources;
	}

	public AppWidgetTheme(Context context, String packagename) {
		init(context, packagename);
	}

	/**
	 * Loads the resources of the theme package, falling back to the
	 * local resources when the package cannot be found.
	 *
	 * @param context
	 * @param packagename
	 */
	private void init(Context context, String packagename) {
		mLocalResources = context.getResources();
		try {
			// CONTEXT_IGNORE_SECURITY lets the package context load even when the theme package is
			// signed differently from this app.
			mThemeContext = context.createPackageContext(packagename,
					Context.CONTEXT_IGNORE_SECURITY);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (mThemeContext != null) {
			mThemeResources = mThemeContext.getResources();
			mThemePackageName = mThemeContext.getPackageName();
		} else {
			// Fallback keeps all theme fields non-null, so the lookup methods need no null checks.
			mThemeContext = context;
			mThemeResources = mLocalResources;
			mThemePackageName = context.getPackageName();
		}
	}

	/**
	 * Returns "" for an unknown name: getIdentifier yields 0, getString(0) throws
	 * Resources.NotFoundException, and the catch swallows it.
	 */
	public String getString(String string) {
		String str = "";
		try {
			int strId = getStringId(string);
			str = mThemeResources.getString(strId);
		} catch (Exception e) {
		}
		return str;
	}

	public int getStringId(String string) {
		try {
			return mThemeResources.getIdentifier(string,
					"string", mThemePackageName);
		} catch (Exception e) {
		}
		return UNAVAILABLE_RESOURCE_ID;
	}

	/**
	 * Gives 0, equal to UNAVAILABLE_RESOURCE_ID, when the theme package has no drawable of that
	 * name.
	 */
	public int getDrawableId(String imageName) {
		int imageId = mThemeResources.getIdentifier(imageName, "drawable",
				mThemePackageName);
		return imageId;
	}
	
	/**
	 * Returns null, after printing the stack trace, when the name does not resolve.
	 */
	public Drawable getDrawable(String drawable){
		Drawable d = null;
		try {
			int drawableId = getDrawableId(drawable);
			d = mThemeResources.getDrawable(drawableId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
	}

	/**
	 * Unlike getString and getDrawable, this method and getColor do not catch, so an unknown name
	 * gives ID 0 and the Resources call throws NotFoundException to the caller.
	 */
	public XmlResourceParser getLayout(String layoutName) {
		int layoutId = mThemeResources.getIdentifier(layoutName,
				"layout", mThemePackageName);
		XmlResourceParser parser = mThemeResources.getLayout(layoutId);
		return parser;
	}

	public int getLayoutId(String layoutName) {
		int layoutId = mThemeResources.getIdentifier(layoutName, "layout",
				mThemePackageName);
		return layoutId;
	}

	public int getViewId(String viewName) {
		return mThemeResources.getIdentifier(viewName, "id",
				mThemePackageName);
	}

	public int getAnimId(String animName) {
		return mThemeResources.getIdentifier(animName, "anim",
				mThemePackageName);
	}
	
	public int getDimenId(String dimenName) {
		return mThemeResources.getIdentifier(dimenName, "dimen",
				mThemePackageName);
	}

	public int getColor(String resName) {
		int colorId = mThemeResources.getIdentifier(resName, "color",
				mThemePackageName);
		return mThemeResources.getColor(colorId);
	}

	/**
	 * Returns the drawable, cached under defId after the first lookup.
	 */
	public Drawable getDrawableResource(String resName, int defId) {
		// The cache key is defId, not resName: a later call with the same defId returns the first
		// drawable whatever name is passed. An unknown name throws before anything is cached.
		Drawable icon = mDrawableMap.get(defId);
		if(icon==null){
			int drawableId = mThemeResources.getIdentifier(resName, "drawable",
					mThemePackageName);
			icon = mThemeResources.getDrawable(drawableId);
			mDrawableMap.put(defId, icon);			
		}
		return icon;
	}
	
	public List<ResolveInfo> loadAllSkin(Context context) {
		Intent mainIntent = new Intent();
		mainIntent.setAction(SKINACTION);
		mainIntent.addCategory(Intent.CATEGORY_DEFAULT);

		final PackageManager pm = context.getPackageManager();
		// With CATEGORY_DEFAULT added, only activities whose intent filters declare the default
		// category match.
		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
		final int count = apps.size();
		for (int i = 0; i < count; i++) {
			ResolveInfo application = apps.get(i);

		}
		return apps;
	}
}
