package com.prinotix.tools.finalmail.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 系统SharePreferences操作类
 */
public class PreferencesUtils {

	
	/**
	 * 在本地文件中写入
	 * @param fileName          写入的文件名
	 * @param context           上下文环境
	 * @param mails             写入SharePrefrerce中的map对象的键值对数据
	 * @return
	 */
	public static boolean writeInfoToFile( Context context, String fileName, Map<String,String> mails ){
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// A null or empty map still commits, leaving the file unchanged and returning the result
		// of commit.
		if(mails != null && mails.size() > 0){
			for(Object key : mails.keySet()){
				editor.putString(key+"", mails.get(key));
			}
		}
		// commit writes synchronously and returns false if the write fails.
		return editor.commit();
	}
	
	/**
	 * 在本地文件中初始化要添加的map的值字符串
	 * @param key       要添加的map的key字符串
	 * @param value     要添加的map的value字符串
	 * @param fileName  要添加到的SharePreferences文件名字
	 * @param context   程序上下文环境
	 * @param splitStr  分隔符
	 * @return
	 */
	public static Map<String,String> initNewValues(String key, String value, Context context, String fileName, String splitStr){
		SharedPreferences sp = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		sp.edit();
		String tryValue = sp.getString(key.trim(), null);  //查询当前key是否存在
		// The map holds every entry already in the file, so writing it back rewrites all keys, not
		// only this one.
		Map<String,String> mails = (Map<String, String>) sp.getAll();
		if(tryValue != null && tryValue.length() > 0){  //判断当前key已经存在
			tryValue += splitStr;
			tryValue += value;
			mails.put(key.trim(), tryValue);
		}else{
			mails.put(key.trim(), value);
		}
		return mails;
	}
	
	/**
	 * 在本地文件中按照指定标识符添加mail信息
	 * @param key            要添加的map的key字符串
	 * @param value          要添加的map的value字符串
	 * @param context        系统上下文环境
	 */
	public static boolean writeMailInfo(String key, String value, Context context, String fileName, String splitStr){
		// Merges first, then writes; the return value is the commit result.
		Map<String, String> mails = initNewValues(key, value, context, fileName, splitStr);
		return writeInfoToFile(context, fileName, mails);     //写入
	}
	
}
