/*
 * Drives the chat's React view inside the game's activity. Each setup writes a one-line JS bundle
 * under files/rn_bundle, starts the chat with a new uid and waits until the React root view is
 * attached. It then creates LilithReactPackage's modules on a RecordingContext, so events sent to
 * JS can be read back. Tests trigger native callbacks, MessageDispatcher posts, broadcasts or
 * RNUtils calls. They poll with waitFor until recorded JS events, game notifications, started
 * intents or written files show the effect. stopChat runs after every test, so each setup starts
 * the chat again from its start call.
 */
package sh.lilith.lilithchat.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sh.lilith.lilithchat.react.ReactTestEnv.gameNotifications;
import static sh.lilith.lilithchat.react.ReactTestEnv.nativeCall;
import static sh.lilith.lilithchat.react.ReactTestEnv.waitFor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.fresco.FrescoModule;
import com.facebook.react.shell.MainReactPackage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.ImagePickerActivity;
import sh.lilith.lilithchat.activities.LilithChatUnityPlayerActivity;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent.MessageType;
import sh.lilith.lilithchat.react.LilithReactPackage;
import sh.lilith.lilithchat.react.ReactTestEnv;
import sh.lilith.lilithchat.react.ReactTestEnv.Answer;
import sh.lilith.lilithchat.react.ReactTestEnv.RecordingContext;
import sh.lilith.lilithchat.react.common.MsgEventTypes;
import sh.lilith.lilithchat.react.common.RNUtils;
import stubserver.StubServer;

