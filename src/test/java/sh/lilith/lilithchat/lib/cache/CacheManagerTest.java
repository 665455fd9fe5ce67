/*
 * Tests CacheManager against an in-memory loader that records every fetch and answers with a
 * nickname built from the uid in the request body, failing with code 500 for uid 0. One test
 * follows a fresh fetch, then the memory copy, then the on-disk copy read by a second manager over
 * the same folder. The other shows that error replies are not stored and that remove makes the
 * next load fetch again. The shared callback records data, the fromCache flag and the error code
 * in call order.
 */
package sh.lilith.lilithchat.lib.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built with the path, 3600 and the key name uid. The trailing argument of load fills that
     * key, so load(..., 7L) sends {"uid":7} as the body.
     */
    private final CacheRequest request = new CacheRequest("/whmp/user.basicInfo", 3600, "uid");
    private final List<String> fetched = new ArrayList<String>();

    /** Answers like the server: the uid from the request body; uid 0 is an error. */
    private final DataLoader loader = new DataLoader() {
        @Override
        public DataResult fetch(String url, String params) {
            fetched.add(url + " " + params);
            DataResult r = new DataResult();
            try {
                long uid = new JSONObject(params).getLong("uid");
                // A non-zero code marks the reply as an error, and the second test shows such
                // replies are not cached.
                r.code = uid == 0 ? 500 : 0;
                r.message = uid == 0 ? "no user" : "";
                r.data = new JSONObject().put("nickname", "user" + uid);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            return r;
        }
    };

    private final List<Object[]> results = new ArrayList<Object[]>();
    private final JsonResponseCallback<JSONObject> callback = new JsonResponseCallback<JSONObject>() {
        @Override
        public void onResponse(JSONObject data, boolean fromCache, int expireTime, int errCode, String errMsg) {
            results.add(new Object[]{data, fromCache, errCode});
        }
    };

    @Test
    public void fetchesOnceThenServesMemoryThenDisk() throws Exception {
        File dir = tmp.newFolder();
        CacheManager cache = new CacheManager(dir, loader, 0, 0);
        cache.load(request, false, false, false, callback, 7L);
        cache.load(request, false, false, false, callback, 7L);

        assertEquals(1, fetched.size());
        assertEquals("/whmp/user.basicInfo {\"uid\":7}", fetched.get(0));
        assertEquals(false, results.get(0)[1]);
        assertEquals(true, results.get(1)[1]);
        assertEquals("user7", ((JSONObject) results.get(1)[0]).getString("nickname"));

        // A new manager over the same directory reads the entry back from disk.
        CacheManager again = new CacheManager(dir, loader, 0, 0);
        assertEquals("user7", again.get(request, 7L).getString("nickname"));
        assertEquals(1, fetched.size());
    }

    @Test
    public void errorsAreNotCachedAndRemoveForcesRefetch() throws Exception {
        CacheManager cache = new CacheManager(tmp.newFolder(), loader, 0, 0);
        cache.load(request, false, false, false, callback, 0L);
        cache.load(request, false, false, false, callback, 0L);
        // uid 0 gives code 500 both times. Because the error was not cached, the second load
        // fetched again, which gives two fetches and errCode 500 in the second result.
        assertEquals(2, fetched.size());
        assertEquals(500, results.get(1)[2]);

        cache.load(request, false, false, false, callback, 8L);
        cache.remove(request.buildKey(8L), false);
        assertNull(cache.get(request, 8L));
        cache.load(request, false, false, false, callback, 8L);
        // The four fetches are two for uid 0, one for the first uid 8 load and one after the
        // remove. The fourth result is fresh, and its entry is stored again.
        assertEquals(4, fetched.size());
        assertFalse((Boolean) results.get(3)[1]);
        assertTrue(cache.get(request, 8L) != null);
    }
}
