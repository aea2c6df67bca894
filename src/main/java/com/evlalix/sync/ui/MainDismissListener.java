package com.evlalix.sync.ui;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog and takes no other action.
 */
class MainDismissListener implements DialogInterface.OnClickListener
{
	final Main mM;
	
	MainDismissListener(Main m)
	{
		mM = m;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		{
			dialog.dismiss();
		}
	}
}
