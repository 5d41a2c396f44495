/*
 * Stand-in for the ADA Framework (Mob&Me, com.mobandme.ada), which no registry serves: a small
 * working replacement on android.database.sqlite with only the members the app calls.
 */
package com.mobandme.ada.validators;

public class ValidationResult {

	private final String message;

	public ValidationResult(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
