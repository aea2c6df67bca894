/*
 * Started service that checks and updates a license for a logged-in account when a ProductConfig
 * flag is set. onStartCommand records whether this is a daily or a boot check and starts
 * LicenseCheckThread. applyLicense stores a changed license, pushes it with setLicense when
 * getTerraLicenseStatus differs, and reads it again on daily checks. Both requests go through
 * DataManager with the account id, auth key and hashed device id, and their replies arrive on
 * licenseHandler. handleResult turns a reply into a test-mode toast or a message to
 * callbackHandler.
 */
package com.evlalix.sync.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.evlalix.sync.task.DataManager;
import com.evlalix.sync.util.DeviceIdentifier;
import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.ValueUtils.SafeLog;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;

public class SafeSyncService extends Service {
	protected b.c.a.a.c licenseClient = null;

	int currentLicense;
	boolean dailyCheck = false;
	boolean bootCheck = false;
	
	/**
	 * Static, so all instances share one handler; it stays null until setCallbackHandler is
	 * called, and handleResult checks for that.
	 */
	static Handler callbackHandler;
	// set false at sign-out
	static boolean invisible;

	Handler replyHandler = new SafeSyncServiceHandler(this);

	private Handler licenseHandler = new SafeSyncHandler(this);

	void applyLicense(int newLicense, int oldLicense) {
		if (newLicense != oldLicense) {
			PrefsStore.setVcastLicenseStatus(newLicense);
			currentLicense = newLicense;
		}
		// Compared with the other stored status, so a push can happen even when newLicense equals
		// oldLicense.
		if (PrefsStore.getTerraLicenseStatus() != newLicense) {
			setLicense(newLicense);
		}

    	if (dailyCheck)
    		getLicense();
    }

	public static void setCallbackHandler(Handler h) {
		SafeSyncService.callbackHandler = h;
	}

    final void getLicense() {
    	SafeLog.debug("SafeSync.SafeSyncService", "GetLicense");
    	String deviceId = DeviceIdentifier.getHashedDeviceId(this);
    	DataManager.getInstance().requestFourParams(PrefsStore.getAccountId(), PrefsStore.getAuthKey(), deviceId, licenseHandler);
    }
    
    private void setLicense(int license) {
    	SafeLog.debug("SafeSync.SafeSyncService", "SetLicense to: " + license);
    	String deviceId = DeviceIdentifier.getHashedDeviceId(this);
    	DataManager.getInstance().requestFiveParams(PrefsStore.getAccountId(), PrefsStore.getAuthKey(), String.valueOf(license), deviceId, licenseHandler);
    }

	void showTerraResult(String toastStr){
		if (ProductConfig.verizonTestMode) {
			Toast.makeText(SafeSyncService.this, "Result from TERRA:" + toastStr, Toast.LENGTH_LONG).show();
		}
	}

	void handleResult(String ErrCode, String LicenseStatus) {
		String toastStr;
		// An ErrCode of "0" sends the result down the status branch; the other branch maps the
		// code to an error message. A status value not listed returns without a toast.
		if (ErrCode.equals("0")) {
			if (LicenseStatus.equals("95000513")) {
				showTerraResult("License is expired");
				if (SafeSyncService.callbackHandler != null) {
					Message msg = SafeSyncService.callbackHandler.obtainMessage();
					// The status code itself becomes msg.what, so the receiver must compare
					// against the same number.
					msg.what = 95000513;
					SafeSyncService.callbackHandler.sendMessage(msg);
				}
				return;
			}  else if (LicenseStatus.equals("95000515")) {
				toastStr = "no License";
			}  else if (LicenseStatus.equals("0")) {
				toastStr = "License normal";
			} else
				return;
		} else {
			// ErrCode must be numeric here because Integer.parseInt throws on anything else; a
			// resource id of zero or less shows nothing.
			int resId = Login.errorMessageRes(Integer.parseInt(ErrCode));
			if (resId <= 0)
				return;
			toastStr = getString(resId);
		}
		showTerraResult(toastStr);
	}

	private void runLicenseCheck() {
		new LicenseCheckThread(this).start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		PrefsStore.init(this);
		HttpManager.init(getApplicationContext());
		ProductConfig.loadProductConfig(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY is returned on every path, so the system may restart the service with a
		// null intent; the null checks below then leave both flags false.
		if (!ProductConfig.verizon || !SafeSync.isLoggedIn()) {
			return START_STICKY;
		}
        dailyCheck = intent != null && intent.getBooleanExtra("license_daily_check", false);
        bootCheck = intent != null && intent.getBooleanExtra("license_boot_check", false);

        licenseClient = new b.c.a.a.c(this);
    	runLicenseCheck();

		return START_STICKY;
	}

}
