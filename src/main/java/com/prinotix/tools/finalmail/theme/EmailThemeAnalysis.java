package com.prinotix.tools.finalmail.theme;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills one EmailThemeBean from the child elements of widget_item. Read the
 * result from taskManagerThemeBean after parsing ends.
 */
public class EmailThemeAnalysis extends DefaultHandler {

	/**
	 * This is true outside widget_item. Child values are copied into the bean only while it is
	 * false. It starts true, so elements before the first widget_item are ignored.
	 */
	private boolean mIsFinish = true;
	/**
	 * Holds the text collected since the last end tag. It is cleared at every end element,
	 * including elements that are ignored.
	 */
	protected StringBuffer mBuf = new StringBuffer();
	/**
	 * A new bean is made at each startDocument, so every parse starts from the all-"none"
	 * defaults.
	 */
	public EmailThemeBean taskManagerThemeBean = null;

	public EmailThemeAnalysis() {
	}

	/**
	 * 接收文档的开始的通知。当遇到文档的开头的时候，调用这个方法，可以在其中做一些预处理的工作
	 */
	@Override
	public void startDocument() throws SAXException {
		// Set up internal state
		taskManagerThemeBean = new EmailThemeBean();
	}

	/**
	 * 接收文档的结尾的通知。当遇到文档的结尾的时候，调用这个方法，可以在其中做一些最后的工作
	 */
	@Override
	public void endDocument() throws SAXException {
	}

