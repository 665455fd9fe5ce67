/*
 * Runs one background thread that takes posted events from a priority queue and fans each one out,
 * first to the MsgEventEmitter and then to the listeners registered for its MessageType. Listeners
 * are held by weak reference in one list per type ordinal. That list is guarded by the
 * dispatcher's own monitor, which both the registration methods and the dispatch loop lock. Each
 * listener call is handed to ThreadManager.post, and the event goes back to the MessageEvent pool
 * once its pendingCount of deliveries reaches zero. The thread starts when getInstance first
 * builds the singleton.
 */
package sh.lilith.lilithchat.common.events;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;

import sh.lilith.lilithchat.common.events.MessageEvent.MessageType;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.react.common.MsgEventEmitter;

public class MessageDispatcher extends Thread {
    /**
     * Indexed by MessageType.ordinal(); a slot stays null until the first listener for that type
     * is added.
     */
    private List<List<WeakReference<EventListener>>> listeners;
    private PriorityBlockingQueue<MessageEvent> queue;
    private static MessageDispatcher instance;

    /**
     * Double-checked creation: the first caller builds the instance, and building it also starts
     * the dispatch thread.
     */
    public static MessageDispatcher getInstance() {
        if (instance == null) {
            synchronized (MessageDispatcher.class) {
                if (instance == null) {
                    instance = new MessageDispatcher();
                }
            }
        }
        return instance;
    }

    private MessageDispatcher() {
        this.setName("MsgQ");
        // A smaller arg sorts first, so a priority-1 event is taken before a priority-2 event
        // queued alongside it. The 100 is only an initial capacity, because PriorityBlockingQueue
        // grows as needed.
        this.queue = new PriorityBlockingQueue<MessageEvent>(100, new Comparator<MessageEvent>() {
            @Override
            public int compare(MessageEvent event1, MessageEvent event2) {
                if (event1.arg < event2.arg) {
                    return -1;
                }
                return 1;
            }
        });
        // Pre-fills the list with one null slot per MessageType, so set() by ordinal works without
        // growing it.
        this.listeners = new ArrayList<List<WeakReference<EventListener>>>(Collections.<List<WeakReference<EventListener>>>nCopies(MessageType.values().length, null));
        this.start();
    }

    @Override
    public void run() {
        // The take-and-fan-out loop runs at minimum priority, and listener callbacks are posted
        // through ThreadManager.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        this.dispatchLoop();
    }

    /**
     * Adding the same listener instance twice for one type does nothing, because indexOfListener
     * matches by identity. Only a weak reference is kept, so the caller must hold the listener
     * strongly for it to keep receiving events.
     */
    public synchronized void addListener(MessageType type, EventListener listener) {
        List<WeakReference<EventListener>> listenerList = this.listeners.get(type.ordinal());
        if (listenerList == null) {
            listenerList = new ArrayList<WeakReference<EventListener>>();
            this.listeners.set(type.ordinal(), listenerList);
        }
        if (this.indexOfListener(listener, listenerList) == -1) {
            listenerList.add(new WeakReference<EventListener>(listener));
        }
    }

    /**
     * Returns the index whose referent is the very same object, or -1; any exception during the
     * scan also gives -1.
     */
    private int indexOfListener(EventListener listener, List<WeakReference<EventListener>> listeners) {
        try {
            for (int i = 0; i < listeners.size(); i++) {
                if (listeners.get(i).get() == listener) {
                    return i;
                }
            }
        } catch (Exception exception) {}
        return -1;
    }

    /**
     * Removes only the first matching entry; since addListener refuses duplicates, there is at
     * most one.
     */
    public synchronized void removeListener(MessageType type, EventListener listener) {
        List<WeakReference<EventListener>> listenerList = this.listeners.get(type.ordinal());
        if (listenerList != null) {
            int index = this.indexOfListener(listener, listenerList);
            if (index != -1) {
                listenerList.remove(index);
            }
        }
    }

    /**
     * Calls the synchronized removeListener for every type while already holding the same monitor,
     * which works because Java monitors are reentrant.
     */
    public synchronized void removeListenerFromAll(EventListener listener) {
        MessageType[] messages = MessageType.values();
        for (int i = 0; i < messages.length; i++) {
            this.removeListener(messages[i], listener);
        }
    }

    /**
     * The shorter overloads use priority 1 and a null extra; every overload takes its event from
     * the pool through MessageEvent.obtain.
     */
    public void post(MessageType type) {
        this.queue.put(MessageEvent.obtain(type, null, 1, null));
    }

    public void post(MessageType type, Object object) {
        this.queue.put(MessageEvent.obtain(type, object, 1, null));
    }

    public void post(MessageType type, Object object, int priority) {
        this.queue.put(MessageEvent.obtain(type, object, priority, null));
    }

    public void post(MessageType type, Object object, int priority, Object extra) {
        this.queue.put(MessageEvent.obtain(type, object, priority, extra));
    }

    /**
     * Message pump loop
     */
    private void dispatchLoop() {
        while (true) {
            try {
                // take() blocks until an event is queued and returns the one with the lowest arg.
                final MessageEvent event = this.queue.take();
                // Posting DESTROY_MESSAGE_PUMP ends the loop and the thread, so events still in
                // the queue are not delivered.
                if (event.type == MessageType.DESTROY_MESSAGE_PUMP) {
                    return;
                }
                // Every other event reaches the emitter before any listener, whether or not
                // listeners exist for its type.
                MsgEventEmitter.getInstance().emitMsgEvent(event.type, event.payload);

                synchronized (this) {
                List<WeakReference<EventListener>> listenerList = this.listeners.get(event.type.ordinal());
                if (listenerList != null && listenerList.size() > 0) {
                    // The count starts at the list size and drops once per finished callback or
                    // pruned reference, so the event is recycled only after the last of them.
                    event.pendingCount = listenerList.size();
                    for (int i = 0; i < listenerList.size(); i++) {
                        final EventListener listener = listenerList.get(i).get();
                        if (listener != null) {
                            ThreadManager.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        listener.onReceiveMessage(event);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (--event.pendingCount == 0) {
                                        event.recycle();
                                    }
                                }
                            });
                        } else {
                            // A cleared weak reference is pruned in place; stepping i back keeps
                            // the following entry from being skipped.
                            listenerList.remove(i);
                            --i;
                            if (--event.pendingCount == 0) {
                                event.recycle();
                            }
                        }
                    }
                } else {
                    // With no listeners nothing else holds the event, so it goes straight back to
                    // the pool.
                    event.recycle();
                    continue;
                }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
