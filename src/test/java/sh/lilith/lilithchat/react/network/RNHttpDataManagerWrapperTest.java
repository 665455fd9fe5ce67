/*
 * Registers a cached request from JS through RNHttpDataManagerWrapper and checks what ApiRequests
 * then holds for the path: its cache duration and how positional values get their names. The
 * resolved list is read straight after the call, so the test relies on the module resolving before
 * addCacheConfig returns.
 */
package sh.lilith.lilithchat.react.network;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.lib.cache.CacheRequest;

@RunWith(RobolectricTestRunner.class)
public class RNHttpDataManagerWrapperTest {
    @Test
    public void jsRegistersACachedRequestWithItsParameterNames() {
        final List<Object> resolved = new ArrayList<>();
        PromiseImpl promise = new PromiseImpl(new Callback() {
            @Override
            public void invoke(Object... args) {
                resolved.add(args[0]);
            }
        }, null);
        RNHttpDataManagerWrapper module = new RNHttpDataManagerWrapper(new ReactApplicationContext(RuntimeEnvironment.getApplication()));

        module.addCacheConfig("/whmp/guild.info", 600, JavaOnlyArray.of("guild_id", "uid"), promise);

        assertEquals(true, resolved.get(0));
        // The registration is looked up by path; getParams pairs values with the registered names
        // in order, so 7 and 100 become guild_id and uid.
        CacheRequest request = ApiRequests.findRequestByPath("/whmp/guild.info");
        assertEquals(600, request.getDuration());
        assertEquals("{\"guild_id\":7,\"uid\":100}", request.getParams(7, 100).toString());
    }
}
