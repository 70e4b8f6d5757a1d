// A stand-in for the common part of the phone's content providers (contacts, call log, SMS, media):
// an in-memory SQLite database behind each URI, honoring projection, selection, args and sortOrder.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public abstract class StandinProvider extends ContentProvider {
	protected SQLiteDatabase db;

	/** The statements that build the tables and views. */
	protected abstract String[] schema();

	/** The table (write) or table/view (read) behind a URI path without its trailing id; null if none. */
	protected abstract String table(String path, boolean write);

	/** An extra {column, value} the path restricts rows to (and sets on insert); null if none. */
	protected String[] scope(String path) {
		return null;
	}

	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String sql : schema()) {
			db.execSQL(sql);
		}
		return true;
	}

	/** [0] the URI's path without a trailing numeric id, [1] that id or null. */
	private static String[] split(Uri uri) {
		List<String> s = uri.getPathSegments();
		int n = s.size();
		String id = n > 0 && TextUtils.isDigitsOnly(s.get(n - 1)) ? s.get(n - 1) : null;
		return new String[] { TextUtils.join("/", id == null ? s : s.subList(0, n - 1)), id };
	}

	/** [0] table, [1] selection, then the selection args. */
	private String[] resolve(Uri uri, boolean write, String selection, String[] selectionArgs) {
		String path = split(uri)[0];
		String id = split(uri)[1];
		String table = table(path, write);
		if (table == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String[] scope = scope(path);
		String where = "1";
		String[] extra = new String[0];
		if (scope != null) {
			where += " AND " + scope[0] + "=?";
			extra = new String[] { scope[1] };
		}
		if (id != null) {
			where += " AND _id=?";
			extra = concat(extra, new String[] { id });
		}
		if (!TextUtils.isEmpty(selection)) {
			where += " AND (" + selection + ")";
		}
		return concat(new String[] { table, where }, concat(extra, selectionArgs));
	}

	private static String[] concat(String[] a, String[] b) {
		if (b == null) {
			return a;
		}
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static String[] args(String[] r) {
		String[] a = new String[r.length - 2];
		System.arraycopy(r, 2, a, 0, a.length);
		return a;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] r = resolve(uri, false, selection, selectionArgs);
		return db.query(r[0], projection, r[1], args(r), null, null, sortOrder);
	}

	public Uri insert(Uri uri, ContentValues values) {
		String[] r = resolve(uri, true, null, null);
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		String[] scope = scope(split(uri)[0]);
		if (scope != null && !v.containsKey(scope[0])) {
			v.put(scope[0], scope[1]);
		}
		long id = db.insert(r[0], "_id", v);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String[] r = resolve(uri, true, selection, selectionArgs);
		return db.update(r[0], values, r[1], args(r));
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String[] r = resolve(uri, true, selection, selectionArgs);
		return db.delete(r[0], r[1], args(r));
	}

	public String getType(Uri uri) {
		return null;
	}
}
