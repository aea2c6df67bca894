package com.evlalix.sync.ui;

import android.content.DialogInterface;

/**
 * Skips Main's pending skip item, then closes the confirm step.
 */
class MainSkipListener implements DialogInterface.OnClickListener
{
	final Main mM;
	
	MainSkipListener(Main m)
	{
		mM = m;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Main.syncController.skip(mM.skipItem);
		mM.finishConfirm();
	}
}
