/*
 * Copies featured-theme records between FeaturedThemeInfoBean objects and the EmailProvider
 * featured-theme table through the content resolver. Inserts go in one batch, and deletes and
 * updates go by selection. queryFeaturedThemeData maps cursor columns by name into info beans. At
 * the same time it rebuilds an in-memory list of display beans, which
 * getFeaturedThemeBeanFromCacheData searches by package name, so lookups only see the rows of the
 * last cursor read. Display beans take ids from a per-instance counter. A static helper checks
 * whether a package is installed, and private builders produce sample tabs with random pay types.
 */
package com.prinotix.tools.finalmail.globaltheme;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.prinotix.tools.finalmail.globaltheme.model.FeaturedThemeBean;
import com.prinotix.tools.finalmail.globaltheme.model.FeaturedThemeInfoBean;
import com.prinotix.tools.finalmail.globaltheme.model.FeaturedThemeTab;
import com.prinotix.tools.finalmail.globaltheme.util.ThemeConstant;
import com.prinotix.tools.finalmail.provider.EmailProvider;
import com.prinotix.tools.optimization.report.Logger;

import java.util.ArrayList;
import java.util.Random;

/**
 * 
 * Manages theme data operation 
 *
 */
public class ThemeDataManager {
	private Context mContext;

    private boolean mIsGettingFeaturedThemeData;

    private static final int TOKEN_UPDATE_THEME_SETTING = 1;
    
    private boolean mIsScanningAppTheme;
    
    private boolean mIsScanningGoWidgetTheme;
    
    private boolean mIsScanningAppWidgetTheme;
    
    /**
     * Per-instance counter behind the display-bean ids; it is never reset, so ids keep growing
     * across repeated queries.
     */
    private int mId;
    
    /**
     * Cache of display beans; it stays null until queryFeaturedThemeData reads a non-null cursor,
     * and each such read replaces it.
     */
    private ArrayList<FeaturedThemeBean> mAllFeaturedThemeBean;
    
	public ThemeDataManager(Context context){
		mIsGettingFeaturedThemeData = false;
		mIsScanningAppTheme = false;
		mIsScanningAppWidgetTheme = false;
		mIsScanningGoWidgetTheme = false;
		// The flags above are assigned before this check, but a null context still aborts
		// construction with IllegalArgumentException.
		if(context == null){
			throw new IllegalArgumentException("context can't be null");
		}
		mContext = context;
		mId = 0;
	}
	
