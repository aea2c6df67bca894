/*
 * Mutable pair of a path and a page number; a new instance starts with a null path and page 0.
 */
package com.evlalix.sync.ui;

/**
 * A folder path and one page of it that Main has listed.
 */
class PathPage {
	private String path = null;
	private int page = 0;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
