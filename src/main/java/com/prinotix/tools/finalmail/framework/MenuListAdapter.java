/*
 * Feeds a menu ListView from a list of maps, each holding a String array under "menuText" and, for
 * the add row, an integer drawable resource under "menuIcon". changeData swaps in the list
 * together with the current account name, selector drawable, icon and text color, then asks the
 * list to redraw, and getView reads those fields for each row. A row whose third string equals the
 * stored default name gets the selected background. A row whose second string is "@add" is
 * centered and may show a dot, and every other row is left-aligned with the account icon.
 */
package com.prinotix.tools.finalmail.framework;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinotix.tools.finalmail.R;
import com.prinotix.tools.finalmail.utils.Constants;

import java.util.List;
import java.util.Map;

public class MenuListAdapter extends BaseAdapter {
	private LayoutInflater listInflater;
	private List<Map<String, Object>> listItems;
	private Activity context;
	/**
	 * Background for the row whose name matches mDefaultUserName; when null, getView falls back to
	 * the menu_item_bg_sel drawable.
	 */
	private Drawable mItemSelector;
	private String mDefaultUserName;
	private Drawable mAccountNameIcon;
	/**
	 * Zero is read as unset, so getView then uses the main_top_text color.
	 */
	private int mAccountNameColor = 0;

	public MenuListAdapter(Activity context,
			List<Map<String, Object>> listItems, Drawable itemSelector) {
		this.context = context;
		this.listInflater = LayoutInflater.from(context);
		this.listItems = listItems;
		this.mItemSelector = itemSelector;
	}

	/**
	 * Replaces all row data at once and calls notifyDataSetChanged, so visible rows are rebound
	 * with the new name, selector, icon and color.
	 */
	public void changeData(List<Map<String, Object>> listItems, String defUserName, Drawable itemSelector,
			Drawable accountIcon, int accountColor) {
		this.listItems = listItems;
		this.mDefaultUserName = defUserName;
		this.mItemSelector = itemSelector;
		this.mAccountNameIcon = accountIcon;
		this.mAccountNameColor = accountColor;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (listItems != null) ? listItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Only returns null when no list is set; a position outside a set list throws
		// IndexOutOfBoundsException.
		return (listItems != null) ? listItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Positions double as IDs, so an ID names a slot, not a particular item, once the data
		// changes.
		return position;
	}

	/**
	 * Swaps the list only when it is non-null and non-empty, and does not call
	 * notifyDataSetChanged, so the rows change only on the list's next redraw.
	 */
	public void changeItem(List<Map<String, Object>> list) {
		if (list != null && list.size() > 0) {
			listItems = list;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemsView listItemsView;
		// Rows are recycled: a fresh view is inflated and its children cached in a ListItemsView
		// tag, otherwise the cached holder is read back from the tag.
		if (convertView == null) {
			listItemsView = new ListItemsView();
			convertView = listInflater.inflate(R.layout.menu_list_item, null);
			listItemsView.menuIcon = (ImageView) convertView.findViewById(R.id.menuIcon);
			listItemsView.menuText = (TextView) convertView.findViewById(R.id.menuText);
			listItemsView.menuNewPoint = (ImageView) convertView.findViewById(R.id.menuNewPoint);
			convertView.setTag(listItemsView);
		} else {
			listItemsView = (ListItemsView) convertView.getTag();
		}
		// Each item must hold a String array of at least three entries under menuText: index 0 is
		// the label, index 1 the "@add" marker, index 2 the name compared with mDefaultUserName.
		String[] item = (String[]) listItems.get(position).get("menuText");
		if (item[0] != null && !"".equals(item[0])) {
			if(mAccountNameColor != 0){
				listItemsView.menuText.setTextColor(mAccountNameColor);
			}else{
			    listItemsView.menuText.setTextColor(context.getResources().getColor(R.color.main_top_text));
			}
			listItemsView.menuText.setText(item[0]);
		} 
		// Every path below sets a background, so a recycled row that was highlighted is reset to
		// list_transparent unless its name matches.
		if (item[2] != null && !"".equals(item[2]) 
				&& mDefaultUserName != null && !"".equals(mDefaultUserName)) {
			if(mDefaultUserName.equals(item[2])){
				if (mItemSelector != null) {
					// setBackground exists only from API 16 (JELLY_BEAN); older versions need
					// setBackgroundDrawable.
					if(Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN){
						convertView.setBackgroundDrawable(mItemSelector);
					}else{
						convertView.setBackground(mItemSelector);
					}
				} else {
					try {
						if(Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN){
							convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_item_bg_sel));
						}else{
							convertView.setBackground(context.getResources().getDrawable(R.drawable.menu_item_bg_sel));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				convertView.setBackgroundResource(R.drawable.list_transparent);
			}
		}else{
			convertView.setBackgroundResource(R.drawable.list_transparent);
		}
		// The gravity casts require the root of menu_list_item to be a LinearLayout; the add row
		// also reads its icon as an Integer resource ID under menuIcon.
		if (item[1] != null && "@add".equals(item[1])) {
			((LinearLayout) convertView).setGravity(Gravity.CENTER);
			int icon_id = (Integer) (listItems.get(position).get("menuIcon"));
			listItemsView.menuIcon.setVisibility(View.VISIBLE);
			listItemsView.menuIcon.setBackgroundResource(icon_id);
			SharedPreferences sp = context
					.getSharedPreferences("sharePreferences_fmail", Context.MODE_PRIVATE);
			// The dot shows while the key is absent or true, and stays hidden once false is stored
			// under FIRST_SHOW_ADDACCOUNT.
			boolean first_show = sp.getBoolean("FIRST_SHOW_ADDACCOUNT", true);
			if (first_show) {
				listItemsView.menuNewPoint.setVisibility(View.VISIBLE);
			}else{
				listItemsView.menuNewPoint.setVisibility(View.GONE);
			}
		}else {
			((LinearLayout) convertView).setGravity(Gravity.LEFT
					| Gravity.CENTER_VERTICAL);
			// Every non-add row gets the same account icon, with startup_page_smoosh_icon when
			// changeData was given none.
			if(mAccountNameIcon != null){
				if(Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN){
					listItemsView.menuIcon.setBackgroundDrawable(mAccountNameIcon);
				}else{
					listItemsView.menuIcon.setBackground(mAccountNameIcon);
				}
			}else{
				if(Constants.SDK_VERSION_NUMBER < Build.VERSION_CODES.JELLY_BEAN){
					listItemsView.menuIcon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.startup_page_smoosh_icon));
				}else{
					listItemsView.menuIcon.setBackground(context.getResources().getDrawable(R.drawable.startup_page_smoosh_icon));
				}
			}
			listItemsView.menuIcon.setVisibility(View.VISIBLE);
			listItemsView.menuNewPoint.setVisibility(View.GONE);
		}
		return convertView;
	}

	public final class ListItemsView {
		public ImageView menuIcon;
		public TextView menuText;
		public ImageView menuNewPoint;
	}
}
