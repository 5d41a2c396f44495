/*
 * Stand-in for the ADA Framework (Mob&Me, com.mobandme.ada), which no registry serves: a small
 * working replacement on android.database.sqlite with only the members the app calls.
 */
package com.mobandme.ada.exceptions;

public class AdaFrameworkException extends Exception {

	public AdaFrameworkException(Throwable cause) {
		super(cause);
	}
}
