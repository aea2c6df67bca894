package com.evlalix.sync.ui;

import android.content.DialogInterface;

/**
 * Confirms Main's pending confirm item, then closes the confirm step.
 */
class MainConfirmListener2 implements DialogInterface.OnClickListener
{
	final Main mM;
	
	MainConfirmListener2(Main m)
	{
		mM = m;
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Main.syncController.confirm(mM.confirmItem);
		mM.finishConfirm();
	}
}
