/*
 * Holds one User, created on the first getInstance call and kept in a static field; the admin flag
 * stays false and the display email null until their setters run.
 */
package com.pelnenix.bearing.client.model;

/**
 * The signed-in user. Sign-in, which is not part of this code, sets its values.
 */
public class User {

	private static User instance;

	private boolean adminAtAppLevel;
	private String displayEmail;

	public static User getInstance() {
		if (instance == null) {
			instance = new User();
		}
		return instance;
	}

	public boolean isAdminAtAppLevel() {
		return adminAtAppLevel;
	}

	public void setAdminAtAppLevel(boolean adminAtAppLevel) {
		this.adminAtAppLevel = adminAtAppLevel;
	}

	public String getDisplayEmail() {
		return displayEmail;
	}

	public void setDisplayEmail(String displayEmail) {
		this.displayEmail = displayEmail;
	}
}
