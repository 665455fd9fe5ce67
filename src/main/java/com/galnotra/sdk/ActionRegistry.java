/*
 * Holds the shared string keys, numeric codes and server settings, grouped into nested types, plus
 * a few helpers that build keys, query strings and addresses from their inputs. The host and port
 * getters in ApiConstants read the SdkRuntime singleton on every call, so the develop and debug
 * flags pick the endpoint at call time. PrefKeys instead reads the package name once, when that
 * nested class is first initialised, so SdkRuntime must already hold it by then. ApiConstants also
 * keeps mutable static state: the server type and the custom-host fields, which the getters read
 * directly. The address helpers do DNS lookups; the other helpers work only on their arguments and
 * the runtime flags.
 */
package com.galnotra.sdk;

import android.content.Context;

import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Declares only nested types and no members of its own; being final it cannot be subclassed, but
 * the implicit default constructor still allows an instance to be created.
 */
public final class ActionRegistry {
    /**
     * Fields declared in an interface are implicitly public, static and final, so this group and
     * the other interface groups in this class act purely as constant holders and carry no
     * behaviour.
     */
    public static interface LoginInterfaceKeys {
        public static final String LOGIN_INTERFACE_KEY = "loginInterface";
        public static final int LOGIN_INTERFACE_TYPE = 1;
    }

    public static interface AdjustKeys {
        public static final String LILITH_SDK_REPORT_ADJUST_ACTIVATION = "lilith_sdk_report_adjust_activation";
    }

    /**
     * Every int and String here is a compile-time constant, so the Java compiler copies its value
     * into each caller; after changing one, every class that uses it has to be recompiled to see
     * the new value.
     */
    public static interface PayKeys {
        int PAY_CODE_100 = 100;
        int PAY_CODE_10 = 10;
        int PAY_CODE_15 = 15;
        int PAY_CODE_NEG_1 = -1;
        int PAY_CODE_2 = 2;
        int PAY_CODE_3 = 3;
        int PAY_CODE_4 = 4;
        int PAY_CODE_5 = 5;
        int PAY_CODE_6 = 6;
        int PAY_CODE_7 = 7;
        int PAY_CODE_8 = 8;
        int PAY_CODE_9 = 9;
        String PAY_CURRENCY = "pay_currency";
        String PAY_DESC = "pay_desc";
        String PAY_ITEM_ID = "pay_item_id";
        String PAY_ITEM_TYPE = "pay_item_type";
        String PAY_NAME = "pay_name";
        String PAY_VALUE = "pay_value";
    }

    public static final class PrefKeys {
        public static final String EULA_VERSION = "eula_version";
        public static final String FIRST_SHOWN_PREFIX = "first_shown_";
        public static final String HAS_SHOWN_PREFIX = "has_shown_";
        public static final String INSTALL_REPORT_CHANNEL_ID = "install_report_channel_id";
        public static final String INSTALL_REPORT_VERSION_CODE = "install_report_version_code";
        public static final String IS_EMULATOR = "is_emulator";
        public static final String IS_IDENTIFY = "is_identify";
        public static final String IS_ODD_DEVICE = "is_odd_device";
        public static final String LAST_LOGIN_ID = "last_login_ID";
        public static final String LAST_RECORD_TIME = "last_record_time";
        /**
         * Private, so within this class only getLoginSuccessNoticedKey reads it; other code has to
         * go through that method to get a key with this prefix.
         */
        private static final String LOGIN_SUCCESS_NOTICED_PREFIX = "login_success_noticed";
        public static final String OFFLINE_INTERVAL = "offline_interval";
        public static final String ONLINE_INTERVAL = "online_interval";
        public static final String RECORD_SET = "record_set";
        public static final String RECORD_TIMESTAMP = "record_timestamp";
        public static final String UUID = "uuid";
        /**
         * Holds the same text as UUID, so reading or writing through either name touches the same
         * stored entry.
         */
        public static final String UUID_ALT = "uuid";

        /**
         * These keys are built when PrefKeys is first loaded, so SdkRuntime must already know its
         * package name by then. The result is fixed for the process. For package "com.game" this
         * gives "com.game.lilith.sdk.last_login_account".
         */
        public static final String lastLoginAccountKey = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.last_login_account";
        /**
         * The literal keys above do not trigger initialisation of PrefKeys, because they are
         * compile-time constants that get inlined, but reading any of these computed keys or
         * calling getLoginSuccessNoticedKey does. If SdkRuntime.getInstance() or getPackageName()
         * throws at that point, the class fails with ExceptionInInitializerError and later uses
         * get NoClassDefFoundError. A null package name is concatenated as the text "null".
         */
        public static final String loginSuccessKey = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.login_success";
        public static final String versionNotifyKey = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.version_notify";
        public static final String installReportKey = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.install_report";
        public static final String permissionRequestKey = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.permission_request";
        public static final String emulatorKey = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.emulator";
        public static final String abusePreventionKey = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.abuse_prenvention";
        public static final String subscriptionsKey = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.subscriptions";
        public static final String oddDeviceKey = SdkRuntime.getInstance().getPackageName() + ".lilith.sdk.odd_device";

        /**
         * Appends the pool number straight after the prefix with no separator, so pool 42 gives
         * "login_success_noticed42" and pool -1 gives "login_success_noticed-1". Each pool value
         * therefore maps to its own key, and calling this method starts class initialisation of
         * PrefKeys and so runs the package-name reads.
         */
        public static final String getLoginSuccessNoticedKey(long pool) {
            StringBuilder builder = new StringBuilder();
            builder.append(LOGIN_SUCCESS_NOTICED_PREFIX).append(pool);

            String result = builder.toString();
            return result;
        }
    }

