/*
 * Checks two parts of logging. LogItem.Builder merges stored log rows and caller-given fields into
 * one JSON upload payload and keeps the row ids. LogUtils keeps recent lines in a memory cache and
 * writes warnings, remote errors and crash reports to its first log file.
 */
package com.galnotra.sdk.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galnotra.sdk.common.util.LogUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogItemTest {
    @Test
    public void builderPutsRowsAndArgumentsInOnePayload() throws Exception {
        // The builder gets two rows: the first holds JSON text and the second holds text that is
        // not JSON. The first constructor argument (3, 4) is what getIds returns later.
        LogItem.Builder builder = new LogItem.Builder((Application) RuntimeEnvironment.getApplication())
                .appendAll(Arrays.asList(new LogItem(3, 1, 100L, "{\"msg\":\"a\",\"ts\":\"100\"}"),
                        new LogItem(4, 2, 200L, "not json")));
        // The extra map's entries sit at the top level of the payload, next to the "logs" array.
        JSONObject payload = new JSONObject(builder.buildString(Collections.singletonMap("app_uid", "42")));
        assertEquals("42", payload.getString("app_uid"));
        // A row holding JSON contributes that object's own fields, such as "msg".
        assertEquals("a", payload.getJSONArray("logs").getJSONObject(0).getString("msg"));
        // A row whose text is not JSON still gets an entry, and its second constructor argument 2
        // shows up as "type".
        assertEquals(2, payload.getJSONArray("logs").getJSONObject(1).getInt("type"));
        // The ids come back as longs, in the order the rows were appended.
        assertEquals(Arrays.asList(3L, 4L), Arrays.asList(builder.getIds().toArray()));
    }

    @Test
    public void logLinesAreCachedAndWrittenToTheLogFile() throws Exception {
        // The application is set in ApplicationHolder before the first LogUtils call; the log file
        // is looked up only after it.
        ApplicationHolder.getInstance().set((Application) RuntimeEnvironment.getApplication());
        LogUtils.w("T", "first");
        LogUtils.re("T", "second", new IllegalStateException("boom"));
        // LogUtils.re logs at error level, so the newest cached line carries "E/T: second".
        assertTrue(LogUtils.getCacheList().get(LogUtils.getCacheList().size() - 1).contains("E/T: second"));
        // The file is read after the crash call. It must hold the warning, the exception text from
        // re, and the crash header, which shows thread id 1 and name main as "thread 1 (main)".
        LogUtils.crash(1L, "main", new RuntimeException("crash"));
        File log = LogUtils.getLogFile(0);
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("W/T: first"));
        assertTrue(text.contains("IllegalStateException: boom"));
        assertTrue(text.contains("thread 1 (main)"));
    }
}
