/*
 * Uploads all stored metrics in one POST as a "metrics" array, each metric's stored JSON string
 * parsed back into an object; an empty store sends nothing.
 */
package com.teldevo.support.service.task;

import com.teldevo.support.bean.Metric;
import com.teldevo.support.database.MetricDbManager;
import com.teldevo.support.net.Request;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendMetricsTask extends Completable<Void> {

    private static final String ENDPOINT = "/api/metrics";

    /**
     * Sends the queued metrics; they leave the queue only once the server has answered.
     */
    @Override
    public Void execute() throws Exception {
        final MetricDbManager manager = MetricDbManager.getInstance();
        final List<Metric> metrics = manager.getAllMetrics();
        if (metrics.isEmpty()) return null;
        final JSONArray array = new JSONArray();
        for (Metric metric : metrics)
            array.put(new JSONObject(metric.getMetricJson()));
        if (Request.getInstance().post(ENDPOINT, new JSONObject().put("metrics", array)) != null)
            manager.invalid(metrics.get(metrics.size() - 1).getId());
        return null;
    }
}
