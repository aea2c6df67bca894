package com.evlalix.sync.ui;

/**
 * One cell of ImageList's grid, filled by Main.rebuildThumbs: the thumbnail URL is the key, the
 * media type the url, the packed page position the value; shared and the permission flags drive
 * the long-press menu.
 */
class GridItem {
	private String name = null;
	private String key = null;
	private String url = null;
	private int position = 0;
	private boolean shared = false;
	private int menuFlags = 0;

	public void setName(String name) {
		this.name = name;
	}

	public void setPath(String path) {
		key = path;
	}

	public String getKey() {
		return key;
	}

	public void setMimeType(String mimeType) {
		url = mimeType;
	}

	public String getUrl() {
		return url;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * The packed position (page * 100 + index), whose text ImageList parses back into an int.
	 */
	public Object getValue() {
		return Integer.valueOf(position);
	}

	public void setSelected(boolean selected) {
		shared = selected;
	}

	public boolean isShared() {
		return shared;
	}

	public void setExtra(int flags) {
		menuFlags = flags;
	}

	public int getMenuFlags() {
		return menuFlags;
	}
}
