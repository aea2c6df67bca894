package com.evlalix.sync.ui;

import com.evlalix.sync.transfer.TransferItem;

/**
 * Wraps a new TransferItem and exposes its fields; the flag starts false and is kept here, not in
 * the item.
 */
class SettingsHolder {
	private boolean flag;
	private TransferItem settings;
	
	public SettingsHolder() {
		this.flag = false;
		this.settings = new TransferItem();
	}
	
	/**
	 * Returns the wrapped item itself, so changes made through the setters are visible to the
	 * caller.
	 */
	public TransferItem getSettings() {
		return settings;
	}
	
	public void setName(String name) {
		settings.name = name;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public String getName() {
		return settings.name;
	}
	
	public void setEmail(String email) {
		settings.source = email;
	}
	
	public String getEmail() {
		return settings.source;
	}
	
	public void setPhone(String phone) {
		settings.sizeText = phone;
	}
	
	public String getPhone() {
		return settings.sizeText;
	}
	
	public void setAddress(String address) {
		settings.dateText = address;
	}
	
	public String getAddress() {
		return settings.dateText;
	}
	
	public void setToken(String token) {
		settings.fileType = token;
	}
	
	public String getToken() {
		return settings.fileType;
	}
	
	public boolean isFlag() {
		return flag;
	}
}
