package sh.lilith.lilithchat.react;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent.MessageType;
import sh.lilith.lilithchat.react.common.MsgEventTypes;

@RunWith(RobolectricTestRunner.class)
public class LilithReactPackageTest {
    /** A React context whose JS side records the events it is sent. */
    static class RecordingContext extends ReactApplicationContext {
        final BlockingQueue<Object[]> emitted = new LinkedBlockingQueue<>();

        RecordingContext() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public boolean hasActiveCatalystInstance() {
            return true;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
            return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class[]{jsInterface}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    emitted.add(args);
                    return null;
                }
            });
        }
    }

    @Test
    public void packageRegistersTheChatModulesAndDispatcherEventsReachJs() throws Exception {
        RecordingContext context = new RecordingContext();
        List<NativeModule> modules = new LilithReactPackage().createNativeModules(context);

        Set<String> names = new HashSet<>();
        for (NativeModule module : modules) {
            names.add(module.getName());
        }
        assertEquals(new HashSet<>(Arrays.asList("LLCNotifier", "LLCUIConfigManager", "LLCUserSession", "LLCViewEvent",
                "LLCUtils", "LLCHttpCacheDataClient", "LLCHttpDataClient", "LLCHttpDataManager")), names);

        MessageDispatcher.getInstance().post(MessageType.UI_CLOSED, "bye");
        Object[] event = context.emitted.poll(5, TimeUnit.SECONDS);
        assertEquals("LLCMsgQCallEvent", event[0]);
        ReadableMap params = (ReadableMap) event[1];
        assertEquals(MsgEventTypes.MSG_TYPE_UI_CLOSED, params.getInt("type"));
        assertEquals("bye", params.getString("data"));
    }
}
