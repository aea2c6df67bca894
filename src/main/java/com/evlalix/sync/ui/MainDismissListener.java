/*
 * Dialog button handler that only closes its dialog; the stored Main reference is not used in
 * onClick.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class MainDismissListener implements DialogInterface.OnClickListener
{
	final Main main;
	
	MainDismissListener(Main main)
	{
		this.main = main;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		{
			dialog.dismiss();
		}
	}
}
