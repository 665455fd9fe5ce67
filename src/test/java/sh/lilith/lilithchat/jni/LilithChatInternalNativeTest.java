/*
 * Tests the Java entry points of LilithChatInternal that reach the native layer: request sequence
 * numbers delivered through callbacks, TCP reachability probes against local sockets, and packet
 * building, parsing and in-place encryption. Each test gets the singleton first, then calls static
 * methods and asserts as soon as they return, without waiting.
 */
package sh.lilith.lilithchat.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/** The native core's stand-in as the Java side uses it: sequence ids, packets, the cipher. */
@RunWith(RobolectricTestRunner.class)
public class LilithChatInternalNativeTest {
    @Test
    public void sequenceIdsCountUpAndReachTheirCallbacks() throws Exception {
        // The instance is fetched before any static call, and its return value is not used.
        LilithChatInternal.getInstance();
        final List<Integer> seqs = new ArrayList<Integer>();
        for (int i = 0; i < 2; i++) {
            LilithChatInternal.sendRequest(new NativeCallback() {
                @Override
                public void run(byte[] result) {
                    try {
                        seqs.add(new JSONObject(new String(result, "UTF-8")).getInt("seq"));
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            });
        }
        // These checks run right after the loop with no wait, so both callbacks must have run
        // before sendRequest returned. The seq values read from each JSON result must differ by
        // exactly one, for example 3 then 4.
        assertEquals(2, seqs.size());
        assertEquals(seqs.get(0) + 1, (int) seqs.get(1));
    }

    @Test
    public void hostProbeConnectsOrFails() throws Exception {
        LilithChatInternal.getInstance();
        ServerSocket open = new ServerSocket(0);
        // Port 0 lets the OS pick a free port. This socket is closed at once, so its port should
        // refuse the probe below.
        ServerSocket closed = new ServerSocket(0);
        int closedPort = closed.getLocalPort();
        closed.close();
        try {
            assertTrue(NetworkCheckManager.testConnection("127.0.0.1", String.valueOf(open.getLocalPort())) >= 0);
            assertEquals(-1, NetworkCheckManager.testConnectionNoLoop("127.0.0.1", String.valueOf(closedPort), 2));
        } finally {
            open.close();
        }
    }

    @Test
    public void packetsAndCipherRoundTrip() {
        byte[] packet = LilithChatInternal.makeCommonRequestPacket("{\"uid\":5}");
        assertEquals("{\"uid\":5}", new String(packet, Charset.forName("UTF-8")));
        assertArrayEquals(packet, LilithChatInternal.parseCommonResponsePacket(0, packet));

        byte[] data = "secret message".getBytes(Charset.forName("UTF-8"));
        byte[] copy = data.clone();
        // encrypt changes the array in place, so it works on a clone, and the untouched original
        // is compared with it after decrypt.
        LilithChatInternal.encrypt(copy, 2, 10);
        assertTrue(!new String(copy, Charset.forName("UTF-8")).equals("secret message"));
        LilithChatInternal.decrypt(copy, 2, 10);
        assertArrayEquals(data, copy);
    }
}