	/**
	 * 接收元素的开始的通知。当遇到元素开始的时候，调用这个方法，可以在其中获取相关参数
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// Element names are matched case-insensitively here and in endElement.
		if (localName.equalsIgnoreCase("widget_item")) {
			mIsFinish = false;
		}
	}

	/**
	 * 接收元素的结尾的通知。当遇到元素结束的时候，调用这个方法，可以在其中做结束时的处理工作。
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Each matching end tag overwrites its field, so a repeated element keeps its last value.
		// Elements with no match are dropped, and their fields stay "none".
		if (!mIsFinish) {
			if (localName.equalsIgnoreCase("list_selecter")) {
				// The buffer also holds whitespace gathered after the previous tags. trim removes
				// it, so "<list_selecter> a </list_selecter>" stores "a".
				taskManagerThemeBean.mListSelecter = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_bg_drawable")) {
				taskManagerThemeBean.mFrameBgDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_top_bg")) {
				// The element and field names differ here: frame_top_bg fills mFrameTitleBg.
				taskManagerThemeBean.mFrameTitleBg = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_bottom_bg")) {
				taskManagerThemeBean.mFrameBottomBg = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("setting_drawable")) {
				taskManagerThemeBean.mSettingDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("rate_drawable")) {
				taskManagerThemeBean.mRateDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("feedback_drawable")) {
				taskManagerThemeBean.mFeedbackDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("about_drawable")) {
				taskManagerThemeBean.mAboutDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("foldlist_selector")) {
				taskManagerThemeBean.mFoldListSelector = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("foldlist_down_drawable")) {
				taskManagerThemeBean.mFoldListDownDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("foldlist_default_drawable")) {
				taskManagerThemeBean.mFoldListDefaultDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("list_divide")) {
				taskManagerThemeBean.mListDivide = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("list_title")) {
				taskManagerThemeBean.mListTitle = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_account_icon")) {
				taskManagerThemeBean.mFrameAccountIconDrawable = mBuf
						.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_fold_icon")) {
				taskManagerThemeBean.mFrameFoldIconDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("frame_menu_dom")) {
				taskManagerThemeBean.mFrameMenuDomDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("main_top")) {
				taskManagerThemeBean.mMainTop = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("main_bottom")) {
				taskManagerThemeBean.mMainBottom = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("menu_style")) {
				taskManagerThemeBean.mMenuStyle = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("theme_change_selector")) {
				taskManagerThemeBean.mThemeChangeSelector = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("ptlist_divider")) {
				taskManagerThemeBean.mPtListDivider = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("empty_drawable")) {
				taskManagerThemeBean.mEmptyDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("popup_bg")) {
				taskManagerThemeBean.mPopupBg = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("bottom_sort")) {
				taskManagerThemeBean.mBottomSort = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("bottom_refresh")) {
				taskManagerThemeBean.mBottomRefresh = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("bottom_select_all")) {
				taskManagerThemeBean.mBottomSelectAll = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("bottom_addnew")) {
				taskManagerThemeBean.mBottomAddnew = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("dul_pre")) {
				taskManagerThemeBean.mDulPre = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("dul_divider")) {
				taskManagerThemeBean.mDulDivider = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("dul_delete_drawable")) {
				taskManagerThemeBean.mDulDeleteDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("dul_read_drawable")) {
				taskManagerThemeBean.mDulReadDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("read_state_drawable")) {
				taskManagerThemeBean.mReadStateDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("unread_state_drawable")) {
				taskManagerThemeBean.mUnreadStateDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("from_icon")) {
				taskManagerThemeBean.mFromIcon = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("attachment_icon")) {
				taskManagerThemeBean.mAttachmentIcon = mBuf.toString()
						.trim();
			} else if (localName
					.equalsIgnoreCase("message_selector_drawable")) {
				taskManagerThemeBean.mMessageSelectorDrawable = mBuf
						.toString().trim();
			} else if (localName
					.equalsIgnoreCase("message_unselector_drawable")) {
				taskManagerThemeBean.mMessageUnSelectorDrawable = mBuf
						.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_bg_color")) {
				// frame_bg_color fills mFrameBg, not mFrameBgDrawable.
				taskManagerThemeBean.mFrameBg = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_title_text_color")) {
				taskManagerThemeBean.mFrameTitleTextColor = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("tag_text_color")) {
				taskManagerThemeBean.mTagTextColor = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("plugin_text_color")) {
				taskManagerThemeBean.mPluginTextColor = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("emptyTip_color1")) {
				taskManagerThemeBean.mEmptyTipColor1 = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("emptyTip_color2")) {
				taskManagerThemeBean.mEmptyTipColor2 = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("sort_text_color")) {
				taskManagerThemeBean.mSortTextColor = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("dul_text_color")) {
				taskManagerThemeBean.mDulTextColor = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("subject_colorid")) {
				taskManagerThemeBean.mSubjectColorId = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("time_colorid")) {
				taskManagerThemeBean.mTimeColorId = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("from_colorid")) {
				taskManagerThemeBean.mFromColorId = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("addmore_colorid")) {
				taskManagerThemeBean.mAddmoreColorId = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("content_color")) {
				taskManagerThemeBean.mContentColor = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("detail_next")) {
				// The detail_* elements fill fields with other names. detail_next goes to
				// mDulNextDrawable and detail_replay to mDulReplayDrawable.
				taskManagerThemeBean.mDulNextDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("detail_replay")) {
				taskManagerThemeBean.mDulReplayDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("detail_showpic")) {
				taskManagerThemeBean.mShowPicDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("detail_top_share")) {
				// detail_top_share fills mShareDrawable.
				taskManagerThemeBean.mShareDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("edit_add_att")) {
				taskManagerThemeBean.mAddAttDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("edit_send_mail")) {
				taskManagerThemeBean.mSendMailDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("edit_add_contact")) {
				taskManagerThemeBean.mAddContactDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("edit_attachment_sign")) {
				taskManagerThemeBean.mAttachmentSignDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("edit_attachment_bg")) {
				taskManagerThemeBean.mAttachmentBgDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("edit_attachment_delete")) {
				taskManagerThemeBean.mAttachmentDeleteDrawable = mBuf.toString()
						.trim();
			}

			// widget item
			if (localName.equalsIgnoreCase("widget_item")) {
				// The closing widget_item tag stops capture. Fields are not reset, so a later
				// widget_item overwrites only the elements it contains.
				mIsFinish = true;
			}
		}
		// The buffer is cleared after each end tag, not at each start tag. A child's text
		// therefore begins right after the previous end tag, which is why values are trimmed.
		mBuf.setLength(0);
	}

	/**
	 * 接收元素元素值的通知。
	 */
	@Override
	public void characters(char ch[], int start, int length) {
		// The parser may deliver one text node in several calls, so each chunk is appended rather
		// than replacing the last.
		mBuf.append(ch, start, length);
	}
}
