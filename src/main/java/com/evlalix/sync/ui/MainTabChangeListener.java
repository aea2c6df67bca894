/*
 * On each tab switch, refreshes the tab indicators, then invalidates the options menu so it is
 * rebuilt.
 */
package com.evlalix.sync.ui;

import android.widget.TabHost;

class MainTabChangeListener implements TabHost.OnTabChangeListener {
	
	final MainTab tab;

	MainTabChangeListener(MainTab t) {
		tab = t;
	}

	@Override
	public void onTabChanged(String tabId) {
		tab.updateTabIndicators();
		tab.invalidateOptionsMenu();
	}
}
