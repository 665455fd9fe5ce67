/*
 * Mutable holder for a signed-in user with a token and a timestamp. Only the user is set at
 * construction, so token stays null and timestamp stays 0 until their setters run.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.base.model.User;

public class SessionInfo {

    private long timestamp;
    private String token;
    private User user;

    public SessionInfo(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