	/**
	 * 
	 * @description 从数据包bean中插入数据库 
	 * @param appInfoJsonBeans
	 * @return
	 */
	public boolean insertFeaturedThemes(ArrayList<FeaturedThemeInfoBean> appInfoJsonBeans){
		// Stays false for a null list, an empty list, or a batch that throws one of the two caught
		// exceptions.
		boolean isSuccess = false;
		
		if(appInfoJsonBeans != null){
			ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
			
			for (FeaturedThemeInfoBean appInfoJsonBean : appInfoJsonBeans) {
				// Keys must match the provider's column names. _id, pics_url, pic_path, pics_path
				// and synchro_time, which queryFeaturedThemeData reads, are not written here.
				ContentValues values = new ContentValues();
				
				values.put("appid", 
						appInfoJsonBean.getmAppid());
				
				values.put("detail_type", 
						appInfoJsonBean.getmDetailtype());
				
				values.put("detail_url", 
						appInfoJsonBean.getmDetailurl());
				
				values.put("download_type", 
						appInfoJsonBean.getmDownloadtype());
				
				values.put("download_url", 
						appInfoJsonBean.getmDownloadurl());
				
				values.put("featured_type", 
						appInfoJsonBean.getmFeaturedType());
				
				values.put("mark", 
						appInfoJsonBean.getmMark());
				
				values.put("name", 
						appInfoJsonBean.getmName());
				
				values.put("packname", 
						appInfoJsonBean.getmPackname());
				
				values.put("pay_id", 
						appInfoJsonBean.getmPayid());
				
				values.put("pay_type", 
						appInfoJsonBean.getmPaytype());
				
				values.put("pic_url", 
						appInfoJsonBean.getmPicUrl());
				
				values.put("theme_type", 
						appInfoJsonBean.getmThemeType());
				
				values.put("version", 
						appInfoJsonBean.getmVersion());
				
				values.put("version_code", 
						appInfoJsonBean.getmVersionCode());
				
				values.put("type_id", 
						appInfoJsonBean.getmTypeId());
				
				values.put("new_theme", 
						appInfoJsonBean.getmIsNewTheme());
				values.put("isfree", appInfoJsonBean.getmIsFree());
				
				// Builds one insert operation per bean; none touches the provider until applyBatch
				// runs below.
				cpo.add(ContentProviderOperation
	            		.newInsert(EmailProvider.FEATURED_THEME_URI)
	            		.withValues(values)
	            		.build());
				
			}
			
			// An empty list skips applyBatch and reports false even though nothing failed.
			if(appInfoJsonBeans.size() > 0){
				try {
					// The authority string must be the one that serves FEATURED_THEME_URI, or the
					// batch is not routed to the featured-theme table.
					mContext.getContentResolver().applyBatch("com.prinotix.tools.finalmail", cpo);
					// Reached only when applyBatch returns without throwing.
					isSuccess = true;
				} catch (RemoteException e) {
					// Only these two checked exceptions are caught, and the trace is printed only
					// when Logger.isD() is true; runtime exceptions from the provider still reach
					// the caller.
					if (Logger.isD()) {
						e.printStackTrace();
					}
				} catch (OperationApplicationException e) {
					if (Logger.isD()) {
						e.printStackTrace();
					}
				}
			}
		}
		
		Logger.d("theme", "ThemeDataManager.insertFeaturedThemes()-->isSuccess:"+isSuccess);
		
		return isSuccess;
	}
    
