/*
 * Stand-in for the ADA Framework (Mob&Me, com.mobandme.ada), which no registry serves: a small
 * working replacement on android.database.sqlite with only the members the app calls.
 */
package com.mobandme.ada;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mobandme.ada.annotations.TableField;
import com.mobandme.ada.exceptions.AdaFrameworkException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The entities of one table in memory; fill() reads rows, save() writes the elements by status.
 */
public class ObjectSet<T extends Entity> extends ArrayList<T> {

	private final Class<T> type;
	private final ObjectContext context;

	public ObjectSet(Class<T> type, ObjectContext context) throws AdaFrameworkException {
		this.type = type;
		this.context = context;
	}

	public String getDataBaseTableName() {
		return type.getSimpleName();
	}

	public void fill() throws AdaFrameworkException {
		fill(null, null, null);
	}

	public void fill(String where, String[] args, String orderBy) throws AdaFrameworkException {
		clear();
		addAll(query(where, args, orderBy));
	}

	public T getElementByID(Long id) throws AdaFrameworkException {
		ArrayList<T> rows = query("ID = " + id, null, null);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private ArrayList<T> query(String where, String[] args, String orderBy) throws AdaFrameworkException {
		ArrayList<T> rows = new ArrayList<T>();
		try {
			Cursor cursor = context.getReadableDatabase().query(getDataBaseTableName(), null, where, args, null, null, orderBy);
			try {
				while (cursor.moveToNext()) {
					T entity = type.getDeclaredConstructor().newInstance();
					entity.setID(cursor.getLong(cursor.getColumnIndexOrThrow("ID")));
					for (Field field : type.getFields()) {
						if (field.getAnnotation(TableField.class) != null) {
							int index = cursor.getColumnIndexOrThrow(ObjectContext.columnName(field));
							if (field.getType() == int.class) {
								field.set(entity, cursor.getInt(index));
							} else {
								field.set(entity, cursor.getString(index));
							}
						}
					}
					entity.setStatus(0);
					rows.add(entity);
				}
			} finally {
				cursor.close();
			}
		} catch (Exception e) {
			throw new AdaFrameworkException(e);
		}
		return rows;
	}

	public void save() throws AdaFrameworkException {
		synchronized (context) {
			SQLiteDatabase db = context.getReadableDatabase();
			db.beginTransaction();
			try {
				for (T entity : this) {
					if (entity.status() == 1) {
						entity.setID(db.insertOrThrow(getDataBaseTableName(), null, values(entity)));
					} else if (entity.status() == 2) {
						db.update(getDataBaseTableName(), values(entity), "ID = " + entity.getID(), null);
					} else if (entity.status() == 3) {
						db.delete(getDataBaseTableName(), "ID = " + entity.getID(), null);
					}
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				throw new AdaFrameworkException(e);
			} finally {
				db.endTransaction();
			}
			for (Iterator<T> it = iterator(); it.hasNext(); ) {
				T entity = it.next();
				if (entity.status() == 3) {
					it.remove();
				} else {
					entity.setStatus(0);
				}
			}
		}
	}

	private ContentValues values(T entity) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field field : type.getFields()) {
			if (field.getAnnotation(TableField.class) != null) {
				if (field.getType() == int.class) {
					values.put(ObjectContext.columnName(field), field.getInt(entity));
				} else {
					values.put(ObjectContext.columnName(field), (String) field.get(entity));
				}
			}
		}
		return values;
	}
}
