/*
 * Loads a page of its own into a GameWebView started through LilithSDKWebApi. Each link's URL is
 * then handed straight to the view's WebViewClient, and the test checks each effect in turn: the
 * locale change, the javascript: replies loaded back into the view, the activities started, and
 * the page events raised from a login broadcast. GameWebView records every loadUrl so replies can
 * be matched by prefix. started() reads and consumes the next activity the application started, so
 * the calls must run in the order the asserts expect.
 */
package com.galnotra.sdk;

import static com.galnotra.sdk.SdkMiscJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnotra.sdk.abroad.activity.AbroadAutoLoginActivity;
import com.galnotra.sdk.abroad.activity.PayActivity;
import com.galnotra.sdk.abroad.activity.ProtocolActivity;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.common.constant.LoginType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.teldevo.support.activity.ChatActivity;
import com.teldevo.support.activity.FaqActivity;
import com.teldevo.support.core.SupportInternal;

import sh.lilith.lilithchat.start.AppStart;

/** A web page of the test's own, shown in the game's WebView with the SDK's JS bridge: its calls and the replies it gets. */
public class JsBridgeJobsTest extends AppStart {
    /** The page: each link is a call its script makes (the WebView follows it as a navigation). */
    static final String PAGE = "<html><body>\n"
            + "<a id='lang' href='jsbridge://com.galnotra.sdk/lilith/set_language?params=%7B%22language%22%3A%22ja_JP%22%7D'>lang</a>\n"
            + "<a id='device' href='jsbridge://com.galnotra.sdk/lilith/get_device_info?params=%7B%7D&callback_id=7'>device</a>\n"
            + "<a id='skus' href='jsbridge://com.galnotra.sdk/lilith/query_skus?params=%7B%22productIds%22%3A%5B%22gem_1%22%5D%7D&callback_id=8'>skus</a>\n"
            + "<a id='faq' href='jsbridge://com.galnotra.sdk/lilith/faq?params=%7B%22tags%22%3A%5B%22web%22%5D%2C%22attributes%22%3A%7B%22server%22%3A%22s9%22%7D%7D'>faq</a>\n"
            + "<a id='conversation' href='jsbridge://com.galnotra.sdk/lilith/conversation?params=%7B%7D'>conversation</a>\n"
            + "<a id='terms' href='jsbridge://com.galnotra.sdk/lilith/terms_of_service'>terms</a>\n"
            + "<a id='login' href='jsbridge://com.galnotra.sdk/lilith/login'>login</a>\n"
            + "<a id='pay' href='jsbridge://com.galnotra.sdk/lilith/pay?params=%7B%22productId%22%3A%22gem_1%22%2C%22ext%22%3A%22order-9%22%7D'>pay</a>\n"
            + "<a id='report' href='jsbridge://com.galnotra.sdk/lilith/report?params=%7B%22name%22%3A%22web_open%22%2C%22args%22%3A%5B%22a%22%5D%7D'>report</a>\n"
            + "<a id='unknown' href='jsbridge://com.galnotra.sdk/lilith/no_such_call?params=%7B%7D'>unknown</a>\n"
            + "</body></html>\n";

    /** The game's WebView; what it is told to load is what the page's script receives. */
    static class GameWebView extends WebView {
        /**
         * Every URL passed to loadUrl, including the bridge's javascript: replies, in the order
         * they arrived.
         */
        final List<String> loaded = new ArrayList<>();

        GameWebView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }

        boolean got(String prefix) {
            // Iterates over a copy, so a loadUrl that comes in during the scan does not change the
            // list being walked.
            for (String url : new ArrayList<>(loaded)) {
                if (url.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
    }


    static String started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Returns null when nothing was started, else the class name; the intent is consumed
        // either way.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    @Override
    public void start() throws Exception {
        boot();
        Activity game = LilithSDK.getInstance().getActivity();
        File page = new File(game.getFilesDir(), "bridge_page.html");
        Files.write(page.toPath(), PAGE.getBytes(StandardCharsets.UTF_8));
        Map<String, String> links = new LinkedHashMap<>();
        // Captures each link's id and href from PAGE. LinkedHashMap keeps page order, and the
        // links are then fetched by id.
        Matcher m = Pattern.compile("id='(\\w+)' href='([^']+)'").matcher(PAGE);
        while (m.find()) {
            links.put(m.group(1), m.group(2));
        }

        GameWebView web = new GameWebView(game);
        LilithSDKWebApi.getInstance().start(game, web);
        web.loadUrl("file://" + page.getPath());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Drops anything started so far, so each started() call below sees only the activity that
        // one bridge call opened.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // shouldOverrideUrlLoading returns true when the bridge took the call itself.
        assertTrue(client.shouldOverrideUrlLoading(web, links.get("lang")));
        waitFor(() -> new Locale("ja", "JP").equals(BaseActivity.currentLocale));
        // The customer service speaks the page's language too.
        assertEquals(new Locale("ja", "JP"), SupportInternal.uiConfig().locale);

        assertTrue(client.shouldOverrideUrlLoading(web, links.get("device")));
        // The reply names the call and echoes callback_id 7 from the link. A separate
        // onBridgeRequested load carrying the jsbridge URL must also have been made.
        waitFor(() -> web.got("javascript:window.lilithBridge.handleCallbacks('get_device_info', '7', '"));
        assertTrue(web.got("javascript:window.lilithBridge.onBridgeRequested('jsbridge:"));

        assertTrue(client.shouldOverrideUrlLoading(web, links.get("skus")));
        waitFor(() -> web.got("javascript:window.lilithBridge.handleCallbacks('query_skus', '8', "));
        System.out.println("[misc] page got " + web.loaded);

        // Each of these four calls starts exactly one activity, read in turn by started().
        assertTrue(client.shouldOverrideUrlLoading(web, links.get("faq")));
        assertEquals(FaqActivity.class.getName(), started());
        assertTrue(client.shouldOverrideUrlLoading(web, links.get("conversation")));
        assertEquals(ChatActivity.class.getName(), started());
        assertTrue(client.shouldOverrideUrlLoading(web, links.get("terms")));
        assertEquals(ProtocolActivity.class.getName(), started());
        assertTrue(client.shouldOverrideUrlLoading(web, links.get("login")));
        assertEquals(AbroadAutoLoginActivity.class.getName(), started());
        assertTrue(client.shouldOverrideUrlLoading(web, links.get("pay")));
        Intent pay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The pay link's productId "gem_100" becomes the PayActivity intent's "pay_item_id" extra.
        assertEquals("gem_1", pay.getStringExtra("pay_item_id"));
        assertTrue(client.shouldOverrideUrlLoading(web, links.get("report")));

        // A login that failed in the SDK process reaches the page as its events.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The broadcast's action is the SDK package-name action. Type 3 with success false and the
        // quick-login type must reach the page as a 'login' receiver carrying error code -1, and
        // as a 'login_failed' receiver.
        app.sendBroadcast(new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(app)).putExtra("type", 3)
                .putExtra("success", false).putExtra("login_type", LoginType.TYPE_QUICK_LOGIN));
        waitFor(() -> web.got("javascript:window.lilithBridge.handleReceivers('login', '{\"error\":{\"code\":-1"));
        assertTrue(web.got("javascript:window.lilithBridge.handleReceivers('login_failed', "));

        // A call the bridge doesn't have is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, links.get("unknown")));
    }
}
