package com.evlalix.sync.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evlalix.sync.R;
import com.evlalix.sync.util.ProductConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Help extends Activity {

  private static boolean privateBackup = false;
  /**
   * English or a null language gets the default page at once; any other language tries a localized
   * name and uses it only if it exists, e.g. zh with TW gives Private_Backup_Help_zh_TW.html in
   * the private-backup family.
   */
  private String getHelpPageName() {
	String strLanguage = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
	if ( privateBackup ) {
		if (strLanguage != null && !strLanguage.toLowerCase(Locale.TAIWAN).equals("en")) {
			String pageName = "Private_Backup_Help_" + getLanguageTag() + ".html";
			if ( assetExists("", pageName) ) {
				return pageName;
			}
    	}
		return "Private_Backup_Help.html";
	}
	else {
  	    if (strLanguage != null && !strLanguage.toUpperCase(Locale.TAIWAN).equals("EN")) {
  	      String pageName = "TMSafeSync_Help_" + strLanguage + ".html";
  	      // Chinese pages also carry the upper-cased country, so zh with CN ends in _zh_CN.html;
  	      // other languages use only the language code.
  	      if ( strLanguage.toUpperCase(Locale.TAIWAN).equals("ZH") ) {  	    	
  	    	String countryTW = getApplicationContext().getResources().getConfiguration().locale.getCountry();
  	    	pageName = "TMSafeSync_Help_" + strLanguage + (countryTW != null ? "_" + countryTW.toUpperCase(Locale.TAIWAN) : "") + ".html";
  	      }
  	      if ( zipContainsAsset(getPackageCodePath(), pageName)) {
  	    	return pageName;
  	      }
  	    }
  		return "TMSafeSync_Help.html";
	}
  }
  
  private boolean assetExists(String path, String name) {
	try {
	    String[] list = getResources().getAssets().list(path);
	    // Any IOException from listing counts as not found.
	    if (list != null && list.length > 0 && Arrays.asList(list).contains(name)) {
	      return true;
	    }
	} catch (IOException e) {
	}
	return false;
  }
  
  private String getLanguageTag() {
	String language = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
	if (language.toLowerCase(Locale.TAIWAN).equals("zh")) {
		String country = getApplicationContext().getResources().getConfiguration().locale.getCountry();
		// Only Chinese gets a country suffix, and only when a country is set, so zh with TW gives
		// zh_TW while pt with BR stays pt.
		if (country != null && country.length() > 0) {
			language += "_" + country.toUpperCase(Locale.TAIWAN);
		}
	}
	return language;
  }
  
  // Looks for the page under assets/ inside the installed APK
  private boolean zipContainsAsset(String strApkPath, String pageName) {
	if (strApkPath != null) {
		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(strApkPath);
			for (Enumeration<?> em = zipfile.entries(); em.hasMoreElements();) {
				ZipEntry zipEntry = (ZipEntry) em.nextElement();
				String strFileName = zipEntry.getName();
				if (strFileName.startsWith("assets/")
					&& strFileName.substring(7).equals(pageName)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
					zipfile = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
    return false;
  }
  
  
  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before content is set.
    this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
    super.onCreate(savedInstanceState);
    // This must happen before getHelpPageName, which reads the static flag.
    privateBackup = ProductConfig.productName.equals(ProductConfig.defaultTitle);
    setContentView(R.layout.help);
    WebView webView = (WebView) findViewById(R.id.help);
    webView.setWebViewClient(new WebViewClient());
    String onlineHelpUrl = ProductConfig.onlineHelpUrl;
    webView.loadUrl(onlineHelpUrl != null ? onlineHelpUrl : "file:///android_asset/" + getHelpPageName());
  }

}
