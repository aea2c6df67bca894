/*
 * Handles confirmation of the share dialog. It checks the chosen expiry date, collects the
 * optional password and expiry, switches Main to the get-node action and asks the sync manager to
 * create a share link for owner.shareTarget. Any exception is logged, and the click then has no
 * further effect.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;
import android.text.InputType;
import android.widget.Toast;

import com.evlalix.sync.R;
import com.evlalix.sync.util.ValueUtils.SafeLog;

import java.lang.reflect.Field;
import java.util.Date;

class MainShareExpiryListener implements
		android.content.DialogInterface.OnClickListener {
	MainShareExpiryListener(final Main main) {
		owner = main;
	}

	final Main owner;

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			Date now = new Date();// check expires setting
			// Reflection on the private mShowing field of the dialog's superclass: when it is
			// false, the button's automatic dismiss does nothing; when it is true, the dialog
			// closes.
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// DatePicker months are zero-based like Calendar's, and hour and minute keep whatever
			// the calendar held before.
			owner.calendar.set(owner.datePicker.getYear(),
					owner.datePicker.getMonth(),
					owner.datePicker.getDayOfMonth());
			owner.expiresTime = owner.calendar.getTimeInMillis();
			SafeLog.debug("SafeSync.UI.Main", "mShareExpires: "
					+ owner.expiresTime);
			SafeLog.debug("SafeSync.UI.Main", "now: " + now.getTime());
			if (owner.expiresCheck.isChecked()
					&& owner.calendar.getTime().compareTo(now) < 0) {
				owner.showToast(R.string.share_expires_invalid,
						Toast.LENGTH_SHORT);
				// keep the dialog open while the expiry date is in the past
				field.set(dialog, false);
				return;
			} else {
				field.set(dialog, true);
			}

			String password = "";
			String expires = "";
			if (owner.passwordCheck.isChecked()) {
				password = owner.passwordInput.getText().toString();
				// With the visible-password input type, null is sent instead of the typed text.
				if (owner.passwordInput.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
					password = null;
				} else if ((password != null) && (0 == password.length())) {
					password = "";
				}
			}

			if (owner.expiresCheck.isChecked()) {
				// The expiry is sent in seconds as a decimal string, so 90500 ms becomes "90".
				expires = Long.valueOf(owner.expiresTime / 1000).toString();
			}

			owner.currentAction = Main.ActionType.Action_Get_Node;
			owner.startAction();

			Main.syncManager.createShareLink(owner.shareTarget, password, expires);

		} catch (Exception e) {
			SafeLog.error("SafeSync.UI.Main", e.toString());
		}
	}
}
