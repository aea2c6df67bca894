/*
 * Runnable that executes a SessionCommand and logs any exception instead of propagating it, so a
 * failed refresh does not abort the Command that asked for it.
 */
package com.evlalix.sync.transfer;

import android.util.Log;

/**
 * Get Session Token runnable.
 */

class SessionTokenRunner implements Runnable {

	final Command command;
	final SessionCommand sessionCommand;
	
	SessionTokenRunner(Command command, SessionCommand sessionCmd) {
		this.command = command;
		this.sessionCommand = sessionCmd;
	}
	
	@Override
	public void run() {
		try {
			sessionCommand.execute();
		} catch (Exception e) {
			Log.d(Command.logTag, "getSessionToken() Error = "
					+ e.toString());
		}
	}

}
