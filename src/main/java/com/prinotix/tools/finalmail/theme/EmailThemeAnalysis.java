/*
 * Collects a theme description from XML into one EmailThemeBean as a SAX parser reports events to
 * this handler. startDocument makes a fresh bean, and startElement opens a collecting window when
 * widget_item begins. characters appends text into a shared buffer, and endElement copies the
 * trimmed buffer into the bean field matched by the closing tag, then empties the buffer. Tags are
 * matched case-insensitively on their local name, and only while the window is open; a closing
 * widget_item shuts it. The caller reads emailThemeBean once parsing returns.
 */
package com.prinotix.tools.finalmail.theme;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills one EmailThemeBean from the child elements of widget_item. Read the
 * result from emailThemeBean after parsing ends.
 */
public class EmailThemeAnalysis extends DefaultHandler {

	/**
	 * True while outside widget_item. It starts true so tags before the first widget_item are
	 * ignored, and endElement writes fields only while this is false.
	 */
	private boolean mIsFinish = true;
	/**
	 * Holds the text gathered since the last closing tag. It is not cleared when an element opens,
	 * so whitespace before a child tag lands here too; the trim in endElement removes it, so a
	 * newline and indentation followed by foo inside list_selecter becomes foo.
	 */
	protected StringBuffer mBuf = new StringBuffer();
	/**
	 * Null until startDocument runs. Each parse replaces it with a new bean, so a reused handler
	 * does not carry values over from the previous document.
	 */
	public EmailThemeBean emailThemeBean = null;

	public EmailThemeAnalysis() {
	}

