/*
 * Turns an event's row id, status and JSON into a Message. It picks ChangeStatusMessage for
 * change_status events and the plain Message for every other type.
 */
package com.teldevo.support.bean.message;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the Message subclass for an event's type.
 */
public class MessageFactory {

    private MessageFactory() {
    }

    public static Message createMessage(long id, int status, JSONObject json) throws JSONException {
        // getString throws JSONException when type is missing, so this overload hands such JSON
        // back to the caller as an exception.
        if ("change_status".equals(json.getString("type"))) {
            return new ChangeStatusMessage(id, status, json);
        }
        return new Message(id, status, json);
    }

    /**
     * Reads the _id, json and status columns of an events row; null when its JSON doesn't parse.
     */
    public static Message createMessage(Cursor cursor) {
        try {
            return createMessage(cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getInt(cursor.getColumnIndex("status")),
                    new JSONObject(cursor.getString(cursor.getColumnIndex("json"))));
        } catch (JSONException e) {
            // Callers of the Cursor overload get null for a bad row and must be ready for it.
            e.printStackTrace();
            return null;
        }
    }
}
