/*
 * Stand-in for the ADA Framework (Mob&Me, com.mobandme.ada), which no registry serves: a small
 * working replacement on android.database.sqlite with only the members the app calls.
 */
package com.mobandme.ada;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mobandme.ada.annotations.TableField;
import com.mobandme.ada.exceptions.AdaFrameworkException;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;

/**
 * The database file: one table per ObjectSet<Entity> field of the subclass (table = entity class
 * name, column ID + one column per @TableField). One database stays open; writes are serialized.
 */
public class ObjectContext {

	private final Context context;
	private final String fileName;
	private final SQLiteOpenHelper helper;

	public ObjectContext(Context context, String dbFileName, int version) {
		this.context = context;
		this.fileName = dbFileName;
		this.helper = new SQLiteOpenHelper(context, dbFileName, null, version) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				createTables(db);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				createTables(db);
			}
		};
	}

	private void createTables(SQLiteDatabase db) {
		for (Field field : getClass().getFields()) {
			if (ObjectSet.class.equals(field.getType())) {
				Class<?> type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
				StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + type.getSimpleName()
						+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT");
				for (Field column : type.getFields()) {
					TableField tableField = column.getAnnotation(TableField.class);
					if (tableField != null) {
						sql.append(", ").append(columnName(column)).append(tableField.datatype() == 2 ? " INTEGER" : " TEXT");
						if (tableField.required()) {
							sql.append(" NOT NULL");
						}
					}
				}
				db.execSQL(sql.append(")").toString());
			}
		}
	}

	static String columnName(Field field) {
		String name = field.getAnnotation(TableField.class).name();
		return name.length() > 0 ? name : field.getName();
	}

	protected SQLiteDatabase getReadableDatabase() {
		return helper.getWritableDatabase();
	}

	// used by q.Truncate
	public synchronized void truncate(Class<? extends Entity> type) throws AdaFrameworkException {
		try {
			getReadableDatabase().delete(type.getSimpleName(), null, null);
		} catch (RuntimeException e) {
			throw new AdaFrameworkException(e);
		}
	}

	public synchronized Boolean deleteDatabase() {
		helper.close();
		return context.deleteDatabase(fileName);
	}
}
