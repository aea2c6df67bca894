/*
 * Offline prompt: onCreate clears Main.offline and finishes at once if a network is available,
 * otherwise it shows the product-named message, whose OK button just closes the screen. It
 * registers resultHandler with a new Main, which then reacts to result codes. Quota and token
 * failures toast only while the static running flag is set. Code 48 may start BackupService, may
 * suggest a relogin and opens MainTab in offline mode. Code 45 normalizes the cache size.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evlalix.sync.R;
import com.evlalix.sync.service.BackupService;
import com.evlalix.sync.util.Logger;
import com.evlalix.sync.util.NetworkHelper;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;
import com.evlalix.sync.util.ValueUtils;

public class OfflineAsk extends Activity {
	/**
	 * Static, set in onCreate and cleared in onDestroy; resultHandler checks it before showing
	 * toasts.
	 */
	public static boolean running = false;
	Main mainSync;
	TextView askText;
	Button okButton;

	static Handler handler;

	public static void setHandler(Handler handler) {
		OfflineAsk.handler = handler;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		running = true;
		Main.offline = false;
		NetworkHelper network = new NetworkHelper(getApplicationContext());
		boolean connected = network.isNetworkAvailable();
		// When connected, finish runs before any layout is set, so nothing from the prompt is
		// displayed.
		if (connected) {
			this.finish();
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.offline_ask);

		askText = (TextView) findViewById(R.id.ask);
		String text = this.getString(R.string.offline_ask);
		askText.setText(ProductConfig.applyProductName(text));

		okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(okClickListener);

		mainSync = new Main();
		if (mainSync == null) {
			this.finish();
		}
		mainSync.setResultHandler(resultHandler);
	}

	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}

	View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			OfflineAsk.this.finish();
		}
	};

	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 47:
				if (OfflineAsk.running)
					Toast.makeText(OfflineAsk.this,
							R.string.get_quota_failed_message,
							Toast.LENGTH_LONG).show();
				break;
			case 48:
				// The service starts only when auto or safe sync is on and it is not already
				// running.
				if (PrefsStore.isAutoSync() || PrefsStore.isSafeSyncActive()) {
					// auto sync
					if (!BackupService.isRunning()) {
						Intent intent = new Intent(OfflineAsk.this,
								BackupService.class);
						OfflineAsk.this.startService(intent);
					}
				}

				// check if need relogin
				boolean wasReminded = PrefsStore.wasReminded();
				if (!wasReminded) {
					int authType = PrefsStore.getAuthType();
					// Relogin is suggested only if no reminder was given yet and either authType
					// is 1, or authType 2 lacks an OAuth credential, or authType 3 lacks a
					// SecureId credential; other auth types never trigger it.
					if (authType == 1 || (authType == 2 && !PrefsStore.haveOAuthCredential())
							|| (authType == 3 && !PrefsStore.haveSecureIdCredential()))
						LoginReminder.show(OfflineAsk.this, R.string.remind_relogin);
				}

				Intent intent = new Intent(OfflineAsk.this, MainTab.class);
				intent.putExtra("offline", true);
				startActivity(intent);
				break;

			case 45:
				Main.syncManager.setCacheSizeMb(PrefsStore.getCacheSize());

				// Example: a stored size of 250 is first passed to the cache, then replaced by 100
				// in both the cache and PrefsStore; a stored 500 is written back unchanged.
				int iCacheSize = 0;
				// Only 10, 100, 500 or 1000 are kept. Any other size falls back to 100 and is
				// given to the cache too, so the cache and PrefsStore agree.
				if (PrefsStore.getCacheSize() == 10) {
					iCacheSize = 10;
				} else if (PrefsStore.getCacheSize() == 100) {
					iCacheSize = 100;
				} else if (PrefsStore.getCacheSize() == 500) {
					iCacheSize = 500;
				} else if (PrefsStore.getCacheSize() == 1000) {
					iCacheSize = 1000;
				} else {
					iCacheSize = 100;
					Main.syncManager.setCacheSizeMb(100);
				}

				PrefsStore.setCacheSize(iCacheSize);
				// return instead of break has the same effect here, as nothing follows the switch.
				return;
			case 46:
				if (OfflineAsk.running) {
					String info = "access token invalid url error occurred (" + msg.arg1 + ")";
					Logger.verbose(ValueUtils.log, info, true);
					Toast.makeText(OfflineAsk.this, "getAuthToken  Failed",
							Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	};
}
