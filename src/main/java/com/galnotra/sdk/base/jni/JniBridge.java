package com.galnotra.sdk.base.jni;

import android.app.Activity;
import android.os.Bundle;

import com.galnotra.sdk.CustomerServiceInterface;
import com.galnotra.sdk.FbAppInviteListener;
import com.galnotra.sdk.FbFriendQueryListener;
import com.galnotra.sdk.GoogleAdIdThread;
import com.galnotra.sdk.ItemDetailsQueryListener;
import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SDKObserver;
import com.galnotra.sdk.base.model.FbFriend;
import com.galnotra.sdk.SkuDetails;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.base.model.UserInfo;
import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge between the game's native code and the Java SDK. Native code calls the private static
 * entry points, which forward to the single registered instance's underscore methods. Results go
 * back through the native call methods. A subclass can override the underscore methods and
 * register itself through setInstance.
 */
public class JniBridge implements CustomerServiceInterface.CustomerServiceListener {

    /**
     * Volatile, so an instance registered on one thread is seen by native calls arriving on
     * another thread. Every static entry point reads this field, so it must be set before native
     * code calls any of them.
     */
    private static volatile JniBridge sInstance;

    /**
     * Held weakly so this long-lived bridge does not keep a destroyed activity alive. getActivity
     * may therefore return null once the activity has been collected.
     */
    private WeakReference<Activity> mActivityRef;

    /**
     * Created once per bridge. _start registers it with the SDK so login, bind, pay and other
     * events reach native code.
     */
    private final SDKObserver mObserver = new BridgeObserver(this);

    static {
        // Loads the library that implements the native call methods declared below. It runs once,
        // when the class is first initialised, and must finish before any of those methods is
        // invoked.
        System.loadLibrary("llhsdk");
    }

    /**
     * Set the instance.
     *
     * @param obj New JniBridge object to set.
     */
    public static <T extends JniBridge> void setInstance(T obj) {
        // The last call wins, and no check is made. Registering a subclass here is what makes the
        // static entry points use its overrides.
        JniBridge.sInstance = obj;
    }

    /**
     * Get the instance with the specific cls.
     *
     * @param cls The instance's class type.
     * @return The instance.
     */
    protected static <T extends JniBridge> T getInstance(Class<T> cls) {
        // The cast is unchecked, so a mismatched class is only reported where the caller uses the
        // result. If setInstance has not been called, this returns null and the static entry
        // points fail with a NullPointerException.
        return (T) JniBridge.sInstance;
    }

    /**
     * Get the instance.
     *
     * @return Get default instance.
     */
    private  static JniBridge getInstance() {
        return getInstance(JniBridge.class);
    }

    /**
     * Called when the activity is created.
     *
     * @param activity Activity to be created.
     */
    protected void _onActivityCreated(Activity activity) {
        // A null activity is ignored, so the last non-null activity stays in use.
        if (activity != null) {
            mActivityRef = new WeakReference<Activity>(activity);
        }
    }

    /**
     * Get the specific activity.
     *
     * @return The activity.
     */
    public Activity getActivity() {
        Activity activity = null;
        if (mActivityRef != null) {
            activity = mActivityRef.get();
        }
        return activity;
    }

    /**
     * Called at first.
     */
    public void _start() {
        // Registers the observer and the customer-service listener. Until this runs, SDK events
        // and unread-message counts are not forwarded to native code.
        LilithSDK.getInstance().addSDKObserver(this.mObserver);
        LilithSDK.getInstance().setCustomerServiceListener(this);
    }

    /**
     * Set the specific orientation.
     *
     * @param orientation Orientation is horizontal or vertical
     */
    protected void _setOrientation(int orientation) {
        LilithSDK.getInstance().setOrientation(orientation);
    }

