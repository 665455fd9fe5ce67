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
        for (int i = 0; i < 200 && recorder.payloads.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void eventsReachTheListenersOfTheirTypeUntilRemoved() throws Exception {
        MessageDispatcher dispatcher = MessageDispatcher.getInstance();
        Recorder network = new Recorder();
        Recorder user = new Recorder();
        dispatcher.addListener(MessageType.NETWORK_STATE_CHANGED, network);
        dispatcher.addListener(MessageType.NETWORK_STATE_CHANGED, network);
        dispatcher.addListener(MessageType.UPDATE_USER_INFO, user);

        Object extra = new Object();
        dispatcher.post(MessageType.NETWORK_STATE_CHANGED, 1, 1, extra);
        // a later priority comes out after the first event, so it marks the first as handled
        dispatcher.post(MessageType.UPDATE_USER_INFO, "u", 2);
        awaitEvents(user, 1);

        assertEquals(1, network.payloads.size());
        assertEquals(1, network.payloads.get(0));
        assertTrue(network.extras.get(0) == extra);
        assertEquals("u", user.payloads.get(0));

        dispatcher.removeListener(MessageType.NETWORK_STATE_CHANGED, network);
        dispatcher.post(MessageType.NETWORK_STATE_CHANGED, 2, 1);
        dispatcher.post(MessageType.UPDATE_USER_INFO, "v", 2);
        awaitEvents(user, 2);
        assertEquals(1, network.payloads.size());

        dispatcher.addListener(MessageType.UPDATE_USER_INFO, network);
        dispatcher.removeListenerFromAll(user);
        dispatcher.post(MessageType.UPDATE_USER_INFO, "w");
        awaitEvents(network, 2);
        assertEquals("w", network.payloads.get(1));
        assertEquals(2, user.payloads.size());
    }
}
