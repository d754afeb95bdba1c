/*
 * Holds the theme settings as plain public strings, one per drawable, selector or color, which
 * EmailThemeAnalysis fills from the child tags of widget_item.
 */
package com.prinotix.tools.finalmail.theme;

/**
 * Every field starts as the text none. A field still holding none after a parse had no matching
 * closing tag inside widget_item, while an empty tag leaves an empty string.
 */
public class EmailThemeBean {
	
	// 主界面背景颜色
	public String mFrameBg = "none";
	
	// 主界面背景图片
	public String mFrameBgDrawable = "none";
	
	// 主界面列表项点击效果
	public String mListSelecter = "none";
	
	// 主界面列表标题背景
	public String mFrameTitleBg = "none";
	
	// 主界面列表尾部背景
	public String mFrameBottomBg = "none";
	
	// 主界面设置按钮图片
	public String mSettingDrawable = "none";
	
	// 主界面评价图标图片
	public String mRateDrawable = "none";
	
	// 主界面反馈图标图片
	public String mFeedbackDrawable = "none";
	
	// 主界面关于图标图片
	public String mAboutDrawable = "none";
	
	// 主界面文件夹列表选中效果
	public String mFoldListSelector = "none";
	
	// 主界面文件夹展开图标
	public String mFoldListDownDrawable = "none";
	
	// 主界面文件夹收起图标
	public String mFoldListDefaultDrawable = "none";
	
	// 主界面列表中分割线
	public String mListDivide = "none";
	
	// 主界面列表中标题背景
	public String mListTitle = "none";
	
	// 主界面账号列表里面的账号图片
	public String mFrameAccountIconDrawable = "none";
	
	// 主界面文件夹列表里面的文件夹图片
	public String mFrameFoldIconDrawable = "none";
	
	// 主界面菜单旁边的小点图片
	public String mFrameMenuDomDrawable = "none";
	
	// 分享按钮图片
	public String mShareDrawable = "none";
	
	// 主界面
	public String mMainTop = "none";
	/**
	 * Set from the main_bottom tag, the counterpart of mMainTop, which comes from main_top.
	 */
	public String mMainBottom = "none";
	
	/**
	 * Set from menu_style and kept as text like every other field; no fixed set of values is
	 * checked here.
	 */
	public String mMenuStyle = "none";
	
	// 主题切换按钮效果
	public String mThemeChangeSelector = "none";
	
	// 内容文字颜色
	public String mContentColor = "none";
	
	// 邮件列表分割线
	public String mPtListDivider = "none";
	
	// 邮件列表空的图片
	public String mEmptyDrawable = "none";
	
	// 邮件列表空的文字颜色
	public String mEmptyTipColor1 = "none";
	
	// 邮件列表空描述文字颜色
	public String mEmptyTipColor2 = "none";
	
	// 底部邮件编辑状态popupWindow背景
	public String mPopupBg = "none";
	
	// 底部邮件编辑状态popupWindow排序文字颜色
	public String mSortTextColor = "none";
	
	// 底部邮件编辑状态popupWindow排序图标
	public String mBottomSort = "none";
	
	// 底部邮件编辑状态popupWindow刷新图标
	public String mBottomRefresh = "none";
	
	// 底部邮件编辑状态popupWindow全选图标
	public String mBottomSelectAll = "none";
	
	// 底部邮件编辑状态popupWindow新增图标
	public String mBottomAddnew = "none";
	
	// 邮件设为已读和删除按钮上一个图片
	public String mDulPre = "none";
	
	// 邮件设为已读和删除按钮间隔的图片
	public String mDulDivider = "none";
	
	// 邮件设为已读和删除按钮的颜色
	public String mDulTextColor = "none";
	
	// 邮件设为已读和删除按钮的删除图标
	public String mDulDeleteDrawable = "none";
	
	// 邮件设为已读和删除按钮的已读图标
	public String mDulReadDrawable = "none";
	
	// 邮件多选框被选中的效果
	public String mMessageSelectorDrawable = "none";
	
	// 邮件多选框未被选中的效果
	public String mMessageUnSelectorDrawable = "none";
	
	// 邮件已读图标
	public String mReadStateDrawable = "none";
	
	// 邮件未读图标
	public String mUnreadStateDrawable = "none";
	
	// 邮件发件人小图标
	public String mFromIcon = "none";
	
	// 邮件有附件的小图标
	public String mAttachmentIcon = "none";
	
	// frame title text color
	public String mFrameTitleTextColor = "none";
	
	
	/**
	 * This field and the five that follow come from tag_text_color, subject_colorid, time_colorid,
	 * from_colorid, addmore_colorid and plugin_text_color, stored as untyped text.
	 */
	public String mTagTextColor = "none";
	
	public String mSubjectColorId = "none";
	
	public String mTimeColorId = "none";
	
	public String mFromColorId = "none";
	
	public String mAddmoreColorId = "none";
	
	public String mPluginTextColor = "none";

	// detail
	public String mDulNextDrawable = "none";
	
	/**
	 * Filled from detail_replay; the Dul prefix does not match its tag.
	 */
	public String mDulReplayDrawable = "none";
	
	/**
	 * Filled from detail_showpic.
	 */
	public String mShowPicDrawable = "none";
	
	// edit
	public String mAddAttDrawable = "none";
	
	/**
	 * Filled from edit_send_mail; from the field above down, the edit_ tags set the attachment,
	 * send and contact fields.
	 */
	public String mSendMailDrawable = "none";
	
	public String mAddContactDrawable = "none";
	
	public String mAttachmentSignDrawable = "none";
	
	public String mAttachmentBgDrawable = "none";
	
	/**
	 * Filled from edit_attachment_delete, the last tag the handler recognizes.
	 */
	public String mAttachmentDeleteDrawable = "none";

}
