/*
 * Holds the sign-up form's seven values as one immutable object. CreateUserTask hands it, together
 * with its POST request, to jobManager.createUser.
 */
package com.evlalix.sync.api;

/**
 * The new account's details, as CreateUser sends them.
 */
public class UserRequest {
	/**
	 * All fields are final and set only in the constructor. Nothing checks them, so any of them
	 * may be null, and subscribeFlag stays text rather than a boolean.
	 */
	private final String email, password, firstName, lastName, country, locale, subscribeFlag;

	public UserRequest(String email, String password, String firstName, String lastName,
			String country, String locale, String subscribeFlag) {
		this.email = email;
		this.password = password;
		this.firstName = firstName;
		this.lastName = lastName;
		this.country = country;
		this.locale = locale;
		this.subscribeFlag = subscribeFlag;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getCountry() {
		return country;
	}

	public String getLocale() {
		return locale;
	}

	public String getSubscribeFlag() {
		return subscribeFlag;
	}
}
