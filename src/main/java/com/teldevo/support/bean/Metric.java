/*
 * Pairs a metrics-table row id with that metric's JSON text, as one entry waiting in the queue.
 */
package com.teldevo.support.bean;

/**
 * One queued row of the metrics table.
 */
public class Metric {

    private final long id;
    private final String metricJson;

    public Metric(long id, String metricJson) {
        this.id = id;
        this.metricJson = metricJson;
    }

    public long getId() {
        return id;
    }

    public String getMetricJson() {
        return metricJson;
    }
}
