// A small stand-in for the ActiveAndroid-style ORM the app was written against:
// base class of stored objects; each row has an autoincrement "Id" column that the instance remembers.
package com.external.activeandroid;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.external.activeandroid.annotation.Column;
import com.external.activeandroid.annotation.Table;

public abstract class Model {
	private Long mId;

	/** Inserts the row, or replaces it (same Id, or same value in a unique column). */
	public void save() {
		ContentValues values = new ContentValues();
		try {
			for (Field field : columns(getClass())) {
				String name = field.getAnnotation(Column.class).name();
				Object value = field.get(this);
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof Model) {
					((Model) value).save();
					values.put(name, ((Model) value).mId);
				} else if (value instanceof Boolean) {
					values.put(name, ((Boolean) value).booleanValue() ? 1 : 0);
				} else if (value instanceof Integer) {
					values.put(name, (Integer) value);
				} else if (value instanceof Long) {
					values.put(name, (Long) value);
				} else if (value instanceof Double) {
					values.put(name, (Double) value);
				} else if (value instanceof Float) {
					values.put(name, (Float) value);
				} else {
					values.put(name, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		if (mId != null) {
			values.put("Id", mId);
		}
		mId = ActiveAndroid.database(getClass()).insertWithOnConflict(tableName(getClass()), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void delete() {
		ActiveAndroid.database(getClass()).delete(tableName(getClass()), "Id = ?", new String[] { String.valueOf(mId) });
		mId = null;
	}

	static String tableName(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		return table != null ? table.name() : type.getSimpleName();
	}

	static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Column.class)) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	static String createSql(Class<?> type) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(type))
				.append("\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : columns(type)) {
			Column column = field.getAnnotation(Column.class);
			Class<?> t = field.getType();
			sql.append(", \"").append(column.name()).append("\"");
			if (t == String.class) {
				sql.append(" TEXT");
			} else if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
				sql.append(" REAL");
			} else {
				sql.append(" INTEGER");
			}
			if (column.unique()) {
				sql.append(" UNIQUE ON CONFLICT REPLACE");
			}
		}
		return sql.append(")").toString();
	}

	/** A new instance filled from the cursor's current row; a Model field loads the referenced row. */
	static <T extends Model> T load(Class<T> type, Cursor cursor) {
		try {
			Constructor<T> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			T model = constructor.newInstance();
			((Model) model).mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
			for (Field field : columns(type)) {
				int i = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
				if (i < 0 || cursor.isNull(i)) {
					continue;
				}
				Class<?> t = field.getType();
				if (t == String.class) {
					field.set(model, cursor.getString(i));
				} else if (t == int.class || t == Integer.class) {
					field.set(model, cursor.getInt(i));
				} else if (t == long.class || t == Long.class) {
					field.set(model, cursor.getLong(i));
				} else if (t == boolean.class || t == Boolean.class) {
					field.set(model, cursor.getInt(i) != 0);
				} else if (t == double.class || t == Double.class) {
					field.set(model, cursor.getDouble(i));
				} else if (t == float.class || t == Float.class) {
					field.set(model, cursor.getFloat(i));
				} else if (Model.class.isAssignableFrom(t)) {
					List<? extends Model> rows = ActiveAndroid.select(t.asSubclass(Model.class), "Id = ?",
							new String[] { cursor.getString(i) }, null);
					field.set(model, rows.isEmpty() ? null : rows.get(0));
				}
			}
			return model;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