/**
 * The chat's React view in the game's activity. On the JVM the React instance is built and its root
 * view added; React Native's native side (the JS executor) doesn't load, so the test stands in for
 * React Native's context: it creates the package's modules and records what JS is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactViewManagerTest {
    /**
     * Each setup takes the current value and bumps it, so the tests of one run start the chat as
     * uids 300, 301, 302 and so on, never twice with the same one.
     */
    private static long nextUid = 300;
    private LilithChatUnityPlayerActivity activity;
    private RecordingContext context;

    @Before
    public void startChatWithItsView() throws Exception {
        // the chat's JS bundle, as the chat keeps a downloaded one
        File bundle = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rn_bundle/index.android.bundle");
        // Creates rn_bundle if it is missing; without it the FileOutputStream below would throw
        // FileNotFoundException.
        bundle.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(bundle)) {
            out.write("// chat bundle\n".getBytes("UTF-8"));
        }
        // Kept for the tests that read started intents and requested permissions from its shadow
        // or hand it results.
        activity = ReactTestEnv.startChat(nextUid++);
        // view() can return null until the React instance exists, so the null check must come
        // before getParent.
        waitFor("the chat's React view", () -> view() != null && view().getParent() != null);
        context = new RecordingContext();
        // The returned module list is dropped; what the tests read is what these modules send to
        // JS through context.
        new LilithReactPackage().createNativeModules(context);
    }

    @After
    public void stopChat() {
        ReactTestEnv.stopChat();
    }

    private static View view() {
        // Null until ReactViewManager has built its root view, which startChatWithItsView waits
        // for.
        return ReactViewManager.getInstance().getReactRootView();
    }

    /** The chat events JS got of one type. */
    private List<ReadableMap> jsEvents(int type) {
        List<ReadableMap> events = new ArrayList<>();
        // Only LLCMsgQCallEvent events are scanned; their int field "type" picks the kind, e.g.
        // MSG_TYPE_UI_CLOSED or MSG_TYPE_SEND_IMAGE_DATA.
        for (ReadableMap event : context.events("LLCMsgQCallEvent")) {
            if (event.getInt("type") == type) {
                events.add(event);
            }
        }
        // Empty when nothing of that type arrived yet, which is what the waitFor conditions test
        // for.
        return events;
    }

    @Test
    public void theGameOpensAChatAndClosesIt() throws Exception {
        // Top inset 24 and one cutout rect; the top inset must reappear as safeAreaInsets.top in
        // the show event below.
        LilithChat.onSafeAreaInsetsChanged(new Rect(0, 24, 0, 0), Collections.singletonList(new Rect(100, 0, 220, 24)));
        // Open type 1 with target_id 7 in its JSON parameter; 7 is expected back as
        // screenProps.targetId.
        nativeCall("nativeCallbackStartLilithChatUI", new Class<?>[]{int.class, String.class}, 1, "{\"target_id\":7}");
        waitFor("the chat shown", () -> view().getVisibility() == View.VISIBLE);

        // The loop keeps the last "show" event. If none arrived, shown stays null and the next
        // line fails with NullPointerException.
        ReadableMap shown = null;
        for (ReadableMap event : context.events("LLCViewEvent")) {
            if ("show".equals(event.getString("type"))) {
                shown = event;
            }
        }
        assertEquals("Chat", shown.getMap("props").getString("screenName"));
        // JS numbers arrive as doubles, hence getDouble with delta 0 for the exact 7.
        assertEquals(7, shown.getMap("props").getMap("screenProps").getDouble("targetId"), 0);
        assertEquals(24, shown.getMap("props").getMap("safeAreaInsets").getInt("top"));
        // Notifications are recorded as "<code> <json>"; opening must have told the game code 5
        // with an empty object.
        assertTrue(gameNotifications().contains("5 {}"));

        nativeCall("nativeCallbackCloseLilithChatUI", new Class<?>[0]);
        // Visibility and the UI-closed event to JS may arrive at different times, so both are
        // waited for before the game's code 4 is checked.
        waitFor("the chat hidden", () -> view().getVisibility() == View.INVISIBLE && !jsEvents(MsgEventTypes.MSG_TYPE_UI_CLOSED).isEmpty());
        assertTrue(gameNotifications().contains("4 {}"));
    }

    /** The game's action 1 opens the chat's share screen with the battle card as its one entry. */
    @Test
    public void theGameSharesABattleCard() throws Exception {
        // Action 1 with the battle JSON as its first byte array, an empty second array and 0 as
        // the last argument.
        nativeCall("nativeCallbackExecuteAction", new Class<?>[]{int.class, byte[].class, byte[].class, int.class}, 1,
                "{\"left_name\":\"Ann\",\"right_name\":\"Bo\",\"ext_content\":\"replay-9\"}".getBytes("UTF-8"), new byte[0], 0);
        // The condition answers from the first SelectShareTarget show event only; if its props
        // don't match yet, waitFor keeps polling.
        waitFor("the share screen", () -> {
            for (ReadableMap event : context.events("LLCViewEvent")) {
                if ("show".equals(event.getString("type")) && "SelectShareTarget".equals(event.getMap("props").getString("screenName"))) {
                    ReadableMap props = event.getMap("props").getMap("screenProps");
                    // contentType 9 marks the battle card. Its JSON, ext_content included, is
                    // expected inside the extArray string.
                    return props.getInt("contentType") == 9 && props.getString("extArray").contains("\"ext_content\":\"replay-9\"");
                }
            }
            return false;
        });
    }

    @Test
    public void jsTakesAPhotoWithTheCamera() throws Exception {
        // With CAMERA granted up front no rationale dialog appears, unlike in the refused-camera
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MessageDispatcher.getInstance().post(MessageType.RN_OPEN_CAMERA);
        // A one-cell array lets the waitFor lambda store the intent it finds, since a lambda can
        // only capture effectively final locals.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult consumes the intent, so it is kept the first time it is
        // non-null.
        waitFor("the camera", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started[0].intent.getAction());

        // A 400x200 bitmap as the "data" extra, the form an ACTION_IMAGE_CAPTURE result without
        // EXTRA_OUTPUT takes.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_OK, photo);

        waitFor("the photo sent to JS", () -> !jsEvents(MsgEventTypes.MSG_TYPE_SEND_IMAGE_DATA).isEmpty());
        String path = jsEvents(MsgEventTypes.MSG_TYPE_SEND_IMAGE_DATA).get(0).getMap("data").getString("path");
        // The path JS receives must name a file the chat actually wrote, non-empty.
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void aCameraTheUserRefusesLeadsToTheAppSettings() throws Exception {
        // CAMERA is not granted here, so the chat first shows its reason dialog.
        MessageDispatcher.getInstance().post(MessageType.RN_OPEN_CAMERA);
        waitFor("the reason", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the system's question", () -> shadowOf(activity).getLastRequestedPermission() != null);
        // 1002 is the request code the chat uses for the camera permission.
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);

        // the user says no and not to ask again; the snackbar offers the app's settings
        activity.onRequestPermissionsResult(1002, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        waitFor("the snackbar", () -> activity.findViewById(android.support.design.R.id.snackbar_action) != null);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();

        // The settings screen is started for result; taking the next one means the snackbar action
        // must have started it.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's package, so the settings screen opens on this app's
        // details.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void jsPicksAnImageFromTheAlbum() throws Exception {
        // READ_EXTERNAL_STORAGE is granted so the picker opens without a permission step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MessageDispatcher.getInstance().post(MessageType.RN_OPEN_IMAGE_PICKER);
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor("the album", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(ImagePickerActivity.class.getName(), started[0].intent.getComponent().getClassName());

        ArrayList<String> picked = new ArrayList<>();
        picked.add("/sdcard/DCIM/picked.jpg");
        // The picker's result carries the chosen paths under "result_selected_images"; one path
        // goes in and the same path must reach JS.
        shadowOf(activity).receiveResult(started[0].intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result_selected_images", picked));

        waitFor("the image sent to JS", () -> !jsEvents(MsgEventTypes.MSG_TYPE_SEND_IMAGE_DATA).isEmpty());
        assertEquals("/sdcard/DCIM/picked.jpg", jsEvents(MsgEventTypes.MSG_TYPE_SEND_IMAGE_DATA).get(0).getMap("data").getString("path"));
    }

    @Test
    public void jsSavesAnImageToThePictures() throws Exception {
        // Mounted external storage is needed for the public Pictures directory below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The stub server serves /avatar/7.png; the chat saves it as lip_7.png in Pictures, as the
        // next line expects.
        new RNUtils(context).saveImage(StubServer.device().getBaseUrl() + "/avatar/7.png");

        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "lip_7.png");
        // done when the toast says more than "saving" (Robolectric's media store refuses the _data
        // column the code writes for the gallery: the toast says it failed)
        waitFor("the saved image", () -> saved.length() > 0 && ShadowToast.getTextOfLatestToast() != null
                && !activity.getString(R.string.lilithchat_sdk_image_saving).equals(ShadowToast.getTextOfLatestToast()));
        // Only the first four bytes are read, enough for the PNG signature's start.
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(saved)) {
            in.read(head);
        }
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
    }

    @Test
    public void theBoundAccountReachesJs() throws Exception {
        // The action is the package name plus ".lilith.outside"; type 1001 with success true must
        // come out as a bind-account event to JS.
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".lilith.outside").putExtra("type", 1001).putExtra("success", true));

        waitFor("the bind result", () -> !jsEvents(MsgEventTypes.MSG_TYPE_BIND_ACCOUNT_SUCCESS).isEmpty());
        assertTrue(jsEvents(MsgEventTypes.MSG_TYPE_BIND_ACCOUNT_SUCCESS).get(0).getMap("data").getBoolean("success"));
    }

    @Test
    public void jsClearsAndMeasuresTheImageCaches() throws Exception {
        // React Native's part when it creates its context: the main package's Fresco module starts
        // Fresco with the chat's pipeline config
        Field field = ReactViewManager.class.getDeclaredField("reactInstanceManager");
        field.setAccessible(true);
        ReactInstanceManager instance = (ReactInstanceManager) field.get(ReactViewManager.getInstance());
        field = ReactInstanceManager.class.getDeclaredField("mPackages");
        field.setAccessible(true);
        for (Object reactPackage : (List<?>) field.get(instance)) {
            if (reactPackage instanceof MainReactPackage) {
                for (NativeModule module : ((MainReactPackage) reactPackage).createNativeModules(context)) {
                    if (module instanceof FrescoModule) {
                        // Only the Fresco module is initialized; the other modules of the main
                        // package are created and dropped.
                        module.initialize();
                    }
                }
            }
        }

        RNUtils utils = new RNUtils(context);
        Answer cleared = new Answer();
        // Answer wraps a promise; get() returns what the promise was resolved with.
        utils.clearImageCache(cleared.promise);
        assertEquals(true, cleared.get());
        Answer size = new Answer();
        utils.getCachedImageSize(size.promise);
        // Right after the clear, the measured cache size is 0.0.
        assertEquals(0.0, size.get());
    }

    @Test
    public void x86LibrariesAreExtractedFromTheAssets() throws Exception {
        // an x86 phone; the app carries React Native's libraries as assets/react_native_libs/x86/file.zip
        String[] abis = Build.SUPPORTED_ABIS;
        // The old ABIs are saved above and restored in the finally block, since
        // Build.SUPPORTED_ABIS is static and shared by later tests.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86"});
        ByteArrayOutputStream libs = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(libs)) {
            // The inner zip holds one entry, libreactnativejni.so, whose four bytes are the ELF
            // magic; length 4 is checked after extraction.
            zip.putNextEntry(new ZipEntry("libreactnativejni.so"));
            zip.write("\u007fELF".getBytes("ISO-8859-1"));
        }
        // A temporary APK whose only asset is the inner zip at
        // assets/react_native_libs/x86/file.zip.
        File apk = File.createTempFile("assets", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/react_native_libs/x86/file.zip"));
            zip.write(libs.toByteArray());
        }
        // An AssetManager over that APK only, so the checker sees just this asset.
        final AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // Everything but getAssets goes to the activity, so files and the package stay the real
        // ones.
        Context app = new ContextWrapper(activity) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
        // the check as ReactViewManager.init makes it
        File libsDir = new File(activity.getFilesDir(), "react_native_libs");
        // A CopyOnWriteArrayList, so the callback can add from any thread while waitFor reads the
        // list.
        final List<Boolean> checked = new CopyOnWriteArrayList<>();
        try {
            new SoChecker(app, "react_native_libs", libsDir.getPath(), checked::add).checkSo();
            // Done when a result was reported and so.lock exists in the target directory.
            waitFor("the check", () -> !checked.isEmpty() && new File(libsDir, "so.lock").exists());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
        }
        // Exactly one report, and it is true.
        assertEquals(Collections.singletonList(true), checked);
        // The extracted library has the four bytes written into the inner zip.
        assertEquals(4, new File(libsDir, "libreactnativejni.so").length());
    }

    @Test
    public void jsTurnsTheGameToPortraitAndBack() throws Exception {
        RNUtils utils = new RNUtils(context);
        utils.switchToPortrait();
        // switchToPortrait asks the activity for SCREEN_ORIENTATION_PORTRAIT.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        utils.restoreOrientation();
        // restoreOrientation leaves the game's activity at SENSOR_LANDSCAPE.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }
}
