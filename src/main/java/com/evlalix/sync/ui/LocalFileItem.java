/*
 * List model for LocalFileListAdapter. Its accessors read and write the wrapped TransferItem
 * directly (path as source, size as sizeText, date as dateText, type as fileType), so the item
 * returned by getTransferItem already carries the row's values. destination and status keep the
 * TransferItem defaults.
 */
package com.evlalix.sync.ui;

import com.evlalix.sync.transfer.TransferItem;

/**
 * Wraps a new TransferItem and exposes its fields; the checked state starts false and is kept here,
 * not in the item.
 */
class LocalFileItem {
	/**
	 * Selection only. It is not part of the TransferItem, so passing the item on through a Parcel
	 * does not carry it.
	 */
	private boolean checked;
	private TransferItem transferItem;
	
	public LocalFileItem() {
		this.checked = false;
		this.transferItem = new TransferItem();
	}
	
	/**
	 * Returns the wrapped item itself, so changes made through the setters are visible to the
	 * caller.
	 */
	public TransferItem getTransferItem() {
		return transferItem;
	}
	
	public void setName(String name) {
		transferItem.name = name;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getName() {
		return transferItem.name;
	}
	
	public void setPath(String path) {
		transferItem.source = path;
	}
	
	public String getPath() {
		return transferItem.source;
	}
	
	public void setSize(String size) {
		transferItem.sizeText = size;
	}
	
	public String getSize() {
		return transferItem.sizeText;
	}
	
	public void setDate(String date) {
		transferItem.dateText = date;
	}
	
	public String getDate() {
		return transferItem.dateText;
	}
	
	public void setType(String type) {
		transferItem.fileType = type;
	}
	
	public String getType() {
		return transferItem.fileType;
	}
	
	public boolean isChecked() {
		return checked;
	}
}
