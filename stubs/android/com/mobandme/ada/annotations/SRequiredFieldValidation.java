/*
 * Stand-in for the ADA Framework (Mob&Me, com.mobandme.ada), which no registry serves: a small
 * working replacement on android.database.sqlite with only the members the app calls.
 */
package com.mobandme.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// the field must not be empty; the message is the string resource of this name
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SRequiredFieldValidation {
	String messageResourceIdString();
}
