/*
 * Drives the game's Facebook jobs (like, link and photo share, game requests, received requests
 * and the profile lookup) through JniBridge native calls and LilithSDK, with the Facebook SDK
 * initialized under APP_ID. When a job opens Facebook's screen, the test chains four helpers:
 * actionScreen builds the ActionHandleActivity the call started, facebookScreen takes the
 * FacebookActivity that screen launched for a result, arguments reads the dialog request out of
 * that intent, and facebookAnswers feeds a protocol result back. LilithSDK results reach the
 * shared callback, which appends to results and data in step, so the two lists share indexes.
 * Every built screen is kept so the @After method can destroy it and clear the access token.
 */
package com.galnotra.sdk;

import static com.galnotra.sdk.SdkMiscJobsTest.NONE;
import static com.galnotra.sdk.SdkMiscJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.galnotra.sdk.abroad.AccountJobsTest;
import com.galnotra.sdk.base.activity.ActionHandleActivity;
import com.galnotra.sdk.base.activity.SDKBrowserActivity;
import com.galnotra.sdk.base.jni.JniBridge;
import com.galnotra.sdk.base.model.GameRequestResponse;
import com.galnotra.sdk.base.model.ThirdPartyUserInfo;
import com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginStrategy;
import com.galnotra.sdk.common.constant.LoginType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import sh.lilith.lilithchat.start.AppStart;
import stubserver.SdkApi;

/**
 * The game's Facebook calls with the Facebook SDK on the classpath. Facebook's servers and app are not here: where a
 * job needs Facebook's screen, the test plays Android's part with the result that screen hands back.
 */
public class FacebookSocialTest extends AppStart {
    /**
     * One id serves as Facebook's app id, the SDK config's Facebook app id and the access token's
     * app id, and it ends the content-provider authority that the photo share asserts.
     */
    static final String APP_ID = "100000000000001";
    /**
     * Holds one "<success> <code>" string per callback, in arrival order; data gets that
     * callback's bundle at the same index.
     */
    final List<String> results = new ArrayList<>();
    final List<Bundle> data = new ArrayList<>();
    /**
     * Every controller built by actionScreen, so that closeScreensAndSignOut can destroy each one
     * after the test.
     */
    final List<ActivityController<ActionHandleActivity>> screens = new ArrayList<>();
    final SDKRemoteCallback callback = new SDKRemoteCallback() {
        @Override
        public void onCallback(boolean success, int code, Bundle bundle) {
            // The format is matched word for word by the asserts: a failed call with code -1
            // yields "false -1".
            results.add(success + " " + code);
            data.add(bundle);
        }
    };

    /** A game with Facebook ships its app id and the Facebook switch in its SDK config; the SDK's start registers it. */
    static void facebookGame() {
        // Android's part: the manifest's install-time permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The id is set before sdkInitialize so that initialization runs with it.
        FacebookSdk.setApplicationId(APP_ID);
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        // The switch and app id go into the runtime's writable config, and FacebookLoginStrategy
        // is registered by class name under the Facebook login type so the SDK can find a strategy
        // for Facebook jobs.
        Bundle config = SdkRuntime.getInstance().getWritableConfig();
        config.putBoolean("lilith_sdk_switcher_login_fb", true);
        config.putString("lilith_sdk_facebook_app_id", APP_ID);
        StrategyRegistry.registerLoginStrategyByName(LoginType.TYPE_FACEBOOK_LOGIN, FacebookLoginStrategy.class.getName());
    }

