package com.evlalix.sync.ui;

import android.content.DialogInterface;

/**
 * Sends the prepared delete, then shows the deleting dialog. Clearing loadPending stops a
 * dismissal from cancelling it.
 */
class ImageListDeleteListener implements DialogInterface.OnClickListener
{
	final ImageList mM;
	
	ImageListDeleteListener(ImageList m)
	{
		mM = m;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if (mM.pendingMessage != null)
		{
			ImageList.handler.sendMessage(mM.pendingMessage);
		}

		mM.deleting = true;
		mM.loadPending = false;
		mM.showLoadingDialog();
	}
}