    public static interface ShareKeys {
        String ACTION_BUNDLE = "action_bundle";
        String ACTION_CALLBACK_KEY = "action_callback_key";
        String ACTION_ID = "action_id";
        String ACTION_TARGET = "action_target";
        String ACTION_TYPE = "action_type";
        String LIKE_URL = "like_url";
        String PREVIEW_URL = "preview_url";
        String REQUEST_EXT = "request_ext";
        String REQUEST_TARGET_FLAG = "request_target_flag";
        String REQUEST_TYPE_ID = "request_type_id";
        int SHARE_10 = 10;
        int SHARE_11 = 11;
        int SHARE_12 = 12;
        int SHARE_13 = 13;
        int SHARE_14 = 14;
        int SHARE_15 = 15;
        int SHARE_1_ALT = 1;
        /**
         * An alias defined through SHARE_1_ALT, so both names always hold 1 and changing
         * SHARE_1_ALT changes this one as well.
         */
        int SHARE_1 = SHARE_1_ALT;
        int SHARE_2 = 2;
        int SHARE_3 = 3;
        int SHARE_4 = 4;
        int SHARE_9 = 9;

        String SHARE_TEXT = "share_text";
        String SHARE_DESC = "share_desc";
        String SHARE_TITLE = "share_title";
        String SHARE_FILE_PATH = "share_file_path";
        String SHARE_URL = "share_url";
        String WITH_BROWSER = "with_browser";

        public static final String BACK_APPNAME = "back_appname";
        public static final String SHARE_ARRYIMG= "share_arryimg";
        public static final String SUBACTION_ID = "subaction_id";
    }

    /**
     * Groups endpoint selection, request field names and paths, and the query, DNS and login-type
     * helpers. Except for the mutable static fields further down, everything here is a constant or
     * a function of its arguments and the SdkRuntime flags.
     */
    public static final class ApiConstants {
        public static final String APP_ID = "app_id";

        public static final String APP_TOKEN_ALT = "app_token";
        public static final String APP_UID_ALT = "app_uid";
        public static final String GAME_ID = "game_id";
        public static final String LANG_ALT = "lang";
        /**
         * Release port, used when neither develop nor debug is set; LED_PORT_TEST is the port for
         * the other case.
         */
        public static final int LED_PORT = 443;
        public static final String LED_HOST = "led.sdk-vendor.example";
        public static final String LED_IP = "203.0.113.3";
        public static final int LED_PORT_TEST = 4000;

        /**
         * Picks LED_IP whenever develop or debug is set and LED_HOST otherwise. It is meant to be
         * paired with getLedPort, which tests the same condition, so host and port match as long
         * as the flags do not change between the two calls.
         */
        public static final String getLedHost() {
            if (SdkRuntime.getInstance().isDevelop() || SdkRuntime.getInstance().isDebug()) {
                return LED_IP;
            } else {
                return LED_HOST;
            }
        }

        /**
         * With develop or debug set this gives 4000, otherwise 443. The test mirrors getLedHost
         * exactly, so the two getters always choose from the same pair.
         */
        public static final int getLedPort() {
            if (SdkRuntime.getInstance().isDevelop() || SdkRuntime.getInstance().isDebug()) {
                return LED_PORT_TEST;
            } else {
                return LED_PORT;
            }
        }

        public static final String TEST_HOST = "apptest.sdk-vendor.example";
        public static final int TEST_PORT = 443;

        public static final String getTestHost() {
            if (SdkRuntime.getInstance().isDebug()) {
                return TEST_HOST;
            }

            return TEST_HOST;
        }

        public static final int getTestPort() {
            if (SdkRuntime.getInstance().isDebug()) {
                return TEST_PORT_2;
            }

            return TEST_PORT_2;
        }

        public static final String TEST_HOST_2 = "apptest.sdk-vendor.example";
        public static final int TEST_PORT_2 = 11090;
        public static final String BACKUP_HOST_TEST = "203.0.113.1";
        public static final int BACKUP_PORT_TEST = 8882;
        public static final String BACKUP_HOST = "203.0.113.2";
        public static final int BACKUP_PORT = 80;

        /**
         * Unlike getServerHost, only the debug flag is checked here, so a runtime with develop set
         * and debug clear gets the release backup host.
         */
        public static final String getBackupHost() {
            if (SdkRuntime.getInstance().isDebug()) {
                return BACKUP_HOST_TEST;
            }

            return BACKUP_HOST;
        }

        /**
         * Uses the same debug-only test as getBackupHost, so a debug runtime gets BACKUP_PORT_TEST
         * (8882) and any other runtime gets BACKUP_PORT (80).
         */
        public static final int getBackupPort() {
            if (SdkRuntime.getInstance().isDebug()) {
                return BACKUP_PORT_TEST;
            }

            return BACKUP_PORT;
        }

        public static final String TEST_HOST_3 = "apptest.sdk-vendor.example";
        public static final int TEST_PORT_3 = 11090;
        public static final String DEV_HOST = "appdev.sdk-vendor.example";
        public static final int DEV_PORT = 8443;
        public static final String PROD_HOST = "app.sdk-vendor.example";
        public static final int PROD_PORT = 443;
        /**
         * SERVER_TYPE_0_ALT and SERVER_TYPE_1_ALT repeat the values 0 and 1, so code comparing
         * against either name behaves the same.
         */
        public static final int SERVER_TYPE_0 = 0;
        public static final int SERVER_TYPE_1 = 1;
        public static final int SERVER_TYPE_2 = 2;
        public static final int SERVER_TYPE_0_ALT = 0;
        public static final int SERVER_TYPE_1_ALT = 1;

        // Only types 1 and 2 are accepted.
        public static boolean setServerType(int type) {
            // Rejected values leave serverType as it was. For example, after setServerType(2) a
            // call to setServerType(3) returns false and getServerType still returns 2.
            if (type == 1 || type == 2) {
                serverType = type;
            } else {
                return false;
            }

            return true;
        }

        /**
         * Returns the raw field with no check, so callers can see 0 here even though setServerType
         * never accepts 0.
         */
        public static int getServerType() {
            return serverType;
        }

        /**
         * These public fields can be changed at any time by any code. getServerHost reads
         * useCustomHost and customHost on each call, and only in the release branch.
         */
        public static boolean useCustomHost;
        public static String customHost;
        public static String customAddress;

