/*
 * Entry activity that sets up preferences, the cached key, HTTP and product config, then sends the
 * user to the main tabs, the login screen or the welcome screen and finishes itself. While the
 * stored last version is below 1, a one-time key setup runs on a background thread before anything
 * starts. For a share launch it collects the shared URIs, can swap gallery content URIs for
 * temporary file URIs, and hands them to the next screen. A handler that holds the activity weakly
 * receives sync progress messages and shows error toasts.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.evlalix.sync.R;
import com.evlalix.sync.task.TaskResult;
import com.evlalix.sync.jni.ObscureData;
import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.KeyStoreHelper;
import com.evlalix.sync.util.ValueUtils.SafeLog;
import com.evlalix.sync.util.MediaUriHelper;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;
import com.evlalix.sync.util.StorageUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SafeSync extends Activity {
	private final static String TAG = "SafeSync.UI.SafeSync";
	private SafeSyncHandler handler = new SafeSyncHandler(this);
    private static class SafeSyncHandler extends Handler {
    	/**
    	 * Held weakly so queued messages do not keep a finished activity alive; once it is
    	 * collected, get() returns null and the toast is skipped.
    	 */
    	WeakReference<SafeSync> activityRef;
    	
    	SafeSyncHandler(SafeSync ss) {
    		activityRef = new WeakReference<SafeSync>(ss);
    	}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SafeSync ss = activityRef.get();
			
			SafeLog.debug(TAG, "receive msg: " + msg.what);
			
			// -1 means no toast; only message 69 sets a real string id, and the check below needs
			// a positive one.
			int errorRes = -1;
            
			switch (msg.what) {
			case 68:
				break;
			case 69:
				errorRes = R.string.net_error;
				break;
			case 1001:
				// Message 1001 carries a TaskResult whose result object is only logged.
				TaskResult result = (TaskResult)msg.obj;	
				SafeLog.info(TAG, result.getResultObject().toString());
				break;
			}
			
			if (errorRes > 0 && ss != null) {
				Toast.makeText(ss.getApplicationContext(), 
						ProductConfig.applyUrlPlaceholders(ProductConfig.applyProductName(ss.getString(errorRes))), 
						Toast.LENGTH_LONG).show();	
			}
			
		}
	};

	boolean ready = false;
	boolean startByShare;
	/**
	 * Holds every shared URI; a single share is appended here, and a multiple share replaces the
	 * list with the intent's own.
	 */
	ArrayList<Uri> shareUris = new ArrayList<Uri>();
	/**
	 * Set only by a single-item SEND share, so it stays null after a SEND_MULTIPLE.
	 */
	private Uri shareUri;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        // PrefsStore must be initialised before the cached key is stored in it.
        PrefsStore.init(getApplicationContext());
        ObscureData obscureData = new ObscureData();
        String sharedKeyStr = obscureData.sharedFileKeyFromJNI();
        PrefsStore.setCachedKey(sharedKeyStr);
        HttpManager.init(getApplicationContext());

        // Must run before any setContentView, such as the one in showEula, because a window
        // feature cannot be requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // If the product config cannot be read, the activity closes at once and nothing else
        // starts.
        if (!ProductConfig.loadProductConfig(this)) {
            SafeLog.error(TAG, "read file err");
            finish();
            return;
        }

        Runnable r = new SafeSyncStartRunnable(this);

        // A last version below 1 means the one-time setup has not finished yet; the runnable then
        // runs from SetupTask.onPostExecute on the main thread.
        if (PrefsStore.getLastVersion() < 1) {
        	runAfterSetup(r);
        } else {
            r.run();
        }
    }

    void showEula() {
    	setContentView(R.layout.eula_page);

    	WebView wv  = (WebView)findViewById(R.id.webview);
    	// Transparent so the layout's own background shows behind the bundled EULA page.
    	wv.setBackgroundColor(android.graphics.Color.TRANSPARENT); 
    	wv.loadUrl("file:///android_asset/eula.html");

    	Button accept = (Button) findViewById(R.id.btn_accept);
    	Button refuse = (Button) findViewById(R.id.btn_refuse);

    	accept.setOnClickListener(new SafeSyncStartListener(this));
    	refuse.setOnClickListener(new SafeSyncCancelListener(this));
    }

    /**
     * With remember-me set, a stored login is enough; without it, a stored login counts only while
     * Main.sessionLoggedIn is true, which logout sets to false.
     */
    public static boolean isLoggedIn() {
    	boolean loggedIn = false;
    	if (PrefsStore.isLoggedIn()) {
    		if (PrefsStore.isRememberMe()) {
    			loggedIn = true;
    		} else {
    			loggedIn = Main.sessionLoggedIn;
    		}
    	}
    	return loggedIn;
    }

    void launchNextScreen() {
	    Intent intent;
	    if (isLoggedIn()) {
            Main.refreshList = true;
            Main.refreshFolder = true;
            // Sync progress messages are routed to this activity's handler before the tabs start.
            Main.syncManager.setProgressHandler(handler);

	        intent = new Intent(this, MainTab.class);
	        intent.putExtra("dir", PrefsStore.getUserHome());
			intent.putExtra("start_by_share", startByShare);
							
	        if (startByShare) {
				Main.startedByShare = true;
				// More than one URI goes as a list under "MultiImageUri"; otherwise shareUri alone
				// goes under "ImageUri".
				if (shareUris.size() > 1) {
					intent.putParcelableArrayListExtra("MultiImageUri", shareUris);
				} else {
					intent.putExtra("ImageUri",shareUri);		
				}
			}
	    } else {
			if (startByShare) {
				Toast.makeText(this, getString(R.string.no_login_hint), Toast.LENGTH_SHORT).show();
				Main.startedByShare = true;
				intent = new Intent(this, Login.class);
				intent.putExtra("start_by_share", true);
				intent.putExtra("ImageUri", shareUri);
				if (shareUris.size() > 1) {
					intent.putExtra("MultiImageUri", shareUris);
				}
			} else {
				intent = new Intent(this, Welcome.class);
			}
		}
        // finish() takes this activity off the back stack, so Back from the next screen does not
        // return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
	}

    /**
     * Returns true only for a SEND or SEND_MULTIPLE intent that carries EXTRA_STREAM. On true the
     * URIs are in shareUris, and also in shareUri for SEND, with their display names resolved.
     */
    boolean handleShareIntent(Intent intent) {
		if (intent == null) return false;
		String action = intent.getAction();
		if (action == null || (!action.equals(Intent.ACTION_SEND) && !action.equals(Intent.ACTION_SEND_MULTIPLE))) {
			return false;
		}	
		//return false when relaunched from the recent tasks list
		if ((intent.getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			return false;
		}
		
		Bundle extras = intent.getExtras();
		if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
			if (action.equals(Intent.ACTION_SEND)) {
				shareUri = extras.getParcelable(Intent.EXTRA_STREAM);
				// The single URI is also appended, so shareUris has at least one entry after a
				// SEND.
				shareUris.add(shareUri);
			} else {
				// Replaces the list rather than appending to it, and shareUri keeps its earlier
				// value.
				shareUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			}
			MediaUriHelper.getInstance(this).resolveDisplayNames(shareUris);
			return true;
		}
		return false;
	}

	/**
	 * Runs the one-time key setup off the main thread and calls the callback on the main thread
	 * afterwards.
	 */
	class SetupTask extends AsyncTask<Void, Void, Void> {
    	
    	Runnable callback;
    	
    	SetupTask(Runnable r) {
    		callback = r;
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			// The KeyStore seed path needs API 18 or higher; older devices only mark setup as
			// done.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)) {
        		KeyStoreHelper kh = new KeyStoreHelper(SafeSync.this);
        		try {
        			String seed = kh.generateSeed();
        			// Last version becomes 1 only after a non-empty seed is stored. An empty seed
        			// or an exception leaves it below 1, so onCreate runs the setup again on the
        			// next launch.
        			if (!TextUtils.isEmpty(seed)) {
        				PrefsStore.setSeed(seed);
        				// The account and password are read with the default key and written back
        				// through the normal setters once the seed is stored; empty values are not
        				// written.
        				String acc = PrefsStore.getAccountWithDefaultKey();
        				if (!TextUtils.isEmpty(acc)) {
        					PrefsStore.setAccount(acc);
        				}
        				String accId = PrefsStore.getPasswordWithDefaultKey();
        				if (!TextUtils.isEmpty(accId)) {
        					PrefsStore.setPassword(accId);
        				}
        				PrefsStore.setLastVersion(1);
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	} else {
				PrefsStore.setLastVersion(1);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs whether or not setup succeeded, so the app starts either way.
			callback.run();
		}
    }
	
	private void runAfterSetup(Runnable callback) {
		// AsyncTask.execute must be called from the main thread, which onCreate is on.
		new SetupTask(callback).execute();
	}
	
	private final int maxCount = 50;
	/**
	 * Only uriLists[0] is used. Only content URIs from the gallery provider get a path: the row's
	 * display name is read and the content is copied to a temporary file by StorageUtil. For
	 * example, a file URI and a gallery content URI give null and a temporary path.
	 */
	class ShareUriResolveTask extends AsyncTask<ArrayList<Uri>, Void, ArrayList<String>> {
		
		@SuppressWarnings("deprecation")
		@Override
		protected ArrayList<String> doInBackground(ArrayList<Uri>... uriLists) {
			ArrayList<String> ret = new ArrayList<String>();
			for (int i = 0; i < uriLists[0].size(); i++) {
				Uri uri = uriLists[0].get(i);
				// one entry a URI, null where it is not resolved, so a path goes back to its URI's place
				ret.add(null);
				if (uri == null || !uri.getScheme().equals("content")) continue;
				
				String[] projection = { MediaStore.MediaColumns.DATA , MediaStore.MediaColumns.DISPLAY_NAME };
				Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
				
				// The cursor is queried with the original URI first; only then is the authority
				// rewritten, and the copy reads from the rewritten URI.
				if (uri.toString().startsWith("content://com.android.gallery3d.provider")) {
					uri = Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
				}
				if (cursor != null) {
					cursor.moveToFirst();
					int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					// Every other content URI gets no path, so its entry stays null.
					if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
						idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
						if (idx != -1) {
							String displayName = cursor.getString(idx);
							String filePath = StorageUtil.copyUriToTmp(SafeSync.this, displayName, uri);
							ret.set(i, filePath);
						}
					}
					cursor.close();
				}
			}
			return ret;
		}
    
		/**
		 * Resolved paths replace their URIs as file URIs: a one-entry result updates shareUri, and
		 * a longer result updates shareUris at the same index. Null entries keep the original URI,
		 * and the next screen is launched in every case.
		 */
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			if (result.size() > 0) {
				if (result.size() == 1) {
					if (result.get(0) != null) {
						File file = new File(result.get(0));
						shareUri = Uri.fromFile(file);
					}
				} else {
					File file;
					for (int i = 0; i < result.size(); i++) {
						if (result.get(i) == null) continue;
						file = new File(result.get(i));
						shareUris.set(i, Uri.fromFile(file));
					}
				}
			}
			launchNextScreen();
		}
	}

	/**
	 * Only id 999 builds a dialog. It cannot be cancelled, so its OK button, handled by
	 * ReplaceAppConfirmListener, is the only way out.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != 999) {
			return null;
		}
		Resources res = getResources();
		String msg = res.getString(R.string.replace_verizon_app);
		return new AlertDialog.Builder(this)
		.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(R.string.ok,new ReplaceAppConfirmListener(this)).create();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requested on every resume while the ProductConfig flag is set; onCreateDialog builds the
		// dialog once and later calls reuse it.
		if (ProductConfig.verizon) {
			showDialog(999);
		}
	}
}
