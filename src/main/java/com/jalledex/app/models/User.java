package com.jalledex.app.models;

/**
 * The stored account: server, user name and password.
 */
public class User {

	private String mServer;
	private String mUser;
	private String mPassword;

	public User(String server, String user, String password) {
		mServer = server;
		mUser = user;
		mPassword = password;
	}

	public String getServer() {
		return mServer;
	}

	public String getUser() {
		return mUser;
	}

	public String getPassword() {
		return mPassword;
	}
}
