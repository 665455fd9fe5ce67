package com.teldevo.support.service.task;

public class SendMetricsTask extends Completable<Void> {

    private static final String ENDPOINT = "/api/metrics";

    /**
     * Sends nothing; it always completes with null.
     */
    @Override
    public Void execute() throws Exception {
        return null;
    }
}
