/*
 * A Message for change_status events. Its getTicketStatus reads the event's status field instead
 * of returning the base class's null.
 */
package com.teldevo.support.bean.message;

import org.json.JSONObject;

/**
 * A change_status event; its "status" is the ticket's new status ("closed", "confirmed", ...).
 */
public class ChangeStatusMessage extends Message {

    public ChangeStatusMessage(long id, int status, JSONObject json) {
        super(id, status, json);
    }

    @Override
    public String getTicketStatus() {
        // optString gives an empty string, not null, when status is absent.
        return getJson().optString("status");
    }
}
