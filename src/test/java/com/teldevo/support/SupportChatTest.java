/*
 * Runs the support kit's ticket chat against SupportApi, which SupportTestEnv.start sets up with
 * SupportTestEnv.USER logged in. Each test checks both the server's view of a ticket and the rows
 * kept by TicketDbManager. Each test opens a ticket through newTicket, which stops any chat left
 * over and waits until the DaikeBackgroundService singleton is connected for the new ticket. Chat
 * traffic completes off the test thread, so outcomes are polled with waitFor rather than read at
 * once.
 */
package com.teldevo.support;

import static com.teldevo.support.SupportTestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import com.teldevo.support.bean.LoginData;
import com.teldevo.support.bean.message.Message;
import com.teldevo.support.database.TicketDbManager;
import com.teldevo.support.service.DaikeBackgroundService;
import com.teldevo.support.service.task.CreateTicketTask;
import com.teldevo.support.service.task.DeviceLoginTask;
import com.teldevo.support.service.task.SendPictureTask;
import com.teldevo.support.utils.CommonUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubserver.SupportApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SupportTestEnv.Settings.class)
public class SupportChatTest {
  private SupportApi api;
  private Context context;
  private TicketDbManager manager;
  /**
   * This is the same instance in every test, so its chat state carries over from one test to the
   * next.
   */
  private DaikeBackgroundService service;

  @Before
  public void setUp() throws Exception {
    api = SupportTestEnv.start();
    context = Support.getContext();
    manager = new TicketDbManager(context);
    service = DaikeBackgroundService.getInstance();
  }

  /**
   * Opens a ticket as the chat screen does without one, and waits for its chat to connect. The chat of an earlier
   * test's ticket is stopped first, as a login without tickets stops it: the kit's chat follows one ticket.
   */
  private String newTicket(String text, List<Uri> pictures) throws Exception {
    DaikeBackgroundService.stopChatByIntent();
    // Waiting for the disconnect keeps the connection check after the new ticket from passing on
    // the old chat.
    waitFor("earlier chat stopped", () -> !service.isChatServerConnected());
    // execute returns once the ticket is created, so getLastTicketId then names this ticket.
    assertTrue(new CreateTicketTask(context, "Ann", null, text, pictures).execute());
    String id = manager.getLastTicketId();
    // Both conditions are needed: a chat that is connected but still on another ticket does not
    // count.
    waitFor("chat of ticket " + id, () -> service.isChatServerConnected() && id.equals(service.getCurrentTicketId()));
    return id;
  }

  private List<Message> messagesWithText(String text) {
    List<Message> found = new ArrayList<>();
    for (Message m : manager.getAllMessages()) {
      // Calling equals on text copes with rows whose text is null, such as pictures.
      if (text.equals(m.getText())) found.add(m);
    }
    return found;
  }

  @Test
  public void createTicketStoresItsEventsAndOpensTheChat() throws Exception {
    String id = newTicket("My order is missing", null);
    JSONObject ticket = api.getTicket(id);
    // The server files the ticket under the logged-in user with the given text as its description.
    assertEquals(SupportTestEnv.USER, ticket.getString("user_id"));
    assertEquals("My order is missing", ticket.getString("description"));
    // Exactly one local row must hold the description, so an echo must not add a second copy.
    assertEquals(1, messagesWithText("My order is missing").size());
  }

  @Test
  public void createTicketWithAPictureSendsAWellFormedBody() throws Exception {
    // SupportTestEnv.picture builds a 1500 by 900 picture to attach.
    String id = newTicket("See the picture", Collections.singletonList(SupportTestEnv.picture(1500, 900)));
    JSONObject ticket = api.getTicket(id);
    assertEquals("See the picture", ticket.getString("description"));
    JSONArray events = ticket.getJSONArray("events");
    // The attachment is the event at index 1, after the description, and it goes out with a .jpg
    // file name.
    assertEquals("attachment", events.getJSONObject(1).getString("type"));
    assertTrue(events.getJSONObject(1).getString("filename").endsWith(".jpg"));
  }

