package com.evlalix.sync.ui;

import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

// This is to set the listener to each item in the list view for the
// click events.
class ImageListItemClickListener implements AdapterView.OnItemClickListener {
	ImageListItemClickListener(final ImageList imageList) {
		owner = imageList;
	}

	final ImageList owner;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		owner.opening = true;
		Main.interrupted = false;
		// sendMessage only queues message 109 with the picture index in arg1. It is handled later,
		// after the loading dialog is shown.
		final Message msg = ImageList.handler.obtainMessage();
		msg.what = 109;
		// The adapter item's string form must parse as an int, or NumberFormatException is thrown.
		msg.arg1 = Integer.parseInt(owner.adapter.getItem(position)
				.toString()); // index of the picture
		ImageList.handler.sendMessage(msg);
		owner.loadPending = true;
		owner.showLoadingDialog();
	}
}
