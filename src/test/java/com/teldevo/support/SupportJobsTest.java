/*
 * Checks the support kit's background jobs and helpers against SupportApi. It covers the device
 * login done at start, FAQ sync and locale lookup, the Cache key-value and file store, the Request
 * client, AsyncJob threads, metric upload and crash reporting on kit threads. SupportTestEnv.start
 * in setUp brings the kit up logged in as SupportTestEnv.USER before each test, so several tests
 * only read state that start produced. Work done off the test thread is awaited with waitFor.
 */
package com.teldevo.support;

import static com.teldevo.support.SupportTestEnv.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import com.teldevo.support.bean.Article;
import com.teldevo.support.bean.Category;
import com.teldevo.support.database.FaqDbManager;
import com.teldevo.support.database.MetricDbManager;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.net.Request;
import com.teldevo.support.service.DaikeBackgroundService;
import com.teldevo.support.service.ThreadFactory;
import com.teldevo.support.service.worker.AsyncJob;
import com.teldevo.support.utils.CommonUtils;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import stubserver.SupportApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SupportTestEnv.Settings.class)
public class SupportJobsTest {
  private SupportApi api;

  @Before
  public void setUp() throws Exception {
    api = SupportTestEnv.start();
  }

  @Test
  public void bootstrapLogsTheDeviceIn() throws Exception {
    // The server keeps the device under CommonUtils.getDeviceId, tied to the logged-in user.
    JSONObject device = api.getDevice(CommonUtils.getDeviceId());
    assertEquals(SupportTestEnv.USER, device.getString("user_id"));
    assertEquals("android", device.getString("platform"));
    assertTrue(DaikeBackgroundService.isLoggedIn());
    assertEquals(SupportTestEnv.USER, Support.userId);
    // The login leaves the FAQ stylesheet URL, under the server's base URL, in the cache.
    assertEquals(api.getBaseUrl() + "/faq/style.css", Cache.getInstance().get("faq_css_url"));
  }

  @Test
  public void faqSyncFillsTheFaqForBrowseAndSearch() throws Exception {
    List<DaikeBackgroundService.FaqSyncResult> results = new ArrayList<>();
    // The observer is removed after the first result, so later syncs do not add to this list.
    Observer observer = (o, arg) -> results.add((DaikeBackgroundService.FaqSyncResult) arg);
    DaikeBackgroundService.getInstance().addObserver(observer);
    api.publishFaq();
    // The flag is set so syncFaq does a full sync; a successful sync clears it again.
    Cache.getInstance().putBoolean("faq_need_update", true);
    DaikeBackgroundService.getInstance().syncFaq();
    waitFor("FAQ sync", () -> !results.isEmpty());
    DaikeBackgroundService.getInstance().deleteObserver(observer);
    assertTrue(results.get(0).success);
    assertFalse(Cache.getInstance().getBoolean("faq_need_update"));

    // With language en_US, the published FAQ gives two categories. "Account" comes first with two
    // articles.
    Support.setLanguage("en_US");
    FaqDbManager faq = new FaqDbManager(Support.getContext());
    List<Category> categories = faq.getCategories();
    assertEquals(2, categories.size());
    assertEquals("Account", categories.get(0).getName());
    assertEquals(2, categories.get(0).getArticles().size());
    // The keyword search matches text inside an article, and only "Missing purchase" contains it.
    List<Article> found = faq.getArticlesWithKeyword("within an hour");
    assertEquals(1, found.size());
    assertEquals("Missing purchase", found.get(0).getTitle());
    assertTrue(faq.getContentByIdAndLocale("a1", "en").contains("recovery code"));
  }

  @Test
  public void faqFallsBackToAStoredLocaleOfTheSameLanguage() throws Exception {
    // This waits until a FAQ is stored, so the lookup below has data.
    waitFor("FAQ", () -> !new FaqDbManager(Support.getContext()).getCategories().isEmpty());
    try {
      // There is no stored "fr" locale, so the stored fr_CA entries of the same language are used.
      // The finally block restores "en" so other tests are not affected.
      Support.setLanguage("fr");
      List<Category> categories = new FaqDbManager(Support.getContext()).getCategories();
      assertEquals(1, categories.size());
      assertEquals("Compte", categories.get(0).getName());
      assertEquals("fr_CA", categories.get(0).getArticles().get(0).getLocale());
    } finally {
      Support.setLanguage("en");
    }
  }

