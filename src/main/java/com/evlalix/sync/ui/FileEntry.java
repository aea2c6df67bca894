/*
 * Plain mutable record for one row of a file list, with no validation or derived values: each
 * getter returns exactly what its setter last stored.
 */
package com.evlalix.sync.ui;

/**
 * Holder for one listed file; strings start null, the action starts visible and the entry unshared.
 */
class FileEntry {
	private String type = null;
	private String name = null;
	private String time = null;
	/**
	 * Time and size are held as strings, so sorting or parsing them is left to the caller.
	 */
	private String size = null;
	private String path = null;
    /**
     * Only setActionVisible and setShared change these flags; nothing here ties them to the type
     * or path.
     */
    private boolean actionVisible = true;
    private boolean shared = false;
	
	public FileEntry() {
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setActionVisible(boolean v) {
		actionVisible = v;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public void setShared(boolean v) {
		shared = v;
	}
	
	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isActionVisible() {
		return actionVisible;
	}

	public boolean isShared() {
		return shared;
	}
	
	
}
