// A small stand-in for the ActiveAndroid-style ORM the app was written against:
// opens the local SQLite database ("backup.db") that Model and query.Select work on.
package com.external.activeandroid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
	private static SQLiteDatabase sDatabase;
	/** Tables already created in the open database. */
	private static final Set<String> sTables = new HashSet<String>();

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "backup.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		if (sDatabase != null) {
			sDatabase.close();
		}
		sDatabase = helper.getWritableDatabase();
		sTables.clear();
	}

	/** The open database, with the table of the given model class created on first use. */
	static synchronized SQLiteDatabase database(Class<? extends Model> type) {
		String table = Model.tableName(type);
		if (!sTables.contains(table)) {
			sDatabase.execSQL(Model.createSql(type));
			sTables.add(table);
		}
		return sDatabase;
	}

	/** Internal, for query.Select: the matching rows of the model's table as filled instances. */
	public static <T extends Model> List<T> select(Class<T> type, String where, String[] args, String orderBy) {
		Cursor cursor = database(type).query(Model.tableName(type), null, where, args, null, null, orderBy);
		List<T> list = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				list.add(Model.load(type, cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