    /** Facebook login's part: the player signed in to Facebook. */
    static void signedInToFacebook() {
        // The token's user id "200000000000002" is what thirdPartyProfile expects back as the open
        // id. The permissions list holds only public_profile, and the remaining fields are null.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", APP_ID, "200000000000002",
                Arrays.asList("public_profile"), null, null, null, null, null));
    }

    /**
     * Android's part after the test: its action screens are destroyed (each one's Facebook result handler goes with
     * it), and the player signs out of Facebook.
     */
    @After
    public void closeScreensAndSignOut() {
        for (ActivityController<ActionHandleActivity> screen : screens) {
            screen.destroy();
        }
        // twitterShareAnswersFailure and pullReceivedGameRequests never call facebookGame, so the
        // token is cleared only once the Facebook SDK has been initialized.
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    /** The SDK's action screen the game's call started. */
    ActionHandleActivity actionScreen() {
        // This consumes the application's next started activity, so each call takes the next
        // screen in start order. setup() runs the activity through create and resume, which lets
        // its job begin.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActionHandleActivity.class.getName(), intent.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(ActionHandleActivity.class, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    /** Facebook's screen, which the action screen started for its result. */
    static ShadowActivity.IntentForResult facebookScreen(Activity action) throws Exception {
        waitFor(() -> shadowOf(action).peekNextStartedActivityForResult() != null && FacebookActivity.class.getName()
                .equals(shadowOf(action).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        ShadowActivity.IntentForResult screen = shadowOf(action).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), screen.intent.getComponent().getClassName());
        return screen;
    }

    /** What the SDK asked Facebook's screen for: its dialog ("action") and the dialog's "params". */
    static Bundle arguments(ShadowActivity.IntentForResult screen) {
        // Tests read two keys from this bundle: "action" (for example "feed", "share" or
        // "apprequests") and the "params" bundle.
        return NativeProtocol.getMethodArgumentsFromIntent(screen.intent);
    }

    /** Android's part: Facebook's screen closes with these results. */
    static void facebookAnswers(Activity action, ShadowActivity.IntentForResult screen, Bundle answer) {
        // The answer is wrapped as Facebook's protocol result for the very request intent it
        // answers, and delivered with RESULT_OK, so the action screen's Facebook handler sees a
        // completed dialog.
        shadowOf(action).receiveResult(screen.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(screen.intent, answer, null));
    }

    /**
     * Like: Facebook 4.42 has no like dialog any more, so the game's like asks the player to update and closes; the
     * browser variant opens the page in the SDK's browser.
     */
    @Test
    @Override
    public void start() throws Exception {
        boot();
        facebookGame();
        // The single String argument is the page id handed to fbLike.
        nativeCall(JniBridge.class, "fbLike", new Class<?>[] {String.class}, "300000000000003");
        ActionHandleActivity action = actionScreen();
        // The toast must equal the resource string exactly, and the action screen must already be
        // finishing.
        assertEquals(action.getString(R.string.lilith_sdk_facebook_login_require_update), ShadowToast.getTextOfLatestToast());
        assertTrue(action.isFinishing());

        LilithSDK.getInstance().facebookLikeWithBrowser(LilithSDK.getInstance().getActivity(), "https://www.facebook.com/game.page");
        actionScreen();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SDKBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://www.facebook.com/game.page", browser.getStringExtra("extra_url"));
    }

    /**
     * The game's link share (fbShareUrl: title, description, url, preview) shares the game's url. The player has not
     * signed in to Facebook, so photo sharing is unavailable; the link share goes on all the same.
     */
    @Test
    public void shareUrlSharesTheLink() throws Exception {
        boot();
        facebookGame();
        nativeCall(JniBridge.class, "fbShareUrl", new Class<?>[] {String.class, String.class, String.class, String.class},
                "Great news", "We won", "https://game.example/news/7", "https://game.example/news/7.png");
        ActionHandleActivity action = actionScreen();
        ShadowActivity.IntentForResult screen = facebookScreen(action);
        // The link share opens Facebook's "feed" dialog, and its "link" param carries the url
        // argument (the third of the four).
        assertEquals("feed", arguments(screen).getString("action"));
        assertEquals("https://game.example/news/7", arguments(screen).getBundle("params").getString("link"));
        Bundle posted = new Bundle();
        // Facebook's result carries a post id; the test asserts only that the action screen then
        // finishes.
        posted.putString("post_id", "200000000000002_9");
        facebookAnswers(action, screen, posted);
        waitFor(action::isFinishing);
    }

    /**
     * The game's photo share, of a picture file or of one the player picks from the gallery: with the player signed
     * in to Facebook, Facebook's share gets the picture.
     */
    @Test
    public void sharePhotoFromFileOrGallery() throws Exception {
        boot();
        facebookGame();
        signedInToFacebook();
        // A real 8×8 PNG in the cache dir gives the share a file it can read.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        nativeCall(JniBridge.class, "fbShareImage", new Class<?>[] {String.class}, picture.getPath());
        Bundle shared = arguments(facebookScreen(actionScreen()));
        assertEquals("share", shared.getString("action"));
        // The picture, handed to Facebook's app through its content provider.
        assertTrue(shared.getBundle("params").getStringArray("media")[0].startsWith(
                "content://com.facebook.app.FacebookContentProvider" + APP_ID + "/"));

        // The album share starts the gallery (ACTION_GET_CONTENT) for a result, and the test reads
        // that request without waiting.
        nativeCall(JniBridge.class, "fbShareAlbum", NONE);
        ActionHandleActivity action = actionScreen();
        ShadowActivity.IntentForResult gallery = shadowOf(action).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // Android's part: the gallery hands back the picture the player picked.
        shadowOf(action).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Once the gallery returns the picked file's uri, the same action screen opens Facebook's
        // screen with exactly one media entry.
        assertEquals(1, arguments(facebookScreen(action)).getBundle("params").getStringArray("media").length);
    }

    /** Twitter share: this build holds no Twitter strategy, so the action screen answers failure (-1) and closes. */
    @Test
    public void twitterShareAnswersFailure() throws Exception {
        // facebookGame is not called here, and the call is expected to fail with code -1 and close
        // its screen.
        boot();
        LilithSDK.getInstance().twitterShareText(LilithSDK.getInstance().getActivity(), "We won", callback);
        ActionHandleActivity action = actionScreen();
        waitFor(() -> results.size() == 1);
        assertEquals("false -1", results.get(0));
        assertTrue(action.isFinishing());
    }

    /** A game request: Facebook's request screen gets the game's request and the chosen friends come back. */
    @Test
    public void gameRequestCountsTheChosenFriends() throws Exception {
        boot();
        facebookGame();
        LilithSDK.getInstance().facebookGameRequest(LilithSDK.getInstance().getActivity(), "gift-1", "A gift",
                "Take this", "ext-5", 3, callback);
        ActionHandleActivity action = actionScreen();
        ShadowActivity.IntentForResult screen = facebookScreen(action);
        Bundle request = arguments(screen).getBundle("params");
        assertEquals("apprequests", arguments(screen).getString("action"));
        assertEquals("Take this", request.getString("message"));
        // The request's "data" param is a JSON string that must include the request id passed as
        // the first argument.
        assertTrue(request.getString("data").contains("\"req_id\":\"gift-1\""));
        Bundle sent = new Bundle();
        sent.putString("request", "400000000000004");
        sent.putString("to[0]", "500000000000005");
        sent.putString("to[1]", "500000000000006");
        facebookAnswers(action, screen, sent);
        waitFor(() -> results.size() == 1);
        assertEquals("true 0", results.get(0));
        assertEquals(2, data.get(0).getInt("share_target_count"));
    }

    /** The player's received game requests, page by page from the SDK's server; a page below 1 is refused. */
    @Test
    public void pullReceivedGameRequests() throws Exception {
        boot();
        ((ViewGroup) AccountJobsTest.loginScreen().findViewById(R.id.login_btn_group)).getChildAt(0).performClick();
        String[] uid = new String[1];
        // The lambda stores the user's app uid as a string in uid[0] and returns it, so the wait
        // ends once a user exists.
        waitFor(() -> (uid[0] = LilithSDK.getInstance().queryCurrentUser() == null ? null
                : String.valueOf(LilithSDK.getInstance().queryCurrentUser().getAppUid())) != null);
        // Facebook's part: a friend sent the player a request through Facebook.
        SdkApi.receivedGameRequest(uid[0], "gift-1", "500000000000005");
        // Two requests are in flight at once, page 1 and page 0, so their answers may come in
        // either order. The asserts therefore use contains and indexOf rather than fixed
        // positions.
        LilithSDK.getInstance().facebookPullGameRequests("gift-1", 1, callback);
        LilithSDK.getInstance().facebookPullGameRequests("gift-1", 0, callback);
        waitFor(() -> results.size() == 2);
        assertTrue(results.contains("false 3"));
        GameRequestResponse page = (GameRequestResponse) data.get(results.indexOf("true 0")).getSerializable("GameRequestResponse");
        assertEquals(1, page.getRequests().size());
        assertEquals("500000000000005", page.getRequests().get(0).get("from"));
    }

    /** The player's Facebook profile: without a Facebook sign-in code 40; signed in, Facebook's Graph is not here. */
    @Test
    public void thirdPartyProfile() throws Exception {
        boot();
        facebookGame();
        // First lookup before sign-in, second after signedInToFacebook; each waits for its own
        // result before moving on.
        LilithSDK.getInstance().acquireThirdPartyUserInfo(LoginType.TYPE_FACEBOOK_LOGIN, callback);
        waitFor(() -> results.size() == 1);
        signedInToFacebook();
        LilithSDK.getInstance().acquireThirdPartyUserInfo(LoginType.TYPE_FACEBOOK_LOGIN, callback);
        waitFor(() -> results.size() == 2);
        // Both calls fail, with codes 40 and -2 in that order. The second still carries the
        // signed-in token's user id as its open id.
        assertEquals("[false 40, false -2]", results.toString());
        assertEquals("200000000000002", ((ThirdPartyUserInfo) data.get(1).getSerializable("ThirdPartyUserInfo")).getOpenId());
    }
}
