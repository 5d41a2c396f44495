/*
 * Stand-in for the ADA Framework (Mob&Me, com.mobandme.ada), which no registry serves: a small
 * working replacement on android.database.sqlite with only the members the app calls.
 */
package com.mobandme.ada.q;

import com.mobandme.ada.Entity;
import com.mobandme.ada.ObjectSet;
import com.mobandme.ada.exceptions.AdaFrameworkException;

import java.util.ArrayList;
import java.util.List;

// SELECT ... FROM <table of the set> WHERE <where>: the set is filled with the rows, which are returned
public class Select {

	private String where;

	public Select from(Class<? extends Entity> type) {
		return this;
	}

	public Select where(String where) {
		this.where = where;
		return this;
	}

	public List<Entity> execute(ObjectSet<? extends Entity> set) throws AdaFrameworkException {
		set.fill(where, null, null);
		return new ArrayList<Entity>(set);
	}
}
