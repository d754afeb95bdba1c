/*
 * Mutable record of one mail message: its provider row id, server ids, header fields, body text
 * and HTML, attachment strings, and read, reply, selection and download flags. Every instance
 * field is public and also has a plain getter and setter, so callers can use either with the same
 * effect. FinalEmailHandler fills only id, sender, recipients, subject, time, attachment flag,
 * read flag, uid and attachment uri; the other fields stay null or false on those items.
 */
package com.prinotix.tools.finalmail.model;

import java.io.Serializable;

public class MessageItem implements Serializable  {

	/**
	 * Java serialization compares this value when reading, so changing it makes previously
	 * serialized items fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 100988L;
	
	/**
	 * Row id from the provider's _id column; stays 0 on an item that was never read from it.
	 */
	public int    _id;
	public String mServerId; 		// 此邮件在服务器的同步ID
	public     boolean isSelected; //是否被选中
	public   String uid; 	   //当前邮件在服务器中的uid
	public       String subject; 	   //邮件主题
	public       String message_from;  //发件人
	public       String to_list; 	  //收件地址列表
	public       String cc_list; 	  //抄送地址列表
	public       String bcc_list; 	  //密送地址
	public       String reply_to; 	  //回复地址
	/**
	 * Kept as the text read from the provider's time column, the same column FinalEmailHandler
	 * sorts on in descending order.
	 */
	public       String time; 	      //邮件时间
	public boolean is_contain_attachment; //是否包含附件
	public       String attachment_name; // 附件名字列表
	public      String attachment_uri; // 附件网址列表
	public       String text_content; 	 //纯文本内容
	public       String source_text; 	 //邮件源文件地址
	public       String html_content; 	 //Html内容
	public       String message_type;
	/**
	 * Defaults to false; FinalEmailHandler sets it from the is_read column, where only 1 reads as
	 * true.
	 */
	public       boolean is_read;
	public       String message_id;    //邮件在邮箱服务器中的唯一标识
	public       boolean reply_sign;   // 邮件回复标签
	/**
	 * Matches the provider's fold_id column, which FinalEmailHandler filters with mModel.showType;
	 * that handler does not fill this field.
	 */
	public       int     fold_id;  //邮箱分组归属的ID   收件箱、发件箱箱...
	public       String attach_location;// 本地附件存储路径
	public       boolean isDownLoad; //是否已经下载到本地
	
	public       MessageItem() {
	}
	

	/**
	 * Sets the four body and source fields to empty strings, not null, so later reads get empty
	 * text; headers, flags and ids are kept, so the item still identifies its message.
	 */
	public void clear() {
		source_text    = "";
		attachment_uri = "";
		html_content   = "";
		text_content   = "";
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getMessage_id() {
		return  message_id;
	}

	public void setMessage_id(String message_id) {
		this.message_id = message_id;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMessage_from() {
		return message_from;
	}

	public void setMessage_from(String message_from) {
		this.message_from = message_from;
	}

	public String getTo_list() {
		return to_list;
	}

	public void setTo_list(String to_list) {
		this.to_list = to_list;
	}

	public String getCc_list() {
		return cc_list;
	}

	public void setCc_list(String cc_list) {
		this.cc_list = cc_list;
	}

	public String getBcc_list() {
		return bcc_list;
	}

	public void setBcc_list(String bcc_list) {
		this.bcc_list = bcc_list;
	}

	public String getReply_to() {
		return reply_to;
	}

	public void setReply_to(String reply_to) {
		this.reply_to = reply_to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage_type() {
		return message_type;
	}

	public void setMessage_type(String message_type) {
		this.message_type = message_type;
	}

	public boolean isIs_contain_attachment() {
		return is_contain_attachment;
	}

	public void setIs_contain_attachment(boolean is_contain_attachment) {
		this.is_contain_attachment = is_contain_attachment;
	}

	public String getAttachment_name() {
		return attachment_name;
	}

	public void setAttachment_name(String attachment_name) {
		this.attachment_name = attachment_name;
	}

	public String getAttachment_uri() {
		return attachment_uri;
	}

	public void setAttachment_uri(String attachment_uri) {
		this.attachment_uri = attachment_uri;
	}

	public String getHtml_content() {
		return html_content;
	}

	public void setHtml_content(String html_content) {
		this.html_content = html_content;
	}

	public String getText_content() {
		return text_content;
	}

	public void setText_content(String text_content) {
		this.text_content = text_content;
	}

	public boolean isReply_sign() {
		return reply_sign;
	}

	public void setReply_sign(boolean reply_sign) {
		this.reply_sign = reply_sign;
	}

	public boolean isIs_read() {
		return is_read;
	}

	public void setIs_read(boolean is_read) {
		this.is_read = is_read;
	}

	public int getFold_id() {
		return fold_id;
	}


	public void setFold_id(int fold_id) {
		this.fold_id = fold_id;
	}


	public String getUid() {
		return uid;
	}


	public void setUid(String uid) {
		this.uid = uid;
	}


	public String getSource_text() {
		return source_text;
	}


	/**
	 * 设置邮件内容原文件存储位置
	 */
	public void setSource_text(String source_text) {
		this.source_text = source_text;
	}


	public String getAttach_location() {
		return attach_location;
	}


	public void setAttach_location(String attach_location) {
		this.attach_location = attach_location;
	}


	public boolean isDownLoad() {
		return isDownLoad;
	}


	public void setDownLoad(boolean isDownLoad) {
		this.isDownLoad = isDownLoad;
	}


	public String getmServerId() {
		return mServerId;
	}


	public void setmServerId(String mServerId) {
		this.mServerId = mServerId;
	}


	/**
	 * Shares its name with the field isSelected. Java allows a method and a field to have the same
	 * name.
	 */
	public boolean isSelected() {
		return isSelected;
	}


	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
