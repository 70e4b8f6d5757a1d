// A small stand-in for the ActiveAndroid-style ORM the app was written against:
// new Select().from(Class).where(clause, args...).orderBy(order).execute() reads rows back as instances.
package com.external.activeandroid.query;

import java.util.List;

import com.external.activeandroid.ActiveAndroid;
import com.external.activeandroid.Model;

public final class Select {
	private Class<? extends Model> mType;
	private String mWhere;
	private String[] mArgs;
	private String mOrderBy;

	public Select from(Class<? extends Model> type) {
		mType = type;
		return this;
	}

	/** The clause takes its values as ? args. */
	public Select where(String clause, Object... args) {
		mWhere = clause;
		mArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			mArgs[i] = String.valueOf(args[i]);
		}
		return this;
	}

	public Select orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute() {
		return ActiveAndroid.select((Class<T>) mType, mWhere, mArgs, mOrderBy);
	}
}
