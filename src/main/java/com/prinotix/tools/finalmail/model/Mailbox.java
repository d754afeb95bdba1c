/*
 * Holds mailbox type codes and two key-name constants, plus a plain record of one mailbox's sync
 * state with public fields and no behavior.
 */
package com.prinotix.tools.finalmail.model;

public class Mailbox {
	public static final String PARENT_SERVER_ID = "parentServerId";
    public static final String DISPLAY_NAME = "displayName";

    /**
     * Type codes run 0, 1, then 3 to 6; no constant here uses 2.
     */
    public static final int TYPE_INBOX = 0;
    public static final int TYPE_MAIL = 1;
    public static final int TYPE_DRAFTS = 3;
    public static final int TYPE_OUTBOX = 4;
    public static final int TYPE_SENT = 5;
    public static final int TYPE_TRASH = 6;
    public static final int TYPE_NOT_EMAIL = 64;
 // 用于日历的邮箱类型
    public static final int TYPE_CALENDAR = 65;
    public static final int TYPE_CONTACTS = 66;

    
    
    public static final int CHECK_INTERVAL_NEVER = -1;
    
    public String server_id; 	//同步的ID号
    public String display_name; // 显示的名称
    public String account_name;  //帐号的名称
    public long   sync_time;    //上次同步的时间
    public int    type;         //邮箱的类型
    public String sync_key;     //上次同步的关键
    
}
