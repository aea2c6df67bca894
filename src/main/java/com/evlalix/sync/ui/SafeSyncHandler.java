/*
 * Receives license task results for a SafeSyncService. For a set-license reply (60) whose
 * returnCode is "0", it first stores main.currentLicense as the license status. Then, as for a
 * get-license reply (66), it passes returnCode and licenseStatus to handleResult. Failures 61 and
 * 67 are logged and shown through showTerraResult, and other codes are only logged.
 */
package com.evlalix.sync.ui;

import android.os.Handler;
import android.os.Message;

import com.evlalix.sync.api.JsonParser.GetLicenseResponse;
import com.evlalix.sync.api.JsonParser.SetLicenseResponse;
import com.evlalix.sync.task.TaskResult;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ValueUtils;

class SafeSyncHandler extends Handler {
	final SafeSyncService main;
	
	SafeSyncHandler(SafeSyncService main) {
		this.main = main;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 60:
			// msg.obj must be a TaskResult holding the matching response type, and returnCode must
			// be non-null, or these lines throw.
			SetLicenseResponse slpno = (SetLicenseResponse) ((TaskResult) msg.obj).getResultObject();
			String slpr = slpno.returnCode;
			String waterprintStr = slpno.licenseStatus;
			if (slpr.equals("0")) {
				PrefsStore.setTerraLicenseStatus(main.currentLicense);
			}
			main.handleResult(slpr, waterprintStr);
			break;
		case 66:
			GetLicenseResponse glpno = (GetLicenseResponse) ((TaskResult) msg.obj).getResultObject();
			String glpr = glpno.returnCode;
			String waterprintStrB = glpno.licenseStatus;
			main.handleResult(glpr, waterprintStrB);
			break;
		case 61:
			ValueUtils.log.error("SafeSync.SafeSyncService", "setLicense Failed");
			main.showTerraResult("setLicense failed");
			break;

		case 67:
			ValueUtils.log.error("SafeSync.SafeSyncService", "getLicense Failed");
			main.showTerraResult("getLicense failed");
			break;

		default:
			ValueUtils.log.error("SafeSync.SafeSyncService", "check TLicense err:" + msg.what);
		}
	}
	
}
