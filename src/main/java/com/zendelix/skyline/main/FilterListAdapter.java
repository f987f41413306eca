/*
 * Lists filter names for a picker and shows a white check icon, tinted from UserSettings on
 * Lollipop and later, on each row whose flag is set. The names and a Boolean list of flags are two
 * lists matched by index. setCheckedItems must supply the flags before any row is drawn or
 * queried. setSelection updates one visible row and its flag together, and getCheckedItemsName
 * gathers the names whose flag is true.
 */
package com.zendelix.skyline.main;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendelix.skyline.R;
import com.zendelix.skyline.dummys.UserSettings;

import java.util.ArrayList;

public class FilterListAdapter extends BaseAdapter {

	Context mContext;
	ArrayList<String> filterlist;
	/**
	 * Parallel to filterlist by index and stays null until setCheckedItems is called, so getView,
	 * getFilterSelection and getCheckedItemsName all depend on that call coming first.
	 */
	ArrayList<Boolean> checkedItems;


	public FilterListAdapter(Context mContext, ArrayList<String> filterlist) {
		this.mContext = mContext;
		this.filterlist = filterlist;
	}

	@Override
	public int getCount() {
		return filterlist.size();
	}


	public String getItem (int which) {
		return filterlist.get(which);
	}

	@Override
	public long getItemId(int i) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a missing view is inflated; recycled rows keep their old icon state, which is why
		// both branches below set the image.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.listitem_ve_label_filter, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.filterName);
		tv.setText(getItem(position));

		if (getFilterSelection(position)) {
			((ImageView) convertView.findViewById(R.id.selectionButton)).setImageResource(R.drawable.ic_check_white);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				((ImageView) convertView.findViewById(R.id.selectionButton)).setImageTintList(ColorStateList.valueOf(UserSettings.getInstance().getIconOnWhiteColor()));
			}
		} else {
			((ImageView) convertView.findViewById(R.id.selectionButton)).setImageBitmap(null);
		}

		return convertView;
	}

	public boolean getFilterSelection(int which) {
		return checkedItems.get(which);
	}

	/**
	 * Redraws the passed row view at once rather than waiting for a list refresh, then stores the
	 * flag so later getView calls agree.
	 */
	public void setSelection(View conv, int which, boolean selection) {
		if (selection) {
			((ImageView) conv.findViewById(R.id.selectionButton)).setImageResource(R.drawable.ic_check_white);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				((ImageView) conv.findViewById(R.id.selectionButton)).setImageTintList(ColorStateList.valueOf(UserSettings.getInstance().getIconOnWhiteColor()));
			}
		} else {
			((ImageView) conv.findViewById(R.id.selectionButton)).setImageBitmap(null);
		}
		checkedItems.set(which, selection);
	}

	public void setCheckedItems(ArrayList<Boolean> checkedItems) {
		this.checkedItems = checkedItems;
	}

	ArrayList<String> getCheckedItemsName () {

		ArrayList<String> checked = new ArrayList<>();
		// Loops over filterlist's size, so checkedItems must have at least as many entries.
		for (int i = 0; i < filterlist.size(); i ++) {
			if (checkedItems.get(i)) {
				checked.add(filterlist.get(i));
			}
		}
		return checked;
	}
}
