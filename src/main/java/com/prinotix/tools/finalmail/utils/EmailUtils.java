/*
 * Looks up incoming and outgoing mail server settings for an address domain by scanning a bundled
 * XML resource, alongside small static helpers: a log directory under external storage with a
 * one-time marker file, launching the mail detail screen, sorting a list by the value of a named
 * getter, and checking whether a package is installed. The sort helper passes each pair of
 * elements to doCompare, which calls the getter by reflection and collates the results. No state
 * is kept between calls.
 */
package com.prinotix.tools.finalmail.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.activity.DetailMailActivity;
import com.prinotix.tools.finalmail.provider.EmailServerInfo;
import com.prinotix.tools.finalmail.theme.XmlParserFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 邮箱工具类
 * @category 项目中部分类通过邮箱域名自动与静态文件中邮箱信息匹配，改类实现该功能
 * @category 该类主要功能有: 
 * 1 查找邮箱服务器信息
 */

public class EmailUtils {

	/** log cat*/
	private static final String LOG_TAG = "Fmail";
	
	/** 数据排序常量:降序*/
	private static final String ORDER_DESC = "DESC";
	
	/** 排序比较类型:int类型 */
	private static final int COMPARE_TYPE_INT = 1;
	
	/** 排序比较类型:字符串类型 */
	private static final int COMPARE_TYPE_STRING = 0;
	
	/**
	 * 创建日志保存路径
	 * @return String 日志保存路径
	 */
	public static String createSaveFilePath(){
		// The returned path ends with a slash so callers can append a file name directly. The
		// directories are created on first use, but the result of mkdirs is not checked, so the
		// path is returned even when creation fails.
		String crashFilePath = Environment.getExternalStorageDirectory()+"/FinalMail/log/";
		File temp=new File(crashFilePath);
		if(!temp.exists()){
			temp.mkdirs();
		}
		return crashFilePath;
	}
	
