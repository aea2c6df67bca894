package com.evlalix.sync.api;

/**
 * One child entry of a folder listing, with its own permission flags.
 */
public class FileEntry extends FileFlags {

	private String name = null;
	private String parentId = null;
	private String mimeType = null;
	private String escapedName = null;
	private String path = null;
	private String url = null;
	private String hash = null;
	private String extra = null;
	private boolean flag = false;
	private String preview = null;
	private boolean selected = false;
	public boolean dirty = false;
	public String label = null;
	private boolean readOnly = false;
	/**
	 * -1 means no size has been set.
	 */
	private long size = -1;
	private boolean deleted = false;

	private String role = null;

	public FileEntry() {
		super();
	}

	public void setFlag(String flag) {
		// Only the exact text "1" sets true. A null value throws.
		this.flag = flag.equals("1") ? true : false;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public void setReadOnly(boolean flag) {
		this.readOnly = flag;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * Stores the value unchanged. getDisplayName expects it to still hold HTML entities.
	 */
	public void setEscapedName(String unescapedName) {
		this.escapedName = unescapedName;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	// get

	public String getName() {
		return name;
	}

	public String getParentId() {
		return parentId;
	}

	public long getSize() {
		return size;
	}

	public String getHash() {
		return hash;
	}

	public String getRole() {
		return role;
	}

	public String getEscapedName() {
		return escapedName;
	}

	public String getDisplayName() {
		// Throws if no escaped name was set.
		return FileUtils.unescapeHtml(escapedName);
	}

	public String getPreview() {
		return preview;
	}

	public String getExtra() {
		return extra;
	}

	public String getPath() {
		return path;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getUrl() {
		return url;
	}

	public boolean isFlag() {
		return flag;
	}

	public boolean isImage() {
		// Matches only the exact value "image" ignoring case, so "image/png" gives false.
		return mimeType == null ? false : mimeType.equalsIgnoreCase("image");
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isSelected() {
		return selected;
	}

}
