/*
 * Shows the stored chat history in a list and keeps it current through the ticket database
 * observer and a "connectSuccessful" broadcast, which reloads everything. Sends go through the
 * background service when the "has_tickets" cache flag is set; otherwise the text or picture opens
 * a ticket with CreateTicketTask, run off the UI thread behind a loading dialog. A bar offers
 * confirm or reopen while the ticket is closed. The activity swaps the thread's uncaught-exception
 * handler on create and restores it on destroy, and it tells the service while it is in the
 * foreground.
 */
package com.teldevo.support.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.teldevo.support.R;
import com.teldevo.support.bean.message.Message;
import com.teldevo.support.database.TicketDbManager;
import com.teldevo.support.exception.ActivityExceptionHandler;
import com.teldevo.support.fragment.FailedAlertFragment;
import com.teldevo.support.fragment.LoadingFragment;
import com.teldevo.support.fragment.RetryAlertFragment;
import com.teldevo.support.fs.Cache;
import com.teldevo.support.service.DaikeBackgroundService;
import com.teldevo.support.service.task.CreateTicketTask;
import com.teldevo.support.service.task.SendPictureTask;
import com.teldevo.support.service.worker.AsyncJob;
import com.teldevo.support.viewholder.chat.AskConfirmationViewHolder;
import com.teldevo.support.viewholder.chat.ImageReceivedViewHolder;
import com.teldevo.support.viewholder.chat.ImageSentViewHolder;
import com.teldevo.support.viewholder.chat.MessageViewHolder;
import com.teldevo.support.viewholder.chat.StartNewChatViewHolder;
import com.teldevo.support.viewholder.chat.TextReceivedViewHolder;
import com.teldevo.support.viewholder.chat.TextSentViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chat with support. Without a ticket, the first text or picture sent opens one; after that
 * texts and pictures go to the ticket's chat.
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener, TicketDbManager.Observer {

    /**
     * Request code for the image picker; onActivityResult ignores any other.
     */
    private static final int REQUEST_PICTURE = 1;

    /**
     * Row kinds returned by getItemViewType; the adapter inflates one layout per kind, and any
     * other value falls to the ask-confirmation row.
     */
    private static final int TYPE_TEXT_SENT = 0;
    private static final int TYPE_TEXT_RECEIVED = 1;
    private static final int TYPE_IMAGE_SENT = 2;
    private static final int TYPE_IMAGE_RECEIVED = 3;
    private static final int TYPE_START_NEW_CHAT = 4;
    private static final int TYPE_ASK_CONFIRMATION = 5;

    /**
     * Mirror of the stored history in display order: reload replaces it, the observer callbacks
     * patch it and the adapter reads it.
     */
    private final List<Message> messages = new ArrayList<>();
    private final Adapter adapter = new Adapter();
    private TicketDbManager manager;
    private RecyclerView list;
    private EditText input;
    private View confirmBar;
    /**
     * The handler that was in place before onCreate; onDestroy puts it back.
     */
    private Thread.UncaughtExceptionHandler previousHandler;

    /**
     * Rebuilds the whole list from the database whenever the broadcast arrives.
     */
    private final BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashes on the UI thread are reported before they reach the handler that was there.
        previousHandler = Thread.currentThread().getUncaughtExceptionHandler();
        ActivityExceptionHandler handler = new ActivityExceptionHandler(this);
        handler.setDefaultHandler(previousHandler);
        Thread.currentThread().setUncaughtExceptionHandler(handler);

        setContentView(R.layout.dk__activity_chat);
        manager = new TicketDbManager(this);
        list = (RecyclerView) findViewById(R.id.dk__chat_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        input = (EditText) findViewById(R.id.dk__chat_input);
        confirmBar = findViewById(R.id.dk__chat_confirm_bar);
        findViewById(R.id.dk__chat_send).setOnClickListener(this);
        findViewById(R.id.dk__chat_picture).setOnClickListener(this);
        findViewById(R.id.dk__chat_confirm).setOnClickListener(this);
        findViewById(R.id.dk__chat_reopen).setOnClickListener(this);
        // The observer and receiver are set up before the first reload, and both are removed in
        // onDestroy.
        manager.registerObserver(this);
        registerReceiver(connectedReceiver, new IntentFilter("connectSuccessful"));
        reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set while the chat is in the foreground and cleared in onPause.
        DaikeBackgroundService.getInstance().setChatActivityPresent(true);
        String ticketId = manager.getLastTicketId();
        if (ticketId != null) {
            // Showing the chat marks the latest ticket's messages read; with no ticket yet,
            // nothing is marked.
            manager.markTicketAsRead(ticketId);
        }
    }

    @Override
    protected void onPause() {
        DaikeBackgroundService.getInstance().setChatActivityPresent(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes onCreate in turn: the observer, then the receiver, then the original crash
        // handler.
        manager.unregisterObserver(this);
        unregisterReceiver(connectedReceiver);
        Thread.currentThread().setUncaughtExceptionHandler(previousHandler);
        super.onDestroy();
    }

    private void reload() {
        // Clearing before adding replaces whatever earlier callbacks appended.
        messages.clear();
        messages.addAll(manager.getAllMessages());
        adapter.notifyDataSetChanged();
        updateConfirmBar();
        scrollToEnd();
    }

    private void scrollToEnd() {
        if (!messages.isEmpty()) {
            // Jumps to the last row; with no messages there is nothing to scroll.
            list.scrollToPosition(messages.size() - 1);
        }
    }

    /**
     * A ticket support has closed waits for the user to confirm it solved or to reopen it.
     */
    private void updateConfirmBar() {
        // Checked after every load or update, so the bar follows the status as it changes.
        confirmBar.setVisibility("closed".equals(manager.getCurrentStatus()) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dk__chat_send) {
            sendText();
        } else if (id == R.id.dk__chat_picture) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICTURE);
        } else if (id == R.id.dk__chat_confirm) {
            DaikeBackgroundService.getInstance().confirmTicketSolved();
        } else if (id == R.id.dk__chat_reopen) {
            DaikeBackgroundService.getInstance().reopenTicket();
        } else if (id == R.id.dk__chat_start_new_chat) {
            // Start-new-chat only focuses the input; the next send is routed by the has_tickets
            // flag like any other.
            input.requestFocus();
        } else if (v.getTag() instanceof Long) {
            // The failed icon of a row carries its message id.
            RetryAlertFragment.newInstance((Long) v.getTag()).show(getSupportFragmentManager(), "retry");
        }
    }

    private void sendText() {
        // Trimmed first, so a text of only spaces is not sent; the input is cleared only when
        // something will be sent.
        String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        input.setText("");
        // A set flag means a ticket exists and the text goes to its chat; an unset flag makes this
        // text the new ticket's description.
        if (Cache.getInstance().getBoolean("has_tickets")) {
            DaikeBackgroundService.getInstance().sendText(text);
        } else {
            createTicket(text, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled picker and results without a URI.
        if (requestCode != REQUEST_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        if (Cache.getInstance().getBoolean("has_tickets")) {
            String ticketId = DaikeBackgroundService.getInstance().getCurrentTicketId();
            // Uses the service's current ticket, falling back to the last stored one.
            AsyncJob.build(new SendPictureTask(this, uri, ticketId != null ? ticketId : manager.getLastTicketId())).perform();
        } else {
            // A picture that opens a ticket gets an empty description.
            createTicket("", Collections.singletonList(uri));
        }
    }

    private void createTicket(String description, List<Uri> uris) {
        // The loading dialog is dismissed on the UI thread when the task ends, whether it
        // succeeded or not.
        final LoadingFragment loading = LoadingFragment.newInstance(null);
        loading.show(getSupportFragmentManager(), "loading");
        Cache cache = Cache.getInstance();
        // The name and email are read from the cache.
        final CreateTicketTask task = new CreateTicketTask(this, cache.get("name"), cache.get("email"), description, uris);
        AsyncJob.build(new Runnable() {
            @Override
            public void run() {
                boolean created;
                try {
                    // Any exception counts as a failed creation, so the loading dialog is always
                    // dismissed.
                    created = task.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                    created = false;
                }
                final boolean result = created;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The state-loss variants are used because the result may arrive after the
                        // activity has saved its state, when a plain commit would throw.
                        loading.dismissAllowingStateLoss();
                        // The failed alert appears only on failure and only while the activity is
                        // not finishing.
                        if (!result && !isFinishing()) {
                            getSupportFragmentManager().beginTransaction()
                                    .add(FailedAlertFragment.newInstance(null), "failed")
                                    .commitAllowingStateLoss();
                        }
                    }
                });
            }
        }).perform();
    }

    public void resendTextMessage(long id) {
        DaikeBackgroundService.getInstance().resendText(id);
    }

    public void deleteTextMessage(long id) {
        DaikeBackgroundService.getInstance().deleteText(id);
    }

    /**
     * Matches by id rather than by object, so an updated copy of a message finds its row; returns
     * -1 when it is absent.
     */
    private int indexOf(Message message) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == message.getId()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onNewMessages(List<Message> newMessages) {
        // New messages are appended after the rows already shown.
        messages.addAll(newMessages);
        adapter.notifyDataSetChanged();
        updateConfirmBar();
        scrollToEnd();
    }

    @Override
    public void onMessageUpdated(Message message) {
        int index = indexOf(message);
        // A message not in the list changes no row, but the confirm bar is still refreshed because
        // the status may have changed.
        if (index != -1) {
            messages.set(index, message);
            adapter.notifyItemChanged(index);
        }
        updateConfirmBar();
    }

    @Override
    public void onMessageDeleted(Message message) {
        int index = indexOf(message);
        if (index != -1) {
            // A full refresh instead of an item-removed notice, so every row rebinds and the
            // last-row flag moves to the new last row.
            messages.remove(index);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMessageOfTicketAllRead(String ticketId) {
    }

    private class Adapter extends RecyclerView.Adapter<MessageViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Status-change rows show start-new-chat once "confirmed" and ask-confirmation
            // otherwise; other rows split by attachment or text and by whether they were sent
            // locally.
            Message message = messages.get(position);
            String type = message.getType();
            if ("change_status".equals(type)) {
                return "confirmed".equals(message.getTicketStatus()) ? TYPE_START_NEW_CHAT : TYPE_ASK_CONFIRMATION;
            }
            boolean local = message.getDirection() == Message.Direction.LOCAL;
            if ("attachment".equals(type)) {
                return local ? TYPE_IMAGE_SENT : TYPE_IMAGE_RECEIVED;
            }
            return local ? TYPE_TEXT_SENT : TYPE_TEXT_RECEIVED;
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(ChatActivity.this);
            switch (viewType) {
                case TYPE_TEXT_SENT:
                    return new TextSentViewHolder(ChatActivity.this, inflater.inflate(R.layout.dk__chat_row_text_sent, parent, false));
                case TYPE_TEXT_RECEIVED:
                    return new TextReceivedViewHolder(ChatActivity.this, inflater.inflate(R.layout.dk__chat_row_text_received, parent, false));
                case TYPE_IMAGE_SENT:
                    return new ImageSentViewHolder(ChatActivity.this, inflater.inflate(R.layout.dk__chat_row_image_sent, parent, false));
                case TYPE_IMAGE_RECEIVED:
                    return new ImageReceivedViewHolder(ChatActivity.this, inflater.inflate(R.layout.dk__chat_row_image_received, parent, false));
                case TYPE_START_NEW_CHAT:
                    View view = inflater.inflate(R.layout.dk__chat_row_start_new_chat, parent, false);
                    // Only this row's button is wired to the activity, whose onClick answers by
                    // focusing the input.
                    view.findViewById(R.id.dk__chat_start_new_chat).setOnClickListener(ChatActivity.this);
                    return new StartNewChatViewHolder(ChatActivity.this, view);
                default:
                    return new AskConfirmationViewHolder(ChatActivity.this, inflater.inflate(R.layout.dk__chat_row_ask_confirmation, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            // The second argument is true only for the last row.
            holder.setMessage(messages.get(position), position == messages.size() - 1);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }
}
