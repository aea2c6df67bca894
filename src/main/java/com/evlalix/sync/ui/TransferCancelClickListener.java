/*
 * Each transfer row gets its own listener, with its position fixed when the listener is created.
 * The message goes to the adapter's handler, and its what is the adapter's direction at click
 * time.
 */
package com.evlalix.sync.ui;

import android.os.Message;
import android.view.View;

/**
 * A transfer row's cancel button: sends the list's direction (4 upload, 10 download) with the row
 * position in arg1.
 */
class TransferCancelClickListener implements View.OnClickListener {
	final TransferListAdapter owner;
	final int position;

	TransferCancelClickListener(TransferListAdapter owner, int position) {
		this.owner = owner;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		Message msg = owner.handler.obtainMessage(owner.direction);
		msg.arg1 = position;
		owner.handler.sendMessage(msg);
	}
}
