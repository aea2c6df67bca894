/*
 * Keeps a set of permission bits for a file or folder and answers yes/no checks against the bit
 * table in ApiConstants.permissionFlags. Bits are only ever added: addFlags ORs into the current
 * value and nothing clears them.
 */
package com.evlalix.sync.api;

public abstract class FileFlags {

	private int flags = 0;

	/**
	 * E.g. addFlags(256) then addFlags(0x80000) leaves 0x80100, so canLink and canErase are true
	 * while isDownloadable (bit 2) stays false.
	 */
	public void addFlags(int f) {
		flags = flags | f;
	}

	/**
	 * Each check masks the stored value with one looked-up bit and compares the result back to
	 * that bit, which is true exactly when the bit is set.
	 */
	public boolean isDownloadable() {
		return (flags & ApiConstants.permissionFlags.get("download")) == ApiConstants.permissionFlags
				.get("download");
	}

	public boolean isEmpty() {
		return (flags & ApiConstants.permissionFlags.get("empty")) == ApiConstants.permissionFlags
				.get("empty");
	}

	public boolean canErase() {
		return (flags & ApiConstants.permissionFlags.get("erase")) == ApiConstants.permissionFlags
				.get("erase");
	}

	public boolean canLink() {
		return (flags & ApiConstants.permissionFlags.get("link")) == ApiConstants.permissionFlags
				.get("link");
	}

	public boolean canNewFile() {
		return (flags & ApiConstants.permissionFlags.get("newFile")) == ApiConstants.permissionFlags
				.get("newFile");
	}

	public boolean canNewFolder() {
		return (flags & ApiConstants.permissionFlags.get("newFolder")) == ApiConstants.permissionFlags
				.get("newFolder");
	}

	public boolean canRename() {
		return (flags & ApiConstants.permissionFlags.get("rename")) == ApiConstants.permissionFlags
				.get("rename");
	}

	public boolean canRestore() {
		return (flags & ApiConstants.permissionFlags.get("restore")) == ApiConstants.permissionFlags
				.get("restore");
	}

	public int getFlags() {
		return flags;
	}
}
