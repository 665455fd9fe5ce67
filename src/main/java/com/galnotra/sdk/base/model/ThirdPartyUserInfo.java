/*
 * Mutable bean filled through setters with no validation, so every string stays null and gender
 * stays 0 until it is set.
 */
package com.galnotra.sdk.base.model;

import java.io.Serializable;

/**
 * A third-party (Facebook) profile: open id and token, name, avatar, e-mail and gender (0 unknown, 1 female,
 * 2 male).
 */
public class ThirdPartyUserInfo implements Serializable {
    /**
     * Paired with accessToken, but the two are set independently and nothing keeps them in step.
     */
    private String openId;
    private String accessToken;
    private String name;
    /**
     * Stored as given; no URL form is checked.
     */
    private String avatarUrl;
    private String email;
    /**
     * Any int is accepted, and the codes in the class comment are not enforced here.
     */
    private int gender;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }
}