        /**
         * Develop is checked before debug, so a runtime with both flags set gets DEV_HOST. The
         * custom host applies only when neither flag is set, useCustomHost is true and customHost
         * is non-null; otherwise PROD_HOST is returned.
         */
        public static final String getServerHost() {
            if (SdkRuntime.getInstance().isDevelop()) {
                return DEV_HOST;
            } else if (SdkRuntime.getInstance().isDebug()) {
                return TEST_HOST;
            } else {
                if (useCustomHost && customHost != null) {
                    return customHost;
                }
                return PROD_HOST;
            }
        }

        /**
         * Ignores the custom-host fields, so a custom host is always paired with PROD_PORT. For
         * example, a release runtime with useCustomHost true and customHost "h" connects to "h" on
         * 443.
         */
        public static final int getServerPort() {
            if (SdkRuntime.getInstance().isDevelop()) {
                return DEV_PORT;
            } else if (SdkRuntime.getInstance().isDebug()) {
                return TEST_PORT;
            } else {
                return PROD_PORT;
            }
        }

        private static final String TAG = "HttpsConstants";
        /**
         * Has no initialiser, so it starts at 0, a value setServerType rejects; once set to 1 or 2
         * it can never return to 0.
         */
        private static int serverType;

        /**
         * Status values for an account, kept as plain strings, so callers have to compare them by
         * content, for example with equals.
         */
        public static final class AccountStatus {
            public static final String CHILDREN_FORBIDDEN = "children_forbidden";
            public static final String CHILDREN_TIMEOUT = "children_timeout";
            public static final String GUEST_TIMEOUT = "guest_timeout";
            public static final String NORMAL = "normal";
        }

