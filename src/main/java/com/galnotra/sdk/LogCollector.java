/*
 * Turns up to 20 recent log or crash records from LogManager into single text lines for the
 * diagnosis report; the lifecycle methods do nothing.
 */
package com.galnotra.sdk;

import android.text.TextUtils;

import com.galnotra.sdk.common.util.LogUtils;
import com.galnotra.sdk.logger.LogItem;
import com.galnotra.sdk.logger.LogManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class LogCollector implements Lifecycle {

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    List<String> collectRecentLogs() {
        List<String> logs = new ArrayList<String>();
        List<LogItem> logItems = LogManager.getInstance().queryLogsOrCrashes(20);
        if (logItems != null && !logItems.isEmpty()) {
            for(LogItem logItem : logItems) {
                if (logItem != null) {
                    String content = logItem.getText();
                    if (!TextUtils.isEmpty(content)) {
                        String date = LogUtils.LOG_SDF.format(new Date(logItem.getTimeStamp()));
                        // The line is time, tab, type, tab, then the text with newlines turned
                        // into '|' and a trailing '|', so each record stays on one line inside its
                        // section.
                        String line = date + "\t" + logItem.getType() + "\t" + content.replace('\n', '|') + "|";
                        // Inserting at index 0 reverses the order in which LogManager returned the
                        // records.
                        logs.add(0, line);
                    }
                }
            }
        }
        return logs;
    }

}
