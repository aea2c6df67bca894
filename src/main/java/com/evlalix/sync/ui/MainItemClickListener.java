/*
 * Handles a tap on a Main list row; the tap is ignored while clickEnabled is false or when no
 * entry sits at the position. Otherwise clicks are turned off. A folder is then listed from page 1
 * with the search and root flags cleared, and a file is opened unless selection mode is on.
 */
package com.evlalix.sync.ui;

import android.view.View;
import android.widget.AdapterView;

class MainItemClickListener implements AdapterView.OnItemClickListener {

	final Main main;

	MainItemClickListener(Main m) {
		main = m;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (!main.clickEnabled) return;

		main.selectedEntry = main.getEntryAt(position);

		if (main.selectedEntry == null) return;

		main.clickEnabled = false;

		if (main.selectedEntry.isFolder()) {
			if (!main.canNavigate()) return;
			String selectedFolder = main.selectedEntry.getUrl();
			main.listPage = 1;
			main.browsingFolder = true;
			main.isRoot = false;
			main.isSearch = false;
			main.listLoaded = true;
			main.needRefresh = true;
			main.navigateTo(selectedFolder, main.listPage);
		} else {
			if (!main.selectionMode) {
				main.openEntry(main.selectedEntry);
			} else {
				main.clickEnabled = true;
			}
		}
	}
}
