/*
 * Uploads stored log items to a fixed HTTP endpoint in batches and deletes them from the store
 * once the server accepts them. A singleton holds one timer task. startReporting schedules that
 * task, and each run fetches up to 10 items, builds a JSON payload and posts it. isReportable only
 * appends a timestamped entry to the store.
 */
package sh.lilith.lilithchat.sdk.logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.log.Logger;
import okhttp3.Response;

public class LogReporter {

    private final class ReportTask extends TimerTask {
        private int batchSize;

        ReportTask(int batchSize) {
            this.batchSize = batchSize;
        }

        @Override
        public void run() {
            sendBatch(batchSize, true);
        }

        /**
         * revert picks fetchItemsReversed over fetchItems, and run always passes true. An empty
         * fetch, a null payload or a bad URL ends the call without sending anything.
         */
        public void sendBatch(int batchSize, boolean revert) {
            List<LogItem> items;
            String reportUrl = "https://logs.example:11080/log/im_client_log";
            if (revert) {
                items = LogStore.fetchItemsReversed(batchSize);
            } else {
                items = LogStore.fetchItems(batchSize);
            }

            if (null == items || items.isEmpty()) {
                return;
            }
            Logger.log("LoggerManager", "Begin sending report items, count = " + items.size());
            LogItem.LogPayloadBuilder builder = new LogItem.LogPayloadBuilder(LilithChatInternal.getContext()).addItems(items);
            JSONObject payload = builder.buildPayload(null);

            if (null == payload) {
                return;
            }
            URL url = null;
            try {
                url = new URL(reportUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (null == url) {
                return;
            }
            // A null or unsuccessful response leaves the items stored, so the next timer run sends
            // them again.
            Response response = LogSender.send(url, payload.toString(), null, true, 3);
            if (null != response && response.isSuccessful()) {
                try {
                    String responseText = response.body().string();
                    // This is a substring check, so any body containing "ok" counts as accepted.
                    if (null != responseText && responseText.contains("ok")) {
                        // The ids come from the builder that was given exactly these items.
                        LogStore.deleteItems(builder.collectIds());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    ReportTask reportTask = null;

    private static volatile LogReporter instance;

    /**
     * The volatile field plus the second null check inside the lock keep concurrent callers from
     * creating two instances.
     */
    public static LogReporter getInstance() {
        if (null == instance) {
            synchronized (LogReporter.class) {
                if (null == instance) {
                    instance = new LogReporter();
                }
            }
        }
        return instance;
    }

    public void startReporting() {
        if (null == reportTask) {
            reportTask = new ReportTask(10);
        }
        // The first run happens after 30000 ms and then repeats every 30000 ms on a new named
        // timer thread.
        new Timer("chat_report_timer").schedule(reportTask, 30000, 30000);
    }

    public boolean isReportable(String text) {
        // The entry is stamped with the current wall-clock milliseconds, and the method returns
        // addItem's result.
        return LogStore.addItem(System.currentTimeMillis(), text);
    }
}
