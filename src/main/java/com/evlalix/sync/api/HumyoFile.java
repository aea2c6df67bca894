package com.evlalix.sync.api;

import com.evlalix.sync.util.PrefsStore;
import com.evlalix.sync.util.ValueUtils;

import java.util.ArrayList;

/**
 * A listed folder: its own attributes plus its child entries, in the order added.
 */
public class HumyoFile extends FileFlags {

	private String path = null;
	private String nodeId = null;
	private int revision = 0;
	/**
	 * Defaults to 1. ListDirTask uses it as the second cache key part.
	 */
	private int sortOrder = 1;
	private String ownerId = null;
	private ArrayList<FileEntry> children = new ArrayList<FileEntry>();
	private String hash = null;
	private int rights = 0;
	private String thumbnailKey = null;
	private int locked = 0;
	private long modifiedTime = -1;
	private String location = null;
	private int level = 0;
	private long created = -1;
	private long expires = -1;
	private String type = null;
	private boolean cached = false;

	private final String tag = "SafeSync.HumyoFile";

	public HumyoFile() {
		super();
	}

	/**
	 * True for paths under the relations or teamspaces API prefixes. A null path gives false.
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
		if (type != null && type.equalsIgnoreCase(":files:teamspaces")) {
			ValueUtils.SafeLog.debug(tag, "this node is teamspace!");
			return true;
		}
		return false;

	}

	public int getRevision() {
		return revision;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public String getType() {
		return type;
	}

	public String getHash() {
		return hash;
	}

	public ArrayList<FileEntry> getChildren() {
		return children;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public int getRights() {
		return rights;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getThumbnailKey() {
		return thumbnailKey;
	}

	public int getLevel() {
		return level;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getPath() {
		return path == null ? path : path;
	}

	/**
	 * True only when the owner id is the literal text "null" in any case and the node is not a
	 * relation node. A real null owner id gives false.
	 */
	public boolean isOwnerUnknown() {
		return ownerId == null ? false : ownerId.equalsIgnoreCase("null")
				&& !isRelationNode();
	}

	public boolean isCached() {
		return cached;
	}

	public boolean isLocked() {
		return locked != 0;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public void addChild(FileEntry child) {
		this.children.add(child);
	}

	public void setRevision(String value) {
		// null gives 0, and a non-numeric value throws NumberFormatException.
		this.revision = value == null ? 0 : Integer.valueOf(value);
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setRights(int rights) {
		this.rights = rights;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setLocked(int locked) {
		this.locked = locked;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public void setLevel(int level) {
		this.level = level;

	}

	public void setThumbnailKey(String thumbnailKey) {
		this.thumbnailKey = thumbnailKey;

	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;

	}

	public void setPath(String path) {
		this.path = path;

	}

	public boolean hasTeamspaceChild() {
		// Every child must have a non-null role, or this throws.
		for (FileEntry c : children)
			if (c.getRole().equalsIgnoreCase(":files:teamspaces"))
				return true;
		return false;
	}

	/**
	 * A listing holding teamspaces shares one key built from the user home and getObfId. A
	 * teamspace node appends getObfId to its path when present. For example, "/a/" with "7" gives
	 * "/a/_7". Any other node uses its path as the key.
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
