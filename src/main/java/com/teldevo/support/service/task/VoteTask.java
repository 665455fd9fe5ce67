/*
 * Posts an up or down vote for one article, for example id 7 with up true gives
 * /api/articles/7/vote_up, and the response is discarded.
 */
package com.teldevo.support.service.task;

import com.teldevo.support.net.Request;

public class VoteTask extends Completable<Void> {

    private static final String ENDPOINT = "/api/articles/:id";

    private final String id;
    private final boolean up;

    public VoteTask(String id, boolean up) {
        this.id = id;
        this.up = up;
    }

    @Override
    public Void execute() throws Exception {
        String url = ENDPOINT.replaceAll(":id", id);
        url = url + "/" + (up ? "vote_up" : "vote_down");
        Request.getInstance().post(url, null);
        return null;
    }
}
