/*
 * Array adapter that draws each LocalFileItem as a file_checkbox row with name, size, date,
 * checkbox and icon. Row views are recycled through a ViewHolder kept in the view's tag. Images
 * load through the image loader with one shared set of display options, and video thumbnails load
 * through MediaUriHelper. The item's type string decides both which widgets show and how the icon
 * is filled.
 */
package com.evlalix.sync.ui;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import com.evlalix.sync.R;
import com.evlalix.sync.util.MediaUriHelper;

import java.io.File;
import java.util.List;

/**
 * Rows with a checkbox for LocalFileItem items; getType() picks the row layout and icon, and
 * must not be null.
 */
public class LocalFileListAdapter extends ArrayAdapter<LocalFileItem> {

	private LayoutInflater inflater;

	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;

	public LocalFileListAdapter(Context context, List<LocalFileItem> objects, ListView listView) {
		// Resource id 0 is passed because getView inflates its own layout and never uses
		// ArrayAdapter's default row.
		super(context, 0, objects);
		inflater = LayoutInflater.from(context);

		// The loader must be initialised before the first image row is drawn, or displayImage
		// throws.
		imageLoader = ImageLoader.getInstance();
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		// One placeholder serves while loading, for an empty URI and on failure, so a broken image
		// looks the same as one still loading.
		builder.showImageOnLoading(R.drawable.image);
		builder.showImageForEmptyUri(R.drawable.image);
		builder.showImageOnFail(R.drawable.image);
		// EXACTLY scales the decoded bitmap to the icon's size. Memory and disk caching let a row
		// that scrolls back into view reuse the bitmap instead of decoding the file again.
		builder.imageScaleType(ImageScaleType.EXACTLY);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		displayOptions = builder.build();
	}

	/**
	 * Caches a row's child views, so findViewById runs only once per inflated row.
	 */
	static class ViewHolder {
		public ImageView icon;
		public TextView nameText;
		public TextView sizeText;
		public TextView timeText;
		public CheckBox checkBox;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;

		// Only new rows inflate and fill a ViewHolder; recycled rows reuse the holder stored in
		// the tag.
		if (convertView == null) {
			// With a null parent, the layout's root params from the XML are not applied, and the
			// ListView gives the row default ones.
			view = inflater.inflate(R.layout.file_checkbox, null);

			holder = new ViewHolder();

			holder.icon = (ImageView) view.findViewById(R.id.item_image);
			holder.nameText = (TextView) view.findViewById(R.id.item_name);
			holder.sizeText = (TextView) view.findViewById(R.id.item_size);
			holder.timeText = (TextView) view.findViewById(R.id.item_time);
			holder.checkBox = (CheckBox) view.findViewById(R.id.item_check);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}

		LocalFileItem data = getItem(position);

		holder.nameText.setText(data.getName());
		// Folders hide size, time and checkbox. Other rows set them VISIBLE again because a
		// recycled view may have hidden them.
		if (data.getType().equals("folder")) {
			holder.sizeText.setVisibility(View.GONE);
			holder.timeText.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.GONE);
		} else {
			holder.sizeText.setVisibility(View.VISIBLE);
			// The comma separates the size from the date shown after it, e.g. "2 MB," followed by
			// the time.
			holder.sizeText.setText(data.getSize() + ",");
			holder.timeText.setVisibility(View.VISIBLE);
			holder.timeText.setText(data.getDate());
			holder.checkBox.setVisibility(View.VISIBLE);
			// No change listener is set here, so ticking the box does not update LocalFileItem
			// through this adapter.
			holder.checkBox.setChecked(data.isChecked());
		}

		// Every branch sets an icon resource except video and image, which pass the icon view to a
		// loader.
		if (data.getType().equals("folder")) {
			holder.icon.setImageResource(R.drawable.folder);
		} else if (data.getType().equals("audio")) {
			holder.icon.setImageResource(R.drawable.music);
		} else if (data.getType().equals("video")) {
			// Video thumbnails get a fixed 260 px square; getPath() is used here as the video
			// path.
			holder.icon.getLayoutParams().width = 260;
			holder.icon.getLayoutParams().height = 260;
			holder.icon.setMaxWidth(260);
			holder.icon.setMaxHeight(260);

			// The callback is given this adapter and the holder, which identifies the row the
			// thumbnail is meant for.
			MediaUriHelper helper = MediaUriHelper.getInstance(getContext());
			String videoPath = data.getPath();
			helper.loadVideoThumbnail(new ImageLoadCallback(this, holder), videoPath);
		} else if (data.getType().equals("image")) {
				
			// Images fix only the width at 260 px; getPath() is read as a local file path and
			// passed on as a file: URI.
			holder.icon.getLayoutParams().width = 260;
			holder.icon.setMaxWidth(260);
			holder.icon.setMaxHeight(260);
			
			String imagefile = data.getPath();
			imageLoader.displayImage(Uri.fromFile(new File(imagefile)).toString(), holder.icon, displayOptions);
		} else if (data.getType().equals("text")) {
			holder.icon.setImageResource(R.drawable.text);
		} else if (data.getType().equals("webpage")) {
			holder.icon.setImageResource(R.drawable.web);
		} else if (data.getType().equals("microsoftworddocument")) {
			holder.icon.setImageResource(R.drawable.word);
		} else if (data.getType().equals("microsoftexcelworkbook")) {
			holder.icon.setImageResource(R.drawable.excel);
		} else if (data.getType().equals("microsoftpowerpointpresentation")) {
			holder.icon.setImageResource(R.drawable.ppt);
		} else if (data.getType().equals("pdfdocument")) {
			holder.icon.setImageResource(R.drawable.pdf);
		} else if (data.getType().equals("default")) {
			// "default" and every unlisted type end up with the same unknown icon.
			holder.icon.setImageResource(R.drawable.unknown);
		} else {
			holder.icon.setImageResource(R.drawable.unknown);
		}

		return view;
	}

}
