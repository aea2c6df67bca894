package com.evlalix.sync.ui;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlalix.sync.R;
import com.evlalix.sync.util.ProductConfig;

import java.util.Locale;

public class About extends Activity {
	private void initViews() {
		setContentView(R.layout.about);
		TextView buildInfo = (TextView) findViewById(R.id.build_info);
		String version = VersionInfo.getVersion();
		// Every "{{version}}" in the build_number string becomes the version from VersionInfo.
		String strBuildNumber = getString(R.string.build_number).replaceAll(
				"\\{\\{version\\}\\}", version);
		buildInfo.setText(strBuildNumber);
		TextView support = (TextView) findViewById(R.id.support);
		support.setText(ProductConfig.applyUrlPlaceholders(getString(R.string.support)));
		TextView copyright1 = (TextView) findViewById(R.id.copyright_1);
		// Built as language-country: "ja" and "JP" give "ja-JP", the one locale that hides the
		// support text.
		String locale = Locale.getDefault().getLanguage() + "-"
				+ Locale.getDefault().getCountry();
		ImageView logo = (ImageView) findViewById(R.id.logo);
		if (ProductConfig.productName.equals(ProductConfig.defaultTitle)){
			support.setVisibility(View.GONE);
			copyright1.setText(R.string.copyright_pb);
			logo.setVisibility(View.VISIBLE);
		} else {
			// supportUrl is compared with the text "null", not with a null reference.
			if (locale.equalsIgnoreCase("ja-JP") || ProductConfig.supportUrl.equals("null")) {
				support.setVisibility(View.GONE);
			} else {
				support.setVisibility(View.VISIBLE);
			}
			copyright1.setText(R.string.copyright_1);
			logo.setVisibility(View.GONE);
		}
		if (ProductConfig.aboutPageTextColor != 0) {
			TextView copyright2 = (TextView) findViewById(R.id.copyright_2);
			buildInfo.setTextColor(ProductConfig.aboutPageTextColor);
			copyright1.setTextColor(ProductConfig.aboutPageTextColor);
			copyright2.setTextColor(ProductConfig.aboutPageTextColor);
			support.setTextColor(ProductConfig.aboutPageTextColor);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initViews();
	}
}
