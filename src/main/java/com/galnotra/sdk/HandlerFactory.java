/*
 * Maps integer type keys to newly built protocol handlers for the KeyedCache base class, through
 * the create override. Each key from 0 to 10 has its own handler class, except TYPE_NO_HANDLER.
 * For that key and any value outside the switch, create returns null.
 */
package com.galnotra.sdk;

public class HandlerFactory extends KeyedCache {
    public static final int TYPE_LOGIN = 0;
    public static final int TYPE_REGISTER = 1;
    public static final int TYPE_BIND = 2;
    public static final int TYPE_PLAYER_RECORD = 3;
    public static final int TYPE_PAYMENT = 4;
    public static final int TYPE_ASSOCIATE = 5;
    public static final int TYPE_PLAYER_CODE = 6;
    // no handler is created for this key
    public static final int TYPE_NO_HANDLER = 7;
    public static final int TYPE_IDENTITY = 8;
    public static final int TYPE_ALIPAY = 9;
    public static final int TYPE_USER_INFO = 10;

    @Override
    protected Object create(int key) {
        return createHandler(key);
    }

    /**
     * Each call builds a new instance; no handler is reused here.
     */
    protected BaseProtoHandler createHandler(int key) {
        BaseProtoHandler h = null;
        switch (key) {
            case TYPE_LOGIN:
                h = new LoginHandler();
                break;
            case TYPE_REGISTER:
                h = new RegisterHandler();
                break;
            case TYPE_BIND:
                h = new BindHandler();
                break;
            case TYPE_PLAYER_RECORD:
                h = new PlayerRecordApi();
                break;
            case TYPE_PAYMENT:
                h = new PaymentHandler();
                break;
            case TYPE_ASSOCIATE:
                h = new AssociateHandler();
                break;
            case TYPE_PLAYER_CODE:
                h = new PlayerCodeApi();
                break;
            case TYPE_IDENTITY:
                h = new IdentityHandler();
                break;
            case TYPE_ALIPAY:
                h = new AlipayApi();
                break;
            case TYPE_USER_INFO:
                h = new UserInfoApi();
                break;
            // TYPE_NO_HANDLER (7) and unknown keys fall through here and return null.
            default:
                break;
        }
        return h;
    }
}
