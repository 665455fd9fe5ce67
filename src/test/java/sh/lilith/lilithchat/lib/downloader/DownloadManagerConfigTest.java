/*
 * Checks that Config.copy carries custom connectTimeout, readTimeout and maxBlockSize values into
 * the new Config.
 */
package sh.lilith.lilithchat.lib.downloader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DownloadManagerConfigTest {
    @Test
    public void copyKeepsCustomTimeouts() {
        DownloadManager.Config config = new DownloadManager.Config();
        config.connectTimeout = 1234;
        config.readTimeout = 5678;
        config.maxBlockSize = 1024;
        // Only the copy is read after this, so each value must have been moved over by copy
        // itself.
        DownloadManager.Config copy = config.copy();
        assertEquals(1234, copy.connectTimeout);
        assertEquals(5678, copy.readTimeout);
        assertEquals(1024, copy.maxBlockSize);
    }
}
