/*
 * Shared mutable state for the mail list: showType names the folder to show, and each folder has a
 * working list filled during a query plus a show list holding what was last displayed.
 */
package com.prinotix.tools.finalmail.model;

import java.util.ArrayList;
import java.util.List;

public class Model {

	/**
	 * Folder codes for showType, which FinalEmailHandler puts straight into its fold_id selection.
	 */
	public static final int INBOX = 0;
	public static final int SENTBOX = 1;
	public static final int DRAFTS = 2;
	public static final int TRASH  = 3; 
	
	public int  showType  = 0;
	
	public  List<MessageItem> inboxList = new ArrayList<MessageItem>();
    public  List<MessageItem> sentList = new ArrayList<MessageItem>();
    public  List<MessageItem> draftsList = new ArrayList<MessageItem>();
	
	public  List<MessageItem> inboxShowList = new ArrayList<MessageItem>();
	public  List<MessageItem> sentShowList = new ArrayList<MessageItem>();
    public  List<MessageItem> draftsShowList = new ArrayList<MessageItem>();
		
}
