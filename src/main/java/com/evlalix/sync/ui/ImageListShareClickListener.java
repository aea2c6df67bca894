/*
 * Confirms ImageList's share dialog. If expiry is ticked and the chosen date is already past, it
 * shows a toast and keeps the dialog open. Otherwise it sends message 20041, carrying "password"
 * and "expires" strings, to ImageList's handler and shows a loading dialog. Any exception is only
 * logged.
 */
package com.evlalix.sync.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.evlalix.sync.R;

import java.lang.reflect.Field;
import java.util.Date;

class ImageListShareClickListener implements DialogInterface.OnClickListener {
	final ImageList imageList;
	
	ImageListShareClickListener(final ImageList imageList) {
		this.imageList = imageList;
	}
	
	@Override
	public void onClick(
			DialogInterface dialog,
			int which)
	{
		try {
			Date dateTemp = new Date();
			// The superclass's private mShowing flag, written by reflection, decides whether the
			// dialog's close after this click takes effect: false keeps it open.
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			imageList.calendar.set(imageList.expiresPicker.getYear(), imageList.expiresPicker.getMonth(), imageList.expiresPicker.getDayOfMonth());
			imageList.expiresTime = imageList.calendar.getTimeInMillis();
			
			Log.d("SafeSync.UI.ImageList", "mShareExpires: " + imageList.expiresTime);
			Log.d("SafeSync.UI.ImageList", "now: " + dateTemp.getTime());
			if ((imageList.expiresCheck.isChecked())
					&& imageList.calendar.getTime().compareTo(dateTemp) < 0) {
				imageList.showToast(R.string.share_expires_invalid, Toast.LENGTH_SHORT);
				field.set(dialog, false);
			} else {
				field.set(dialog, true);
				
				String password = "";
				// With the option off, an empty password is sent; with it on, the typed text is
				// sent, or null when the input type is 145.
				if (imageList.passwordCheck.isChecked()) {
					password = imageList.passwordInput.getText().toString();
					// 145 is the visible-password input type
					if (imageList.passwordInput.getInputType() == 145) {
						password = null;
					}
					if (password != null && password.length() == 0) {
						password = "";
					}
				}
				String expires = "";
				if (imageList.expiresCheck.isChecked()) {
					// Integer division turns milliseconds into whole seconds, so 86,400,999 ms is
					// sent as "86400".
					expires = String.valueOf(imageList.expiresTime/1000);
				}
				imageList.pendingMessage = imageList.handler.obtainMessage();
				imageList.pendingMessage.what = 20041;
				Bundle bundle = new Bundle();
				bundle.putString("password", password);
				bundle.putString("expires", expires);
				imageList.pendingMessage.setData(bundle);
				imageList.handler.sendMessage(imageList.pendingMessage);
				imageList.showLoadingDialog();
			}
		}
		catch (Exception e) {
			Log.e("SafeSync.UI.ImageList", e.toString());
		}
		
	}

}
