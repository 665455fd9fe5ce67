/*
 * Checks that the shared dispatcher delivers posted events only to the listeners registered for
 * the event's type, and stops once they are removed. Events reach the listeners through the main
 * looper, so the test polls with awaitEvents, pumping the looper, before each check. The posts are
 * ordered so that waiting for one listener means the other's earlier event was handled too.
 */
package sh.lilith.lilithchat.common.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.common.events.MessageEvent.MessageType;

@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {
    /**
     * Collects each received payload and extra in arrival order.
     */
    static class Recorder implements EventListener {
        final List<Object> payloads = new ArrayList<>();
        final List<Object> extras = new ArrayList<>();

        @Override
        public void onReceiveMessage(MessageEvent event) {
            payloads.add(event.payload);
            extras.add(event.extra);
        }
    }

    /** Runs the main looper until the recorder has got count events (the pump thread posts them there). */
    private static void awaitEvents(Recorder recorder, int count) throws InterruptedException {
        // Runs at most 3000 rounds of 10 ms, about 30 seconds. It returns quietly on timeout, and
        // the asserts that follow report the failure.
        for (int i = 0; i < 3000 && recorder.payloads.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void eventsReachTheListenersOfTheirTypeUntilRemoved() throws Exception {
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        Recorder timeouts = new Recorder();
        Recorder records = new Recorder();
        dispatcher.addListener(MessageType.SESSION_TIMEOUT, timeouts);
        // The same listener added twice for one type still gets each event once, as the size check
        // below shows.
        dispatcher.addListener(MessageType.SESSION_TIMEOUT, timeouts);
        dispatcher.addListener(MessageType.MESSAGE_RECORD_SUCCESS, records);

        Object extra = new Object();
        dispatcher.post(MessageType.SESSION_TIMEOUT, 1, 1, extra);
        // a later priority comes out after the first event, so it marks the first as handled
        dispatcher.post(MessageType.MESSAGE_RECORD_SUCCESS, "u", 2);
        awaitEvents(records, 1);

        assertEquals(1, timeouts.payloads.size());
        assertEquals(1, timeouts.payloads.get(0));
        // Compared by identity: the listener gets the very object that was posted as the extra.
        assertTrue(timeouts.extras.get(0) == extra);
        assertEquals("u", records.payloads.get(0));

        dispatcher.removeListener(MessageType.SESSION_TIMEOUT, timeouts);
        dispatcher.post(MessageType.SESSION_TIMEOUT, 2, 1);
        dispatcher.post(MessageType.MESSAGE_RECORD_SUCCESS, "v", 2);
        awaitEvents(records, 2);
        // timeouts was removed, so the second SESSION_TIMEOUT event reached no listener.
        assertEquals(1, timeouts.payloads.size());

        dispatcher.addListener(MessageType.MESSAGE_RECORD_SUCCESS, timeouts);
        dispatcher.removeListenerFromAll(records);
        // Posted without the later arguments. Because records was removed from every type, only
        // timeouts gets this event.
        dispatcher.post(MessageType.MESSAGE_RECORD_SUCCESS, "w");
        awaitEvents(timeouts, 2);
        assertEquals("w", timeouts.payloads.get(1));
        assertEquals(2, records.payloads.size());
    }
}
