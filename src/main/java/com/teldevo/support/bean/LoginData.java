/*
 * Carries a user id, name, email and free-form JSON properties, all changeable through setters. As
 * a Parcelable it writes the JSON object as its text and parses it back on read. copy makes an
 * independent snapshot by the same text round trip, so nested objects and arrays are not shared
 * with the original.
 */
package com.teldevo.support.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's identity and properties sent with the device login.
 */
public class LoginData implements Parcelable {

    private String userId;
    private String name;
    private String email;
    private JSONObject properties;

    public LoginData(String userId, String name, String email, JSONObject properties) {
        this.userId = userId;
        this.name = name;
        this.email = email;
        this.properties = properties;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    /**
     * A snapshot that later setters on this object don't change, properties included.
     */
    public LoginData copy() {
        return new LoginData(userId, name, email, copyOf(properties));
    }

    /**
     * Null stays null. If the text can't be parsed back, the copy gets null properties instead of
     * failing.
     */
    private static JSONObject copyOf(JSONObject json) {
        if (json == null) return null;
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(email);
        // The JSON goes as one string, or null when there are no properties. The four writes must
        // stay in the same order as the four reads in createFromParcel.
        dest.writeString(properties != null ? properties.toString() : null);
    }

    public static final Creator<LoginData> CREATOR = new Creator<LoginData>() {
        @Override
        public LoginData createFromParcel(Parcel in) {
            String userId = in.readString();
            String name = in.readString();
            String email = in.readString();
            // A null string means the sender had no properties, so json stays null.
            String properties = in.readString();
            JSONObject json = null;
            try {
                json = properties != null ? new JSONObject(properties) : null;
            } catch (JSONException e) {
                // Unparseable properties are logged and dropped, and the rest of the user data
                // still comes back.
                e.printStackTrace();
            }
            return new LoginData(userId, name, email, json);
        }

        @Override
        public LoginData[] newArray(int size) {
            return new LoginData[size];
        }
    };
}