  @Test
  public void cacheKeepsValuesAndFiles() throws Exception {
    Cache cache = Cache.getInstance();
    // Typed values and JSON objects are kept under keys; after delete, contains reports the key as
    // gone.
    cache.putInt("count", 3);
    cache.putJson("json", new JSONObject().put("a", 1));
    assertEquals(3, cache.getInt("count"));
    assertEquals(1, cache.getJSONObject("json").getInt("a"));
    cache.delete("count");
    assertFalse(cache.contains("count"));

    cache.put("/dir/blob", new byte[] {1, 2, 3});
    assertArrayEquals(new byte[] {1, 2, 3}, cache.getBytes("/dir/blob"));
    // Streams are written and read under a name. After deleteFile, read returns null rather than
    // throwing.
    try (OutputStream out = cache.write("stream")) {
      out.write(7);
    }
    try (InputStream in = cache.read("stream")) {
      assertEquals(7, in.read());
    }
    cache.deleteFile("stream");
    assertNull(cache.read("stream"));
  }

  @Test
  public void signedClientSendsQueryParametersAndReportsErrors() throws Exception {
    Request request = Request.getInstance();
    JSONObject manifest = request.get("/api/manifests/faq", null);
    assertTrue(manifest.getString("url").startsWith(api.getBaseUrl()));

    Request.HttpResponseWrapper wrapper = new Request.HttpResponseWrapper();
    // A chat for a user with no ticket fails: post returns null and fills the wrapper with the 403
    // status and the server's error text.
    assertNull(request.post("/api/chats", new JSONObject().put("user_id", "nobody"), wrapper));
    assertEquals(403, wrapper.statusCode);
    assertTrue(wrapper.errorMessage.contains("no_ongoing_tickets"));

    // The query must reach the server as ?user_id=..., not ??user_id=...
    String id = request.uploadBitmap("/api/tickets", Collections.singletonMap("user_id", (Object) "probe"), null)
        .getString("id");
    // The ticket is read back with user_id as a query parameter, and getting the same id proves
    // the server read that parameter.
    assertEquals(id, request.get("/api/tickets/" + id, Collections.singletonMap("user_id", "probe")).getString("id"));
  }

  @Test
  public void lastArrayPartEndsWithoutAnExtraLineBreak() throws Exception {
    // LinkedHashMap keeps insertion order, so the array is the last part of the upload body.
    Map<String, Object> params = new LinkedHashMap<>();
    params.put("user_id", "probe");
    params.put("tags", new String[] {"lost-item", "bar"});
    String id = Request.getInstance().uploadBitmap("/api/tickets", params, null).getString("id");
    // The server must return both tags in order and unchanged, so nothing trails the final value.
    assertEquals("[\"lost-item\",\"bar\"]", api.getTicket(id).getJSONArray("tags").toString());
  }

  @Test
  public void asyncJobRunsDelayedJobsOnTheChosenThread() throws Exception {
    // The list is synchronized because the two jobs add to it from different threads.
    List<Thread> ran = Collections.synchronizedList(new ArrayList<>());
    AsyncJob.build(() -> ran.add(Thread.currentThread())).setFlag(AsyncJob.FLAG_FOREGROUND).setDelay(300).perform();
    AsyncJob.build(() -> ran.add(Thread.currentThread())).perform();
    waitFor("both jobs", () -> ran.size() == 2);
    // The first run recorded must be on a thread other than the main looper's, and the second on
    // the main looper's thread.
    assertNotSame(Looper.getMainLooper().getThread(), ran.get(0));
    assertSame(Looper.getMainLooper().getThread(), ran.get(1));
  }

  @Test
  public void metricsAreQueuedOnForegroundAndSentOnBackground() throws Exception {
    int before = api.getMetricCount();
    SupportTestEnv.foreground();
    // Going to the foreground queues metrics locally; onBackground sends them, which empties the
    // table and raises the server's count.
    assertFalse(MetricDbManager.getInstance().getAllMetrics().isEmpty());
    DaikeBackgroundService.getInstance().onBackground();
    waitFor("metrics sent", () -> MetricDbManager.getInstance().getAllMetrics().isEmpty());
    assertTrue(api.getMetricCount() > before);
    // The kit is put back in the foreground for the tests that follow.
    SupportTestEnv.foreground();
  }

  @Test
  public void crashOnAKitThreadIsReported() throws Exception {
    Thread thread = new ThreadFactory().newThread(() -> {
      throw new IllegalStateException("worker crash");
    });
    thread.start();
    // join waits until the thread has died, so the crash has been handled before the Sentry log
    // tag is searched.
    thread.join();
    assertTrue(ShadowLog.getLogsForTag("Sentry").stream().anyMatch(l -> l.throwable.getMessage().equals("worker crash")));
  }
}
