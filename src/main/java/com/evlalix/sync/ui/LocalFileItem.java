package com.evlalix.sync.ui;

import com.evlalix.sync.transfer.TransferItem;

/**
 * Wraps a new TransferItem and exposes its fields; the flag starts false and is kept here, not in
 * the item.
 */
class LocalFileItem {
	private boolean flag;
	private TransferItem settings;
	
	public LocalFileItem() {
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
		settings.email = email;
	}
	
	public String getEmail() {
		return settings.email;
	}
	
	public void setPhone(String phone) {
		settings.phone = phone;
	}
	
	public String getPhone() {
		return settings.phone;
	}
	
	public void setAddress(String address) {
		settings.address = address;
	}
	
	public String getAddress() {
		return settings.address;
	}
	
	public void setToken(String token) {
		settings.token = token;
	}
	
	public String getToken() {
		return settings.token;
	}
	
	public boolean isFlag() {
		return flag;
	}
}
