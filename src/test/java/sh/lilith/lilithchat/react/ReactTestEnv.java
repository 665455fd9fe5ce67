/*
 * Builds the environment the React tests share: startChat launches the game's activity, points the
 * chat at the StubServer and makes the game's native init and sign-in calls, and stopChat tears it
 * down. RecordingContext gives modules a context whose JS side is a recording proxy. Answer gives
 * them a promise a test can wait on, and waitFor is the polling loop every asynchronous check runs
 * through. gameNotifications reads the file named by the "lilithchat.record" property, which
 * startChat creates once per JVM.
 */
package sh.lilith.lilithchat.react;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sh.lilith.lilithchat.activities.LilithChatUnityPlayerActivity;
import sh.lilith.lilithchat.common.cache.ResourceCache;
import sh.lilith.lilithchat.common.network.DomainSwitcher;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.start.AppStart;
import stubserver.StubServer;

/**
 * The chat as its React Native side sees it: the game's launcher activity with the chat attached,
 * the user the game signed in, the stand-in server as the chat's host, and a React context whose
 * JS side records the events it is sent (JS itself doesn't run on the JVM).
 */
public final class ReactTestEnv {
    /**
     * The uid startChat signs in by default, and the one the tests compare answers against.
     */
    public static final long UID = 100;
    /**
     * Created once for the JVM's life, so every test appends to and reads the same file; checks
     * therefore use contains rather than exact content.
     */
    private static File gameRecord;
    /**
     * Kept so stopChat can take the activity through its lifecycle to destroy.
     */
    private static ActivityController<LilithChatUnityPlayerActivity> launcher;

    private ReactTestEnv() {
    }

    /** A React context with a JS side that records what it is sent. */
    public static class RecordingContext extends ReactApplicationContext {
        /**
         * Each entry is the argument array of one JS module call, in call order; copy-on-write
         * because modules may emit from worker threads.
         */
        public final List<Object[]> emitted = new CopyOnWriteArrayList<>();

        public RecordingContext() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public boolean hasActiveCatalystInstance() {
            // Always true, so modules that check for a live JS instance before emitting go ahead
            // and emit.
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
            // Every JS module interface gets a proxy that records the arguments of whatever method
            // is called and returns null, so no JS runs and no call needs a real result.
            return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class[]{jsInterface}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    emitted.add(args);
                    return null;
                }
            });
        }

        /** The data of the events JS got under name, in order. */
        public List<ReadableMap> events(String name) {
            List<ReadableMap> events = new ArrayList<>();
            for (Object[] args : emitted) {
                // Relies on the event emitter's argument layout: the event name first, its data
                // map second.
                if (name.equals(args[0])) {
                    events.add((ReadableMap) args[1]);
                }
            }
            return events;
        }
    }

    /** The promise a JS call passes; get() waits for its value. */
    public static class Answer {
        /**
         * Only the first value counts; later resolves or rejects are kept but ignored by get().
         */
        private final List<Object> values = new CopyOnWriteArrayList<>();
        public final Promise promise = new PromiseImpl(new Callback() {
            @Override
            public void invoke(Object... args) {
                // A resolve with no argument or a null one is stored as "null", and get() turns
                // that back into null.
                values.add(args.length > 0 && args[0] != null ? args[0] : "null");
            }
        }, null) {
            // React Native's own rejection builds a native map: the code is kept as it is
            @Override
            public void reject(String code, String message, Throwable e, WritableMap userInfo) {
                // Stored instead of thrown, so get() throws it on the test thread with the code in
                // its message, for example "rejected: 1001".
                values.add(new AssertionError("rejected: " + code));
            }
        };

        public Object get() throws Exception {
            // Waits up to waitFor's 30-second limit for either a resolve or a reject.
            waitFor("the promise", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !values.isEmpty();
                }
            });
            Object value = values.get(0);
            if (value instanceof AssertionError) {
                throw (AssertionError) value;
            }
            return "null".equals(value) ? null : value;
        }
    }

    /**
     * The game's start of the chat: its launcher activity (preInit, init, onCreate of the chat), the
     * chat's init and the user it signs in, with the chat's host pointed at the stand-in server.
     */
    public static LilithChatUnityPlayerActivity startChat() throws Exception {
        return startChat(UID);
    }

    /** As startChat(), signing in the user uid (another user than before rebuilds the chat's view). */
    public static LilithChatUnityPlayerActivity startChat(long uid) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android fills in where the APK's native libraries are; Robolectric leaves it empty.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path").split(File.pathSeparator)[0];
        if (gameRecord == null) {
            // The file is handed to the chat through the system property, and it writes its record
            // of game notifications there.
            gameRecord = File.createTempFile("lilithchat", ".txt");
            System.setProperty("lilithchat.record", gameRecord.getPath());
        }
        launcher = Robolectric.buildActivity(LilithChatUnityPlayerActivity.class).setup();
        LilithChatUnityPlayerActivity activity = launcher.get();
        String host = StubServer.device().getBaseUrl();
        // Set before the native init, so the chat's requests from then on go to the StubServer.
        DomainSwitcher.getInstance().setHosts(Collections.singletonList(host));
        // Drops what ResourceCache keeps for this host, so a test does not read responses cached
        // by an earlier one.
        ResourceCache.getInstance().removeCache(host);
        nativeCall("nativeCallbackInit", new Class<?>[]{String.class, String.class}, "react-app-key", "en_US");
        nativeCall("nativeCallbackSetUserInfo", new Class<?>[]{long.class, String.class, String.class}, uid, "session", "s1");
        // Runs the main-thread work that init and sign-in posted before the activity is handed
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The game closes its activity (the chat's listeners and receivers go with it); after each test. */
    public static void stopChat() {
        if (launcher != null) {
            // Nulling the controller makes a second stopChat do nothing.
            launcher.pause().stop().destroy();
            launcher = null;
        }
    }

    /** A call the game's native code makes into the chat. */
    public static Object nativeCall(String name, Class<?>[] types, Object... args) throws Exception {
        return AppStart.nativeCall(LilithChatInternal.class, name, types, args);
    }

    /** What reached the game from the chat's native side: "code json" lines. */
    public static List<String> gameNotifications() throws Exception {
        // One line per notification, in the order written over all tests so far.
        return Files.readAllLines(gameRecord.toPath(), StandardCharsets.UTF_8);
    }

    /** Runs the main looper until the condition holds (answers come from other threads). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Every wait gives up after 30 s and fails with the name passed in.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs what other threads posted to the main looper, such as promise
            // callbacks, before the condition is checked; between checks the thread sleeps 20 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
