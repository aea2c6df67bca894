/*
 * Turns a click on a list row into a message on the owning adapter's handler. The message's what
 * is the adapter's actionMessage, arg1 is the row position fixed when this listener was made, and
 * obj is that row's view.
 */
package com.evlalix.sync.ui;

import android.os.Message;
import android.view.View;

class ItemClickListener implements View.OnClickListener {
	final FileListAdapter owner;
    final int position;
    final View itemView;
    
    ItemClickListener(FileListAdapter owner, int p, View v) {
    	this.owner = owner;
    	position = p;
    	itemView = v;
    }
    
	@Override
	public void onClick(View v) {
		Message msg = owner.handler.obtainMessage(owner.actionMessage);
		msg.arg1 = position;
		msg.obj = itemView;
		owner.handler.sendMessage(msg);
	}
};
