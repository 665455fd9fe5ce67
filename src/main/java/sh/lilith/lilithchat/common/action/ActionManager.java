/*
 * Tracks requests in flight and routes server replies back to them. submit asks the ActionSender
 * for a sequence number, then files the action under it and sends it. onResponse and onError take
 * the action out by that number and run its callbacks through ThreadManager, while replies with
 * sequence 0 go to the message broker as pushes. A daemon thread sweeps the table each second and
 * times out expired actions. Every change to the pending table happens under the manager's own
 * lock.
 */
package sh.lilith.lilithchat.common.action;

import android.os.SystemClock;
import android.util.SparseArray;

import org.json.JSONObject;

import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;

public class ActionManager extends Thread {
    private static ActionManager instance;
    /**
     * Pending actions keyed by sequence number; an entry leaves on reply, error, timeout, a send
     * that throws, or removeByActionId.
     */
    private SparseArray<Action> pendingActions;
    private ActionSender sender;
    private boolean running;

    /**
     * The first call also starts the sweep thread, since the constructor calls start.
     */
    public static ActionManager getInstance() {
        if (instance == null) {
            synchronized(ActionManager.class) {
                if (instance == null) {
                    instance = new ActionManager();
                }

                return instance;
            }
        }
        return instance;
    }

    /**
     * Without a sender, submit does nothing, so this has to be set before the first submit.
     */
    public void setSender(ActionSender sender) {
        this.sender = sender;
    }

    ActionManager() {
        pendingActions = new SparseArray<Action>(50);

        setName("ActionManagerThread");
        start();
    }

    @Override
    public void start() {
        running = true;

        // Daemon and priority are set before super.start, as setDaemon on a started thread throws
        // IllegalThreadStateException; as a daemon the sweep does not keep the process alive.
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
        super.start();
    }

    @Override
    public void run() {
        while (running) {
            // Expiry is checked only once a second, so an action can time out up to about a second
            // after its limit.
            SystemClock.sleep(1000);

            synchronized (this) {
                int size = pendingActions.size();
                for (int i = 0; i < size; i++) {
                    final Action action = pendingActions.valueAt(i);
                    if (action != null && action.isExpired()) {
                        // Stepping i and size back by one keeps the loop on the right entry and
                        // bound once the removed one is gone.
                        pendingActions.removeAt(i);
                        i--;
                        size--;
                        // Timeout callbacks are handed to ThreadManager rather than called inside
                        // the sweep loop.
                        ThreadManager.post(new Runnable() {
                            @Override
                            public void run() {
                                action.onBefore();
                                action.onTimeout();
                                action.onAfter();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Drops every pending action with this id without firing any of its callbacks; a later reply
     * for one of them finds no action.
     */
    public synchronized void removeByActionId(int actionId) {
        for (int i = 0; i < pendingActions.size(); i++) {
            Action action = pendingActions.valueAt(i);
            if (action != null && action.getActionId() == actionId) {
                pendingActions.removeAt(i);
                i--;
            }
        }
    }

    public void onResponse(JSONObject packet) {
        // optInt returns 0 for a missing SEQ, so a packet without one is handled as a push.
        final int seq = packet.optInt("SEQ");
        final JSONObject data = packet.optJSONObject("DATA");
        if (seq == 0) {
            int actionId = packet.optInt("ACTIONID");
            ChatMessageBroker.getInstance().handlePush(actionId, data);
        } else {
            Action action;
            synchronized(this) {
                // Lookup and removal happen in one lock hold, so when a reply races the sweep only
                // one of them gets the action.
                action = pendingActions.get(seq);
                pendingActions.remove(seq);
            }
            if (action != null) {
                ThreadManager.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The finally still runs onAfter if onSuccess throws.
                        try {
                            action.onBefore();
                            action.onSuccess(data);
                            return;
                        } finally {
                            action.onAfter();
                        }
                    }
                });
            }
        }
    }

    public void onError(final int seq, final int code, final String message) {
        // Reported before the lookup, so each error code is reported even when no pending action
        // matches.
        ActionManager.reportCode(code);

        Action action;
        synchronized(this) {
            action = pendingActions.get(seq);
            pendingActions.remove(seq);
        }

        if (action != null) {
            ThreadManager.post(new Runnable() {
                @Override
                public void run() {
                    action.onBefore();
                    action.onError(code, message);
                    action.onAfter();
                }
            });
        }
    }

    public void submit(final Action action) {
        if (action == null) {
            return;
        }

        // The callback files the action before sending it; a send that throws removes the entry
        // and goes to onException alone, without onBefore or onAfter.
        final SeqCallback callback = new SeqCallback() {
            @Override
            public void onSeqFetched(int seq) {
                Logger.d("seq %d fetched for action %d", new Object[]{Integer.valueOf(seq), Integer.valueOf(action.getActionId())});
                // The manager's lock, as the sweep and the reply handlers take it: the pending
                // actions are changed under one lock.
                synchronized(ActionManager.this) {
                    pendingActions.put(seq, action);
                    // setSeq also restarts the clock, so a resubmitted action gets a fresh timeout
                    // window.
                    action.setSeq(seq);
                    try {
                        action.send();
                    } catch (Exception e) {
                        pendingActions.remove(seq);
                        action.onException(e);
                    }
                }
            }
        };
        if (sender != null) {
            sender.requestSeq(action, callback);
        }
    }

    public static void reportCode(int code) {
    }

    /**
     * An action is sent only when the implementation calls onSeqFetched; the number should be
     * nonzero, because replies with SEQ 0 are treated as pushes.
     */
    public static interface ActionSender {
        public abstract void requestSeq(Action action, SeqCallback seqcallback);
    }

    public static interface SeqCallback {
        public abstract void onSeqFetched(int i);
    }
}