    /**
     * Set language.
     *
     * @param language The preferred language to set
     */
    protected void _setLanguage(String language) {
        // Accepts tags such as "en" or "zh-CN". The part before the first hyphen is the language
        // and the part after it is the country, so "zh-CN" becomes new Locale("zh", "CN"). Any
        // further hyphen parts are dropped. If the input is null, the SDK locale is left
        // unchanged.
        Locale locale = null;
        if (language != null) {
            String[] tmpList = language.split("-");
            String lang = null;
            String country = null;
            if (tmpList != null && tmpList.length > 0) {
                lang = tmpList[0];
                if (tmpList.length > 1) {
                    country = tmpList[1];
                }
            }
            if (lang != null) {
                if (country != null) {
                    locale = new Locale(lang, country);
                } else {
                    locale = new Locale(lang);
                }
            }
        }
        if (locale != null) {
            LilithSDK.getInstance().setLocale(locale);
        }
    }

    /**
     * Show protocol view v2 and wait the result.
     */
    protected void _startProtocolViewV2Confirm() {
        LilithSDK.getInstance().startProtocolViewV2Confirm(getActivity());
    }

    /**
     * Show protocol view v2 without waiting for result and only tell user the result has been accepted.
     */
    protected void _startProtocolViewV2Ok() {
        LilithSDK.getInstance().startProtocolViewV2Ok(getActivity());
    }

    /**
     * Login by default type.
     */
    protected void _login() {
        LilithSDK.getInstance().startLogin(getActivity());
    }

    /**
     * Login by the specific type.
     *
     * @param loginTypeValue Login type.
     * @param authTypeValue Authority type.
     */
    protected void _loginWithType(int loginTypeValue, int authTypeValue) {
        // Both native integers are mapped back to a LoginType. This pair matches the
        // "login_type_value" and "auth_type_value" fields produced by _getLoginType and
        // _getBoundTypes.
        LoginType type = LoginType.parseValue(loginTypeValue, authTypeValue);
        LilithSDK.getInstance().startLogin(getActivity(), type);
    }

    /**
     * Switch account.
     */
    protected void _switchLogin() {
        LilithSDK.getInstance().startSwitchAccount(getActivity());
    }

    /**
     * Bind target account with the specific type.
     *
     * @param loginTypeValue Login type
     * @param authTypeValue Authority type
     */
    protected void _bindWithType(int loginTypeValue, int authTypeValue) {
        LoginType type = LoginType.parseValue(loginTypeValue, authTypeValue);
        LilithSDK.getInstance().bindLogin(getActivity(), type);
    }

    /**
     * Switch or bind account; does nothing by default.
     */
    public void _switchOrBind() {
    }

    /**
     * Logout.
     */
    protected void _logout() {
        // Only clears auto-login. No observer callback is sent to native code.
        LilithSDK.getInstance().clearAutoLogin();
    }

    /**
     * Get the login type.
     *
     * @return Login type and auth type as JSON, or null.
     */
    protected String _getLoginType() {
        // Returns JSON such as {"login_type_value":1,"auth_type_value":0}. It returns null when
        // there is no current user or the user has no login type. If a put fails, whatever fields
        // were already added are still returned.
        String loginType = null;
        User user = LilithSDK.getInstance().queryCurrentUser();
        if (user != null) {
            LoginType type = user.getLoginType();
            if (type != null) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("login_type_value", type.getLoginType());
                    obj.put("auth_type_value", type.getAuthType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loginType = obj.toString();
            }
        }
        return loginType;
    }

