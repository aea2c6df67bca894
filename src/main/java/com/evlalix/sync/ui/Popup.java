/*
 * Short splash window that shows R.layout.popup, with the logo only when the product name equals
 * the default title, and that a Timer finishes 1500 ms after creation. It tells the static handler
 * that it opened (message 117) and that it closed (message 118). setHandler must therefore be
 * called before the activity is created.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.evlalix.sync.R;
import com.evlalix.sync.util.ProductConfig;

import java.util.Timer;
import java.util.TimerTask;

public class Popup extends Activity {
	/**
	 * One Timer per instance; onDestroy cancels it, so a pending hideTask never runs after the
	 * activity is gone.
	 */
	Timer timer = new Timer();

	TimerTask hideTask = new TimerTask() {
		@Override
		public void run() {
			// Runs on the Timer's background thread, not on the main thread.
			Popup.this.finish();
		}
	};

	private static Handler handler;

	public static void setHandler(Handler handler) {
		Popup.handler = handler;
	}

	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Messages 115 and 116 are accepted and ignored.
			case 115:
				break;
			case 116:

				break;

			}

		}
	};
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reinflates the layout and chooses the logo's visibility again, as onCreate does.
        setContentView(R.layout.popup);
        findViewById(R.id.logo).setVisibility(ProductConfig.productName.equals(ProductConfig.defaultTitle) ? View.VISIBLE : View.GONE);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup);

		ImageView logo = (ImageView) findViewById(R.id.logo);
		logo.setVisibility(ProductConfig.productName.equals(ProductConfig.defaultTitle) ? View.VISIBLE : View.GONE);

		timer.schedule(hideTask, 1500);

		Message msg = handler.obtainMessage();
		msg.what = 117;
		handler.sendMessage(msg);

	}

	@Override
	public void onDestroy() {
		timer.cancel();

		Message msg = handler.obtainMessage();
		msg.what = 118;
		handler.sendMessage(msg);

		super.onDestroy();
	}
}