  @Test
  public void liveChatSendsTextsAndPicturesAndReportsUnreadMessages() throws Exception {
    String id = newTicket("Hello", null);
    AtomicReference<List<Support.Message>> unread = new AtomicReference<>();
    // The callback is called with the unread messages and may run on another thread, hence the
    // AtomicReference.
    Support.registerNewMessageCallback(unread::set);

    service.sendText("Where is my order?");
    // The echo passes once there is still a single row with this text and it is no longer sending,
    // which means the echo updated the row in place.
    waitFor("echo", () -> messagesWithText("Where is my order?").size() == 1
        && !messagesWithText("Where is my order?").get(0).isSending());

    api.agentMessage(id, "It is on its way");
    waitFor("unread", () -> unread.get() != null && unread.get().size() == 1);
    assertEquals("It is on its way", unread.get().get(0).getText());
    // The count stays at 1 until markTicketAsRead resets it to 0.
    assertEquals(1, Support.getUnreadMessageCount());
    manager.markTicketAsRead(id);
    assertEquals(0, Support.getUnreadMessageCount());

    assertTrue(new SendPictureTask(context, SupportTestEnv.picture(40, 30), id).execute());
    // The picture counts as confirmed once an attachment row holds the server's event_id and is no
    // longer sending.
    waitFor("picture confirmed", () -> {
      for (Message m : manager.getAllMessages()) {
        if ("attachment".equals(m.getType()) && m.getJson().has("event_id") && !m.isSending()) return true;
      }
      return false;
    });
  }

  @Test
  public void ticketIsReopenedOrConfirmedSolved() throws Exception {
    String id = newTicket("Still broken", null);
    api.agentChangeStatus(id, "closed");
    // The agent's status change reaches the local status over the chat.
    waitFor("closed", () -> "closed".equals(manager.getCurrentStatus()));
    service.reopenTicket();
    // Reopening sets the server's status to waiting_for_user.
    waitFor("reopened", () -> "waiting_for_user".equals(api.getTicket(id).getString("status")));

    api.agentChangeStatus(id, "closed");
    waitFor("closed again", () -> "closed".equals(manager.getCurrentStatus()));
    service.confirmTicketSolved();
    // Confirming sets the local status to "confirmed" and also ends the chat; the server then
    // holds "confirmed" as well.
    waitFor("confirmed", () -> "confirmed".equals(manager.getCurrentStatus()) && !service.isChatServerConnected());
    assertEquals("confirmed", api.getTicket(id).getString("status"));
  }

  @Test
  public void textSentWhileDisconnectedFailsAndCanBeResentOrDeleted() throws Exception {
    String id = newTicket("Need help", null);
    // The chat is stopped but the ticket stays open, so sends made now cannot reach the server.
    DaikeBackgroundService.stopChatByIntent();
    waitFor("stopped", () -> !service.isChatServerConnected());

    // The row is stored at once, even offline, and carries the ticket id in its JSON.
    service.sendText("sent offline");
    List<Message> failed = messagesWithText("sent offline");
    assertEquals(1, failed.size());
    assertEquals(id, failed.get(0).getJson().getString("ticket_id"));
    // After checkEvent on the row, it reads as failed.
    manager.checkEvent(failed.get(0).getId());
    assertTrue(messagesWithText("sent offline").get(0).isSendingFailed());

    service.sendText("to delete");
    long deleted = messagesWithText("to delete").get(0).getId();
    // deleteText removes the row right away.
    service.deleteText(deleted);
    assertTrue(messagesWithText("to delete").isEmpty());
    // the server's echo of a message whose row is gone is stored anew
    manager.addOrUpdateEvent(new JSONObject().put("type", "message").put("ticket_id", id).put("text", "to delete")
        .put("timestamp", CommonUtils.getUTCTimestamp()).put("reply_to", deleted), 1, null);
    assertEquals(1, messagesWithText("to delete").size());

    // The chat is restarted for the same ticket before the failed row is resent.
    DaikeBackgroundService.startChatByIntent(id);
    waitFor("chat", () -> service.isChatServerConnected());
    service.resendText(failed.get(0).getId());
    // The resend passes when a single row is left with this text and its JSON holds the echo's
    // reply_to.
    waitFor("resent", () -> messagesWithText("sent offline").size() == 1
        && messagesWithText("sent offline").get(0).getJson().has("reply_to"));
  }

