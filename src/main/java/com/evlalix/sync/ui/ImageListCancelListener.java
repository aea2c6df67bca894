package com.evlalix.sync.ui;

import android.content.DialogInterface;

/**
 * Does nothing, so the prepared delete message is never sent.
 */
class ImageListCancelListener implements DialogInterface.OnClickListener
{
	final ImageList mM;
	
	ImageListCancelListener(ImageList m)
	{
		mM = m;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
	}
}
