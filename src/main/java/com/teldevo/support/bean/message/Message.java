/*
 * Wraps one chat event's JSON together with its row id and status, and reads the common fields out
 * of the JSON each time they are asked for. The id and the JSON reference are fixed, while status
 * can be changed with setStatus. Subclasses built by MessageFactory override getTicketStatus for
 * the event types that carry one.
 */
package com.teldevo.support.bean.message;

import com.teldevo.support.utils.CommonUtils;

import java.text.DateFormat;
import java.text.ParseException;

import org.json.JSONObject;

/**
 * One chat event of a ticket: its local row id, its status (SupportDatabase.Event.STATUS_*) and
 * the event JSON as the server or the kit wrote it.
 */
public class Message {

    /**
     * LOCAL events are the user's own; REMOTE ones carry the staff_id of the agent who sent them.
     */
    public enum Direction {
        LOCAL, REMOTE
    }

    private final long id;
    private int status;
    private final JSONObject json;

    public Message(long id, int status, JSONObject json) {
        this.id = id;
        this.status = status;
        this.json = json;
    }

    public long getId() {
        return id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * optString returns an empty string for a missing type, so getType never returns null, and
     * such an event is not displayable.
     */
    public String getType() {
        return json.optString("type");
    }

    public String getTicketStatus() {
        return null;
    }

    public Direction getDirection() {
        // Only the presence of staff_id decides the side; its value is never read.
        return json.has("staff_id") ? Direction.REMOTE : Direction.LOCAL;
    }

    public boolean isDisplayable() {
        return "message".equals(getType()) || "attachment".equals(getType());
    }

    public String getText() {
        return json.optString("text");
    }

    public String getSubType() {
        return json.optString("sub_type");
    }

    public String getUrl() {
        return json.optString("url");
    }

    /**
     * The event time in the device's locale and time zone, or the raw value if it doesn't parse.
     */
    public String getTimestamp() {
        String timestamp = json.optString("timestamp");
        try {
            // A missing timestamp becomes an empty string, which parseISO8601 rejects, so the
            // empty string is returned. A value without the .SSS milliseconds part is also
            // returned raw.
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(CommonUtils.parseISO8601(timestamp));
        } catch (ParseException e) {
            return timestamp;
        }
    }

    public boolean isSending() {
        return status == 0;
    }

    public boolean isSendingFailed() {
        return status == 4;
    }
}
