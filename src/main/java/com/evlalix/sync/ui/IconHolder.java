/*
 * Each getter calls findViewById on the wrapped row view only while its field is still null, then
 * returns the stored view. A lookup that found nothing is retried on the next call.
 */
package com.evlalix.sync.ui;

import android.view.View;
import android.widget.ImageView;

import com.evlalix.sync.R;

/**
 * Caches the icon views to avoid repeated findViewById() calls.
 */
class IconHolder {

	private ImageView icon = null;
	private ImageView shareIcon = null;
	private View view = null;
	
	public IconHolder(View v) {
		view = v;
	}

	public ImageView getIcon() {
		if (icon == null) {
			icon = (ImageView)view.findViewById(R.id.icon);
		}

		return icon;
	}
	
	public ImageView getShareIcon() {
		if (shareIcon == null) {
			shareIcon = (ImageView)view.findViewById(R.id.share_icon);
		}

		return shareIcon;
	}
}