	/**
	 * pro版标志文件
	 */
	public static void savePaidFile(){
		File googleFile = new File(createSaveFilePath()+"stack_mail_paid.txt");
		// The marker is written only when the file is absent, so repeated calls keep the first
		// timestamp. Its content is a '#' followed by the current date text.
		if(!googleFile.exists()){
			FileOutputStream outPutStream = null;
			OutputStreamWriter writer = null;
			try {
				outPutStream=new FileOutputStream(googleFile,true);
				StringBuilder buffer =  new StringBuilder(200);
				writer = new OutputStreamWriter(outPutStream,"ISO8859_1");
				writer.write("#");
				writer.write(new Date().toString());
				writer.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// I/O failures while writing or closing are printed, not rethrown.
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(outPutStream!=null){
					try {
						outPutStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * 通过邮箱域名自动获取邮箱服务器地址
	 * @param domain 域名
	 * @param context 上下文
	 * @return EmailServerInfo 服务器得
	 */
	public static EmailServerInfo findProviderForDomain(String domain,Context context) {
		// Stays null until a provider tag whose domain attribute matches ignoring case, so host
		// tags of earlier providers are skipped. A null return means no match or a parse error.
		EmailServerInfo eServerInfo = null;
		XmlResourceParser xml = context.getResources().getXml(R.xml.serviceproviders);
		try {
			int xmlEventType;
			// Scans events in document order. A matching provider start tag creates the result,
			// its recehost and sendhost children fill it in, and the end tag of that provider
			// stops the scan so later providers cannot overwrite it.
			while ((xmlEventType = xml.next()) != XmlResourceParser.END_DOCUMENT) {
				if (xmlEventType == XmlResourceParser.START_TAG && "provider".equals(xml.getName())
						&& domain.equalsIgnoreCase(XmlParserFactory.getXmlAttribute(xml, "domain",context))) {
					eServerInfo=new EmailServerInfo();
					eServerInfo.setDomain(XmlParserFactory.getXmlAttribute(xml, "domain", context));
				} else if (xmlEventType == XmlResourceParser.START_TAG && "recehost".equals(xml.getName())) {
					if(null!=eServerInfo){
						String encrymethod=XmlParserFactory.getXmlAttribute(xml, "encrymethod", context);
						eServerInfo.setReceServer(XmlParserFactory.getXmlAttribute(xml, "server", context));
						// The port attribute must be numeric. A NumberFormatException from
						// parseInt is not among the caught types, so it leaves the method after
						// the finally block closes the parser.
						eServerInfo.setReceServerPort(Integer.parseInt(XmlParserFactory.getXmlAttribute(xml, "port", context) ) );
						// A missing or blank encryption attribute is stored as an empty string,
						// never null.
						if(null==encrymethod||encrymethod.trim().equals(""))encrymethod="";
						eServerInfo.setReceEncryMethod(encrymethod);
					}
				} else if (xmlEventType == XmlResourceParser.START_TAG && "sendhost".equals(xml.getName())) {
					if(null!=eServerInfo){
						String encrymethod=XmlParserFactory.getXmlAttribute(xml, "encrymethod", context);
						eServerInfo.setSendServer(XmlParserFactory.getXmlAttribute(xml, "server", context));
						eServerInfo.setSendServerPort(Integer.parseInt(XmlParserFactory.getXmlAttribute(xml, "port", context) ) );
						if(null==encrymethod||encrymethod.trim().equals(""))encrymethod="";
						eServerInfo.setSendEncryMethod(encrymethod);
					}
				}else if (xmlEventType == XmlResourceParser.END_TAG && "provider".equals(xml.getName())) {
					if(null!=eServerInfo){
						break;
					}
				}
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Error while trying to load provider settings.", e);
			eServerInfo=null;
		} catch (XmlPullParserException e) {
			Log.e(LOG_TAG, "Error while trying to load provider settings.", e);
			eServerInfo=null;
		} finally {
			xml.close();
		}
		return eServerInfo;
	}
	
	public static void startDetailMailActivity(Context context ,Bundle bundle){
		Intent intent = new Intent(context,DetailMailActivity.class);
		// This flag is required when the context is not an Activity, such as an application or
		// service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * 数据排序
	 * @param list
	 * @param method get方法名
	 * @param methodArgsClass 参数类型 
	 * @param methodArgs 方法参数
	 * @param order 排序类型(升序、降序)
	 */
	public static <T> void sort(final List<T> list, final String method, final Class[] methodArgsClass,final Object[] methodArgs, final String order) {
		try {
			// Every comparison uses the string mode, so numeric getter values are compared through
			// their toString text. For example, 10 sorts before 9 because '1' collates before '9'.
			Collections.sort(list, new Comparator() {
				@Override
				public int compare(Object object1, Object object2) {
					return doCompare(method,methodArgsClass,methodArgs,order,object1, object2,COMPARE_TYPE_STRING);
				}
			});
		} catch (NoSuchElementException e) {
			e.printStackTrace();
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null value sorts before any other; two nulls, or any failed reflection call, return 0,
	 * meaning equal. order "DESC" reverses the result; any other value, including null, sorts ascending.
	 */
	private static <T> int doCompare(final String method, final Class[] methodArgsClass, final Object[] methodArgs, final String order, Object object1, Object object2, int compareType) {
		Method method1;
		Method method2;
		int result = 0;
		try {
			// getMethod finds only public methods, including inherited ones. The two objects may
			// be of different classes as long as each has the named getter.
			method1 = object1.getClass().getMethod(method, methodArgsClass);
			method2 = object2.getClass().getMethod(method, methodArgsClass);
			// The getter is invoked again for each use below, several times per object in one
			// comparison. A getter whose value changes between calls can therefore give
			// inconsistent results.
			if ((method1.invoke(object1, methodArgs) != null) && (method2.invoke(object2, methodArgs) != null)) {
				if (compareType == COMPARE_TYPE_INT) {
					int num1 = (Integer) method1.invoke(object1, methodArgs);
					int num2 = (Integer) method1.invoke(object2, methodArgs);
					// Equal numbers return 0 before the order is checked, so the descending flag
					// only flips unequal pairs.
					if (num1 == num2) return 0;
					if (null != order && ORDER_DESC.equals(order)) {
						if (num2 > num1) {
							result = 1;
						} else {
							result = -1;
						}
					} else {
						if (num1 > num2) {
							result = 1;
						} else {
							result = -1;
						}
					}
				} else {
					String str1 = method1.invoke(object1, methodArgs).toString();
					String str2 = method2.invoke(object2, methodArgs).toString();
					// Values are upper-cased before collation, so 'apple' and 'Apple' compare
					// equal. Ascending 'apple' vs 'Banana' compares 'APPLE' with 'BANANA' and
					// gives a negative result, and DESC swaps the arguments to give a positive
					// one.
					Collator instance = Collator.getInstance(Locale.CHINESE);
					if (null == instance) {
						instance = Collator.getInstance(Locale.getDefault());
					}
					if (null != order && ORDER_DESC.equals(order)) {
						result = instance.compare(str2.toUpperCase(), str1.toUpperCase());
					} else {
						result = instance.compare(str1.toUpperCase(), str2.toUpperCase());
					}
				}
			} else if (method1.invoke(object1, methodArgs) != null || method2.invoke(object2, methodArgs) != null) {
				// Only one value is null: it sorts first, or last for "DESC"
				result = method1.invoke(object1, methodArgs) == null ? -1 : 1;
				if (null != order && ORDER_DESC.equals(order)) {
					result = -result;
				}
			}
		} catch (SecurityException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * 判断软件是否已经安装
	 * @param context 上下文
	 * @param packageName 包名
	 * @return boolean 是否已安装
	 */
	public static boolean isInstalledFmail(Context context, String packageName) {
		boolean installed = false;
		try {
			// Flags 0 only asks whether the package exists. An unknown name throws
			// NameNotFoundException, which maps to false, and any other exception is printed and
			// also leaves the result false.
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName,0);
			if (info != null) {
				installed = true;
			} else {
				installed = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return installed;
	}
}
