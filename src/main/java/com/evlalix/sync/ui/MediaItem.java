package com.evlalix.sync.ui;

import com.evlalix.sync.transfer.TransferItem;

/**
 * Reads fields of the wrapped TransferItem; getAddress returns its sizeText field. count and label
 * are plain public fields.
 */
class MediaItem {
	private TransferItem settings;
	
	public int count = 0;
	
	public String label;
	
	public MediaItem(TransferItem settings) {
		this.settings = settings;
	}
	
	public String getName() {
		return settings.name;
	}
	
	public String getAddress() {
		return settings.sizeText;
	}
	
	public TransferItem.ItemStatus getType() {
		return settings.status;
	}
	
	public String getToken() {
		return settings.fileType;
	}
}