    public boolean deleteAllFeaturedThemeData(){
        // True only when at least one row was removed; an already-empty table yields false.
        boolean deleted = false;
        try {
        	if (mContext.getContentResolver().delete(EmailProvider.FEATURED_THEME_URI, null, null) > 0) {
            	deleted =true;
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return  deleted;
    }
    
    /**
     * 
     * @description 根据搜索条件删除数据库中的数据
     * @param selection
     * @param selectionArgs
     * @return
     */
    public boolean deleteFeaturedThemeData(String selection, String[] selectionArgs){
    	// Unlike deleteAllFeaturedThemeData, exceptions from the resolver are not caught here and
    	// reach the caller.
    	int deleteCount = mContext.getContentResolver().delete(EmailProvider.FEATURED_THEME_URI, selection, selectionArgs);
    	return deleteCount > 0;
    }
    
    /**
     * 
     * @description 根据搜索条件更新数据库中的数据
     * @param values
     * @param selection
     * @param selectionArgs
     * @return
     */
    public boolean updateFeaturedThemeData(ContentValues values, String selection, String[] selectionArgs){
    	boolean isSuccess = false;
    	
    	// A selection that matches no rows gives a count of 0 and therefore false.
    	isSuccess = mContext.getContentResolver().update(EmailProvider.FEATURED_THEME_URI, values, selection, selectionArgs) > 0;
    	
    	return isSuccess;
    }
    
    /**
     * 
     * @description 根据包名判断是否安装
     * @param packageName
     * @param context
     * @return
     */
    public static boolean isInstalled(String packageName, Context context){
    	// Works on any package name via the given context, so it needs no ThemeDataManager
    	// instance.
    	boolean installed = false;
    	
    	PackageInfo packageInfo = null;
		try {
			// Flags 0 asks for basic package info only; a package that is not installed throws
			// NameNotFoundException rather than returning null.
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    	if(packageInfo != null){
    		installed = true;
    	}
    	
    	return installed; 
    }
    
    /**
     * 
     * @description 根据游标查询数据封装成FeaturedThemeInfoBean数据包集合 
     * @param cursor
     * @return
     */
    public ArrayList<FeaturedThemeInfoBean> queryFeaturedThemeData(Cursor cursor){
    	// Never returns null: a null or empty cursor gives an empty list. The cursor is closed
    	// here, so the caller must not use it afterwards. The rows read also become the cache
    	// that getFeaturedThemeBeanFromCacheData searches.
    	ArrayList<FeaturedThemeInfoBean> featuredThemeInfoBeans = new ArrayList<FeaturedThemeInfoBean>();
    	
    	// A null cursor leaves the previous cache untouched, while a non-null but empty cursor
    	// clears it.
    	if(cursor != null){
    		mAllFeaturedThemeBean = new ArrayList<FeaturedThemeBean>();
    		if(cursor.moveToFirst()){
    			// Columns are matched by name on every row, so their order does not matter.
    			// Unknown columns are ignored, and absent ones leave the bean's defaults.
    			int columnCount = cursor.getColumnCount();
    			
    			do{
    				FeaturedThemeInfoBean featuredThemeInfoBean = new FeaturedThemeInfoBean();
    				
    				for(int i = 0; i < columnCount; i++){
    					String columnName = cursor.getColumnName(i);
						
    					if("appid".equals(columnName)){
    						featuredThemeInfoBean.setmAppid(cursor.getInt(i));
    					}else if("detail_type".equals(columnName)){
    						featuredThemeInfoBean.setmDetailtype(cursor.getInt(i));
    					}else  if("detail_url".equals(columnName)){
    						featuredThemeInfoBean.setmDetailurl(cursor.getString(i));
    					}else  if("download_type".equals(columnName)){
    						featuredThemeInfoBean.setmDownloadtype(cursor.getInt(i));
    					}else  if("download_url".equals(columnName)){
    						featuredThemeInfoBean.setmDownloadurl(cursor.getString(i));
    					}else  if("featured_type".equals(columnName)){
    						featuredThemeInfoBean.setmFeaturedType(cursor.getInt(i));
    					}else if("_id".equals(columnName)){
    						// The provider row id is kept separately from the counter id that the
    						// display bean receives.
    						featuredThemeInfoBean.setmDbId(cursor.getInt(i));
    					}else  if("mark".equals(columnName)){
    						featuredThemeInfoBean.setmMark(cursor.getString(i));
    					}else if("name".equals(columnName)){
    						featuredThemeInfoBean.setmName(cursor.getString(i));
    					}else  if("packname".equals(columnName)){
    						featuredThemeInfoBean.setmPackname(cursor.getString(i));
    					}else  if("pay_id".equals(columnName)){
    						featuredThemeInfoBean.setmPayid(cursor.getString(i));
    					}else  if("pay_type".equals(columnName)){
    						featuredThemeInfoBean.setmPaytype(cursor.getInt(i));
    					}else  if("pic_url".equals(columnName)){
    						featuredThemeInfoBean.setmPicUrl(cursor.getString(i));
    					}else if("pics_url".equals(columnName)){
    						featuredThemeInfoBean.setmPicsUrl(cursor.getString(i));
    					}else  if("theme_type".equals(columnName)){
    						featuredThemeInfoBean.setmThemeType(cursor.getInt(i));
    					}else  if("version".equals(columnName)){
    						featuredThemeInfoBean.setmVersion(cursor.getString(i));
    					}else if("version_code".equals(columnName)){
    						featuredThemeInfoBean.setmVersionCode(cursor.getInt(i));
    					}else if("pic_path".equals(columnName)){
    						featuredThemeInfoBean.setmPicPath(cursor.getString(i));
    					}else if("pics_path".equals(columnName)){
    						featuredThemeInfoBean.setmPicsPath(cursor.getString(i));
    					}else if("type_id".equals(columnName)){
    						featuredThemeInfoBean.setmTypeId(cursor.getInt(i));
    					}else  if("new_theme".equals(columnName)){
    						featuredThemeInfoBean.setmIsNewTheme(cursor.getInt(i));
    					}else if("synchro_time".equals(columnName)){
    						featuredThemeInfoBean.setmSynchroTime(cursor.getLong(i));
    					}else if ("isfree".equals(columnName)) {
    						featuredThemeInfoBean.setmIsFree(cursor.getInt(i));
    					}
    				}
    				featuredThemeInfoBeans.add(featuredThemeInfoBean);
    				// Each row also consumes one value of mId, via the display bean built from the
    				// same info bean.
    				mAllFeaturedThemeBean.add(createFeaturedThemeBeanFromFeaturedThemeInfoBean(featuredThemeInfoBean));
    			}while(cursor.moveToNext());
    		}
    		
    		// Closed after the loop even when there were no rows.
    		cursor.close();
    	}
    	
    	return featuredThemeInfoBeans;
    }
    
    /**
     * 
     * @description 从批量数据集合中线性查找是否包含某包名的数据包
     * @param packname
     * @return
     */
    public FeaturedThemeBean getFeaturedThemeBeanFromCacheData(String packname){
    	// Null until queryFeaturedThemeData first reads a cursor, and a null or empty packname
    	// never matches. With duplicate package names, the first entry in list order wins.
    	if(mAllFeaturedThemeBean == null){
    	    return null;
    	}
    	
    	// The empty check runs per element, so an empty packname walks the whole list and then
    	// returns null.
    	for (FeaturedThemeBean featuredThemeBean : mAllFeaturedThemeBean) {
    		if(!TextUtils.isEmpty(packname)){
        		if(packname.equals(featuredThemeBean.getmPackageName())){
        		    return featuredThemeBean;
        		}
    		}
		}
    	
    	return null;
    }
    
    private FeaturedThemeBean createFeaturedThemeBeanFromFeaturedThemeInfoBean(FeaturedThemeInfoBean featuredThemeInfoBean){
    	FeaturedThemeBean featuredThemeBean = new FeaturedThemeBean();

    	// Pre-increment: after construction the first bean gets id 1. If a first query returns
    	// three rows (ids 1 to 3), a second query of two rows gives ids 4 and 5.
    	featuredThemeBean.setmId(++mId);
    	featuredThemeBean.setmDbId(featuredThemeInfoBean.getmDbId());
    	featuredThemeBean.setmAppid(featuredThemeInfoBean.getmAppid());
    	featuredThemeBean.setmVersion(featuredThemeInfoBean.getmVersion());
    	featuredThemeBean.setmVersionCode(featuredThemeInfoBean.getmVersionCode());
    	featuredThemeBean.setmDownloadtype(featuredThemeInfoBean.getmDownloadtype());
    	featuredThemeBean.setmDownloadurl(featuredThemeInfoBean.getmDownloadurl());
    	featuredThemeBean.setmName(featuredThemeInfoBean.getmName());
    	featuredThemeBean.setmPackageName(featuredThemeInfoBean.getmPackname());
    	featuredThemeBean.setmPaytype(featuredThemeInfoBean.getmPaytype());
    	featuredThemeBean.setmPicsPath(featuredThemeInfoBean.getmPicsPath());
    	// The single picture path becomes the preview path, while the multi-picture path is copied
    	// as is.
    	featuredThemeBean.setmPreviewPath(featuredThemeInfoBean.getmPicPath());
    	featuredThemeBean.setmFeaturedType(featuredThemeInfoBean.getmFeaturedType());
    	featuredThemeBean.setmMark(featuredThemeInfoBean.getmMark());
    	// Only a stored value of exactly 1 counts as new; 0 or 2 both give false.
    	featuredThemeBean.setmIsNewTheme(featuredThemeInfoBean.getmIsNewTheme() == 1);
    	
    	// Only these two theme types set support flags; any other type leaves them at the bean's
    	// defaults.
    	switch (featuredThemeInfoBean.getmThemeType()) {
    		// Background-and-wallpaper themes are flagged for both dynamic background and live
    		// wallpaper.
    		case ThemeConstant.THEME_TYPE_BACKGROUND_AND_WALLPAPER:
    			featuredThemeBean.setmIsSupportDynamicBackground(true);
    			featuredThemeBean.setmIsSupportLiveWallpaper(true);
    			break;
    		case ThemeConstant.THEME_TYPE_GO_WIDGET:
    			featuredThemeBean.setmIsSupportGoWidget(true);
    			break;
    		default:
    			break;
		}
    	
    	return featuredThemeBean;
    }
    
    /**
     * Builds three tabs with sequence numbers 1, 2 and 3, each holding eight sample beans.
     */
    private ArrayList<FeaturedThemeTab> getTestFeaturedThemeTabs(){
    	ArrayList<FeaturedThemeTab> featuredThemeTabs = new ArrayList<FeaturedThemeTab>();
    	
    	FeaturedThemeTab featuredThemeTab1 = new FeaturedThemeTab();
    	featuredThemeTab1.setmSequenceNum(1);
    	featuredThemeTab1.setmTabType(ThemeConstant.FEATURED_THEME_TAB_TYPE_APP);
    	featuredThemeTab1.setmTypeName("动态背景");
    	featuredThemeTab1.setmFeaturedThemeBeans(getTestFeaturedThemeBeans(featuredThemeTab1.getmTypeName(), 8));
    	featuredThemeTabs.add(featuredThemeTab1);
    	
    	FeaturedThemeTab featuredThemeTab2 = new FeaturedThemeTab();
    	featuredThemeTab2.setmSequenceNum(2);
    	// This tab gets no tab type, so it keeps whatever default FeaturedThemeTab has.
    	featuredThemeTab2.setmTypeName("系统部件");
    	featuredThemeTab2.setmFeaturedThemeBeans(getTestFeaturedThemeBeans(featuredThemeTab2.getmTypeName(), 8));
    	featuredThemeTabs.add(featuredThemeTab2);
    	
    	FeaturedThemeTab featuredThemeTab6 = new FeaturedThemeTab();
    	featuredThemeTab6.setmSequenceNum(3);
    	featuredThemeTab6.setmTabType(ThemeConstant.FEATURED_THEME_TAB_TYPE_GO_WIDGET);
    	featuredThemeTab6.setmTypeName("GO部件");
    	featuredThemeTab6.setmFeaturedThemeBeans(getTestFeaturedThemeBeans(featuredThemeTab6.getmTypeName(), 8));
    	featuredThemeTabs.add(featuredThemeTab6);
    	
    	return featuredThemeTabs;
    }
    
    private ArrayList<FeaturedThemeBean> getTestFeaturedThemeBeans(String typeName, int size){
    	ArrayList<FeaturedThemeBean> featuredThemeBeans = new  ArrayList<FeaturedThemeBean>();
    	
    	// Ids run from 0 to size-1, and each name is typeName with the index appended, so index 3
    	// of an eight-bean tab ends in 3.
    	for(int i = 0; i < size; i++){
    		FeaturedThemeBean featuredThemeBean = new FeaturedThemeBean();
    		featuredThemeBean.setmId(i);
    		featuredThemeBean.setmName(typeName+i);
    		featuredThemeBean.setmPaytype(getFeeType());
    		
    		featuredThemeBeans.add(featuredThemeBean);
    	}
    	
    	return featuredThemeBeans;
    }
    
    /**
     * Picks 1, 0 or 4 with equal odds, using a fresh Random on each call.
     */
    private int getFeeType(){
    	int[] type ={1,0,4};
    	Random r = new Random();
    	
    	return type[r.nextInt(type.length)];
    }
}
