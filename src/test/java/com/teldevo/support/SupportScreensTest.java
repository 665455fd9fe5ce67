/*
 * Robolectric tests that drive the support kit's screens through their views: the FAQ list and
 * search, the article page and its vote, the chat list and sending, the retry, failed and loading
 * dialogs, the crash handler chain, and the image browser. setUp first brings the kit to a
 * logged-in test user with SupportTestEnv.start(). It then waits until the FAQ database holds
 * categories and builds a plain host Activity. Screens are opened through Support or activity
 * helpers on that host and then built from the intent it recorded. Chat tests get a ticket and a
 * live chat connection through ongoingTicket first, and each test that builds a ChatActivity takes
 * it through pause, stop and destroy before it ends.
 */
package com.teldevo.support;

import static com.teldevo.support.SupportTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.teldevo.support.activity.ArticleActivity;
import com.teldevo.support.activity.ChatActivity;
import com.teldevo.support.activity.FaqActivity;
import com.teldevo.support.activity.ImageBrowseActivity;
import com.teldevo.support.bean.Article;
import com.teldevo.support.bean.message.Message;
import com.teldevo.support.database.FaqDbManager;
import com.teldevo.support.database.TicketDbManager;
import com.teldevo.support.fragment.FailedAlertFragment;
import com.teldevo.support.fragment.LoadingFragment;
import com.teldevo.support.fragment.RetryAlertFragment;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.service.DaikeBackgroundService;
import com.teldevo.support.service.task.CreateTicketTask;
import com.teldevo.support.service.task.SendPictureTask;
import com.teldevo.support.widget.DKWebView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import stubserver.SupportApi;

