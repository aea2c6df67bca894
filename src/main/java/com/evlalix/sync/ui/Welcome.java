/*
 * Activity that shows the welcome screen: enter and create-account buttons, a how-to link and a
 * logo, arranged according to product configuration and locale. It also offers an EULA dialog with
 * id 100, whose accept and decline actions live in separate listener classes. Clicks go to
 * WelcomeClickListener and messages to WelcomeHandler, both created with this activity when it is
 * constructed. The static running flag is true from onCreate until onDestroy. The views are
 * rebuilt on each configuration change, and the button layout is checked again on each resume.
 */
package com.evlalix.sync.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlalix.sync.R;
import com.evlalix.sync.util.HttpManager;
import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ProductConfig;

import java.util.Locale;

public class Welcome extends Activity {

	Button enter;
	Button create;
	TextView createAccountLink;
	TextView eula_description;
	ImageView logo;
	View accept_eula_view;
	TextView eula_link;
	ProgressDialog mDialog;
	boolean verizon = false;
	/**
	 * Static, so other components can check whether a Welcome instance exists; set in onCreate and
	 * cleared in onDestroy.
	 */
	public static boolean running;

	/**
	 * Does nothing when there is no dialog or it is not showing; any exception thrown by dismiss
	 * is ignored.
	 */
	final void dismissProgressDialog() {
		if (mDialog != null && mDialog.isShowing())
			try {
				mDialog.dismiss();
				mDialog = null;
			} catch (Exception e) {
			}
	}

	/**
	 * Product-name placeholders are filled in before the toast is shown.
	 */
	final void showToast(int resId, int duration) {
		Toast.makeText(getApplicationContext(),
				ProductConfig.applyProductName(getString(resId)), duration).show();
	}

	/**
	 * Sets Main's static refreshList and refreshFolder flags before launching MainTab, which
	 * receives the stored user home as "dir" and start_by_share false; this activity is not
	 * finished here.
	 */
	final void startMain() {
		Main.refreshList = true;
		Main.refreshFolder = true;
		Intent intent = new Intent(this, MainTab.class);
		intent.putExtra("dir", PrefsStore.getUserHome());
		intent.putExtra("start_by_share", false);
		startActivity(intent);
	}

	private void updateButtonLayout() {
		// The tag is built as language-country, e.g. "ja-JP" for Japanese in Japan; when the
		// country is empty the tag becomes "ja-", which does not match below.
		String language = Locale.getDefault().getLanguage() + "-"
				+ Locale.getDefault().getCountry();
		RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) enter
				.getLayoutParams();
		// Falls back to new fill-width params when a button has none yet, so the rules below
		// always have an object to change.
		if (rl1 == null) {
			rl1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		RelativeLayout.LayoutParams rl2 = (RelativeLayout.LayoutParams) create
				.getLayoutParams();
		if (rl2 == null) {
			rl2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		}
		// Create is shown only when account creation is enabled, the locale is not ja-JP and the
		// product name differs from the default title. The visible bottom-most button is pinned to
		// the parent's bottom, and the other button's rule is cleared by passing 0.
		if (ProductConfig.canCreateAccount && !language.equalsIgnoreCase("ja-JP")
				&& !ProductConfig.productName.equals(ProductConfig.defaultTitle)) {
			create.setVisibility(View.VISIBLE);
			rl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		} else {
			create.setVisibility(View.GONE);
			rl2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			rl1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		// The logo is shown only under the default title, which is the opposite of the create
		// button's last condition.
		if (ProductConfig.productName.equals(ProductConfig.defaultTitle)) {
            logo.setVisibility(View.VISIBLE);
            
		} else {
		    logo.setVisibility(View.GONE);
		}
	}

	private void initViews() {

		// setContentView replaces the whole view tree, so every view field and listener below is
		// looked up and wired again on each call.
		setContentView(R.layout.welcome);

		enter = (Button) findViewById(R.id.enter);
		create = (Button) findViewById(R.id.create_newer);
		logo = (ImageView) findViewById(R.id.logo);

		eula_description = (TextView) findViewById(R.id.cookie_description);
		eula_description.setOnClickListener(mClickListener);

		enter.setOnClickListener(mClickListener);
		create.setOnClickListener(mClickListener);

		enter.setText(ProductConfig.applyProductName(getString(R.string.olduser)));
		create.setText(ProductConfig.applyProductName(getString(R.string.newuser)));

		createAccountLink = (TextView) findViewById(R.id.create_new_account_btn);
		createAccountLink.setText(getString(R.string.how_to_create_a_new_account));

		createAccountLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		createAccountLink.setClickable(true);
		createAccountLink.setOnClickListener(new CreateAccountLinkListener(this));
		updateButtonLayout();
	}

	/**
	 * Schedules a license check through AlarmScheduler, turns on remember-me and clears
	 * HttpManager's cookies.
	 */
	final void prepareLogin() {
		AlarmScheduler.scheduleLicenseCheck(this, true);
		PrefsStore.setRememberMe(true);
		HttpManager.clearCookies();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
	    super.onConfigurationChanged(configuration);
	    // onConfigurationChanged is only called when the activity handles the change itself
	    // instead of being recreated, so the layout is reloaded here to match the new
	    // configuration.
	    initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		verizon = ProductConfig.verizon;
		// Window features must be requested before any content is set, which initViews does next.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		initViews();
		running = true;
		HttpManager.init(getApplicationContext());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 100 builds a dialog; every other id returns null.
		Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(this);
		switch (id) {
		case 100:
			accept_eula_view = factory.inflate(R.layout.eula_dialog, null);
			eula_link = (TextView) accept_eula_view.findViewById(R.id.eula_link);
			// Product-name placeholders are filled in first, then URL placeholders, and the result
			// is parsed as HTML; LinkMovementMethod makes the resulting links tappable.
			eula_link.setText(Html.fromHtml(ProductConfig.applyUrlPlaceholders(ProductConfig.applyProductName(getString(R.string.accept_eula_link)))));
			eula_link.setMovementMethod(LinkMovementMethod.getInstance());

			dialog = new AlertDialog.Builder(Welcome.this)
					.setTitle(R.string.license_agreement)
					.setView(accept_eula_view)
					.setPositiveButton(R.string.accept,
							new EulaAcceptListener(this))
					.setNegativeButton(R.string.decline,
							new EulaDeclineListener(this)).create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.welcome_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		running = false;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown item ids start nothing but still return true, so every menu selection is
		// reported as handled.
		Intent i = new Intent();
		switch (item.getItemId()) {
		case R.id.menu_help:
			i = new Intent(this.getApplicationContext(), Help.class);
			startActivity(i);
			break;
		case R.id.menu_about:
			i = new Intent(this.getApplicationContext(), About.class);
			startActivity(i);
			break;
		case R.id.menu_setting:
			i = new Intent(this.getApplicationContext(),
					PreferenceSetting.class);
			startActivity(i);
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onResume()
	{
	    super.onResume();
	    // Checked again on resume because the default locale can change while the activity is in
	    // the background.
	    updateButtonLayout();
	}

	/**
	 * Event handler for button click event.
	 * */
	View.OnClickListener mClickListener = new WelcomeClickListener(this);

	/**
	 * Field initializers run before onCreate, so mClickListener already exists when initViews
	 * wires the buttons; this handler is likewise created together with the activity.
	 */
	Handler mHandler = new WelcomeHandler(this);

	String filePath = null;

}
