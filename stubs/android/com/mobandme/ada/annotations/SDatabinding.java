/*
 * Stand-in for the ADA Framework (Mob&Me, com.mobandme.ada), which no registry serves: a small
 * working replacement on android.database.sqlite with only the members the app calls.
 */
package com.mobandme.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// field bound to the view whose id resource has this name
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SDatabinding {
	String ViewIdString();
}