  @Test
  public void failedPictureIsUploadedAgainOnResend() throws Exception {
    String id = newTicket("Picture retry", null);
    DaikeBackgroundService.stopChatByIntent();
    waitFor("stopped", () -> !service.isChatServerConnected());
    // The picture is taken while disconnected; its row is the last one in the list, and checkEvent
    // then marks it failed.
    assertTrue(new SendPictureTask(context, SupportTestEnv.picture(40, 30), id).execute());
    List<Message> all = manager.getAllMessages();
    long failedId = all.get(all.size() - 1).getId();
    manager.checkEvent(failedId);

    DaikeBackgroundService.startChatByIntent(id);
    waitFor("chat", () -> service.isChatServerConnected());
    service.resendText(failedId);
    // The loop stops at the first row that decides. If the failed row comes first, the result is
    // false. It passes on a confirmed row named after its own id, for example row 12 with
    // "12.jpg".
    waitFor("picture uploaded again", () -> {
      for (Message m : manager.getAllMessages()) {
        if (m.getId() == failedId) return false;
        if (m.getJson().optString("filename").equals(m.getId() + ".jpg") && !m.isSending()) return true;
      }
      return false;
    });
  }

  /** The kit's login worker's task at the first login of a process that saved this user. */
  private void firstLoginOfAProcess(String user) {
    // The task runs on its own thread, like the kit's login worker. A failure is rethrown
    // unchecked, which ends that thread but not the test.
    new Thread(() -> {
      try {
        new DeviceLoginTask(context, new LoginData(user, "Ann", null, null), false).execute();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }).start();
  }

  @Test
  public void anotherUsersLoginStopsThePreviousChat() throws Exception {
    newTicket("Mine", null);
    // Logging in as another user stops the chat and leaves no local messages.
    SupportTestEnv.login("player-2", () -> firstLoginOfAProcess("player-2"));
    waitFor("chat stopped", () -> !service.isChatServerConnected());
    assertTrue(manager.getAllMessages().isEmpty());

    // Logging back in as the first user reconnects the chat of that user's ongoing ticket.
    SupportTestEnv.login(SupportTestEnv.USER, () -> firstLoginOfAProcess(SupportTestEnv.USER));
    waitFor("chat of the ongoing ticket", () -> service.isChatServerConnected());
  }

  @Test
  public void chatIsSuspendedAndResumedWithBackgroundAndNetwork() throws Exception {
    newTicket("Suspend me", null);
    // The service is put in the foreground first, so onBackground starts from the foreground
    // state.
    SupportTestEnv.foreground();
    service.onBackground();
    waitFor("suspended in background", () -> !service.isChatServerConnected());
    service.onForeground();
    waitFor("resumed in foreground", () -> service.isChatServerConnected());

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo online = cm.getActiveNetworkInfo();
    assertNotNull(online);
    // The active network is replaced with a disconnected Wi-Fi one. connectivityChanged makes the
    // service read it again and drop the chat.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    DaikeBackgroundService.connectivityChanged();
    waitFor("suspended offline", () -> !service.isChatServerConnected());
    assertFalse(service.isNetworkAvailable());
    // The original network info object is put back, and the chat reconnects.
    shadowOf(cm).setActiveNetworkInfo(online);
    DaikeBackgroundService.connectivityChanged();
    waitFor("resumed online", () -> service.isChatServerConnected());
  }
}
