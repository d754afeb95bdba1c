/*
 * Callback through which a dialog hands the user's typed text back to its caller.
 */
package com.prinotix.tools.finalmail.utils;

public interface MyDialogListener {

	/**
	 * 获取用户对话框输入的数据
	 * @param inputText
	 */
	void OnOkClick(String inputText);
		
}
