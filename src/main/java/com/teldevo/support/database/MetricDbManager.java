/*
 * Queues metric JSON objects as rows in the metrics table. init must run once before getInstance,
 * which otherwise returns null; the stored context is used to reach the shared open helper.
 * getAllMetrics returns rows oldest first, and invalid(id) deletes every row up to that id.
 * Passing the last id read therefore removes exactly the rows read, while rows added later have
 * larger ids and stay.
 */
package com.teldevo.support.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teldevo.support.bean.Metric;
import com.teldevo.support.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricDbManager {
	private final static String PROJECTIONS[] = { SupportDatabase.Metric._ID,
			SupportDatabase.Metric.METRIC };
	private static Context context;
	private static MetricDbManager instance;

	public static void init(Context context) {
		MetricDbManager.context = context;
		// Each call replaces the instance; the manager holds no per-instance state, so earlier
		// references keep working.
		instance = new MetricDbManager();
	}

	public static MetricDbManager getInstance() {
		return instance;
	}

	private MetricDbManager() {
	}

	public void putMetric(JSONObject metric) {
		SupportDbOpenHelper helper = SupportDbOpenHelper.getInstance(context);
		try {
			// ensure time is here
			metric.put("at", CommonUtils.getISO8601(new Date()));
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(SupportDatabase.Metric.METRIC, metric.toString());
			db.insert(SupportDatabase.Metric.TABLE_NAME, null, values);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<Metric> getAllMetrics() {
		SupportDbOpenHelper helper = SupportDbOpenHelper.getInstance(context);
		Cursor cursor = helper.getReadableDatabase().query(
				SupportDatabase.Metric.TABLE_NAME, PROJECTIONS, null, null,
				null, null, SupportDatabase.Metric._ID + " ASC");
		List<Metric> metrics = new ArrayList<Metric>();
		while (cursor.moveToNext())
			metrics.add(new Metric(cursor.getLong(0), cursor.getString(1)));
		cursor.close();
		return metrics;
	}

	public void invalid(long lastId) {
		SupportDbOpenHelper helper = SupportDbOpenHelper.getInstance(context);
		// Deletes every row with _id <= lastId. AUTOINCREMENT never reuses ids, so rows inserted
		// after the read survive.
		helper.getWritableDatabase().delete(SupportDatabase.Metric.TABLE_NAME,
				SupportDatabase.Metric._ID + " <= " + lastId, null);
	}
}
