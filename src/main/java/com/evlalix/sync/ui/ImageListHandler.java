/*
 * Handler that runs the default handling, then forwards each message to its owning ImageList.
 */
package com.evlalix.sync.ui;

import android.os.Handler;
import android.os.Message;

class ImageListHandler extends Handler {
ImageListHandler(final ImageList imageList) {
	 owner = imageList;
}
final ImageList owner;

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		owner.handleMessage(msg);

	}

}
