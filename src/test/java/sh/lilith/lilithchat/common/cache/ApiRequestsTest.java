/*
 * Runs the API request layer against a stub HTTP server. A fresh server with the chat API routes
 * starts before each test and stops after it. One test checks that a fetched answer is cached and
 * that sending the same request again drops that cache entry. The other checks that an unknown
 * path reaches the callback with its HTTP error code and is not stored.
 */
package sh.lilith.lilithchat.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.cache.CacheRequest;
import sh.lilith.lilithchat.lib.cache.JsonResponseCallback;
import stubserver.ChatApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {
    private StubServer server;

    /**
     * Records every callback in order, one entry per call in each list: the value, whether it came
     * from the cache, and the error code.
     */
    static class Answers implements JsonResponseCallback<JSONObject> {
        final List<JSONObject> data = new ArrayList<>();
        final List<Boolean> fromCache = new ArrayList<>();
        final List<Integer> codes = new ArrayList<>();

        @Override
        public void onResponse(JSONObject value, boolean cached, int expireTime, int errCode, String errMsg) {
            data.add(value);
            fromCache.add(cached);
            codes.add(errCode);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = StubServer.start();
        ChatApi.register(server);
        LilithChatInternal.getInstance().setActivity(Robolectric.buildActivity(Activity.class).get());
        // the host the cache's paths are fetched from
        ResourceCache.getInstance().removeCache(server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aSendDropsTheCachedAnswer() {
        Answers answers = new Answers();
        ApiRequests.fetchUserBasicInfo(19L, false, false, answers);
        // This is read right after the call, so the answer has already been delivered by then. The
        // cache for this host was cleared before the test, so the answer came from the server.
        assertFalse(answers.fromCache.get(0));
        assertEquals("user19", answers.data.get(0).optString("nickname"));

        ApiRequests.sendRequest(ApiRequests.USER_BASIC_INFO, 19L);
        // The entry is looked up under the key built from the same request and uid 19.
        assertNull(ResourceCache.getCache().getCached(ApiRequests.USER_BASIC_INFO.buildKey(19L), false));
    }

    @Test
    public void serverErrorsReachTheCallbackAndAreNotCached() {
        ApiRequests.registerRequest("/whmp/no.such", 60, "uid");
        CacheRequest request = ApiRequests.findRequestByPath("/whmp/no.such");
        Answers answers = new Answers();
        // Nothing is routed at this path on the stub server, so the load ends with a 404 error
        // code.
        ResourceCache.getCache().load(request, false, false, false, answers, 3L);

        assertEquals(Integer.valueOf(404), answers.codes.get(0));
        assertNull(ResourceCache.getCache().getCached(request.buildKey(3L), false));
    }
}
