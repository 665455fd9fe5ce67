/*
 * Immutable, serializable record that ties an SDK uid and login type to a provider's open id and
 * access token. All fields are set once in the constructor.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.constant.LoginType;

import java.io.Serializable;

/**
 * A third-party account linked to an SDK account: the provider's open id and access token.
 */
public class ThirdPartyLoginInfo implements Serializable {
    /**
     * Fixed serialization version. Changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final long uid;
    private final LoginType loginType;
    private final String openId;
    private final String accessToken;

    public ThirdPartyLoginInfo(long uid, LoginType loginType, String openId, String accessToken) {
        this.uid = uid;
        this.loginType = loginType;
        this.openId = openId;
        this.accessToken = accessToken;
    }

    public long getUid() {
        return uid;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Returns the same value as getAccessToken; both getters hand back the one stored token.
     */
    public String getToken() {
        return accessToken;
    }
}
