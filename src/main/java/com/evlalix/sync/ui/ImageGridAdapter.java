/*
 * Adapts a list of GridItem objects to grid cells inflated from R.layout.grid_item, each reused
 * through the IconHolder kept in its tag. getView passes each item's path and MIME type to the
 * adapter's own ImageLoader and shows the share badge only for shared items.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.evlalix.sync.R;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter {
	private Context context;
	
	private List<GridItem> items;

	private ImageLoader imageLoader = new ImageLoader();

	public ImageGridAdapter(Context context, List<GridItem> items,GridView gridView) {

		this.context = context;
		this.items = items;
	
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the item's value rather than the GridItem itself.
		return items.get(position).getValue();
	}

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		IconHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.grid_item, null);
			// New cells get fixed 100 by 100 pixel layout params; recycled cells keep the params
			// they already have.
			view.setLayoutParams(new AbsListView.LayoutParams(100, 100));
			holder = new IconHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (IconHolder) view.getTag();
		}

		GridItem item = items.get(position);
		String path = item.getPath();
		ImageView icon = holder.getIcon();
		// The icon is tagged with the path before loading, so a recycled view always carries the
		// path of its current item.
		icon.setTag(path);
		String mimeType = item.getMimeType();
		imageLoader.displayImage(path, mimeType, icon);
		ImageView shareIcon = holder.getShareIcon();
		// INVISIBLE rather than GONE keeps the badge's space, so the cell layout does not shift
		// between shared and unshared items.
		shareIcon.setVisibility(item.isShared() ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
