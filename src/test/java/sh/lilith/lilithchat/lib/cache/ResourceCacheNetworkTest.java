/*
 * Runs the shared ResourceCache against a local StubServer with the ChatApi routes registered, so
 * a cache miss makes a real request to it. The server starts before each test and stops after it,
 * and an activity is attached to the LilithChatInternal singleton before the cache is used. The
 * test clears entries for the server's base URL, then loads the basic user info twice and expects
 * one fresh reply followed by a cached one.
 */
package sh.lilith.lilithchat.lib.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.common.cache.ApiRequests;
import sh.lilith.lilithchat.common.cache.ResourceCache;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import stubserver.ChatApi;
import stubserver.StubServer;

/** The JSON response cache as the chat builds it: a miss goes to the (stand-in) server once. */
@RunWith(RobolectricTestRunner.class)
public class ResourceCacheNetworkTest {
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = StubServer.start();
        ChatApi.register(server);
        LilithChatInternal.getInstance().setActivity(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void userInfoIsFetchedThenServedFromTheCache() throws Exception {
        // Clears anything left under this base URL so the first load below cannot be served from
        // an earlier run.
        ResourceCache.getInstance().removeCache(server.getBaseUrl());
        final List<Object[]> results = new ArrayList<Object[]>();
        JsonResponseCallback<JSONObject> callback = new JsonResponseCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject data, boolean fromCache, int expireTime, int errCode, String errMsg) {
                results.add(new Object[]{data, fromCache, errCode});
            }
        };
        CacheManager cache = ResourceCache.getCache();
        cache.load(ApiRequests.USER_BASIC_INFO, true, false, false, callback, 9L);
        cache.load(ApiRequests.USER_BASIC_INFO, false, false, false, callback, 9L);

        assertEquals(2, results.size());
        assertEquals(0, results.get(0)[2]);
        assertEquals("user9", ((JSONObject) results.get(0)[0]).getString("nickname"));
        // The first load reached the server and carries errCode 0 and nickname user9 for uid 9.
        // The second load differs only in its first boolean flag and is served from the cache.
        assertEquals(false, results.get(0)[1]);
        assertTrue((Boolean) results.get(1)[1]);
        assertEquals("user9", cache.get(ApiRequests.USER_BASIC_INFO, 9L).getString("nickname"));
    }
}