        /**
         * Request and response field names follow. Several names hold identical text, such as
         * TOKEN and TOKEN_ALT or ID_ALT, ID_ALT_2 and ID_ALT_3, so any of them produces the same
         * key.
         */
        public static final String AMOUNT = "amount";
        public static final String APP_TOKEN = "app_token";
        public static final String APP_UID = "app_uid";
        public static final String AUTH_TYPE = "auth_type";
        public static final String CHANNEL_ID = "channel_id";
        public static final String CODE_ALT = "code";
        public static final String CODE_URL = "code_url";
        public static final String DEVICE_ABI = "device_abi";
        public static final String DEVICE_ID1 = "device_id1";
        public static final String DEVICE_ID2 = "device_id2";
        public static final String DEVICE_MODEL = "device_model";
        public static final String GOOGLE_AID = "google_aid";
        public static final String IDENTITY = "identity";
        public static final String IS_REG_ALT = "is_reg";
        public static final String LANG = "lang";
        public static final String LIMIT_DEVICES = "limit_devices";
        public static final String LOG_DEBUG_PATH = "/log/debug";
        public static final String MESSAGE = "message";
        public static final String NOTIFY_URL = "notify_url";
        public static final String OS_TYPE_ALT = "os_type";
        public static final String OS_VERSION = "os_version";
        public static final String PAGE = "page";
        public static final String PASS = "pass";
        public static final String PHONE = "phone";
        public static final String PLAYER_ID_ALT = "player_id";
        public static final String POOL_ID = "pool_id";
        public static final String PURCHASE_ID = "purchase_id";
        public static final String QQ_NICKNAME = "qq_nickname";
        public static final String REGION = "region";
        public static final String SDK_VERSION = "sdk_version";
        public static final String SERVER_LIST = "server_list";
        public static final String SVR_TIME = "svr_time";
        public static final String TOKEN = "token";
        public static final String TOKEN_ALT = "token";
        public static final String TOKEN_SECRET = "token_secret";
        public static final String TYPE_ALT = "type";
        public static final String USER_NAME = "user_name";
        public static final String USE_ERROR_ARRAY = "use_error[]";
        public static final String VERIFIER = "verifier";
        public static final String VERSION = "version";
        public static final String WX_ID = "wx_id";
        public static final String WX_NICKNAME = "wx_nickname";
        public static final String WX_TOKEN = "wx_token";
        public static final String CAPTCHA_TICKET = "captcha_ticket";
        public static final String CAPTCHA_RANDSTR = "captcha_randstr";
        public static final String ANDROID_ID = "android_id";
        public static final String EMAIL = "email";
        public static final String TS = "ts";
        public static final String IS_ADULT = "is_adult";
        public static final String IS_RN = "is_rn";
        public static final String MAINT = "maint";
        public static final String IS_MAINT = "is_maint";
        public static final String BUTTON = "button";
        public static final String CHARGE_LIMIT = "charge_limit";
        public static final String IS_SAFE = "is_safe";
        public static final String IP = "ip";
        public static final String NORMAL = "normal";
        public static final String TOTAL_LIMITED = "total_limited";
        public static final String SINGLE_LIMITED = "single_limited";
        public static final String ONLINE_LIMIT = "online_limit";
        public static final String CHARGE_LIMIT_ALT = "charge_limit";
        public static final String EULA_VERSION = "eula_version";
        public static final String ALIPAY_ACCOUNT = "alipay_account";
        public static final String REST_POINTS = "rest_points";
        public static final String NAME = "name";
        public static final String IDENTITY_CODE = "identity_code";
        public static final String FB_IDS = "fb_ids";
        public static final String ACTIVATION_CODE = "activation_code";
        public static final String RETRY = "retry";
        public static final String FILE = "file";
        public static final String REQ_ID = "req_id";
        /**
         * Request paths are relative and carry no host; the host and port come from getters such
         * as getServerHost and getServerPort.
         */
        public static final String GET_IDS_BY_FBIDS_PATH = "/api/sdk/relation/get_ids_by_fbids";
        public static final String UPDATE_RN_INFO_PATH = "/api/sdk/account/update_rn_info";
        public static final String REMOVE_RN_INFO_PATH = "/api/sdk/account/remove_rn_info";
        public static final String UNBIND_PATH = "/api/sdk/account/unbind";
        public static final String SEND_CODE_FIND_PASSWORD_PATH = "/api/sdk/send_code/find_password";
        public static final String RESET_PASSWORD_PATH = "/api/sdk/find_pass/reset_password";
        public static final String SYSTIME_PATH = "/api/sdk/account/systime";
        public static final String PAYPAL_CLIENT_TOKEN_PATH = "/api/sdk/pay/apply_client_token/paypal";
        public static final String PAYPAL_TRANSACTION_PATH = "/api/sdk/pay/create_transaction/paypal";
        public static final String CONSUME_LILITH_POINTS_PATH = "/api/sdk/pay/consume_lilith_points";
        public static final String QUERY_LILITH_POINTS_PATH = "/api/sdk/pay/query_lilith_points";
        public static final String HEART_BEAT_PATH = "/api/sdk/account/heart_beat";
        public static final String UPDATE_ALIPAY_INFO_PATH = "/api/sdk/account/update_alipay_info";
        public static final String GEETEST_REGISTER_PATH = "/geetest/check/register";
        public static final String GEETEST_VALIDATE_PATH = "/geetest/check/validate";
        public static final String SHARELINK_PATH = "/sharelink";
        public static final String CHECK_CHARGE_LIMIT_PATH = "/api/sdk/account/check_charge_limit";
        public static final String ID_ALT_2 = "id";
        public static final String BINDINGS = "bindings";
        public static final String MSG = "msg";
        public static final String ID_ALT = "id";
        public static final String ACCESS_TOKEN = "access_token";
        public static final String UID = "uid";
        public static final String APP_VERSION = "app_version";
        public static final String TYPE = "type";
        public static final String UPGRADE = "upgrade";
        public static final String NOTIFY = "notify";
        public static final String URL = "url";
        public static final String MD5 = "md5";
        public static final String IS_CODE_NECESSARY = "is_code_necessary";
        public static final String ERROR = "error";
        public static final String LILITH_BINDINGS = "lilith_bindings";
        public static final String ID_ALT_3 = "id";
        public static final String PLAYER_ID_ALT_2 = "player_id";
        public static final int DIST_PORT = 8088;
        public static final int DIST_PORT_ALT = 8086;
        public static final String DIST_HOST = "dist-us-t1.sdk-vendor.example";
        public static final String DIST_LOOKUP_PATH = "/api/sdk/dist/lookup";
        public static final String PAY_TYPE = "pay_type";
        public static final String DEVELOPER_PAYLOAD = "developer_payload";
        public static final String NIKE_NAME = "nike_name";
        public static final String IS_REG = "is_reg";
        public static final String CODE = "code";
        public static final String CONTEXT = "context";
        public static final String ASSOC_TYPE = "assoc_type";
        public static final String PLAT_TYPE = "plat_type";
        public static final String THIRD_PARTY_ACCESS_TOKEN = "third_party_access_token";
        public static final String THIRD_PARTY_OPEN_ID = "third_party_open_id";
        public static final String USER_EXTRA = "user_extra";
        public static final String PACK_NAME = "pack_name";
        public static final String OS_TYPE = "os_type";
        public static final String CDN_DOWNLOAD_PATH = "/cdn/download";
        public static final String MYCARD_CALLBACK_PATH = "/api/sdk/pay/cli_callback/mycard";
        public static final String LOGIN_PATH = "/api/sdk/login";
        public static final String REGISTER_PATH = "/api/sdk/register";
        public static final String BIND_PATH = "/api/sdk/account/bind";
        public static final String ASSOCIATE_PATH = "/api/sdk/account/associate";
        public static final String DISSOCIATE_PATH = "/api/sdk/account/dissociate";
        public static final String SEND_CODE_LOGIN_PATH = "/api/sdk/send_code/login";
        public static final String SEND_CODE_ASSOCIATE_PATH = "/api/sdk/send_code/associate";
        public static final String SEND_CODE_BIND_PATH = "/api/sdk/send_code/bind";
        public static final String SEND_CODE_FIND_PASS_PATH = "/api/sdk/send_code/find_pass";
        public static final String PAY_APPLY_PATH = "/api/sdk/pay/apply";
        public static final String PAY_PURCHASE_PATH = "/api/sdk/pay/purchase";
        public static final String GIFT_CARD_QUERY_PATH = "/api/sdk/pay/gift_card/query";
        public static final String FIND_PASS_CHECK_PATH = "/api/sdk/find_pass/check";
        public static final String FIND_PASS_RESET_PATH = "/api/sdk/find_pass/reset";
        public static final String RESET_QUICK_PATH = "/api/sdk/account/reset_quick";
        public static final String VERSION_PATH = "/api/sdk/version";
        public static final String SERVER_LIST_PATH = "/serverlist.txt";
        public static final String APP_REQUESTS_PATH = "/api/sdk/relation/app_requests";
        public static final String GET_REQUESTS_PATH = "/api/sdk/relation/get_requests";
        public static final String QUERY_APPUID_PATH = "/api/sdk/account/query_appuid";
        public static final String TWITTER_REQUEST_TOKEN_PATH = "/api/sdk/account/twitter_request_token";
        public static final String TWITTER_ACCESS_TOKEN_PATH = "/api/sdk/account/twitter_access_token";
        // Request paths keyed by request type
        @SuppressWarnings("serial")
        public static final Map<Integer, String> REQUEST_URLS = new HashMap<Integer, String>() {
            {
                // Built with double-brace initialisation, which creates an anonymous HashMap
                // subclass; the serial warning is suppressed because that subclass declares no
                // serialVersionUID. The paths are written out as literals rather than taken from
                // the *_PATH constants above, so changing a constant does not change this map. A
                // lookup with a key not listed here returns null.
                put(1, "/api/sdk/login");
                put(2, "/api/sdk/register");
                put(3, "/api/sdk/account/bind");
                put(20, "/api/sdk/send_code/login");
                put(40, "/api/sdk/pay/apply");
                put(21, "/api/sdk/send_code/find_pass");
                put(60, "/api/sdk/find_pass/check");
                put(4, "/api/sdk/find_pass/reset");
                put(22, "/api/sdk/send_code/associate");
                put(5, "/api/sdk/account/associate");
                put(23, "/api/sdk/send_code/bind");
                put(24, "/api/sdk/send_code/find_password");
                put(300, "/api/sdk/account/update_rn_info");
                put(302, "/api/sdk/account/remove_rn_info");

                // Each key used in this map, for example 6 or 305, is also a value in EventCode.
                // Being a HashMap, iteration order follows hashing, not the order of these put
                // calls.
                put(6, "/api/sdk/account/unbind");
                put(7, "/api/sdk/find_pass/reset_password");
                put(301, "/api/sdk/account/update_alipay_info");
                put(303, "/api/sdk/account/check_charge_limit");
                put(304, "/api/sdk/account/twitter_request_token");
                put(305, "/api/sdk/account/twitter_access_token");
            }
        };

