/*
 * Holds a signed-in account: uid, token and login type are fixed at construction, while name,
 * safety flag and device limit are set afterwards. Bindings live in the public userInfo, which the
 * second constructor seeds from the login type.
 */
package com.galnotra.sdk.base.model;

import com.galnotra.sdk.common.constant.LoginType;

import java.io.Serializable;
import java.util.Map;

/**
 * The signed-in user: app uid and token from the SDK server, the way they signed in, and their bindings in
 * userInfo.
 */
public class User implements Serializable {
    private final long appUid;
    private final String appToken;
    private final LoginType loginType;
    private String name;
    /**
     * Starts true, so a User stays marked safe until setSafe(false) is called.
     */
    private boolean safe = true;
    /**
     * 0 until setLimitDeviceCount is called.
     */
    private int limitDeviceCount;
    /**
     * Created with the User and never replaced, though its contents can change through its own
     * methods.
     */
    public final UserInfo userInfo = new UserInfo();

    public User(long appUid, String appToken, LoginType loginType) {
        this.appUid = appUid;
        this.appToken = appToken;
        this.loginType = loginType;
    }

    /** bindInfo (e.g. "bound_id") is kept as the login type's binding in userInfo. */
    public User(long appUid, String appToken, LoginType loginType, Map<String, String> bindInfo) {
        this(appUid, appToken, loginType);
        // With a null login type, bindInfo is ignored.
        if (loginType != null) {
            userInfo.addBoundLoginType(loginType, bindInfo);
        }
    }

    public long getAppUid() {
        return appUid;
    }

    public String getAppToken() {
        return appToken;
    }

    /** The app uid and token under the names the web bridge uses; the uuid is the uid as text. */
    public long getUid() {
        return appUid;
    }

    public String getToken() {
        return appToken;
    }

    public String getUuid() {
        // For example, appUid 1024 gives "1024".
        return String.valueOf(appUid);
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSafe() {
        return safe;
    }

    public void setSafe(boolean safe) {
        this.safe = safe;
    }

    public int getLimitDeviceCount() {
        return limitDeviceCount;
    }

    public void setLimitDeviceCount(int limitDeviceCount) {
        this.limitDeviceCount = limitDeviceCount;
    }

    @Override
    public String toString() {
        // appToken is left out of this text, unlike the other fields.
        return "User{appUid=" + appUid + ", loginType=" + loginType + ", name='" + name + '\''
                + ", safe=" + safe + ", limitDeviceCount=" + limitDeviceCount + ", userInfo=" + userInfo + '}';
    }
}
