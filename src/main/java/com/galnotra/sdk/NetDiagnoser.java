/*
 * Runs DNS lookups and route traces for URLs and returns their output as text lines.
 * diagnoseAddresses calls lookupDns and then traceRoute for each URL. traceRoute copies a bundled
 * traceroute binary from raw resources into the app's files directory and runs it. When there is
 * no context or the copy fails, it falls back to pinging with TTL 1 upward. All commands go
 * through runCommand, which posts a ProcessKiller2 to the worker thread to destroy the process
 * after a timeout. The handler exists only after onCreate; before that, runCommand returns without
 * running anything and results are empty.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

class NetDiagnoser implements Lifecycle {

    public NetDiagnoser() {
    }

    /**
     * The worker thread only runs the delayed kill tasks; command output is read on the caller's
     * thread.
     */
    private HandlerThread workerThread = null;
    private Handler handler = null;

    @Override
    public void onCreate() {
        // Start work thread.
        workerThread = new HandlerThread("lilith_sdk_net_diagnose_process_manage");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
    }

    @Override
    public void onDestroy() {
        if (workerThread != null) {
            workerThread.quit();
        }
    }

    final List<String> diagnoseAddresses(Context context, List<URL> urls) {
        List<String> lines = new ArrayList<String>();
        if (urls != null && !urls.isEmpty()) {
            for(URL url : urls) {
                if (url != null) {
                    // For each URL the output is a header line, the DNS lines, the trace lines,
                    // then a blank separator line.
                    lines.add("Diagnosing address " + url.toString());
                    List<String> dns = lookupDns(url.toString());
                    if (dns != null) {
                        lines.addAll(dns);
                    }
                    List<String> traceRoutes = traceRoute(context, url.toString());
                    if (traceRoutes != null) {
                        lines.addAll(traceRoutes);
                    }

                    lines.add("");
                }
            }
        }
        return lines;
    }

    /**
     * The `time` parameter holds the resolved IP passed in by traceRoute.
     */
    private List<String> tracePingRoutes(String time) {
        List<String> command = new ArrayList<String>();
        if (!TextUtils.isEmpty(time)) {
            // Tries TTL 1 to 10 and stops at the first TTL that produces no output at all, for
            // example when ping printed nothing before it exited or was killed.
            for(int i = 1; i <= 10; ++i) {
                List<String> pings = pingOnce(time, i);
                if (pings.isEmpty()) {
                    break;
                }
                command.add("");
                command.add("Ping " + time + " with ttl " + i);
                command.addAll(pings);
            }
        }
        return command;
    }

    /**
     * Here `time` is the URL string, and its host is resolved to an IP before tracing.
     */
    private List<String> traceRoute(Context context, String time) {
        List<String> command = new ArrayList<String>();
        if (!TextUtils.isEmpty(time)) {
            String ip = null;
            URL url = null;
            try {
                url = new URL(time);
                ip = ActionRegistry.ApiConstants.resolveHostAddress(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // A malformed URL and a failed resolution give the same single message, and tracing is
            // skipped.
            if (TextUtils.isEmpty(ip)) {
                command.add(time + " is unreachable or not in url format");
                return command;
            }
            if (context != null) {
                int rawId = R.raw.traceroute;
                File modifyFile = new File(context.getFilesDir(), "traceroute");

                if (SdkFileUtils.copyRawResource(context, rawId, modifyFile)) {
                    // The chmod grants owner execute permission so the copied binary can run; it
                    // is re-copied and re-chmodded on every call.
                    runCommand("chmod 700 " + modifyFile.getPath(), command, 5000);

                    // Uses standard traceroute options: numeric output, 16 probes in parallel, a 5
                    // s wait, at most 10 hops and 3 queries per hop, with a 30 s kill timeout.
                    runCommand("." + modifyFile.getPath() + " -n -N 16 -w 5 -m 10 -q 3 " + ip,
                            command, 30000);
                    // The header is inserted at index 0 after the output is collected, so it comes
                    // before any chmod and traceroute lines.
                    command.add(0, "tracerouting with excutable file to " + time);
                    return command;
                }
            }
            // Reached both when context is null and when the copy fails, yet the message below
            // mentions only the copy failure.
            List<String> pings = tracePingRoutes(ip);
            if (pings != null && !pings.isEmpty()) {
                command.add("Copy executable file failed, start traceroute with ping");
                command.addAll(pings);
            }
        }
        return command;
    }

    private List<String> lookupDns(String time) {
        List<String> command = new ArrayList<String>();
        if (!TextUtils.isEmpty(time)) {
            List<String> ips = null;
            URL url = null;
            try {
                url = new URL(time);
                ips = ActionRegistry.ApiConstants.resolveAllAddresses(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // A malformed URL and an empty lookup result produce the same message.
            if (ips == null || ips.isEmpty()) {
                command.add(time + " is unreachable or not in url format");
                return command;
            }
            command.add("DNS looking up to " + time);
            command.addAll(ips);
        }
        return command;
    }

    private List<String> pingOnce(String time, int ttl) {
        List<String> command = new ArrayList<String>();
        if (ttl <= 0 || TextUtils.isEmpty(time)) {
            return command;
        }
        // Sends 3 packets with the given TTL; the 5 s kill timeout caps the time spent waiting.
        runCommand("ping -c 3 -t " + ttl + " " + time, command, 5000);
        return command;
    }

    private void runCommand(String cmd, List<String> result, long timeout) {
        if (TextUtils.isEmpty(cmd) || handler == null || timeout < 0) {
            return;
        }
        try {
            long start = SystemClock.uptimeMillis();

            Process process = createProcess(cmd);
            // The kill task is posted before reading starts, so a hung command ends when its
            // process is destroyed and its output stream closes.
            handler.postDelayed(new ProcessKiller2(this, process), timeout);
            if (result != null) {
                InputStream input = process.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                String buffer = null;
                while ((buffer = reader.readLine()) != null) {
                    if (!TextUtils.isEmpty(buffer)) {
                        long time = SystemClock.uptimeMillis() - start;
                        // Each non-empty line gets the elapsed time since the start; for example,
                        // a line read 1200 ms in gets " time:1200ms".
                        result.add(buffer + " time:" + time + "ms");
                    }
                }
                reader.close();
            } else {
                process.waitFor();
            }
            if (process != null) {
                try {
                    // The process is destroyed once reading or waiting ends; the pending kill task
                    // still runs later against the finished process.
                    process.destroy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ioe1) {
            ioe1.printStackTrace();
        }
    }

    private Process createProcess(String cmd) throws IOException {
        if (cmd == null || cmd.isEmpty()) {
            return null;
        }

        // Splits on whitespace with no quoting, so no argument can contain a space.
        StringTokenizer tokenizer = new StringTokenizer(cmd);
        String args[] = new String[tokenizer.countTokens()];
        for (int i = 0; tokenizer.hasMoreTokens(); ++i) {
            args[i] = tokenizer.nextToken();
        }
        return startProcess(args);
    }

    private Process startProcess(String args[]) throws IOException {
        if (args == null || args.length == 0) {
            return null;
        }
        // Merging stderr into stdout means error messages show up in the collected lines.
        final ProcessBuilder builder = new ProcessBuilder(args).redirectErrorStream(true)
                .directory(null);
        return builder.start();
    }

}
