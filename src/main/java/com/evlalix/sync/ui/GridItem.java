/*
 * Plain mutable cell data with null, zero and false defaults. Main.rebuildThumbs sets each field
 * it needs before adding the cell to the grid list.
 */
package com.evlalix.sync.ui;

/**
 * One cell of ImageList's grid, filled by Main.rebuildThumbs: the thumbnail's path, its media
 * type, the packed page position as the value; shared and the permission flags drive
 * the long-press menu.
 */
class GridItem {
	private String name = null;
	private String path = null;
	private String mimeType = null;
	private int position = 0;
	private boolean shared = false;
	/**
	 * Copied unchanged from FileEntry.getFlags in rebuildThumbs.
	 */
	private int menuFlags = 0;

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * The packed position (page * 100 + index), whose text ImageList parses back into an int.
	 */
	public Object getValue() {
		// Boxed on each call. For position 305 the text is "305", which means page index 3 and
		// entry 5.
		return Integer.valueOf(position);
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public boolean isShared() {
		return shared;
	}

	public void setMenuFlags(int flags) {
		menuFlags = flags;
	}

	public int getMenuFlags() {
		return menuFlags;
	}
}
