/*
 * Stores settings as key/value text rows in the _meta table, with typed wrappers that encode
 * booleans as "t"/"f" and ints as decimal text. A write replaces any existing row for its key, and
 * a null string value deletes the key.
 */
package com.teldevo.support.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class MetaDbManager {
	private final static String TAG = "MetaDbManager";
	private SupportDbOpenHelper helper;

	public MetaDbManager(Context context) {
		helper = SupportDbOpenHelper.getInstance(context);
	}

	public boolean putString(String k, String v) {
		return put(k, v);
	}

	public boolean putBoolean(String k, boolean v) {
		return put(k, v ? "t" : "f");
	}

	public boolean putInt(String k, int v) {
		return put(k, "" + v);
	}

	private boolean put(String k, String v) {
		// An empty or null key is refused with false rather than stored.
		if (TextUtils.isEmpty(k))
			return false;
		if (v == null)
			return delete(k);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(SupportDatabase.Meta.K, k);
		values.put(SupportDatabase.Meta.V, v);
		// key is the primary key, so CONFLICT_REPLACE overwrites an earlier value; false is
		// returned only when the insert yields -1.
		return db.insertWithOnConflict(SupportDatabase.Meta.TABLE_NAME, null,
				values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
	}

	public String getString(String k) {
		return get(k);
	}

	public int getInt(String k) {
		String v = get(k);
		// -1 stands for both a missing key and a stored -1. A value that is not an int, e.g. one
		// written with putString, makes parseInt throw NumberFormatException.
		return v == null ? -1 : Integer.parseInt(v);
	}

	public boolean getBoolean(String k) {
		// Only "t" counts as true; a missing key or any other text gives false. get runs twice, so
		// this costs two queries.
		return get(k) != null && get(k).equals("t");
	}

	private String get(String k) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(SupportDatabase.Meta.TABLE_NAME,
				new String[] { SupportDatabase.Meta.V },
				SupportDatabase.Meta.K + "= ?", new String[] { k }, null, null,
				null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public boolean contains(String k) {
		return get(k) != null;
	}

	/**
	 * Returns true whether or not a row was removed.
	 */
	public boolean delete(String k) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(SupportDatabase.Meta.TABLE_NAME, SupportDatabase.Meta.K
				+ " = ?", new String[] { k });
		return true;
	}
}