/**
 * The Settings shadow runs for each test's new Application, so the kit's cache already points at
 * the api's base URL before setUp runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SupportTestEnv.Settings.class)
public class SupportScreensTest {
  /**
   * Server handle used to check what reached the server (votes, ticket events) and to build
   * expected URLs from its base URL.
   */
  private SupportApi api;
  /**
   * Launcher for the screens under test: calls such as Support.startFAQs only record an intent on
   * it, and shadowOf(host).getNextStartedActivity() hands that intent to
   * Robolectric.buildActivity.
   */
  private Activity host;

  @Before
  public void setUp() throws Exception {
    api = SupportTestEnv.start();
    // The FAQ and article tests read categories and articles a2 and a3 from the local database, so
    // they must not start before the sync that follows login has filled it.
    waitFor("FAQ", () -> !new FaqDbManager(Support.getContext()).getCategories().isEmpty());
    host = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /**
   * Gives the view an exact 480x800 size and lays it out, so the RecyclerView binds rows and
   * findViewByPosition can return them.
   */
  private static void layout(View view) {
    view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 480, 800);
  }

  /**
   * The user's ticket, opened as the chat screen opens one: only when the user has none. The kit's chat follows one
   * ticket; a second ticket while the first one's chat is live makes it switch between the two without end.
   */
  private static String ongoingTicket(String text) throws Exception {
    // Creates a ticket only when the has_tickets cache flag is false; otherwise the existing
    // ticket is reused and the text is never sent.
    if (!Cache.getInstance().getBoolean("has_tickets")) {
      assertTrue(new CreateTicketTask(Support.getContext(), "Ann", null, text, null).execute());
    }
    DaikeBackgroundService service = DaikeBackgroundService.getInstance();
    // Both parts are needed: callers use the returned id to restart the chat or look the ticket up
    // on the server, so a connected service without a current ticket is not enough.
    waitFor("chat", () -> service.isChatServerConnected() && service.getCurrentTicketId() != null);
    return service.getCurrentTicketId();
  }

  @Test
  public void faqScreenListsCategoriesArticlesAndSearchResults() throws Exception {
    // With the flag true, the FAQ screen must show its email entry, which the test checks after
    // the list.
    Support.setEmailAddr(true, "help@example.com");
    Support.startFAQs(host);
    FaqActivity faq = Robolectric.buildActivity(FaqActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    ListView list = faq.findViewById(R.id.dk__faq_list);
    // The server's FAQ data gives two categories, with "Account" first.
    assertEquals(2, list.getAdapter().getCount());
    assertEquals("Account", list.getAdapter().getItem(0));
    assertEquals(View.VISIBLE, faq.findViewById(R.id.dk__faq_email).getVisibility());

    // Clicking a category replaces the same list's contents with that category's articles, so the
    // adapter is read again instead of a new screen being opened.
    list.performItemClick(null, 0, 0);
    assertEquals("Recover your account", list.getAdapter().getItem(0));
    ((TextView) faq.findViewById(R.id.dk__faq_search)).setText("within an hour");
    assertEquals(1, list.getAdapter().getCount());
    list.performItemClick(null, 0, 0);
    Intent article = shadowOf(faq).getNextStartedActivity();
    assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
    assertEquals("a3", ((Article) article.getSerializableExtra("article")).getId());
  }

  /**
   * Article a3's HTML has no head, so the stylesheet link must come first, directly before the
   * content; contrast a2, whose head receives the link.
   */
  @Test
  public void articleWithoutAHeadGetsTheStylesheetBeforeItsContent() throws Exception {
    Article article = new FaqDbManager(Support.getContext()).getArticle("a3");
    Intent intent = new Intent(host, ArticleActivity.class).putExtra("article", article);
    ArticleActivity screen = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
    DKWebView web = screen.findViewById(R.id.dk__article_content);
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<link rel=\"stylesheet\" type=\"text/css\" href=\""
        + api.getBaseUrl() + "/faq/style.css\"><p>Purchases arrive"));
  }

  @Test
  public void articleScreenShowsTheArticleAndTakesAVote() throws Exception {
    Article article = new FaqDbManager(Support.getContext()).getArticle("a2");
    Intent intent = new Intent(host, ArticleActivity.class).putExtra("article", article);
    ArticleActivity screen = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
    assertEquals("Change your name", ((TextView) screen.findViewById(R.id.dk__article_title)).getText().toString());
    DKWebView web = screen.findViewById(R.id.dk__article_content);
    String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
    // For an article with a head, the link to baseUrl + "/faq/style.css" is placed right after the
    // opening head tag.
    assertTrue(html.contains("<head><link rel=\"stylesheet\" type=\"text/css\" href=\"" + api.getBaseUrl() + "/faq/style.css\">"));
    assertTrue(html.contains("profile page"));

    screen.findViewById(R.id.dk__article_vote_up).performClick();
    // The vote is sent asynchronously, so the server's count for a2 is polled until it reaches 1;
    // the opposite button must then be disabled.
    waitFor("vote", () -> api.getVotes("a2", true) == 1);
    assertFalse(screen.findViewById(R.id.dk__article_vote_down).isEnabled());
  }

  @Test
  public void chatScreenShowsTheRowsAndSendsText() throws Exception {
    Support.Properties properties = new Support.Properties().put("order", "A-17").put("amount", 3);
    Support.startConversationWithOrderAbnormity(host, properties);
    // Starting the conversation stores the properties in the cache as a JSON object under
    // "properties", before any ticket exists.
    assertEquals("A-17", Cache.getInstance().getJSONObject("properties").getString("order"));
    ongoingTicket("Order A-17 failed");

    ActivityController<ChatActivity> controller =
        Robolectric.buildActivity(ChatActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    ChatActivity chat = controller.get();
    RecyclerView list = chat.findViewById(R.id.dk__chat_list);
    // The new row's zero-based position equals the old count: with 3 rows, the sent text appears
    // at position 3.
    int rows = list.getAdapter().getItemCount();
    ((TextView) chat.findViewById(R.id.dk__chat_input)).setText("Any news?");
    chat.findViewById(R.id.dk__chat_send).performClick();
    waitFor("row", () -> list.getAdapter().getItemCount() == rows + 1);
    layout(list);
    View last = list.getLayoutManager().findViewByPosition(rows);
    assertEquals("Any news?", ((TextView) last.findViewById(R.id.dk__chat_row_send_text)).getText().toString());
    // Runs the rest of the lifecycle so the chat screen's teardown happens before the next test.
    controller.pause().stop().destroy();
  }

  @Test
  public void retryDialogResendsAFailedMessage() throws Exception {
    TicketDbManager manager = new TicketDbManager(Support.getContext());
    String ticketId = ongoingTicket("Retry test");
    DaikeBackgroundService service = DaikeBackgroundService.getInstance();
    // With the chat stopped, the text sent next is stored locally as the newest message; the test
    // takes it as the failed one.
    DaikeBackgroundService.stopChatByIntent();
    waitFor("stopped", () -> !service.isChatServerConnected());
    service.sendText("please resend");
    List<Message> all = manager.getAllMessages();
    long failedId = all.get(all.size() - 1).getId();
    manager.checkEvent(failedId);

    ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
    ChatActivity chat = controller.get();
    RecyclerView list = chat.findViewById(R.id.dk__chat_list);
    layout(list);
    // Assumes chat rows line up one to one with stored messages, so the newest message is the last
    // row.
    View failedIcon = list.getLayoutManager().findViewByPosition(all.size() - 1).findViewById(R.id.dk__icon_send_failed);
    assertEquals(View.VISIBLE, failedIcon.getVisibility());
    failedIcon.performClick();
    // Runs the pending fragment transaction, so the retry dialog can be found by its "retry" tag.
    shadowOf(Looper.getMainLooper()).idle();
    RetryAlertFragment retry = (RetryAlertFragment) chat.getSupportFragmentManager().findFragmentByTag("retry");

    // The chat is reconnected before the positive button is pressed, so the resend has a live
    // connection.
    DaikeBackgroundService.startChatByIntent(ticketId);
    waitFor("chat", () -> service.isChatServerConnected());
    ((AlertDialog) retry.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Passes only when exactly one "please resend" message remains, under a new id and no longer
    // sending: the failed message was replaced rather than duplicated.
    waitFor("resent", () -> {
      List<Message> rows = new ArrayList<>();
      for (Message m : manager.getAllMessages()) if ("please resend".equals(m.getText())) rows.add(m);
      return rows.size() == 1 && rows.get(0).getId() != failedId && !rows.get(0).isSending();
    });
    controller.pause().stop().destroy();
  }

  @Test
  public void failedAndLoadingDialogsShowTheirTexts() throws Exception {
    ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
    ChatActivity chat = controller.get();
    // With a null argument the dialog shows the kit's default submit-failed text.
    FailedAlertFragment failed = FailedAlertFragment.newInstance(null);
    failed.show(chat.getSupportFragmentManager(), "failed");
    shadowOf(Looper.getMainLooper()).idle();
    TextView message = failed.getDialog().findViewById(android.R.id.message);
    assertEquals(chat.getString(R.string.dk__submit_failed_alert), message.getText().toString());

    LoadingFragment loading = LoadingFragment.newInstance("Sending your request");
    loading.show(chat.getSupportFragmentManager(), "loading");
    shadowOf(Looper.getMainLooper()).idle();
    TextView content = loading.getDialog().findViewById(R.id.dk__frag_load_content);
    assertEquals("Sending your request", content.getText().toString());
    controller.pause().stop().destroy();
  }

  @Test
  public void chatScreenReportsCrashesAndHandsThemOn() throws Exception {
    List<Throwable> handedOn = new ArrayList<>();
    // The test thread's handler is kept so it can be restored in finally; otherwise the recording
    // handler would stay installed for later tests.
    Thread.UncaughtExceptionHandler previous = Thread.currentThread().getUncaughtExceptionHandler();
    // Installed before ChatActivity is set up, so the handler the chat screen installs wraps this
    // recording one as the previous handler.
    Thread.currentThread().setUncaughtExceptionHandler((t, e) -> handedOn.add(e));
    try {
      ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
      RuntimeException crash = new RuntimeException("ui crash");
      // Calls whichever handler is now installed. It must log the exact Throwable under the
      // "Sentry" tag and pass the same object on to the recording handler.
      Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
      assertSame(crash, handedOn.get(0));
      assertTrue(ShadowLog.getLogsForTag("Sentry").stream().anyMatch(l -> l.throwable == crash));
      controller.pause().stop().destroy();
    } finally {
      Thread.currentThread().setUncaughtExceptionHandler(previous);
    }
  }

  @Test
  public void imageBrowserShowsALocalPicture() throws Exception {
    // A 64x48 PNG in the cache directory; an intrinsic width of 64 shows the file was decoded at
    // its own size.
    ImageBrowseActivity.startLocalImageBrowseActivity(host, SupportTestEnv.picture(64, 48).getPath());
    ImageBrowseActivity browser =
        Robolectric.buildActivity(ImageBrowseActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    ImageView image = browser.findViewById(R.id.dk__image_browse);
    assertNotNull(image.getDrawable());
    assertEquals(64, image.getDrawable().getIntrinsicWidth());
  }

  @Test
  public void imageBrowserDownloadsARemotePicture() throws Exception {
    String ticketId = ongoingTicket("Broken screen");
    assertTrue(new SendPictureTask(Support.getContext(), SupportTestEnv.picture(300, 200), ticketId).execute());
    // After the upload, the picture is the ticket's newest event on the server, and its url is
    // what the browser must fetch.
    JSONArray events = api.getTicket(ticketId).getJSONArray("events");
    String url = events.getJSONObject(events.length() - 1).getString("url");
    ImageBrowseActivity.startImageBrowseActivity(host, url);
    ImageBrowseActivity browser =
        Robolectric.buildActivity(ImageBrowseActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    ImageView image = browser.findViewById(R.id.dk__image_browse);
    // The download is asynchronous; the width of 300 proves the drawable came from the uploaded
    // 300x200 picture.
    waitFor("download", () -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 300);
  }
}
