/*
 * Opens the single SQLite file shared by all managers through one process-wide instance. onCreate
 * builds the full version 4 schema at once, while onUpgrade brings older files forward step by
 * step.
 */
package com.teldevo.support.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SupportDbOpenHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "__dk_support.db";
	public static final int DATABASE_VERSION = 4;

	private static SupportDbOpenHelper instance;

	public synchronized static SupportDbOpenHelper getInstance(
			Context context/* may be activity */) {
		// Keeping only the application context avoids holding an Activity, and synchronized makes
		// concurrent first calls create a single instance.
		if (instance == null)
			instance = new SupportDbOpenHelper(context.getApplicationContext());
		return instance;
	}

	private SupportDbOpenHelper(Context applicationContext) {
		super(applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every statement uses IF NOT EXISTS, so running it on a file that already has the tables
		// does not fail.
		db.execSQL("CREATE TABLE IF NOT EXISTS _meta (key TEXT PRIMARY KEY, val TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp TEXT NOT NULL, type TEXT NOT NULL, ticket_id TEXT NOT NULL, status INTEGER DEFAULT 0, attachment_id TEXT, local_image_data BLOB, json TEXT NOT NULL)");
		// categories has no primary key, which allows one row per id and locale.
		db.execSQL("CREATE TABLE IF NOT EXISTS categories (_id TEXT NOT NULL, locale TEXT NOT NULL, name TEXT NOT NULL)");
		db.execSQL("CREATE TABLE IF NOT EXISTS articles (_id TEXT PRIMARY KEY, category_id TEXT NOT NULL, title TEXT NOT NULL, locale TEXT NOT NULL, keywords TEXT NOT NULL, content TEXT NOT NULL, striped_content TEXT, updated_at TEXT NOT NULL)");
		db.execSQL("CREATE TABLE IF NOT EXISTS metrics (_id INTEGER PRIMARY KEY AUTOINCREMENT, metric TEXT NOT NULL)");
		db.execSQL("CREATE INDEX IF NOT EXISTS events_timestamp ON events (timestamp)");
		db.execSQL("CREATE INDEX IF NOT EXISTS articles_category_id ON articles (category_id)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The checks are not exclusive: upgrading from 1 runs all three steps in order, and from 3
		// only the last. A new version needs its own check after these and a higher
		// DATABASE_VERSION.
		if (oldVersion <= 1)
			db.execSQL("ALTER TABLE events ADD COLUMN attachment_id TEXT");
		if (oldVersion <= 2)
			db.execSQL("CREATE TABLE IF NOT EXISTS metrics (_id INTEGER PRIMARY KEY AUTOINCREMENT, metric TEXT NOT NULL)");
		if (oldVersion <= 3)
			db.execSQL("ALTER TABLE events ADD COLUMN local_image_data BLOB");
	}
}
