/*
 * Holds the attributes of one listed item as the server sent them: display strings, links, MIME
 * type, size and state flags, plus the permission bits inherited from FileFlags. Setters store
 * values unchanged and getters return them. The exceptions are setFolder, which interprets a
 * string, and getDisplayName, which unescapes the stored name on each call.
 */
package com.evlalix.sync.api;

public class FileEntry extends FileFlags {

	private String displayModified = null;
	private String displaySize = null;
	private String mimeType = null;
	private String escapedName = null;
	private String thumb = null;
	private String url = null;
	private String formatsUri = null;
	private String sharingUri = null;
	private boolean folder = false;
	private String preview = null;
	private boolean shared = false;
	public boolean dirty = false;
	public String label = null;
	private boolean readOnly = false;
	/**
	 * Stays -1 until setSize is called, so it marks an unknown size rather than an empty file.
	 */
	private long size = -1;
	private boolean deleted = false;

	private String role = null;

	public FileEntry() {
		super();
	}

	/**
	 * Only the exact string "1" makes the entry a folder; "0", "true" or any other value clears
	 * it. container must not be null, because equals is called on it.
	 */
	public void setFolder(String container) {
		this.folder = container.equals("1") ? true : false;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setDisplayModified(String displayModified) {
		this.displayModified = displayModified;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setDisplaySize(String displaySize) {
		this.displaySize = displaySize;
	}

	public void setReadOnly(boolean flag) {
		this.readOnly = flag;
	}

	public void setFormatsUri(String formatsUri) {
		this.formatsUri = formatsUri;
	}

	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * The value is stored as given, still HTML-escaped whatever the parameter name says;
	 * getDisplayName undoes the escaping.
	 */
	public void setEscapedName(String unescapedName) {
		this.escapedName = unescapedName;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public void setSharingUri(String sharingUri) {
		this.sharingUri = sharingUri;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	// get

	public String getDisplayModified() {
		return displayModified;
	}

	public String getDisplaySize() {
		return displaySize;
	}

	public long getSize() {
		return size;
	}

	public String getFormatsUri() {
		return formatsUri;
	}

	public String getRole() {
		return role;
	}

	public String getEscapedName() {
		return escapedName;
	}

	/**
	 * Decodes entities on every call, e.g. "a&amp;b" becomes "a&b"; setEscapedName must have been
	 * given a non-null value, since unescapeHtml calls methods on it.
	 */
	public String getDisplayName() {
		return FileUtils.unescapeHtml(escapedName);
	}

	public String getPreview() {
		return preview;
	}

	public String getSharingUri() {
		return sharingUri;
	}

	public String getThumb() {
		return thumb;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getUrl() {
		return url;
	}

	public boolean isFolder() {
		return folder;
	}

	/**
	 * Compares the whole MIME string with "image", ignoring case, so "IMAGE" gives true but
	 * "image/png" gives false; null gives false.
	 */
	public boolean isImage() {
		return mimeType == null ? false : mimeType.equalsIgnoreCase("image");
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isShared() {
		return shared;
	}

}
