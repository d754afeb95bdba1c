/*
 * Mutable record of one mail account: login, incoming and outgoing server host, port and security
 * settings, display and signature options, and sync state. All fields are public and unvalidated;
 * FinalEmailHandler filters messages on user_name. It implements Serializable without declaring a
 * serialVersionUID, so the JVM derives one from the class shape and changing the fields changes
 * it.
 */
package com.prinotix.tools.finalmail.model;

import java.io.Serializable;

public class Account implements Serializable {

	public static enum Security_type {
		NONE, SSL, TLS
	}

	public String user_name; 		// 用户名
	public String user_password; 	// 用户密码
	public String recv_protocol; 	// 收件协议类型 ：EAS、POP3、IMPA，服务器不一样，类型不一样
	public String recv_host; 		// 收件服务器地址   主机
	public int    recv_security_type;  //收件安全类型
	public int    recv_port; 		// 收件端口
	public String send_host; 		// 发件、SMTP服务器地址
	public int    send_port; 		// 发件 端口
	public int    send_security_type;  //发件安全类型
	public int    is_default_account; 		// 是否为默认帐号
	public String account_name; 		// 帐号名
	public String show_name; 		// 显示名称
	public int    sync_day; 		// 同步时间
	public String sync_key; 		// 同步键值（用于EAS协议）
	public double exchange_version; // exchange协议的版本号
	public String show_signature;   // 签名内容
	public String mail_domain; 		// 如果是微软Exchang邮箱，需要设置，一般默认为空
	public int    notification; 	// 通知设置
	public int    sync_delete; 	// 同步删除
	public int    server_back;
	public int    mail_font_size; // 字体大小
	public int    mail_ssl; 		// 是否采用安全链接
	public int    mail_trustssl;
	
	/**
	 * 用于调试
	 */
	public String toString() {
		// Omits user_password, sync_key and several settings fields; a null field prints as the
		// text null.
		return "user name " + user_name
				+ ", recv protocol " + recv_protocol 
				+ ", recv host " + recv_host + ", recv security type "+recv_security_type
				+ ", recv port " + recv_port + ", send host " + send_host
				+ ", send port " + send_port + ", send sucurity type " + send_security_type
				+ ", is default accout " + is_default_account
				+ ", account name " + account_name + ", show name "
				+ show_name + ", sync_day " + sync_day;
	}
}
