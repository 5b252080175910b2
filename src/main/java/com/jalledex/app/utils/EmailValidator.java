package com.jalledex.app.utils;

import android.util.Patterns;

public class EmailValidator {

	/**
	 * True for a well-formed address. The text is not trimmed, so " a@b.com" is refused; null is
	 * refused.
	 */
	public boolean validate(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
