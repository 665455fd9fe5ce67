/*
 * Checks the React Native package from two sides. It checks the exact set of native module names
 * created for a context. It also checks that a message posted on MessageDispatcher is emitted to
 * JS as "LLCMsgQCallEvent", with its type and data in the params. The recording context keeps each
 * emitted event as a name and params pair in the emitted list.
 */
package sh.lilith.lilithchat.react;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent.MessageType;
import sh.lilith.lilithchat.react.common.MsgEventTypes;

@RunWith(RobolectricTestRunner.class)
public class LilithReactPackageTest {
    @Test
    public void packageRegistersTheChatModulesAndDispatcherEventsReachJs() throws Exception {
        ReactTestEnv.RecordingContext context = new ReactTestEnv.RecordingContext();
        List<NativeModule> modules = new LilithReactPackage().createNativeModules(context);

        Set<String> names = new HashSet<>();
        for (NativeModule module : modules) {
            names.add(module.getName());
        }
        // Set equality fails on any missing or extra name, so the check covers exactly which
        // modules are registered.
        assertEquals(new HashSet<>(Arrays.asList("LLCNotifier", "LLCUIConfigManager", "LLCUserSession", "LLCViewEvent",
                "LLCUtils", "LLCHttpCacheDataClient", "LLCHttpDataClient", "LLCHttpDataManager")), names);

        MessageDispatcher.getInstance().post(MessageType.UI_CLOSED, "bye");
        // The event reaches the context asynchronously, so the test polls before reading the first
        // one.
        ReactTestEnv.waitFor("the event", () -> !context.emitted.isEmpty());
        assertEquals("LLCMsgQCallEvent", context.emitted.get(0)[0]);
        ReadableMap params = (ReadableMap) context.emitted.get(0)[1];
        // UI_CLOSED on the dispatcher becomes MSG_TYPE_UI_CLOSED in the params, with the posted
        // string carried as data.
        assertEquals(MsgEventTypes.MSG_TYPE_UI_CLOSED, params.getInt("type"));
        assertEquals("bye", params.getString("data"));
    }
}
