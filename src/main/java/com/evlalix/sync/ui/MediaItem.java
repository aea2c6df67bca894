package com.evlalix.sync.ui;

import com.evlalix.sync.transfer.TransferItem;

/**
 * Reads fields of the wrapped TransferItem; getSizeText returns its sizeText field. count and label
 * are plain public fields.
 */
class MediaItem {
	private TransferItem item;
	
	public int count = 0;
	
	public String label;
	
	public MediaItem(TransferItem item) {
		this.item = item;
	}
	
	public String getName() {
		return item.name;
	}
	
	public String getSizeText() {
		return item.sizeText;
	}
	
	public TransferItem.ItemStatus getStatus() {
		return item.status;
	}
	
	public String getFileType() {
		return item.fileType;
	}
}