        /**
         * Shorthand for buildQueryString with values left unquoted and both keys and values
         * URL-encoded, so {"a":"x y"} gives "a=x+y".
         */
        public static String buildQuery(Map<String, String> params) {
            return buildQueryString(params, false, true);
        }

        /**
         * Joins entries as key=value pairs separated by "&", in the map's own iteration order. For
         * example {"a":"1 2","b":null} with encoding on and quoting off gives "a=1+2&b"; with
         * quoting on as well it gives "a=\"1+2\"&b".
         */
        public static String buildQueryString(Map<String, String> params, boolean isQuotedParam, boolean isUrlEncoding) {
            StringBuilder queryBuilder;
            // A null map gives null, while an empty map passes this check and gives an empty
            // string.
            if ((params != null) && (params.keySet() != null)) {
                queryBuilder = new StringBuilder();
                // True until the first non-null key is written, so "&" goes before every pair
                // except the first, and skipped null keys never leave a stray separator.
                boolean isClosed = true;

                for (String key : params.keySet()) {
                    // Only a null key is skipped, and this happens before isClosed changes.
                    if (key == null) continue;

                    if (isClosed)
                        isClosed = false;
                    else {
                        queryBuilder.append("&");
                    }

                    // URLEncoder follows form encoding, so a space becomes "+" rather than "%20"
                    // and "&" or "=" inside a key are escaped and cannot split the pair.
                    if (isUrlEncoding) try {
                        queryBuilder.append(URLEncoder.encode(key, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        // UTF-8 is a charset every Java platform must support, so in practice this
                        // branch is not reached; if it were, the key would be left out and the
                        // rest of the pair would still be written.
                        LogUtils.w("HttpsConstants", "warning:", e);
                    }
                    else {
                        queryBuilder.append(key);
                    }
                    String value = params.get(key);
                    // A null value writes the key alone with no "=", so {"flag":null} gives "flag"
                    // rather than "flag=".
                    if (value != null) {
                        queryBuilder.append("=");
                        // The quotes are added outside the encoded value, so they are not
                        // percent-encoded even when isUrlEncoding is true.
                        if (isQuotedParam) queryBuilder.append("\"");
                        if (isUrlEncoding) try {
                            queryBuilder.append(URLEncoder.encode(value, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            LogUtils.w("HttpsConstants", "warning:", e);
                        }
                        else {
                            queryBuilder.append(value);
                        }
                        if (isQuotedParam) queryBuilder.append("\"");

                    }

                }

                return queryBuilder.toString();
            }
            return null;
        }

        /**
         * Resolves the URL's host through DNS and returns the text form of one address, such as a
         * dotted IPv4 string. It returns null for a null URL or an unknown host. The lookup blocks
         * the calling thread while it runs.
         */
        public static String resolveHostAddress(URL url) {
            if (url != null) {
                String host = url.getHost();
                try {
                    // For a host that is already an IP literal, InetAddress.getByName parses it
                    // without a DNS query.
                    InetAddress ip = InetAddress.getByName(host);
                    return ip.getHostAddress();
                } catch (UnknownHostException e) {
                    // Only UnknownHostException is caught; after its stack trace is printed the
                    // method falls through and returns null.
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Returns every address the host resolves to, in the order InetAddress.getAllByName gives
         * them. The list is never null: a null URL or an unknown host gives an empty list, so
         * callers can loop over the result without a null check.
         */
        public static List<String> resolveAllAddresses(URL url) {
            List<String> resultList = new ArrayList<String>();

            if (url != null) {
                try {
                    InetAddress[] addresses = InetAddress.getAllByName(url.getHost());
                    if ((addresses != null) && (addresses.length > 0)) {
                        InetAddress[] addressArray = addresses;
                        int j = addresses.length;
                        for (int i = 0; i < j; i++) {
                            InetAddress add = addressArray[i];
                            // Null entries are skipped, so the list can be shorter than the array
                            // but never holds null.
                            if (add == null) continue;
                            resultList.add(add.getHostAddress());
                        }
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            return resultList;
        }

        /**
         * Reads the numeric "type" and "auth_type" entries and passes both to
         * LoginType.parseValue. A null map returns TYPE_NONE without calling parseValue.
         */
        public static LoginType parseLoginType(Map<String, String> args) {
            if (args == null) {
                return LoginType.TYPE_NONE;
            }

            // -1 stands for a missing key, so {"type":"3"} leads to parseValue(3, -1) and an empty
            // map leads to parseValue(-1, -1).
            int type = -1;
            if (args.containsKey("type")) {
                // Integer.parseInt throws NumberFormatException for a value that is non-numeric or
                // null, and that exception reaches the caller because nothing here catches it; the
                // same applies to "auth_type" below.
                type = Integer.parseInt(args.get("type"));
            }

            int preType = -1;
            if (args.containsKey("auth_type")) {
                preType = Integer.parseInt(args.get("auth_type"));
            }

            return LoginType.parseValue(type, preType);
        }
    }

    /**
     * The _ALT names alias the base values, so STATE_0_ALT is 0 and STATE_NEG_1_ALT is -1;
     * comparing against either name behaves the same.
     */
    public static interface StateCode {
        int STATE_0 = 0;
        int STATE_0_ALT = STATE_0;
        int STATE_1 = 1;
        int STATE_10 = 10;
        int STATE_11 = 11;
        int STATE_11_ALT = 11;
        int STATE_1_ALT = STATE_1;
        int STATE_2 = 2;
        int STATE_4 = 4;
        int STATE_5 = 5;
        int STATE_6 = 6;
        int STATE_7 = 7;
        int STATE_8 = 8;
        int STATE_9 = 9;
        int STATE_NEG_1 = -1;
        int STATE_NEG_1_ALT = STATE_NEG_1;
    }

    public static interface ResultCode {
        int RESULT_0 = 0;

        int RESULT_1 = 1;

        int RESULT_2 = 2;
    }

    public static interface StatusCode {
        int STATUS_0 = 0;

        int STATUS_1 = 1;
    }

    public static interface FlagCode {
        int FLAG_0 = 0;

        int FLAG_1 = 1;
    }

    /**
     * Mixes extra keys, numeric codes and helpers that build names from the app's package name.
     */
    public static final class ExtraKeys {
        public static final String ACCOUNT = "account";
        public static final int CODE_1 = 1;
        @Deprecated
        public static final int CODE_10 = 10;
        public static final int CODE_11 = 11;
        public static final int CODE_1000 = 1000;
        public static final int CODE_1001 = 1001;
        public static final int CODE_12 = 12;
        public static final int CODE_13 = 13;
        public static final int CODE_14 = 14;
        public static final int CODE_15 = 15;
        public static final int CODE_16 = 16;
        public static final int CODE_17 = 17;
        public static final int CODE_18 = 18;
        public static final int CODE_19 = 19;
        public static final int CODE_2 = 2;
        public static final int CODE_20 = 20;
        public static final int CODE_21 = 21;
        public static final int CODE_22 = 22;
        public static final int CODE_23 = 23;
        public static final int CODE_24 = 24;
        public static final int CODE_25 = 25;
        public static final int CODE_26 = 26;
        public static final int CODE_27 = 27;
        public static final int CODE_28 = 28;
        public static final int CODE_29 = 29;
        public static final int CODE_3 = 3;
        public static final int CODE_30 = 30;
        public static final int CODE_31 = 31;
        public static final int CODE_4 = 4;
        public static final int CODE_5 = 5;
        public static final int CODE_6 = 6;
        public static final int CODE_7 = 7;
        public static final int CODE_8 = 8;
        public static final int CODE_9 = 9;
        public static final String CODE_SAF = "gee_test";
        public static final int CODE_SUB_1 = 1;
        public static final int CODE_SUB_2 = 2;
        public static final int CODE_SUB_3 = 3;
        public static final int CODE_SUB_4 = 4;
        public static final int CODE_SUB_5 = 5;
        public static final int CODE_SUB_6 = 6;
        public static final String EMPTY = "";
        public static final String ERR_MSG = "err_msg";
        public static final String EVENT = "event";
        public static final String GOODS_SKUS = "goods_skus";
        public static final String ITEM_ID = "item_id";
        public static final String LOGIN_TYPE = "login_type";
        public static final String LOG_TYPE = "log_type";
        public static final String LOG_INFO = "log_info";
        public static final String ONLINE_INTERVAL = "online_interval";
        public static final String OFFLINE_INTERVAL = "offline_interval";
        public static final String PAY_TYPE = "pay_type";
        public static final String PHONE_NUM = "phone_num";
        public static final String PRICE = "price";
        public static final String REGION = "region";
        public static final String ALERT_MSG = "alert_msg";
        public static final String NEGATIVE_TITLE = "negative_title";
        public static final String POSITIVE_TITLE = "positive_title";
        public static final String SUCCESS = "success";
        public static final String TOKEN = "token";
        public static final String TYPE = "type";
        public static final String UID = "uid";
        public static final String QRCODE_INSIDE_PATH = "qrcode_inside_path";
        public static final String NAME = "name";
        public static final String CLIENT_IP = "client_ip";


        /**
         * Each suffix starts with a dot, so the helpers below put a dot between the package name
         * and the suffix.
         */
        private static final String SDK_SUFFIX = ".lilith.sdk";
        private static final String OUTSIDE_SUFFIX = ".lilith.outside";
        private static final String ERROR_LOG_SUFFIX = ".lilith.error.log";

        /**
         * Returns null for a null context; otherwise it returns the context's package name
         * followed by SDK_SUFFIX, so "com.game" gets that suffix appended as one string.
         */
        public static final String getSdkPackageName(Context context) {
            if (context == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(context.getPackageName()).append(SDK_SUFFIX);
            String result = builder.toString();
            return result;
        }

        /**
         * Works like getSdkPackageName but appends OUTSIDE_SUFFIX, so for the same context the two
         * names differ only in the suffix.
         */
        public static final String getOutsidePackageName(Context context) {
            if (context == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(context.getPackageName()).append(OUTSIDE_SUFFIX);
            String result = builder.toString();
            return result;
        }

        /**
         * Works like getSdkPackageName but appends ERROR_LOG_SUFFIX, and likewise returns null for
         * a null context.
         */
        public static final String getErrorLogPackageName(Context context) {
            if (context == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder();
            builder.append(context.getPackageName()).append(ERROR_LOG_SUFFIX);
            String result = builder.toString();
            return result;
        }
    }

    /**
     * Values 100, 101, 102, 200 and 201 have no entry in ApiConstants.REQUEST_URLS, so looking up
     * their path there gives null.
     */
    public static interface EventCode {
        int EVENT_1 = 1;
        int EVENT_100 = 100;
        int EVENT_101 = 101;
        int EVENT_102 = 102;
        int EVENT_2 = 2;
        int EVENT_20 = 20;
        int EVENT_200 = 200;
        int EVENT_201 = 201;
        int EVENT_21 = 21;
        int EVENT_22 = 22;
        int EVENT_23 = 23;
        int EVENT_24 = 24;
        int EVENT_3 = 3;
        int EVENT_300 = 300;
        int EVENT_301 = 301;
        int EVENT_302 = 302;
        int EVENT_303 = 303;
        int EVENT_304 = 304;
        int EVENT_305 = 305;
        int EVENT_4 = 4;
        int EVENT_40 = 40;
        int EVENT_5 = 5;
        int EVENT_6 = 6;
        int EVENT_60 = 60;
        int EVENT_7 = 7;
    }

    /**
     * Configuration key names kept as plain strings. Most share one prefix, while
     * COM_GOOGLE_ANDROID_GMS_VERSION and the two consumer keys keep their own names, so a search
     * by prefix misses those three.
     */
    public static interface ConfigKeys {

        public static final String LILITH_SDK_REYUN_APP_KEY = "lilith_sdk_reyun_app_key";
        public static final String LILITH_SDK_REYUN_IS_SUBPACKAGE = "lilith_sdk_reyun_is_subpackage";
        public static final String LILITH_SDK_REYUN_IS_SPLITCHAIN = "lilith_sdk_reyun_is_splitchain";

        public static final String LILITH_SDK_SWITCHER_LOGIN_QUICK = "lilith_sdk_switcher_login_quick";

        public static final String LILITH_SDK_IS_DEVELOP = "lilith_sdk_is_develop";
        public static final String LILITH_SDK_SWITCHER_LOGIN_LILITH = "lilith_sdk_switcher_login_lilith";
        public static final String LILITH_SDK_SWITCHER_LOGIN_MOBILE = "lilith_sdk_switcher_login_mobile";
        public static final String LILITH_SDK_SWITCHER_LOGIN_FB = "lilith_sdk_switcher_login_fb";
        public static final String LILITH_SDK_SWITCHER_LOGIN_GOOGLE_PLUS = "lilith_sdk_switcher_login_google_plus";
        public static final String LILITH_SDK_SWITCHER_LOGIN_GOOGLE = "lilith_sdk_switcher_login_google";
        public static final String LILITH_SDK_SWITCHER_LOGIN_WECHAT = "lilith_sdk_switcher_login_wechat";
        public static final String LILITH_SDK_SWITCHER_LOGIN_QQ = "lilith_sdk_switcher_login_qq";
        public static final String LILITH_SDK_SWITCHER_LOGIN_AUTO = "lilith_sdk_switcher_login_auto";
        public static final String LILITH_SDK_SWITCHER_LOGIN_LINE = "lilith_sdk_switcher_login_line";
        public static final String LILITH_SDK_SWITCHER_LOGIN_TWITTER = "lilith_sdk_switcher_login_twitter";

        public static final String LILITH_SDK_SWITCHER_PAY_ALI = "lilith_sdk_switcher_pay_ali";
        public static final String LILITH_SDK_SWITCHER_PAY_WECHAT = "lilith_sdk_switcher_pay_wechat";
        public static final String LILITH_SDK_SWITCHER_PAY_UNION = "lilith_sdk_switcher_pay_union";

        public static final String LILITH_SDK_SWITCHER_PAY_GOOGLE = "lilith_sdk_switcher_pay_google";
        public static final String LILITH_SDK_SWITCHER_PAY_PLAY_PHONE = "lilith_sdk_switcher_pay_play_phone";
        public static final String LILITH_SDK_SWITCHER_PAY_MY_CARD = "lilith_sdk_switcher_pay_my_card";

        public static final String LILITH_SDK_SWITCHER_PAY_HUAWEI_ABROAD = "lilith_sdk_switcher_pay_huawei_abroad";

        public static final String LILITH_SDK_SWITCHER_PAY_PAYPAL = "lilith_sdk_switcher_pay_paypal";
        public static final String LILITH_SDK_SWITCHER_PAY_SAMSUNG = "lilith_sdk_switcher_pay_samsung";

        public static final String LILITH_SDK_LOGIN_BG_RES_ID = "lilith_sdk_login_bg_res_id";

        public static final String LILITH_SDK_PROTOCOL_TERMS_URL = "lilith_sdk_protocol_terms_url";
        public static final String LILITH_SDK_PROTOCOL_PRIVATE_URL = "lilith_sdk_protocol_private_url";

        public static final String LILITH_SDK_FACEBOOK_APP_ID = "lilith_sdk_facebook_app_id";
        public static final String LILITH_SDK_FACEBOOK_APP_INVITE_URL = "lilith_sdk_facebook_app_invite_url";
        public static final String LILITH_SDK_GOOGLE_SERVER_CLIENT_ID = "lilith_sdk_google_server_client_id";
        public static final String COM_GOOGLE_ANDROID_GMS_VERSION = "com.google.android.gms.version";
        public static final String LILITH_SDK_MAT_AD_ID = "lilith_sdk_mat_ad_id";
        public static final String LILITH_SDK_MAT_CONVERSATION_KEY = "lilith_sdk_mat_conversation_key";
        public static final String LILITH_SDK_ADJUST_APP_TOKEN = "lilith_sdk_adjust_app_token";
        public static final String LILITH_SDK_ADJUST_APP_SECRETS = "lilith_sdk_adjust_app_secrets";
        public static final String LILITH_SDK_APPS_FLYER_TOKEN = "lilith_sdk_apps_flyer_token";
        public static final String LILITH_SDK_PLAYPHONE_SECRET_KEY = "lilith_sdk_playphone_secret_key";
        public static final String LILITH_SDK_ADWORDS_CONVERSION_ID = "lilith_sdk_adwords_conversion_id";
        public static final String LILITH_SDK_ADWORDS_INSTALL_LABEL = "lilith_sdk_adwords_install_label";
        public static final String LILITH_SDK_ADWORDS_LAUNCH_LABEL = "lilith_sdk_adwords_launch_label";
        public static final String LILITH_SDK_ADWORDS_PURCHASE_LABEL = "lilith_sdk_adwords_purchase_label";
        public static final String LILITH_SDK_HUAWEI_ABROAD_APP_ID = "lilith_sdk_huawei_abroad_app_id";
        public static final String LILITH_SDK_LINE_CHANNEL_ID = "lilith_sdk_line_channel_id";
        public static final String LILITH_SDK_GDT_APP_ID = "lilith_sdk_gdt_app_id";
        public static final String LILITH_SDK_GDT_APP_SECRET = "lilith_sdk_gdt_app_secret";
        public static final String LILITH_SDK_TOUTIAO_APP_ID = "lilith_sdk_toutiao_app_id";
        public static final String LILITH_SDK_ABROAD_SHOW_PROTOCOL_BEFORE_REGISTER = "lilith_sdk_abroad_show_protocol_before_register";

        public static final String COM_TWITTER_SDK_ANDROID_CONSUMER_KEY = "com.twitter.sdk.android.CONSUMER_KEY";
        public static final String COM_TWITTER_SDK_ANDROID_CONSUMER_SECRET = "com.twitter.sdk.android.CONSUMER_SECRET";

        public static final String LILITH_SDK_IS_DEBUG = "lilith_sdk_is_debug";
        public static final String LILITH_SDK_IS_FOREIGN = "lilith_sdk_is_foreign";
        public static final String LILITH_SDK_SHOW_AGREEMENT = "lilith_sdk_show_agreement";
        public static final String LILITH_SDK_SHOW_LILITH = "lilith_sdk_show_lilith";
        public static final String LILITH_SDK_SHOW_PROTOCOL_EN = "lilith_sdk_show_protocol_en";
        public static final String LILITH_SDK_APP_ID = "lilith_sdk_app_id";
        public static final String LILITH_SDK_GAME_ID = "lilith_sdk_game_id";
        public static final String LILITH_SDK_VERSION_CODE = "lilith_sdk_version_code";
        public static final String LILITH_SDK_VERSION_NAME = "lilith_sdk_version_name";
        public static final String LILITH_SDK_HIDE_LOGO = "lilith_sdk_hide_logo";
        public static final String LILITH_SDK_SHOW_ORI_PROTOCOL = "lilith_sdk_show_ori_protocol";
        public static final String LILITH_SDK_SHOW_PROTOCOL = "lilith_sdk_show_protocol";

        public static final String LILITH_SDK_HELPSHIFT_API_KEY = "lilith_sdk_helpshift_api_key";
        public static final String LILITH_SDK_HELPSHIFT_DOMAIN = "lilith_sdk_helpshift_domain";
        public static final String LILITH_SDK_HELPSHIFT_APP_ID = "lilith_sdk_helpshift_app_id";

        public static final String LILITH_SDK_DAIKE_TOKEN = "lilith_sdk_daike_token";
        public static final String LILITH_SDK_DAIKE_SECRET = "lilith_sdk_daike_secret";
        public static final String LILITH_SDK_DAIKE_APP_ID = "lilith_sdk_daike_app_id";
        public static final String LILITH_SDK_DAIKE_EMAIL_ADDR = "lilith_sdk_daike_email_addr";
        public static final String LILITH_SDK_DAIKE_EMAIL_ENABLE = "lilith_sdk_daike_email_enable";

        public static final String LILITH_SDK_REPORT_TRAC = "lilith_sdk_report_trac";

        public static final String LILITH_SDK_WECHAT_APP_ID = "lilith_sdk_wechat_app_id";

        public static final String LILITH_SDK_QQ_APP_ID = "lilith_sdk_qq_app_id";

        public static final String LILITH_SDK_PAYSSION_API_KEY = "lilith_sdk_payssion_api_key";
        public static final String LILITH_SDK_TALKING_DATA_APP_ID = "lilith_sdk_talking_data_app_id";
    }

    public static final class LocaleCodes {
        /**
         * DEFAULT and EN are both 2, so a caller cannot tell from the index whether English was
         * chosen or the fallback was used.
         */
        public static final int DEFAULT = 2;
        public static final int DE = 4;
        public static final int EN = 2;
        public static final int ES = 5;
        public static final int FR = 6;
        public static final int PT = 7;
        public static final int RU = 3;
        public static final int ZH_CN_SG = 0;
        public static final int ZH_OTHER = 1;

        /**
         * Maps a Locale to one of the index values above by comparing the language code, and the
         * country code for Chinese, without regard to case. For example zh-SG gives 0, zh-TW gives
         * 1, ru-RU gives 3 and ja-JP falls through to 2.
         */
        public static int languageIndex(Locale locale) {
            // A null locale gets the same fallback as an unknown language, the value of DEFAULT.
            if (locale == null) {
                return 2;
            }

            String language = locale.getLanguage();
            String country = locale.getCountry();

            if ("zh".equalsIgnoreCase(language)) {
                // Only CN and SG count as ZH_CN_SG; any other Chinese locale, including one with
                // no country, gives ZH_OTHER.
                if (("cn".equalsIgnoreCase(country)) || ("sg".equalsIgnoreCase(country))) {
                    return 0;
                }
                return 1;
            }

            if ("en".equalsIgnoreCase(language)) {
                return 2;
            }

            if ("ru".equalsIgnoreCase(language)) {
                return 3;
            }

            if ("de".equalsIgnoreCase(language)) {
                return 4;
            }

            if ("es".equalsIgnoreCase(language)) {
                return 5;
            }

            if ("fr".equalsIgnoreCase(language)) {
                return 6;
            }

            if ("pt".equalsIgnoreCase(language)) {
                return 7;
            }

            // Any language not tested above ends here with 2, the same value as EN and DEFAULT.
            return 2;
        }
    }

    /**
     * Field names for an OAuth 1.0 style sign-in exchange, plus the address of the authorisation
     * page that the user is sent to.
     */
    public static interface TwitterKeys {
        public static final String OAUTH_TOKEN = "oauth_token";
        public static final String USER_ID = "user_id";
        public static final String OAUTH_VERIFIER = "oauth_verifier";
        public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
        public static final String AUTHENTICATE_URL = "https://api.twitter.com/oauth/authenticate";
    }
}
