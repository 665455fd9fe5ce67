/*
 * Fetches one ticket for the current user and hands the JSON to TicketDbManager. A request that
 * returns no body is retried after a 50-second pause until one arrives. If either the stored
 * status or the fetched status is confirmed, it clears the has_ongoing_ticket and has_tickets
 * cache flags, which ChattingWorker reads right after this task to decide whether to connect.
 */
package com.teldevo.support.service.task;

import android.content.Context;

import com.teldevo.support.Support;
import com.teldevo.support.database.TicketDbManager;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.net.Request;

import org.json.JSONObject;

public class GetTicketTask extends Completable<Void> {

    private static final String ENDPOINT = "/api/tickets";

    private final String ticketId;

    private final TicketDbManager manager;

    public GetTicketTask(String ticketId, Context context) {
        this.ticketId = ticketId;
        this.manager = new TicketDbManager(context);
    }

    @Override
    public Void execute() throws Exception {
        JSONObject ticketJSON = null;
        while (true) {
            // isNewInfo picks which id identifies the user, and it is read again on each attempt,
            // so a change between retries is used.
            String user_id = Support.isNewInfo ? Support.appUid : Support.userId;
            String postUrl = ENDPOINT + "/" + ticketId + "?" + "user_id=" + user_id;
            ticketJSON = Request.getInstance().get(postUrl, null);
            if (null != ticketJSON) {
                break;
            }
            synchronized (this) {
                try {
                    // A null response means the request failed, so the thread waits up to 50 s on
                    // this task's monitor before the next try; an interrupt only prints and
                    // retries.
                    wait(50000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        manager.updateEvents(ticketJSON);
        if ("confirmed".equals(manager.getCurrentStatus(ticketId))
                || "confirmed".equals(ticketJSON.optString("status"))) {
            Cache cache = Cache.getInstance();
            cache.putBoolean("has_ongoing_ticket", false);
            cache.putBoolean("has_tickets", false);
        }
        return null;
    }

}