    /**
     * Get bound types.
     *
     * @return Array of bound types.
     */
    protected String _getBoundTypes() {
        // Returns a JSON array of objects with the same two fields as _getLoginType. It returns
        // null, not "[]", when there is no user info or the set is null or empty. Null entries are
        // skipped. The array order follows the set's iteration order.
        String types = null;
        UserInfo info = LilithSDK.getInstance().queryCurrentUserInfo();
        if (info != null) {
            Set<LoginType> typeSet = info.getBoundLoginTypes();
            if (typeSet != null && !typeSet.isEmpty()) {
                JSONArray array = new JSONArray();
                for (LoginType type : typeSet) {
                    if (type != null) {
                        JSONObject item = new JSONObject();
                        try {
                            item.put("login_type_value", type.getLoginType());
                            item.put("auth_type_value", type.getAuthType());
                            array.put(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                types = array.toString();
            }
        }
        return types;
    }

    /**
     * Get the uid.
     *
     * @return The user uid.
     */
    protected String _getUserId() {
        String uid = null;
        User user = LilithSDK.getInstance().queryCurrentUser();
        if (user != null) {
            // The numeric app uid is passed to native code as a decimal string. It is null when
            // nobody is logged in.
            uid = String.valueOf(user.getAppUid());
        }
        return uid;
    }

    /**
     * Get the token.
     *
     * @return The user token.
     */
    protected String _getToken() {
        String token = null;
        User user = LilithSDK.getInstance().queryCurrentUser();
        if (user != null) {
            token = user.getAppToken();
        }
        return token;
    }

    /**
     * Check if the user is new.
     *
     * @return return true if the user is a new user.
     */
    protected boolean _isNewUser() {
        // Defaults to false when there is no user info.
        boolean isNew = false;
        UserInfo info = LilithSDK.getInstance().queryCurrentUserInfo();
        if (info != null) {
            isNew = info.isNewReg();
        }
        return isNew;
    }

    /**
     * Visit the specific web url.
     *
     * @param webUrl The web url.
     */
    protected void _visitWeb(String webUrl) {
        // The third argument is passed as null.
        LilithSDK.getInstance().startBrowserActivity(getActivity(), webUrl, null);
    }

    /**
     * Create a bundle for a data set and a tag set.
     *
     * @param data Data.
     * @param tags Tags.
     * @return The bundle.
     */
    private Bundle makeCustomerServiceBundle(String data, String[] tags) {
        // Flattens the top-level fields of a JSON object into a Bundle. Only String, Integer, Long
        // and Double values are copied. Booleans, nested objects, arrays and JSON null are dropped
        // without notice. If the JSON is malformed, the data is skipped but the tags are still
        // added. Tags go under the key "tags", which replaces any "tags" field copied from the
        // JSON.
        Bundle bundle = new Bundle();
        if (data != null) {
            try {
                JSONObject jobj = new JSONObject(data);
                Iterator<String> keys = jobj.keys();
                if (keys != null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object val = jobj.opt(key);
                        if (val instanceof String) {
                            bundle.putString(key, (String) val);
                        } else if (val instanceof Integer) {
                            bundle.putInt(key, (Integer) val);
                        } else if (val instanceof Long) {
                            bundle.putLong(key, (Long) val);
                        } else if (val instanceof Double) {
                            bundle.putDouble(key, (Double) val);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();;
            }
        }
        if (tags != null && tags.length > 0) {
            bundle.putStringArrayList("tags", new ArrayList<>(Arrays.asList(tags)));
        }
        return bundle;
    }

    /**
     * Enter the customer service conversation.
     *
     * @param data Data of the enter parameters.
     * @param tags Tags of the enter parameters.
     */
    protected void _customerServiceConversation(String data, String[] tags) {
        LilithSDK.getInstance().showConversation(getActivity(), makeCustomerServiceBundle(data, tags));
    }

    /**
     * Get the unread msg count.
     *
     * @return The unread msg count.
     */
    protected int _getUnreadMsgCount() {
        return LilithSDK.getInstance().getUnreadMsgCount();
    }

    /**
     * Enter the customer service FAQ.
     *
     * @param data Data of the enter parameters.
     * @param tags Tags fo the enter parameters.
     */
    protected void _customerServiceFAQ(String data, String[] tags) {
        LilithSDK.getInstance().showFAQs(getActivity(), makeCustomerServiceBundle(data, tags));
    }

    /**
     * Call the sdk api to report something.
     *
     * @param category event name
     * @param contentIds content id
     * @param tags custom property set
     */
    protected void _report(String category, String contentIds, String[] tags) {
        LilithSDK.getInstance().report(category, contentIds, tags);
    }

    /**
     * Call the sdk api to report something.
     *
     * @param contentId Product id
     * @param value Accmulated amount
     * @param currency Currency
     */
    protected void _reportWithRevenue(String contentId, double value, String currency) {
        // The event category is always "Purchase" here; the SDK takes the action (contentId) before
        // the currency.
        LilithSDK.getInstance().reportWithRevenue("Purchase", contentId, currency, value);
    }

    /**
     * Call the sdk api to report somethnig.
     *
     * @param category Event name
     * @param contentId Product id
     * @param value Accumulated amount
     * @param currency Currency
     * @param tags Custom property set
     */
    protected void _reportWithRevenueAndName(String category, String contentId, double value, String currency, String[] tags) {
        LilithSDK.getInstance().reportWithRevenue(category, contentId, currency, value, tags);
    }

    /**
     * Call the sdk api to report something.
     *
     * @param category Category
     * @param tags Custom property set
     */
    protected void _reportToLilith(String category, String[] tags) {
        LilithSDK.getInstance().reportToLilith(category, tags);
    }

    /**
     * Call the sdk api to report an error.
     *
     * @param tag Tag
     * @param content Content
     */
    protected void _reportError(String tag, String content) {
        LilithSDK.getInstance().log(tag, content, null);
    }


    /**
     * Pay the specific product id with specific pay type.
     *
     * @param itemId Product id of one sku.
     * @param orderId Order id of recharging order.
     * @param payType Pay type: 0 for in-app, 1 for subscription.
     */
    protected void _pay(String itemId, String orderId, int payType) {
        // Only 0 (in-app) and 1 (subscription) start a payment. Any other value does nothing, and
        // no callback is sent to native code.
        switch (payType) {
            case 0:
                LilithSDK.getInstance().startPay(getActivity(), itemId, orderId);
                break;
            case 1:
                LilithSDK.getInstance().startPaySubscription(getActivity(), itemId, orderId);
                break;
            default:
                break;
        }
    }

    /**
     * Prepare to pay with specific information.
     *
     * @param price Price of sku.
     * @param currency Currency of sku.
     * @param contentId Product id of sku.
     * @param orderId Order id of the recharging order.
     */
    protected void _payWithValue(int price, String currency, String contentId, String orderId) {
        LilithSDK.getInstance().startPay(getActivity(), price, currency, contentId, orderId);
    }

    /**
     * Prepare to pay with specific information.
     *
     * @param price Price of sku
     * @param currency Currency of sku
     * @param contentId Product id of sku
     * @param productName Product name of sku
     * @param orderId Order id of recharging order
     */
    protected void _payWithCurrency(int price, String currency, String contentId, String productName, String orderId) {
        LilithSDK.getInstance().startPay(getActivity(), price, currency, contentId, productName, orderId);
    }

    /**
     * Query item detals.
     *
     * @param idList Array of product id.
     */
    protected void _querySkus(String[] idList) {
        LilithSDK.getInstance().querySkuItemDetails(idList, new ItemDetailsQueryListener() {
            @Override
            public void onQueryItemDetailsFinished(boolean success, Map<String, SkuDetails> map, Map<String, String> map1) {
                // The result is processed only when a non-null id list was passed in.
                if (idList == null) {
                    return;
                }
                // Both arrays stay null when their maps are null or empty, so native code receives
                // null rather than "[]". Successful SKUs and per-id errors are reported together
                // in a single callQuerySkusResult call.
                JSONArray skuArray = null;
                JSONArray errorArray = null;
                if (map != null && !map.isEmpty()) {
                    List<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>(map.values());
                    if (skuDetailsList != null) {
                        skuArray = new JSONArray();
                        for (SkuDetails skuDetails : skuDetailsList) {
                            if (skuDetails != null) {
                                JSONObject skuObj = new JSONObject();
                                String productId = skuDetails.getProductId();
                                try {
                                    skuObj.put("productId", productId);
                                    skuObj.put("type", skuDetails.getType());
                                    skuObj.put("price", skuDetails.getPrice());
                                    skuObj.put("priceAmountMicros", skuDetails.getPriceAmountMicros());
                                    skuObj.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
                                    skuObj.put("title", skuDetails.getTitle());
                                    skuObj.put("description", skuDetails.getDescription());
                                } catch (JSONException e) {
                                    e.printStackTrace();;
                                }
                                // A SKU without a productId is left out even though its other
                                // fields were filled in. priceAmountMicros is the price times one
                                // million, so 0.99 is sent as 990000.
                                if (productId != null) {
                                    skuArray.put(skuObj);
                                }
                            }
                        }
                    }
                }
                if (map1 != null && !map1.isEmpty()) {
                    Set<String> keySet = map1.keySet();
                    if (keySet != null) {
                        errorArray = new JSONArray();
                        for (String key : keySet) {
                            if (key != null) {
                                String error = map1.get(key);
                                // Ids whose error text is null are omitted from the error array.
                                if (error != null) {
                                    JSONObject errorObj = new JSONObject();
                                    try {
                                        errorObj.put("productId", key);
                                        errorObj.put("error", error);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    errorArray.put(errorObj);
                                }
                            }
                        }
                    }
                }
                String skuResult = null;
                String errorResult = null;
                if (skuArray != null) {
                    skuResult = skuArray.toString();
                }
                if (errorArray != null) {
                    errorResult = errorArray.toString();
                }
                callQuerySkusResult(skuResult, errorResult);
            }
        });
    }

    /**
     * Query user region.
     *
     * @return User region.
     */
    protected String _getRegion() {
        // Returns null when there is no user info. The same applies to _getIp below.
        // _isUserIdentified returns false in that case.
        String region = null;
        UserInfo info = LilithSDK.getInstance().queryCurrentUserInfo();
        if (info != null) {
            region = info.getUserRegion();
        }
        return region;
    }

    /**
     * Query user ip.
     *
     * @return User ip.
     */
    protected String _getIp() {
        String ip = null;
        UserInfo info = LilithSDK.getInstance().queryCurrentUserInfo();
        if (info != null) {
            ip = info.getIp();
        }
        return ip;
    }

    /**
     * Check whether user identified or not.
     *
     * @return Whether user is identified or not.
     */
    protected boolean _isUserIdentified() {
        boolean result = false;
        UserInfo info = LilithSDK.getInstance().queryCurrentUserInfo();
        if (info != null) {
            result = info.isIdentified();
        }
        return result;
    }

    /**
     * Start to do idcard identification.
     */
    protected void _identify() {
        LilithSDK.getInstance().startIdCertification(getActivity());
    }

    /**
     * Query the launch url.
     *
     * @return Launch url.
     */
    protected String _getLaunchUrl() {
        return LilithSDK.getInstance().getLaunchUrl();
    }

    /**
     * Call FB function of liking target page.
     *
     * @param objectId Target object id on facebook.
     */
    protected void _fbLike(String objectId) {
        LilithSDK.getInstance().facebookLike(getActivity(), objectId);
    }

    /**
     * Call fb function of sharing target url.
     *
     * @param contentTitle Content title
     * @param contentDescription Content description
     * @param contentUrl Url to share
     * @param previewImageUrl Preview url
     */
    protected void _fbShareUrl(String contentTitle, String contentDescription, String contentUrl, String previewImageUrl) {
        LilithSDK.getInstance().facebookShareLink(getActivity(), contentUrl, contentTitle, contentDescription, previewImageUrl);
    }

    /**
     * Call fb function of sharing album.
     */
    protected void _fbShareAlbum() {
        LilithSDK.getInstance().facebookSharePhoto(getActivity());
    }

    /**
     * Call fb function of sharing image.
     *
     * @param imagePath Parth of the target share image
     */
    protected void _fbShareImage(String imagePath) {
        LilithSDK.getInstance().facebookSharePhoto(getActivity(), imagePath);
    }

    /**
     * Call fb function of sending app invite.
     *
     * @param appLinkUrl AppLink url of this app
     * @param previewImageUrl Preview image url of the invite url
     */
    protected void _fbAppInvite(String appLinkUrl, String previewImageUrl) {
        LilithSDK.getInstance().facebookAppInvite(getActivity(), appLinkUrl, new FbAppInviteListener() {
            @Override
            public void onFbAppInviteResult(boolean isSuccess, int errorCode, String errorMessage) {
                callFbAppInviteResult(isSuccess, errorCode, errorMessage);
            }
        });
    }

    /**
     * Call fb function of query friend list.
     */
    protected void _fbQueryFriends() {
        LilithSDK.getInstance().facebookQueryFriends(getActivity(), new FbFriendQueryListener() {
            @Override
            public void onFbFriendsQueried(boolean isSuccess, int errorCode, String errorMessage, boolean friendInstalled, boolean hasNext, List<FbFriend> friends) {
                // The array is built only on success with a non-null friend list. Otherwise null
                // data and a size of 0 are sent.
                JSONArray array = null;
                if (isSuccess && friends != null) {
                    array = new JSONArray();
                    for (FbFriend friend : friends) {
                        if (friend != null) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("id", friend.getId());
                                obj.put("name", friend.getName());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // If a put fails, the partial fields are removed so an empty
                                // object is added. This keeps the array length equal to the number
                                // of non-null friends.
                                obj.remove("id");
                                obj.remove("name");
                            }
                            array.put(obj);
                        }
                    }
                }
                String dataStr = null;
                if (array != null) {
                    dataStr = array.toString();
                }
                // The size argument is the length of the JSON array, which counts every non-null
                // friend. The data string carries each friend's id and name, not only names.
                callFbFriendsQueried(isSuccess, errorCode, errorMessage, array != null ? array.length() : 0, hasNext, dataStr);
            }
        });
    }

    /**
     * Call wechat function of sending text message.
     *
     * @param textMessage Text to send
     * @param scene scene
     */
    protected void _wechatSendText(String textMessage, int scene) {
        // The two null arguments are passed ahead of the text, and only the text and scene are
        // forwarded.
        LilithSDK.getInstance().wechatShareText(getActivity(), null, null, textMessage, scene);
    }

    /**
     * Call wechat function of sending url.
     *
     * @param url Target url to share.
     * @param title Content title
     * @param description Content description
     * @param thumbnail Thumbnail image
     * @param scene Scene
     */
    protected void _wechatSendUrl(String url, String title, String description, String thumbnail, int scene) {
        // The thumbnail is accepted for symmetry with the native signature but is not forwarded.
        // The same is true for _wechatSendVideo and _wechatSendImage.
        LilithSDK.getInstance().wechatShareUrl(getActivity(), title, description, url, scene);
    }

    /**
     * Call wechat function of sending video link.
     *
     * @param url Target url to share
     * @param title Content title
     * @param description Content description
     * @param thumbnail Thumbnail image
     * @param scene Scene
     */
    protected void _wechatSendVideo(String url, String title, String description, String thumbnail, int scene) {
        LilithSDK.getInstance().wechatShareVideo(getActivity(), title, description, url, scene);
    }

    /**
     * Call wechat function of sending image.
     *
     * @param imagePath Image path to share
     * @param title Content title
     * @param description Content description
     * @param thumbnail Thumbnail image
     * @param scene Scene
     */
    protected void _wechatSendImage(String imagePath, String title, String description, String thumbnail, int scene) {
        // Title, description and thumbnail are not forwarded; only the scene and image path go to
        // the SDK.
        LilithSDK.getInstance().wechatSharePhoto(getActivity(), scene, imagePath);
    }

    /**
     * Get package name of this app.
     *
     * @return The package name.
     */
    protected String _getPackageName() {
        // Returns null when no live activity is held.
        String packageName = null;
        Activity activity = getActivity();
        if (activity != null) {
            packageName = activity.getPackageName();
        }
        return packageName;
    }

    /**
     * Get the android id of this device.
     *
     * @return The android id.
     */
    protected String _getAndroidId() {
        return DeviceUtils.getAndroidId(getActivity());
    }

    /**
     * Fetch the google advertising id of this device on a background thread.
     */
    protected void _getGoogleAid() {
        // Returns immediately. The id is delivered later, from the background thread, through
        // callGoogleAidReceived, which is public so that thread can reach it.
        new GoogleAdIdThread(this).start();
    }

    /**
     * Get the OS version.
     *
     * @return The OS version of this device.
     */
    protected String _getOSVersion() {
        return DeviceUtils.getOSVersion();
    }

    /**
     * Get the version code of this app.
     *
     * @return The version code.
     */
    protected String _getAppVersion() {
        // The integer version code is converted to a string, not the version name.
        return String.valueOf(AppUtils.getVersionCode(getActivity()));
    }

    /**
     * Get the device's model
     *
     * @return The device's model.
     */
    protected String _getDeviceModel() {
        return DeviceUtils.getDeviceModel();
    }

    /**
     * Get the game id.
     *
     * @return The game id.
     */
    protected String _getGameId() {
        return AppUtils.getGameID(getActivity());
    }

    /**
     * Get the channel id.
     *
     * @return The channel id.
     */
    protected String _getChannelId() {
        return AppUtils.getChannelID(getActivity());
    }

    /**
     * Get the app id.
     *
     * @return The app id.
     */
    protected String _getAppId() {
        return LilithSDK.getInstance().getAppId(getActivity());
    }

    /**
     * Native callbacks are implemented by the loaded library. Each may be invoked on whatever
     * thread the SDK or the listener reports from. The three login, switch and bind callbacks
     * share one argument layout: uid and token are null on login failure.
     */
    protected native void callLoginFinished(boolean success, int errorCode, String errorMsg, int loginType, int authType, String uid, String token);

    public native void callSwitchFinished(boolean success, int errorCode, String errorMsg, int loginType, int authType, String uid, String token);

    protected native void callBindFinished(boolean success, int errorCode, String errorMsg, int loginType, int authType, String uid, String token);

    protected native void callPayFinished(boolean success, int errorCode, String errorMsg, int price, String productId, int payType);

    protected native void callRegionResult(String region);

    public native void callGoogleAidReceived(String aid);

    protected native void callIdentified();

    protected native void callQuerySkusResult(String skuData, String skuError);

    protected native void callFbFriendsQueried(boolean isSuccess, int errorCode, String errorMessage, int friendIdArraySize, boolean hasNext, String friendNameArray);

    protected native void callFbAppInviteResult(boolean isSuccess, int errorCode, String errorMessage);

    protected native void callLauchUrlUpdated(String updatedUrl);

    protected native void callCSUnreadMsg(int unreadMsgCount);

    protected native void callUserDoInProtocolView(boolean isAgreed);

    /**
     * Public entry point so the host activity can register itself. It must run after setInstance,
     * and before any call that needs an activity.
     */
    public static void onActivityCreated(Activity activity) {
        JniBridge.getInstance()._onActivityCreated(activity);
    }

    /**
     * Static entry points are invoked from native code by name and signature. Renaming them or
     * changing their parameters breaks those native lookups even though nothing in Java calls
     * them.
     */
    private static void start() {
        JniBridge.getInstance()._start();
    }

    private static void setOrientation(int orientation) {
        JniBridge.getInstance()._setOrientation(orientation);
    }

    private static void setLanguage(String language) {
        JniBridge.getInstance()._setLanguage(language);
    }

    private static void startProtocolViewV2Ok() {
        JniBridge.getInstance()._startProtocolViewV2Ok();
    }

    private static void startProtocolViewV2Confrim() {
        JniBridge.getInstance()._startProtocolViewV2Confirm();
    }

    private static void login() {
        JniBridge.getInstance()._login();
    }

    private static void loginWithType(int loginTypeValue, int authTypeValue) {
        JniBridge.getInstance()._loginWithType(loginTypeValue, authTypeValue);
    }

    private static void switchLogin() {
        JniBridge.getInstance()._switchLogin();
    }

    private static void bindWithType(int loginTypeValue, int authTypeValue) {
        JniBridge.getInstance()._bindWithType(loginTypeValue, authTypeValue);
    }

    private static void switchOrBind() {
        JniBridge.getInstance()._switchOrBind();
    }

    private static void logout() {
        JniBridge.getInstance()._logout();
    }

    private static String getLoginType() {
        return JniBridge.getInstance()._getLoginType();
    }

    private static String getBoundTypes() {
        return JniBridge.getInstance()._getBoundTypes();
    }

    private static String getUserId() {
        return JniBridge.getInstance()._getUserId();
    }

    private static String getToken() {
        return JniBridge.getInstance()._getToken();
    }

    private static boolean isNewUser() {
        return JniBridge.getInstance()._isNewUser();
    }

    private static void visitWeb(String webUrl) {
        JniBridge.getInstance()._visitWeb(webUrl);
    }

    private static void customerServiceConversation(String data, String[] tags) {
        JniBridge.getInstance()._customerServiceConversation(data, tags);
    }

    private static void customerServiceFAQ(String data, String[] tags) {
        JniBridge.getInstance()._customerServiceFAQ(data, tags);
    }

    private static int getUnreadMsgCount() {
        return JniBridge.getInstance()._getUnreadMsgCount();
    }

    private static void report(String category, String contentIds, String[] tags) {
        JniBridge.getInstance()._report(category, contentIds, tags);
    }

    private static void reportWithRevenue(String contentId, double value, String currency) {
        JniBridge.getInstance()._reportWithRevenue(contentId, value, currency);
    }

    private static void reportWithRevenueAndName(String category, String contentId, double value, String currency, String[] tags) {
        JniBridge.getInstance()._reportWithRevenueAndName(category, contentId, value, currency, tags);
    }

    private static void reportToLilith(String category, String[] tags) {
        JniBridge.getInstance()._reportToLilith(category, tags);
    }

    private static void reportError(String tag, String content) {
        JniBridge.getInstance()._reportError(tag, content);
    }

    private static void pay(String itemId, String orderId, int payType) {
        JniBridge.getInstance()._pay(itemId, orderId, payType);
    }

    private static void payWithValue(int price, String currency, String contentId, String orderId) {
        JniBridge.getInstance()._payWithValue(price, currency, contentId, orderId);
    }

    private static void payWithCurrency(int price, String currency, String contentId, String productName, String orderId) {
        JniBridge.getInstance()._payWithCurrency(price, currency, contentId, productName, orderId);
    }

    private static void querySkus(String[] idList) {
        JniBridge.getInstance()._querySkus(idList);
    }

    private static String getRegion() {
        return JniBridge.getInstance()._getRegion();
    }

    private static String getIp() {
        return JniBridge.getInstance()._getIp();
    }

    private static boolean isUserIdentified() {
        return JniBridge.getInstance()._isUserIdentified();
    }

    private static void identify() {
        JniBridge.getInstance()._identify();
    }

    private static String getLaunchUrl() {
        return JniBridge.getInstance()._getLaunchUrl();
    }

    private static void fbLike(String objectId) {
        JniBridge.getInstance()._fbLike(objectId);
    }

    private static void fbShareUrl(String contentTitle, String contentDescription, String contentUrl, String previewImageUrl) {
        JniBridge.getInstance()._fbShareUrl(contentTitle, contentDescription, contentUrl, previewImageUrl);
    }

    private static void fbShareAlbum() {
        JniBridge.getInstance()._fbShareAlbum();
    }

    private static void fbShareImage(String imagePath) {
        JniBridge.getInstance()._fbShareImage(imagePath);
    }

    private static void fbAppInvite(String appLinkUrl, String previewImageUrl) {
        JniBridge.getInstance()._fbAppInvite(appLinkUrl, previewImageUrl);
    }

    private static void fbQueryFriends() {
        JniBridge.getInstance()._fbQueryFriends();
    }

    private static void wechatSendText(String textMessage, int scene) {
        JniBridge.getInstance()._wechatSendText(textMessage, scene);
    }

    private static void wechatSendUrl(String url, String title, String description, String thumbnail, int scene) {
        JniBridge.getInstance()._wechatSendUrl(url, title, description, thumbnail, scene);
    }

    private static void wechatSendVideo(String url, String title, String description, String thumbnail, int scene) {
        JniBridge.getInstance()._wechatSendVideo(url, title, description, thumbnail, scene);
    }

    private static void wechatSendImage(String imagePath, String title, String description, String thumbnail, int scene) {
        JniBridge.getInstance()._wechatSendImage(imagePath, title, description, thumbnail, scene);
    }

    private static String getPackageName() {
        return JniBridge.getInstance()._getPackageName();
    }

    private static String getAndroidId() {
        return JniBridge.getInstance()._getAndroidId();
    }

    private static void getGoogleAid() {
        JniBridge.getInstance()._getGoogleAid();
    }

    private static String getOSVersion() {
        return JniBridge.getInstance()._getOSVersion();
    }

    private static String getAppVersion() {
        return JniBridge.getInstance()._getAppVersion();
    }

    private static String getDeviceModel() {
        return JniBridge.getInstance()._getDeviceModel();
    }

    private static String getGameId() {
        return JniBridge.getInstance()._getGameId();
    }

    private static String getChannelId() {
        return JniBridge.getInstance()._getChannelId();
    }

    private static String getAppId() {
        return JniBridge.getInstance()._getAppId();
    }

    /**
     * The customer-service listener hook. The count is forwarded unchanged to native code.
     */
    @Override
    public void onReceiveNotification(int i) {
        callCSUnreadMsg(i);
    }
}
