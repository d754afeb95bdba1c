/*
 * Collects icon and label rows and, on each showAtBottom, builds fresh views from the current list
 * in a focusable PopupWindow, centred horizontally under the anchor. Items added or removed after
 * a show appear only at the next show. A tap on a row reports that row's id and position to
 * whichever listener is set at that moment, then closes the popup.
 */
package com.prinotix.tools.finalmail.globaltheme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.prinotix.tools.finalmail.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup under an anchor view listing icon and label rows. A tap on a row reports its id and
 * position to the listener and closes the popup.
 */
public class PopupMenu {

	public interface PopupMenuItemClickListener {
		void onPopupMenuItemClick(int id, int position);
	}

	private Context mContext;
	/**
	 * List order is the row order on screen.
	 */
	private List<PopupMenuItem> mItems = new ArrayList<PopupMenuItem>();
	private PopupMenuItemClickListener mListener;
	private PopupWindow mPopupWindow;

	public PopupMenu(Context context) {
		mContext = context;
	}

	public void setPopupMenuItemClickListener(PopupMenuItemClickListener listener) {
		mListener = listener;
	}

	public boolean isShowing() {
		return mPopupWindow != null && mPopupWindow.isShowing();
	}

	public void removeAllItems() {
		mItems.clear();
	}

	public void addMenuItem(PopupMenuItem item) {
		mItems.add(item);
	}

	public void showAtBottom(View anchor) {
		// Closes any popup already open, so only one is ever shown.
		dismiss();
		float density = mContext.getResources().getDisplayMetrics().density;
		// 10 dp in pixels: at a density of 2 that is 20 px; the right padding is twice that.
		int padding = (int) (10 * density);
		LinearLayout content = new LinearLayout(mContext);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundResource(R.drawable.popup_background);
		for (final PopupMenuItem item : mItems) {
			LinearLayout row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding * 2, padding);
			row.setBackgroundResource(R.drawable.list_selector);
			ImageView icon = new ImageView(mContext);
			icon.setImageResource(item.getIconRes());
			row.addView(icon);
			TextView label = new TextView(mContext);
			label.setText(item.getTextRes());
			label.setPadding(padding, 0, 0, 0);
			row.addView(label);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						// The listener is read at tap time, so it may be set after showing; with
						// none set, the tap only closes the popup.
						mListener.onPopupMenuItemClick(item.getId(), item.getPosition());
					}
					dismiss();
				}
			});
			content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Focusable, so the popup takes key input while it is open.
		mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup close it.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mPopupWindow.setOutsideTouchable(true);
		// Measured before showing, because the offset below needs the popup's width.
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// With an anchor of 200 px and a popup of 300 px the offset is -50, so the popup overhangs
		// 50 px on each side.
		int xOffset = (anchor.getWidth() - content.getMeasuredWidth()) / 2;
		mPopupWindow.showAsDropDown(anchor, xOffset, 0);
	}

	private void dismiss() {
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		// Cleared even when the popup was already closed, so isShowing returns false afterwards.
		mPopupWindow = null;
	}
}
