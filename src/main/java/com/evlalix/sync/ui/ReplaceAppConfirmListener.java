/*
 * Dialog click listener owned by SafeSync; any button of its dialog finishes the SafeSync
 * activity, whatever the which value is.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;

/**
 * OK of the "replace this app" notice (dialog 999): this edition stops here.
 */
class ReplaceAppConfirmListener implements DialogInterface.OnClickListener {

	final SafeSync safeSync;

	ReplaceAppConfirmListener(SafeSync s) {
		safeSync = s;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		safeSync.finish();
	}
}
