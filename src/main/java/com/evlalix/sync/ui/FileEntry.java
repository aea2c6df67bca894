package com.evlalix.sync.ui;

/**
 * Holder for one listed file; strings start null, and entries start visible and unchecked.
 */
class FileEntry {
	private String id = null;
	private String type = null;
	private String name = null;
	private String path = null;
	private String size = null;
    private boolean visible = true;
    private boolean checked = false;
	
	public FileEntry() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVisible(boolean v) {
		visible = v;
	}
	
	public String getType() {
		return size;
	}

	public void setType(String type) {
		this.size = type;
	}
	
	public void setChecked(boolean v) {
		checked = v;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getSize() {
		return type;
	}

	public void setSize(String size) {
		this.type = size;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isChecked() {
		return checked;
	}
	
	
}
