/*
 * Pairs each login channel with two server numbers, and parseValue maps those numbers back. Two
 * constants share code 1, so only the pair of numbers identifies one channel.
 */
package com.galnotra.sdk.common.constant;

/**
 * Login channels. The login type is the server's binding code (0..11); the auth type tells apart the ways of
 * signing in under one code (-1 where a code has only one).
 */
public enum LoginType {
    TYPE_NONE(-1, -1),
    TYPE_QUICK_LOGIN(0, -1),
    TYPE_LILITH_LOGIN(1, 0),
    TYPE_MOBILE_LOGIN(1, 1),
    TYPE_FACEBOOK_LOGIN(2, -1),
    TYPE_GOOGLE_LOGIN(3, -1),
    TYPE_GOOGLE_PLUS_OR_GAMES_LOGIN(4, -1),
    TYPE_TWITTER_LOGIN(5, -1),
    TYPE_LINE_LOGIN(6, -1),
    TYPE_QQ_LOGIN(7, -1),
    TYPE_WECHAT_LOGIN(8, -1),
    TYPE_AUTO_LOGIN(11, -1);

    private final int loginType;
    private final int authType;

    LoginType(int loginType, int authType) {
        this.loginType = loginType;
        this.authType = authType;
    }

    public int getLoginType() {
        return loginType;
    }

    public int getAuthType() {
        return authType;
    }

    /**
     * The type with this login code and auth type; an auth type that no type of the code has gives the code's
     * first type; an unknown code gives null.
     */
    public static LoginType parseValue(int loginType, int authType) {
        LoginType first = null;
        // Scans in declaration order, so reordering the constants changes which type an unmatched
        // auth type falls back to.
        for (LoginType type : values()) {
            if (type.loginType == loginType) {
                if (type.authType == authType) {
                    return type;
                }
                if (first == null) {
                    first = type;
                }
            }
        }
        // For example, (1, 1) gives TYPE_MOBILE_LOGIN, (1, 7) falls back to TYPE_LILITH_LOGIN, and
        // (9, -1) gives null.
        return first;
    }
}
