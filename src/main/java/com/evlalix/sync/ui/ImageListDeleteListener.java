/*
 * OK button of the delete confirmation: sends the prepared delete message and shows the deleting
 * dialog.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class ImageListDeleteListener implements DialogInterface.OnClickListener
{
	final ImageList imageList;
	
	ImageListDeleteListener(ImageList list)
	{
		imageList = list;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (imageList.pendingMessage != null)
		{
			ImageList.handler.sendMessage(imageList.pendingMessage);
		}

		// Must be set before showLoadingDialog, which picks the deleting text from this flag.
		imageList.deleting = true;
		imageList.loadPending = false;
		imageList.showLoadingDialog();
	}
}