	/**
	 * 接收文档的开始的通知。当遇到文档的开头的时候，调用这个方法，可以在其中做一些预处理的工作
	 */
	@Override
	public void startDocument() throws SAXException {
		// Set up internal state
		emailThemeBean = new EmailThemeBean();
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
		// Only local names are compared, so the parser must be namespace-aware; under SAX, a
		// parser without namespace processing may pass an empty localName, and then nothing here
		// matches.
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
		// Outside widget_item every closing tag is skipped, but the buffer is still cleared below.
		// Inside it, each known tag overwrites its field: a repeated tag keeps the last value, and
		// an empty element stores the empty string in place of the default.
		if (!mIsFinish) {
			if (localName.equalsIgnoreCase("list_selecter")) {
				emailThemeBean.mListSelecter = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_bg_drawable")) {
				emailThemeBean.mFrameBgDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_top_bg")) {
				// Tag names do not always mirror field names: frame_top_bg fills mFrameTitleBg,
				// and frame_bg_color further down fills mFrameBg.
				emailThemeBean.mFrameTitleBg = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_bottom_bg")) {
				emailThemeBean.mFrameBottomBg = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("setting_drawable")) {
				emailThemeBean.mSettingDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("rate_drawable")) {
				emailThemeBean.mRateDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("feedback_drawable")) {
				emailThemeBean.mFeedbackDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("about_drawable")) {
				emailThemeBean.mAboutDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("foldlist_selector")) {
				emailThemeBean.mFoldListSelector = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("foldlist_down_drawable")) {
				emailThemeBean.mFoldListDownDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("foldlist_default_drawable")) {
				emailThemeBean.mFoldListDefaultDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("list_divide")) {
				emailThemeBean.mListDivide = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("list_title")) {
				emailThemeBean.mListTitle = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_account_icon")) {
				emailThemeBean.mFrameAccountIconDrawable = mBuf
						.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_fold_icon")) {
				emailThemeBean.mFrameFoldIconDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("frame_menu_dom")) {
				emailThemeBean.mFrameMenuDomDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("main_top")) {
				emailThemeBean.mMainTop = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("main_bottom")) {
				emailThemeBean.mMainBottom = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("menu_style")) {
				emailThemeBean.mMenuStyle = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("theme_change_selector")) {
				emailThemeBean.mThemeChangeSelector = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("ptlist_divider")) {
				emailThemeBean.mPtListDivider = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("empty_drawable")) {
				emailThemeBean.mEmptyDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("popup_bg")) {
				emailThemeBean.mPopupBg = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("bottom_sort")) {
				emailThemeBean.mBottomSort = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("bottom_refresh")) {
				emailThemeBean.mBottomRefresh = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("bottom_select_all")) {
				emailThemeBean.mBottomSelectAll = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("bottom_addnew")) {
				emailThemeBean.mBottomAddnew = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("dul_pre")) {
				emailThemeBean.mDulPre = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("dul_divider")) {
				emailThemeBean.mDulDivider = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("dul_delete_drawable")) {
				emailThemeBean.mDulDeleteDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("dul_read_drawable")) {
				emailThemeBean.mDulReadDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("read_state_drawable")) {
				emailThemeBean.mReadStateDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("unread_state_drawable")) {
				emailThemeBean.mUnreadStateDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("from_icon")) {
				emailThemeBean.mFromIcon = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("attachment_icon")) {
				emailThemeBean.mAttachmentIcon = mBuf.toString()
						.trim();
			} else if (localName
					.equalsIgnoreCase("message_selector_drawable")) {
				emailThemeBean.mMessageSelectorDrawable = mBuf
						.toString().trim();
			} else if (localName
					.equalsIgnoreCase("message_unselector_drawable")) {
				emailThemeBean.mMessageUnSelectorDrawable = mBuf
						.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_bg_color")) {
				// Color tags are stored as the raw trimmed text; no parsing or validation happens
				// here.
				emailThemeBean.mFrameBg = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("frame_title_text_color")) {
				emailThemeBean.mFrameTitleTextColor = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("tag_text_color")) {
				emailThemeBean.mTagTextColor = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("plugin_text_color")) {
				emailThemeBean.mPluginTextColor = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("emptyTip_color1")) {
				emailThemeBean.mEmptyTipColor1 = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("emptyTip_color2")) {
				emailThemeBean.mEmptyTipColor2 = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("sort_text_color")) {
				emailThemeBean.mSortTextColor = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("dul_text_color")) {
				emailThemeBean.mDulTextColor = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("subject_colorid")) {
				emailThemeBean.mSubjectColorId = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("time_colorid")) {
				emailThemeBean.mTimeColorId = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("from_colorid")) {
				emailThemeBean.mFromColorId = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("addmore_colorid")) {
				emailThemeBean.mAddmoreColorId = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("content_color")) {
				emailThemeBean.mContentColor = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("detail_next")) {
				// The detail_ tags map to fields with other names, for example detail_next to
				// mDulNextDrawable and detail_top_share to mShareDrawable.
				emailThemeBean.mDulNextDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("detail_replay")) {
				emailThemeBean.mDulReplayDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("detail_showpic")) {
				emailThemeBean.mShowPicDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("detail_top_share")) {
				emailThemeBean.mShareDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("edit_add_att")) {
				emailThemeBean.mAddAttDrawable = mBuf.toString().trim();
			} else if (localName.equalsIgnoreCase("edit_send_mail")) {
				emailThemeBean.mSendMailDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("edit_add_contact")) {
				emailThemeBean.mAddContactDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("edit_attachment_sign")) {
				emailThemeBean.mAttachmentSignDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("edit_attachment_bg")) {
				emailThemeBean.mAttachmentBgDrawable = mBuf.toString()
						.trim();
			} else if (localName.equalsIgnoreCase("edit_attachment_delete")) {
				// Unknown tags inside widget_item fall through every branch and are dropped
				// without notice.
				emailThemeBean.mAttachmentDeleteDrawable = mBuf.toString()
						.trim();
			}

			// widget item
			if (localName.equalsIgnoreCase("widget_item")) {
				// The first closing widget_item ends collection. With a nested widget_item, tags
				// after the inner one closes are ignored until another widget_item opens. A second
				// sibling widget_item writes into the same bean and overwrites any fields the two
				// share.
				mIsFinish = true;
			}
		}
		// Runs for every closing tag, inside the window or not, so each element's value holds only
		// the text gathered after the previous closing tag.
		mBuf.setLength(0);
	}

	/**
	 * 接收元素元素值的通知。
	 */
	@Override
	public void characters(char ch[], int start, int length) {
		// A parser may split one text node across several calls, so chunks are appended rather
		// than assigned; endElement decides when the text is complete.
		mBuf.append(ch, start, length);
	}
}
