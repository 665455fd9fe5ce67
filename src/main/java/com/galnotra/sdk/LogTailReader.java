/*
 * Returns up to 100 recent log lines. It takes the in-memory cache from LogUtils first and, when
 * that holds fewer than 100 lines, fills the rest from the ends of log files 0 to 3. Lines from
 * the files are placed ahead of the ones already collected.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

class LogTailReader implements Lifecycle {

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    List<String> readLogTail() {
        int logLineSize = 100;
        List<String> lines = new ArrayList<String>();
        List<String> logList = LogUtils.getCacheList();
        // A cache of 100 or more lines returns only its last 100, through subList, and the files
        // are not read.
        if (logList.size() < logLineSize) {
            lines.addAll(logList);
            int left = logLineSize - logList.size();
            // Each file adds at most `left` of its last lines; the loop stops once left reaches 0
            // or after file 3. For example, with 70 cached lines, left is 30; a 12-line file 0
            // adds all 12 (left becomes 18), and file 1 then adds its last 18.
            for (int i = 0; left > 0 && i <= 3; i++) {
                File file = LogUtils.getLogFile(i);
                if (file.exists() && !file.isDirectory()) {
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new FileReader(file));
                        String temp;
                        // The queue's capacity is left, which the loop keeps positive; once it is
                        // full, each new line pushes out the oldest, leaving a sliding window over
                        // the file's last lines.
                        Queue<String> queue = new LinkedBlockingQueue<String>(left);
                        while ((temp = reader.readLine()) != null) {
                            if (!queue.offer(temp)) {
                                queue.poll();
                                queue.offer(temp);
                            }
                        }
                        lines.addAll(0, queue);
                        left -= queue.size();
                    } catch (IOException e) {
                        // A read error discards the partial queue for that file and leaves left
                        // unchanged, so the next file can fill the gap.
                        e.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else {
            lines.addAll(logList.subList(logList.size() - logLineSize, logList.size()));
        }
        return lines;
    }

}
