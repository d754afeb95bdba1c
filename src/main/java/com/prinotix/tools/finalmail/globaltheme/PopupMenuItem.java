package com.prinotix.tools.finalmail.globaltheme;

/**
 * One row of a PopupMenu. The id says what the row does; the position is handed back unchanged
 * with it.
 */
public class PopupMenuItem {
	private int mId;
	private int mIconRes;
	private int mTextRes;
	private int mPosition;

	public PopupMenuItem(int id, int iconRes, int textRes, int position) {
		mId = id;
		mIconRes = iconRes;
		mTextRes = textRes;
		mPosition = position;
	}

	public int getId() {
		return mId;
	}

	public int getIconRes() {
		return mIconRes;
	}

	public int getTextRes() {
		return mTextRes;
	}

	public int getPosition() {
		return mPosition;
	}
}
