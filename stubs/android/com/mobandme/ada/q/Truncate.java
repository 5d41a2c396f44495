/*
 * Stand-in for the ADA Framework (Mob&Me, com.mobandme.ada), which no registry serves: a small
 * working replacement on android.database.sqlite with only the members the app calls.
 */
package com.mobandme.ada.q;

import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectContext;
import com.mobandme.ada.exceptions.AdaFrameworkException;

// DELETE FROM <table of the class>
public class Truncate {

	private Class<? extends Entity> type;

	public Truncate table(Class<? extends Entity> type) {
		this.type = type;
		return this;
	}

	public void execute(ObjectContext context) throws AdaFrameworkException {
		context.truncate(type);
	}
}
