/*
 * Sign-up screen: onCreate loads the country list and binds responseHandler to the DataManager
 * singleton, then wires up the form, and it closes the activity if loading fails. Results arrive
 * as messages routed to handleMessage. On code 47 it either stores the login at once or first asks
 * the sync manager for the user's host and waits for code 1 carrying that host. Both success paths
 * save the credentials and open MainTab at the user's home folder; failures dismiss the progress
 * dialog and show a toast.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evlalix.sync.R;
import com.evlalix.sync.api.ApiConstants;
import com.evlalix.sync.task.DataManager;
import com.evlalix.sync.task.TaskResult;
import com.evlalix.sync.util.CountryList;
import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateAccount extends Activity {
	EditText usernameField;
	EditText passwordField;
	EditText confirmPasswordField;
	EditText firstNameField;
	EditText lastNameField;
	Button okButton;
	Button cancelButton;
	Spinner locationSpinner;
	CheckBox subscribeCheckBox;
	TextView businessLinkView;
	View eulaView;
	TextView eulaLinkView;
	CountryList countryList;
	String userName;
	String password;
	String lastName;
	String email;
	String newPassword;
	String confirmedPassword;
	String country;
	String firstName;
	ProgressDialog progressDialog;
	DataManager dataStore = DataManager.getInstance();
	View.OnClickListener buttonClickListener = new CreateAccountClickListener(
			this);
	Handler responseHandler = new CreateAccountHandler(this);
	/**
	 * Name of the outstanding host lookup; set on code 47 when hostForUser is on, and matched
	 * against the reply in code 1.
	 */
	String pendingRequestId = null;

	/**
	 * The field is cleared only after a successful dismiss; an exception from dismiss is ignored
	 * and the field keeps the dialog.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Puts the product name into the string before showing it.
	 */
	final void showToast(int resId, int duration) {
		Toast.makeText(getApplicationContext(),
				ProductConfig.applyProductName(getString(resId)), duration)
				.show();
	}

	void handleMessage(Message message) {
		Log.d("SafeSync.UI.CreateAccount", "receive msg:" + message.what);
		// net_error is the fallback: codes 10001, 10002, 10006 and 10021 keep it, while every
		// branch that should stay silent sets -1.
		int resId = R.string.net_error;
		switch (message.what) {
		default:
			resId = -1;
			break;

		case 1:
			TaskResult result = (TaskResult) message.obj;
			if (result != null) {
				String id = result.getName();
				// the request id is compared by identity
				if (id == pendingRequestId) {
					// The result object holds the host; baseUrl is defaultScheme followed by the
					// host, and refreshUrls runs after both are set.
					ApiConstants.host = (String) result.getResultObject();
					ApiConstants.baseUrl = (new StringBuilder())
							.append(ApiConstants.defaultScheme)
							.append(ApiConstants.host).toString();
					ApiConstants.refreshUrls();
					PrefsStore.setServerAddress(ApiConstants.host);
					saveAccountSettings();
					dismissProgressDialog();
					try {
						// Sleeps one second on the thread running this handler before leaving the
						// screen.
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					goToMainTab();
				}
			}
			resId = -1;
			break;

		case 49:
			resId = R.string.account_createed_failed;
			dismissProgressDialog();
			break;

		case 47:
			// With hostForUser the progress dialog stays up, and the login is saved only when code
			// 1 brings the matching host.
			if (ProductConfig.hostForUser) {
				pendingRequestId = Main.syncManager.requestHostForUser(userName,
						ApiConstants.appName, responseHandler);
			} else {
				saveAccountSettings();
				dismissProgressDialog();
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				goToMainTab();
			}
			// Runs in both branches and shows the success string followed by the string in the
			// result object.
			Toast.makeText(
					getApplicationContext(),
					(new StringBuilder())
							.append(getString(
									R.string.account_createed_sucessful))
							.append((String) ((TaskResult) message.obj)
									.getResultObject()).toString(), Toast.LENGTH_LONG).show();
			resId = -1;
			break;

		case 45:
			resId = R.string.account_exist;
			dismissProgressDialog();
			break;

		case 10006:
		case 10002:
		case 10001:
		case 10021:
		case 10019:
			if (message.what == 10019) {
				resId = R.string.err_server_not_accessible;
			}
			dismissProgressDialog();
			break;

		// Unlike the other failures, code 203 leaves the progress dialog showing.
		case 203:
			resId = R.string.server_unavailable;
			break;

		case 46:
			dismissProgressDialog();
			resId = -1;
			break;
		}
		// Resource ids are positive, so -1 suppresses the toast.
		if (resId > 0) {
			showToast(resId, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Forwards a message to that activity's handleMessage.
	 */
	static void access$300(CreateAccount account, Message message) {
		account.handleMessage(message);
	}

	public static boolean isValidEmail(String email) {
		Pattern p = Pattern
				.compile("^([\\w\\-]+)([\\w\\.\\-]*)@([\\w\\-]+)\\.([\\w\\-]*)\\w+([-.]\\w+)*$");
		Matcher m = p.matcher(email);
		return m.matches();
	}

	/**
	 * Checks run in this order and stop at the first failure, which shows its own toast; only a
	 * password mismatch also empties both password fields.
	 */
	final boolean validateInput(String email, String password,
			String confirmedPassword, String firstName, String lastName) {
		if (!isValidEmail(email)) {
			showToast(R.string.account_invalid, Toast.LENGTH_LONG);
			return false;
		} else if (!isValidPassword(password)) {
			showToast(R.string.password_invalid, Toast.LENGTH_LONG);
			return false;
		} else if (!password.equals(confirmedPassword)) {
			showToast(R.string.password_not_same, Toast.LENGTH_SHORT);
			clearFields();
			return false;
		} else if (!isValidName(firstName)) {
			showToast(R.string.first_name_is_invalid, Toast.LENGTH_LONG);
			return false;
		} else if (!isValidName(lastName)) {
			showToast(R.string.last_name_is_invalid, Toast.LENGTH_LONG);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns false when the country list is missing or empty, which makes onCreate finish; a
	 * stored UTM campaign replaces productCode.
	 */
	private boolean initData() {
		dataStore.init(getApplicationContext());
		dataStore.setUiHandler(responseHandler);
		countryList = CountryList.getInstance(getApplicationContext());
		if (countryList == null)
			return false;
		if (CountryList.loadCountries().size() <= 0)
			return false;
		String s = PrefsStore.getUtmCampaign();
		if (s != null)
			ApiConstants.productCode = s;
		return true;
	}

	/**
	 * Rejects names holding any of / \ : * ? < > | &, so "Ann&Co" fails; an empty name passes.
	 */
	public static boolean isValidName(String name) {
		Pattern p = Pattern.compile("^[^\\/\\\\:\\*\\?<>\\|&]*$");
		Matcher m = p.matcher(name);
		return m.matches();
	}

	private void clearFields() {
		passwordField.setText("");
		confirmPasswordField.setText("");
		passwordField.requestFocus();
	}

	/**
	 * Allows 8 to 50 characters from letters, digits and the listed symbols, with no spaces:
	 * "abc12345" passes, while "abc1234" and "pass word1" fail.
	 */
	public static boolean isValidPassword(String password) {
		Pattern p = Pattern
				.compile("^[a-zA-Z0-9~!\\@#$%+|()\\^*_\\-=\\[\\]{};:,./?]{8,50}$");
		Matcher m = p.matcher(password);
		return m.matches();
	}

	final void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setIndeterminate(true);
		// Back cancels the dialog through ProgressCancelListener, but a touch outside does not.
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		try {
			progressDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets Main's refresh flags, opens MainTab on the stored user home, and finishes so that Back
	 * does not return to the form.
	 */
	private void goToMainTab() {
		Main.refreshList = true;
		Main.refreshFolder = false;
		Intent intent = new Intent(getApplicationContext(), MainTab.class);
		intent.putExtra("dir", PrefsStore.getUserHome());
		startActivity(intent);
		finish();
	}

	final void goToWelcome() {
		Intent intent = new Intent(getApplicationContext(), Welcome.class);
		startActivity(intent);
		finish();
	}

	private void initViews() {
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		confirmPasswordField = (EditText) findViewById(R.id.confirm_password);
		firstNameField = (EditText) findViewById(R.id.first_name);
		lastNameField = (EditText) findViewById(R.id.last_name);
		okButton = (Button) findViewById(R.id.ok);
		cancelButton = (Button) findViewById(R.id.cancel);
		locationSpinner = (Spinner) findViewById(R.id.location);
		subscribeCheckBox = (CheckBox) findViewById(R.id.subscribe);
		subscribeCheckBox.setText(ProductConfig
				.applyProductName(getString(R.string.subscribe)));
		businessLinkView = (TextView) findViewById(R.id.sb_link);
		String sb_link = ProductConfig.applyUrlPlaceholders(ProductConfig
				.applyProductName(getString(R.string.business_account_link)));
		businessLinkView.setText(Html.fromHtml(sb_link));
		businessLinkView.setMovementMethod(LinkMovementMethod.getInstance());
		ArrayAdapter<String> countryNameAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, CountryList.countryNames);
		countryNameAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		locationSpinner.setAdapter(countryNameAdapter);
		okButton.setOnClickListener(buttonClickListener);
		cancelButton.setOnClickListener(buttonClickListener);
	}

	private void saveAccountSettings() {
		// Cookies are cleared before the new credentials are stored with remember-me and logged-in
		// set.
		HttpManager.clearCookies();
		PrefsStore.setRememberMe(true);
		PrefsStore.setAccount(userName);
		PrefsStore.setPassword(password);
		PrefsStore.setLoggedIn(true);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; the custom title layout is
		// applied after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.create_account);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		if (!initData()) {
			Log.e("SafeSync.UI.CreateAccount", "init data failed");
			finish();
			return;
		} else {
			initViews();
			return;
		}
	}

	/**
	 * Only id 1 yields a dialog, the license agreement with its link text and accept and decline
	 * buttons; other ids return null.
	 */
	protected Dialog onCreateDialog(int id) {
		LayoutInflater factory = LayoutInflater.from(this);
		
		switch (id) {
		default:
			return null;

		case 1:
			eulaView = factory.inflate(R.layout.eula_dialog, null);
			eulaLinkView = (TextView) eulaView.findViewById(R.id.eula_link);
			String eulaHyperUrl = ProductConfig
					.applyUrlPlaceholders(ProductConfig
							.applyProductName(getString(R.string.accept_eula_link)));
			eulaLinkView.setText(Html.fromHtml(eulaHyperUrl));
			eulaLinkView.setMovementMethod(LinkMovementMethod.getInstance());
			return new AlertDialog.Builder(this)
					.setTitle(R.string.license_agreement).setView(eulaView)
					.setPositiveButton(R.string.accept,
							new CreateAccountConfirmListener(this))
					.setNegativeButton(R.string.decline,
							new CreateAccountNoOpListener(this)).create();
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.login_menu, menu);
		// The shared login menu is used without its settings item.
		menu.removeItem(R.id.menu_setting);
		return super.onCreateOptionsMenu(menu);
	}

	public void onDestroy() {
		// the handler that initData gave the data manager goes with this screen
		dataStore.setUiHandler(null);
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When Welcome is not running, Back opens it and finishes this screen; the key still goes
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && !Welcome.running) {
			goToWelcome();
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// About starts at once, Help goes through the shared startActivity below, and any other
		// item is consumed with no action.
		switch (item.getItemId()) {
		default:
			return true;

		case R.id.menu_about:
			intent = new Intent(getApplicationContext(), About.class);
			startActivity(intent);
			return true;

		case R.id.menu_help:
			intent = new Intent(getApplicationContext(), Help.class);
			break;
		}
		startActivity(intent);
		return true;
	}

}
