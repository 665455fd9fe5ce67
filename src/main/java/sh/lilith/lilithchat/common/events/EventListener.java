package sh.lilith.lilithchat.common.events;

/**
 * Receives the events that MessageDispatcher hands out for the types it was added for.
 */
public interface EventListener {
    void onReceiveMessage(MessageEvent event);
}
