package com.garsarex.chipsedittextlibrary;

import java.util.ArrayList;
import java.util.Locale;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Suggestions of the chips field: the items whose title contains the typed text, each shown in a
 * chips_adapter row (icon and title).
 */
public class ChipsAdapter extends BaseAdapter implements Filterable {

	private final Context mContext;
	private final ArrayList<ChipsItem> mItems;
	private ArrayList<ChipsItem> mShown;

	public ChipsAdapter(Context context, ArrayList<ChipsItem> items) {
		mContext = context;
		mItems = items;
		mShown = items;
	}

	@Override
	public int getCount() {
		return mShown.size();
	}

	@Override
	public ChipsItem getItem(int position) {
		return mShown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.chips_adapter, parent, false);
		}
		ChipsItem item = getItem(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.imageView1);
		if (item.getImageResId() != 0) {
			image.setImageResource(item.getImageResId());
		} else {
			image.setImageDrawable(null);
		}
		((TextView) convertView.findViewById(R.id.textView1)).setText(item.getTitle());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				ArrayList<ChipsItem> found = new ArrayList<ChipsItem>();
				String typed = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.US);
				for (ChipsItem item : mItems) {
					if (item.getTitle() != null && item.getTitle().toLowerCase(Locale.US).contains(typed)) {
						found.add(item);
					}
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				mShown = (ArrayList<ChipsItem>) results.values;
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				return ((ChipsItem) resultValue).getTitle();
			}
		};
	}
}
