/*
 * Maintains one websocket chat connection for a support ticket, driven by ticket ids taken from
 * the worker's delay queue. For each id the loop fetches the ticket and a socket endpoint with two
 * blocking tasks, then connects. The listener callbacks record the connected ticket, schedule
 * pings and store incoming events through TicketDbManager; after a disconnect they post a resume 5
 * s later. bStopped, networkAvailable and background together gate each reconnect, and suspend
 * differs from stop only in leaving bStopped false so resume can re-offer cachedTicketId. Outgoing
 * texts and status changes are stored first and sent only when a socket exists.
 */
package com.teldevo.support.service.worker;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.teldevo.support.bean.message.Message;
import com.teldevo.support.database.TicketDbManager;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.service.task.GetTicketTask;
import com.teldevo.support.service.task.GetWssEndpointTask;
import com.teldevo.support.service.task.SendPictureTask;
import com.teldevo.support.utils.CommonUtils;
import com.teldevo.support.utils.LogUtils;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChattingWorker extends Worker<String> {

    /**
     * Pings go out every 15 s, starting 15 s after each connect.
     */
    private static final long PING_INTERVAL = 15000;
    /**
     * sendPing disconnects once more than this many pings are unanswered. With no pong at all,
     * pings 1 to 6 go out at 15 to 90 s, and the tick at 105 s sees 6 - 0 > 5.
     */
    private static final int MAX_UNRECEIVED_PING_COUNT = 5;

    /**
     * Ticket of the open socket, set in onConnected and cleared in onDisconnected; the loop skips
     * any id equal to it.
     */
    private String currentTicketId;

    /**
     * Keeps the last connected or attempted ticket after a disconnect, so resume can reconnect to it.
     */
    private String cachedTicketId;

    private final Context context;

    private final TicketDbManager manager;

    /**
     * Held where currentTicketId, cachedTicketId, pingTask and ws are read or reset between the
     * loop thread and the socket callbacks.
     */
    private final Object mutex;

    private WebSocket ws;

    /**
     * One Timer thread serves all pings; a new task is scheduled on each connect and cancelled on
     * disconnect.
     */
    private final Timer pingTimer;

    /**
     * Non-null only while a connection's ping task is scheduled; onConnected checks it under the
     * mutex, so a second task is never added.
     */
    private TimerTask pingTask;

    /**
     * Written by the timer thread and by the socket's message thread, hence volatile; pongSeq
     * catching up with pingSeq means every ping so far was answered.
     */
    private volatile long pingSeq;
    private volatile long pongSeq;

    /**
     * Set by suspend and cleared by resume, and read through isSuspending.
     */
    private volatile boolean bSuspending;

    /**
     * Starts true, so suspend and resume do nothing and no reconnect is scheduled until start
     * clears it; stop and a confirmed status set it again.
     */
    private volatile boolean bStopped;

    /**
     * Picks the read state given in handleEvent to incoming staff messages and status changes: 3
     * when true, 2 when false.
     */
    private boolean shouldMarkNewMessagesAsRead;

    /**
     * network state
     */
    private volatile boolean networkAvailable;

    /**
     * app foreground/background state
     */
    private volatile boolean background;

    public void setShouldMarkNewMessagesAsRead(boolean shouldMarkNewMessagesAsRead) {
        this.shouldMarkNewMessagesAsRead = shouldMarkNewMessagesAsRead;
    }

    /**
     * The flag is written before suspend or resume, so resume's check sees the new value.
     */
    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
        if (!networkAvailable) {
            suspend();
        } else {
            resume();
        }
    }

    /**
     * Going to the background disconnects; coming back re-offers the cached ticket, provided the
     * network is also up.
     */
    public void setBackground(boolean background) {
        this.background = background;
        if (background) {
            suspend();
        } else {
            resume();
        }
    }

    public ChattingWorker(Context context, boolean networkAvailable) {
        super(context);
        this.context = context;
        this.manager = new TicketDbManager(context);
        this.mutex = new Object();
        this.pingTimer = new Timer("ping_timer");
        this.pingSeq = 0;
        this.pongSeq = 0;
        this.bSuspending = false;
        this.bStopped = true;
        this.shouldMarkNewMessagesAsRead = false;
        this.networkAvailable = networkAvailable;
        // Starts as background, so resume does nothing until setBackground(false) is called.
        this.background = true;
    }

    public boolean isSuspending() {
        return bSuspending;
    }

    public boolean isStopped() {
        return bStopped;
    }

    @Override
    @SuppressWarnings("InfiniteLoopStatement")
    public void loop() {
        while (true) {
            try {
                // Blocks until a queued ticket id is due.
                final String ticketId = take();
                if (null == ticketId) {
                    LogUtils.d("ticket_id is null, ignore");
                    continue;
                }
                synchronized (mutex) {
                    if (ticketId.equals(currentTicketId)) {
                        LogUtils.d("already connected, ignore ticketId: " + ticketId);
                        continue;
                    }
                    // A socket is open or opening for another ticket, so it is closed and the id
                    // is requeued after 1 s, giving onDisconnected time to clear ws before the
                    // retry.
                    if (null != ws) {
                        LogUtils.d("new ticket: " + ticketId + " comming, this should never happen!!!");
                        ws.disconnect();
                        offer(ticketId, 1000);
                        continue;
                    }
                    LogUtils.d("connect to " + ticketId);
                }
                try {
                    // Blocks until the ticket is fetched, retrying every 50 s; a confirmed ticket
                    // clears has_tickets, so the worker stops instead of connecting.
                    new GetTicketTask(ticketId, context).execute();
                    if (!Cache.getInstance().getBoolean("has_tickets")) {
                        stop();
                        continue;
                    }
                    // Returns null when the server reports no ongoing tickets, which also clears
                    // has_tickets; other failures keep it retrying every 5 s.
                    String endpoint = new GetWssEndpointTask().execute();
                    if (null == endpoint || !Cache.getInstance().getBoolean("has_tickets")) {
                        stop();
                        continue;
                    }
                    manager.fixFailedEvents();
                    ws = new WebSocketFactory().setConnectionTimeout(10000).createSocket(endpoint, 10000);
                    ws.addListener(new WebSocketAdapter() {

                        @Override
                        public void onConnectError(WebSocket websocket,
                                                   final WebSocketException exception) throws Exception {
                            exception.printStackTrace();
                            // Reconnects only while started, online and in the foreground; resume
                            // re-offers cachedTicketId, which the catch block below sets when
                            // connect() fails.
                            if (!bStopped && networkAvailable && !background) {
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        resume();
                                    }
                                }, 5000);
                            }
                        }

                        @Override
                        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                            synchronized (mutex) {
                                // currentTicketId is set only here, once the handshake has
                                // succeeded.
                                currentTicketId = ticketId;
                                cachedTicketId = currentTicketId;
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("connectSuccessful");
                                context.sendBroadcast(broadcastIntent);
                                // Starts pinging at most once per connection and resets both
                                // counters, so misses on an old socket don't count against the new
                                // one.
                                if (null == pingTask) {
                                    pingTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            sendPing();
                                        }
                                    };
                                    pingSeq = 0;
                                    pongSeq = 0;
                                    pingTimer.scheduleAtFixedRate(pingTask, PING_INTERVAL, PING_INTERVAL);
                                }
                            }
                            // Sent after the ping task is set up; the server's hello reply is
                            // ignored in handleEvent.
                            websocket.sendText(new JSONObject().put("id", 0).put("type", "hello").toString());
                        }

                        @Override
                        public void onTextMessage(WebSocket websocket,
                                                  String text) throws Exception {
                            LogUtils.d("incoming message: " + text);
                            // Each text frame is parsed as one JSON event, and a frame without a
                            // type throws JSONException out of this callback.
                            handleEvent(new JSONObject(text));
                        }

                        @Override
                        public void onSendingFrame(WebSocket websocket,
                                                   WebSocketFrame frame) throws Exception {
                            LogUtils.d("outgoing message: " + frame.getPayloadText());
                            super.onSendingFrame(websocket, frame);
                        }

                        @Override
                        public void onPongFrame(WebSocket websocket,
                                                WebSocketFrame frame) throws Exception {
                            super.onPongFrame(websocket, frame);
                        }

                        @Override
                        public void onDisconnected(WebSocket websocket,
                                                   WebSocketFrame clientCloseFrame, WebSocketFrame serverCloseFrame,
                                                   boolean closedByServer) throws Exception {
                            LogUtils.d("websocket disconnected");
                            synchronized (mutex) {
                                // Clearing these lets the loop accept the next id, and makes
                                // sendText and changeStatus only store events; cachedTicketId is
                                // kept for resume.
                                currentTicketId = null;
                                ws = null;
                                if (null != pingTask) {
                                    pingTask.cancel();
                                }
                                pingTask = null;
                            }
                            // Same reconnect rule as onConnectError; stop sets bStopped before
                            // disconnecting, so a stopped worker is not reconnected.
                            if (!bStopped && networkAvailable && !background) {
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        resume();
                                    }
                                }, 5000);
                            }
                        }

                        @Override
                        public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
                            LogUtils.d("websocket exception: " + cause);
                        }
                    });

                    ws.connect();
                } catch (Exception e) {
                    e.printStackTrace();
                    // ws is cleared so that the next id does not take the other-ticket branch
                    // above.
                    if (null != ws && ws.isOpen()) {
                        ws.disconnect();
                    }
                    ws = null;
                    // The blocking connect() reports a failed attempt by throwing, not through
                    // onConnectError, so the ticket is kept here for resume to retry.
                    synchronized (mutex) {
                        cachedTicketId = ticketId;
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop, and with it run.
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Clears bStopped and queues the id at once, skipping the network and foreground checks that
     * resume applies.
     */
    public void start(String ticketId) {
        if (null != ticketId) {
            bStopped = false;
            offer(ticketId, 0);
        }
    }

    public void sendText(String text) {
        try {
            JSONObject messageJson = new JSONObject()
                    .put("type", "message").put("ticket_id", getTicketIdForSending())
                    .put("text", text).put("timestamp", CommonUtils.getUTCTimestamp());
            // The event is stored before any send, so it is kept even with no socket, and its
            // local row id is added to the payload.
            final long id = manager.addOrUpdateEvent(messageJson, 0, null);
            messageJson.put("id", id);
            if (null != ws) {
                ws.sendText(messageJson.toString());
            }
            // checkEvent runs for this id 15 s later through AsyncJob's delay queue, whether or
            // not the text was sent.
            AsyncJob.build(new Runnable() {
                        @Override
                        public void run() {
                            manager.checkEvent(id);
                        }
                    })
                    .setDelay(15 * 1000).perform();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendImage(final Message message) {
        if (null != message) {
            try {
                // A message without ticket_id throws here, and nothing is sent.
                final String ticketId = message.getJson().getString("ticket_id");
                // No delay and the default flag, so SendPictureTask runs straight away on the
                // background executor.
                AsyncJob.build(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    new SendPictureTask(message, ticketId).execute();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        })
                        .perform();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendPing() {
        // Runs on the timer thread. For example, pingSeq 7 with pongSeq 1 gives 6 > 5 and closes
        // the socket, whose onDisconnected then cancels this task.
        if (pingSeq - pongSeq > MAX_UNRECEIVED_PING_COUNT) {
            LogUtils.d(String.format(Locale.US,
                    "disconnecting due to reached max unreceived msgs of %d", MAX_UNRECEIVED_PING_COUNT));
            disconnect();
            return;
        }
        try {
            JSONObject pingJson = new JSONObject()
                    .put("type", "ping").put("ticket_id", currentTicketId)
                    .put("timestamp", CommonUtils.getUTCTimestamp());
            if (null != ws) {
                ws.sendText(pingJson.toString());
            }
            // Counted even when ws is null, so the gap still grows toward the limit.
            ++pingSeq;
            LogUtils.d(String.format(Locale.US,
                    "ping sent, ping seq=%d, pong seq=%d", pingSeq, pongSeq));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void resendText(long id) {
        // Gets the stored message and has the manager notify that it is deleted, then removes the
        // row and sends it again as a new event, so it gets a fresh local id. An attachment's row
        // goes once SendPictureTask has read its image.
        Message message = manager.getMessageAndNotifyDelete(id);
        // Any type other than message or attachment is looked up but neither removed nor resent
        // here.
        String msgType = message.getType().toString();
        if ("message".equals(msgType)) {
            manager.deleteCacheData(id);
            sendText(message.getText());
        } else if ("attachment".equals(msgType)) {
            sendImage(message);
        }
    }

    public void deleteText(long id) {
        manager.deleteEvent(id);
    }

    /**
     * While disconnected the newest stored ticket is used, so the event is kept and later marked
     * failed instead of being dropped for a missing ticket_id.
     */
    private String getTicketIdForSending() {
        return null != currentTicketId ? currentTicketId : manager.getLastTicketId();
    }

    public String getCurrentTicketId() {
        return currentTicketId;
    }

    public String getCachedTicketId() {
        return cachedTicketId;
    }

    public void confirmClosedStatus() {
        changeStatus("confirmed");
    }

    public void cancelClosedStatus() {
        changeStatus("waiting_for_user");
    }

    /**
     * True only for a socket that is open; one still connecting reads false.
     */
    public boolean available() {
        return null != ws && ws.isOpen();
    }

    /**
     * just disconnect, will not stop the chatting worker
     */
    public void disconnect() {
        if (available()) {
            ws.disconnect();
        }
    }

    /**
     * suspend the current chatting worker, just disconnect, but app wants to reconnect auto
     */
    public void suspend() {
        // There is nothing to suspend before start or after stop.
        if (bStopped) {
            return;
        }
        bSuspending = true;
        disconnect();
    }

    /**
     * resume current chatting worker
     */
    public void resume() {
        // All three checks must allow a reconnect. For example, coming online while in the
        // background leaves the socket down until setBackground(false).
        if (bStopped || !networkAvailable || background) {
            return;
        }
        bSuspending = false;
        // Re-offering the ticket that is already connected is ignored by the loop's equality
        // check.
        if (null != cachedTicketId) {
            offer(cachedTicketId, 0);
        }
    }

    /**
     * stop the current chatting worker
     */
    public void stop() {
        // Set before disconnecting so that onDisconnected sees it and schedules no reconnect.
        bStopped = true;
        disconnect();
    }

    private void changeStatus(String status) {
        try {
            JSONObject messageJson = new JSONObject()
                    .put("type", "change_status")
                    .put("ticket_id", getTicketIdForSending())
                    .put("status", status)
                    .put("timestamp", CommonUtils.getUTCTimestamp());
            // Stored with read state 0 and sent if a socket exists; unlike sendText, no later
            // checkEvent is scheduled.
            final long id = manager.addOrUpdateEvent(messageJson, 0, null);
            messageJson.put("id", id);
            if (null != ws) {
                ws.sendText(messageJson.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void handleEvent(JSONObject message) throws JSONException {
        String type = message.getString("type");
        switch (type) {
            case "message": {
                // identify the message is outgoing or not
                int isRead = message.has("staff_id") ? shouldMarkNewMessagesAsRead ? 3 : 2 : 1;
                manager.addOrUpdateEvent(message, isRead, null);

                break;
            }
            case "attachment": {
                int isRead = message.has("staff_id") ? shouldMarkNewMessagesAsRead ? 3 : 2 : 1;
                manager.addOrUpdateEvent(message, isRead, null);
                break;
            }
            case "change_status": {
                // Here the test is reply_to rather than staff_id: a status change carrying
                // reply_to gets 1, any other gets 3 or 2.
                int isRead = message.has("reply_to") ? 1 : shouldMarkNewMessagesAsRead ? 3 : 2;
                manager.addOrUpdateEvent(message, isRead, null);
                if ("confirmed".equals(message.getString("status"))) {
                    // A confirmed ticket stops the worker, so the disconnect that follows is not
                    // followed by a reconnect.
                    stop();
                }
                break;
            }
            case "pong": {
                // Any pong counts as answering every ping so far, so the gap resets to 0 and the
                // pong's body is not read.
                pongSeq = pingSeq;
                LogUtils.d(String.format(Locale.US,
                        "pong received, ping seq=%d, pong seq=%d", pingSeq, pongSeq));
                break;
            }
            case "hello":
            default:
                break;
        }
    }

}
