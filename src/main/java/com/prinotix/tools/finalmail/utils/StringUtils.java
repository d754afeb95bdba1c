package com.prinotix.tools.finalmail.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 关于字符串常用的方法集合
 *
 */
public class StringUtils {
	
	/**
	 * 将传入的字符串中的\r \t \n去掉
	 * @param srcStr
	 * @return
	 */
	public static String replaceSpecialChar(String srcStr){
		Pattern p = Pattern.compile("\t|\r|\n");
		Matcher m = p.matcher(srcStr);
		return m.replaceAll("");
	}
	
	/**
	 * 将传入的字符串中 有关于gb18030定义替换成gbk
	 * @param str
	 * @return
	 */
	public static String replaceGB180ToGbk(String str){
		// Only the first match and only these four spellings are replaced; "charset=GB18030"
		// becomes "charset=gbk".
		Pattern p = Pattern.compile("gb18030|GB18030|Gb18030|gB18030");
		Matcher m = p.matcher(str);
		return m.replaceFirst("gbk");
	}
	
	/**
	 * 将传入的字符串中的\r \n替换成Html换行符
	 * @param srcStr
	 * @return
	 */
	public static String replaceSpecialCharToHtml(String srcStr){
		// A "\r\n" pair gives two "<br>" because each character matches on its own.
		Pattern p = Pattern.compile("\r|\n");
		Matcher m = p.matcher(srcStr);
		return m.replaceAll("<br>");
	}

    /**
     * 将字符串中的空格替换为Html里的空格
     * @param srcStr
     * @return
     */
    public static String replaceSpaceToHtml(String srcStr){
        Pattern p = Pattern.compile(" ");
        Matcher m = p.matcher(srcStr);
        return m.replaceAll("&nbsp;");
    }
	
	/**
	 * 根据给定的标识符对传入的字符串进行分割
	 * @param srcStr   原字符串
	 * @param separator 分割符
	 * @return
	 */
	public static String[] splitStr(String srcStr, String separator){
		String[] srcs = null;
		if(srcStr != null && srcStr.length() > 0 && separator != null ){
			// separator is a regex, so "." or "|" must be escaped; null or empty input returns
			// null, not an empty array.
			srcs = srcStr.split(separator);
		}
		return srcs;
	}

    /**
     * 将原字符串中的oldStr部分替换成新字符串
     * @param srcStr
     * @param oldStr
     * @param newStr
     * @return
     */
    public static String replaceStrByNewstr(String srcStr, String oldStr, String newStr){
        // oldStr is a regex and newStr may contain "$" group references, so literal text with
        // special characters must be quoted.
        Pattern p = Pattern.compile(oldStr);
        Matcher m = p.matcher(srcStr);
        return m.replaceAll(newStr);
    }
	
}
