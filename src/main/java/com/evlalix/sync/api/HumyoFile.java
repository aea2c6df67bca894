/*
 * Represents one fetched folder listing page: its own path, type, paging and owner data, plus the
 * FileEntry children added while parsing. The path prefix decides whether it is a relation node,
 * and the type string decides whether it is a teamspace node. Those tests, together with the
 * children's roles and values read from PrefsStore, choose the key under which the listing is
 * cached.
 */
package com.evlalix.sync.api;

import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ValueUtils;

import java.util.ArrayList;

public class HumyoFile extends FileFlags {

	private String path = null;
	private String icon = null;
	private int itemCount = 0;
	private int page = 1;
	private String ownerId = null;
	private ArrayList<FileEntry> children = new ArrayList<FileEntry>();
	private String name = null;
	private int pageCount = 0;
	private String searchId = null;
	private int passwordProtected = 0;
	private long expires = -1;
	private String location = null;
	private int version = 0;
	private long created = -1;
	private String type = null;
	private boolean pairedFolder = false;

	private final String tag = "SafeSync.HumyoFile";

	public HumyoFile() {
		super();
	}

	/**
	 * True when the path starts with either the relations or the teamspaces API prefix; a null
	 * path is never a relation node.
	 */
	public boolean isRelationNode() {
		if (path != null) {
			if (path.startsWith("/api/v1/:files:relations"))
				return true;
			else if (path.startsWith("/api/v1/:files:teamspaces"))
				return true;
		}
		return false;
	}

	/**
	 * Whether this node's type is a teamspace.
	 */
	public boolean isTeamspaceNode() {
		// Depends only on type, unlike isRelationNode, which tests the path; each match also
		// writes a debug log line.
		if (type != null && type.equalsIgnoreCase(":files:teamspaces")) {
			ValueUtils.SafeLog.debug(tag, "this node is teamspace!");
			return true;
		}
		return false;

	}

	public int getItemCount() {
		return itemCount;
	}

	public long getExpires() {
		return expires;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the live list, so changes made by the caller show up in this object.
	 */
	public ArrayList<FileEntry> getChildren() {
		return children;
	}

	public int getPage() {
		return page;
	}

	public int getPageCount() {
		return pageCount;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getSearchId() {
		return searchId;
	}

	public int getVersion() {
		return version;
	}

	public String getIcon() {
		return icon;
	}

	public String getPath() {
		return path == null ? path : path;
	}

	/**
	 * Parsed as ownerId == null ? false : (equalsIgnoreCase("null") && !isRelationNode()), so it
	 * is true only when the owner id is the literal text "null" and the path is not a relation
	 * node.
	 */
	public boolean isOwnerUnknown() {
		return ownerId == null ? false : ownerId.equalsIgnoreCase("null")
				&& !isRelationNode();
	}

	public boolean isPairedFolder() {
		return pairedFolder;
	}

	public boolean isPasswordProtected() {
		return passwordProtected != 0;
	}

	public void setExpires(long expires) {
		this.expires = expires;
	}

	public void addChild(FileEntry child) {
		this.children.add(child);
	}

	public void setItemCount(String value) {
		// null gives 0; any other non-numeric text makes Integer.valueOf throw
		// NumberFormatException.
		this.itemCount = value == null ? 0 : Integer.valueOf(value);
	}

	public void setPairedFolder(boolean pairedFolder) {
		this.pairedFolder = pairedFolder;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPasswordProtected(int passwordProtected) {
		this.passwordProtected = passwordProtected;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public void setVersion(int version) {
		this.version = version;

	}

	public void setSearchId(String searchId) {
		this.searchId = searchId;

	}

	public void setIcon(String icon) {
		this.icon = icon;

	}

	public void setPath(String path) {
		this.path = path;

	}

	/**
	 * Every child must have a non-null role, since equalsIgnoreCase is called on each one until a
	 * match is found.
	 */
	public boolean hasTeamspaceChild() {
		for (FileEntry c : children)
			if (c.getRole().equalsIgnoreCase(":files:teamspaces"))
				return true;
		return false;
	}

	/**
	 * Three cases, tested in this order. A listing with a teamspace child gets userHome + "_" +
	 * obfId. Otherwise a teamspace node gets path + "_" + obfId, or just path when obfId is null,
	 * and anything else uses path. E.g. a teamspace node at "/t" with obfId "7" yields "/t_7".
	 */
	public String getCacheKey() {
		if (hasTeamspaceChild())
			// return local default root directory as cache key
			return PrefsStore.getUserHome() + "_" + PrefsStore.getObfId();
		else if (isTeamspaceNode()) {
			String teamspaceId = PrefsStore.getObfId();
			if (null != teamspaceId) {
				return path + "_" + teamspaceId;
			} else
				return path;
		} else
			return path;
	}

}
