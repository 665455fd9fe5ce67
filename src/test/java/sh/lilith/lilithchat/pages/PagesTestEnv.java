/*
 * Sets up the chat for page tests in the order a game session would. The native library loads and
 * the stub server is created once per JVM. Then a host PageActivity is built, ReactViewManager is
 * initialised, the server becomes the only host, and the uid, database and message storage are set
 * for the user. Last, the IM host, port and session go to the native core, and the test waits
 * until the stub IM server sees the user online. start must run first: im, post, getBaseUrl and
 * openMain use the static server it creates and throw NullPointerException before it.
 */
package sh.lilith.lilithchat.pages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import net.neevek.android.lib.paginize.PageActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;

import sh.lilith.lilithchat.activities.MainActivity;
import sh.lilith.lilithchat.common.cache.ResourceCache;
import sh.lilith.lilithchat.common.db.DbSchemaUpdater;
import sh.lilith.lilithchat.common.network.DomainSwitcher;
import sh.lilith.lilithchat.im.storage.MessageStorage;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.ReactTestEnv;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.session.SessionManager;
import sh.lilith.lilithchat.start.AppStart;
import stubserver.ImServer;
import stubserver.StubServer;

/**
 * The chat as the pages see it: a page activity known to the chat, the device's stand-in server as
 * the chat's host (DomainSwitcher's host setting) and a logged-in user with its database and the
 * chat core's IM connection.
 */
public final class PagesTestEnv {
    /**
     * Used as the logged-in uid and in the session id, "session-100".
     */
    public static final long UID = 100;
    /**
     * Created by the first start and kept for the rest of the JVM.
     */
    private static StubServer server;

    /** The host activity of the pages. */
    public static class HostActivity extends PageActivity {
    }

    private PagesTestEnv() {
    }

    public static PageActivity start() throws Exception {
        // Only the first start loads the native library and creates the server; later starts reuse
        // both.
        if (server == null) {
            System.loadLibrary("lilithchat");
            server = StubServer.device();
        }
        PageActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // the game's activity, as LilithChat.init hands it to the chat
        ReactViewManager.getInstance().init(activity);
        // Must come before login so that the chat's requests and cached loads go to the stub
        // server.
        setHost(server.getBaseUrl());
        SessionManager.getInstance().setUid(UID);
        // as at login: the user's database
        DbSchemaUpdater.initDatabaseForUser(activity.getApplicationContext(), UID);
        MessageStorage.getInstance().init(activity.getApplicationContext(), UID);
        // as the env config and the login hand them to the chat core: the IM stand-in's host and port, the user
        AppStart.nativeCall(LilithChatInternal.class, "setIMHostAndPort", new Class<?>[]{String.class, int.class},
                SdkSettings.envHosts.get(0), server.im().getPort());
        AppStart.nativeCall(LilithChatInternal.class, "setCurUIDAndSessionIdAndServerId",
                new Class<?>[]{long.class, String.class, String.class}, UID, "session-" + UID, "s1");
        waitFor("the IM login", () -> server.im().isOnline(UID));
        return activity;
    }

    public static ImServer im() {
        return server.im();
    }

    /**
     * The game opens the chat (its open call with the nav bundle's type and parameter; null: type 0) once the
     * user is logged in: with no React view, the activity the chat starts over the game's, MainActivity.
     */
    public static MainActivity openMain(PageActivity game, Bundle nav) throws Exception {
        // A null bundle opens type 0 with a null parameter; otherwise type and parameter come from
        // the two nav_to_lilith_chat_ui keys.
        AppStart.nativeCall(LilithChatInternal.class, "nativeCallbackStartLilithChatUI", new Class<?>[]{int.class, String.class},
                nav == null ? 0 : nav.getInt("nav_to_lilith_chat_ui_type"), nav == null ? null : nav.getString("nav_to_lilith_chat_ui_param"));
        // Running the main looper lets the chat start its activity before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Fails with NullPointerException if the game started no activity.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Draws the activity's window into DIR/name.png when the system property pages.screens names
     * a DIR (under GraphicsMode NATIVE, to look at the screen).
     */
    public static void shot(Activity activity, String name) throws Exception {
        String dir = System.getProperty("pages.screens");
        // Without the property nothing is drawn, so tests can call shot unconditionally.
        if (dir == null) {
            return;
        }
        View v = activity.getWindow().getDecorView();
        // the layout pass the next frame would do
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(0, 0, v.getWidth(), v.getHeight());
        // Bitmap.createBitmap throws IllegalArgumentException when the view's width or height is
        // 0, i.e. if the window was never laid out.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File(dir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless; the quality 100 is ignored for it.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Points the chat's requests (packets and cached loads) at host. */
    public static void setHost(String host) {
        // The given host becomes the only one in the list.
        DomainSwitcher.getInstance().setHosts(Collections.singletonList(host));
        // Drops what ResourceCache holds under this host.
        ResourceCache.getInstance().removeCache(host);
    }

    public static String getBaseUrl() {
        return server.getBaseUrl();
    }

    /** Posts a request straight to the stand-in server and returns its answer. */
    public static String post(String path, String json) throws Exception {
        // Setting doOutput makes the request a POST with the JSON as its body.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.close();
        // getInputStream throws IOException when the server answers with an error status.
        InputStream in = connection.getInputStream();
        // The \A delimiter makes next() return the whole body; an empty body makes it throw
        // NoSuchElementException.
        String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return answer;
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The poll and its timeout live in ReactTestEnv.waitFor.
        ReactTestEnv.waitFor(what, condition);
    }
}
