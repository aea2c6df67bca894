/*
 * Deferred list scroll for Main; listView is only read when the runnable actually runs.
 */
package com.evlalix.sync.ui;

/**
 * Posted to the list after a further page of 100 rows was added: shows that page's first row.
 */
class PageSelectionRunnable implements Runnable {
	final Main main;
	final int page;

	PageSelectionRunnable(Main main, int page) {
		this.main = main;
		this.page = page;
	}

	@Override
	public void run() {
		// Pages are 1-based: page 3 selects row 200 and page 1 selects row 0.
		main.listView.setSelection((page - 1) * 100);
	}
}
