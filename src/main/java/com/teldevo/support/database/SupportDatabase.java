/*
 * Holds the table and column names the database managers use in their queries. The schema is
 * written as literal SQL in SupportDbOpenHelper, so each constant must match the names there.
 */
package com.teldevo.support.database;

import android.provider.BaseColumns;

public class SupportDatabase {
	private SupportDatabase() {}

	/**
	 * meta data
	 */
	public abstract class Meta implements BaseColumns {
		/**
		 * The _meta table has only key and val columns; the _ID inherited from BaseColumns has no
		 * column there.
		 */
		public static final String TABLE_NAME = "_meta";
		public static final String K = "key";
		public static final String V = "val";
	}

	public abstract class Event implements BaseColumns {
		/**
		 * Each group inherits _ID ("_id") from BaseColumns, which the events, categories, articles
		 * and metrics tables do define.
		 */
		public static final String TABLE_NAME = "events";

		public static final String JSON = "json";
		public static final String TYPE = "type";
		public static final String TIMESTAMP = "timestamp";
		public static final String TICKET_ID = "ticket_id";
		public static final String STATUS = "status";
		public static final String ATTACHMENT_ID = "attachment_id";
		public static final String LOCALIMAGEDATA = "local_image_data";

		/**
		 * Values of the status column. The table defaults to 0, so a row inserted without a status
		 * counts as STATUS_SENDING.
		 */
		public static final int STATUS_SENDING = 0;
		public static final int STATUS_SENT = 1;
		public static final int STATUS_RECEIVED = 2;
		public static final int STATUS_READ = 3;
		public static final int STATUS_SEND_FAIL = 4;
	}

	/**
	 * FAQ category dictionary
	 */
	public abstract class Category implements BaseColumns {
		/**
		 * Ids are not unique here: there is one row per category id and locale.
		 */
		public static final String TABLE_NAME = "categories";

		public static final String NAME = "name";
		public static final String LOCALE = "locale";
	}

	/**
	 * FAQ article dictionary
	 */
	public abstract class Article implements BaseColumns {
		public static final String TABLE_NAME = "articles";

		/** 所属分类 ID */
		public static final String CATEGORY_ID = "category_id";
		public static final String TITLE = "title";
		public static final String LOCALE = "locale";
		/** FAQ关键词 */
		public static final String KEYWORDS = "keywords";
		/**
		 * content holds the HTML body, and striped_content the same text with tags removed, used
		 * for searching.
		 */
		public static final String CONTENT = "content";
		public static final String STRIPED_CONTENT = "striped_content";
		/** 更新时间 */
		public static final String UPDATED_AT = "updated_at";
	}

	public abstract class Metric implements BaseColumns {
		/**
		 * Each row's metric column is one JSON object stored as text.
		 */
		public static final String TABLE_NAME = "metrics";

		public static final String METRIC = "metric";
	}
}
