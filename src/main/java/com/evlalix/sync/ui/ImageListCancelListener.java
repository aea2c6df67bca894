/*
 * Cancel button of the delete confirmation; onClick is empty, so pendingMessage stays unsent.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class ImageListCancelListener implements DialogInterface.OnClickListener
{
	final ImageList imageList;
	
	ImageListCancelListener(ImageList list)
	{
		imageList = list;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
