/*
 * Reacts when Main's progress dialog is dismissed. It reads and writes Main's skipDismiss and
 * currentAction fields directly, so those fields are state shared between this listener and Main.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

class MainProgressDismissListener
    implements android.content.DialogInterface.OnDismissListener
{

    final Main owner;

    MainProgressDismissListener(Main main)
    {
        super();
        owner = main;
    }

    @Override
    public void onDismiss(DialogInterface dialoginterface)
    {
    	// Logs the flag's value before the branch, so the log shows which path each dismissal
    	// took.
    	com.evlalix.sync.util.ValueUtils.SafeLog.debug("SafeSync.UI.Main","onDismiss_1:"+owner.skipDismiss);
        // skipDismiss works once: a skipped dismissal clears the flag and resets currentAction
        // instead of dismissing every action.
        if(!owner.skipDismiss)
        {
      	  owner.dismissAllAction();
        } else
        {
            owner.skipDismiss = false;
            owner.currentAction = Main.ActionType.NULL;
        }
    }
}
