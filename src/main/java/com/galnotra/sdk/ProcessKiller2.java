/*
 * A delayed task that NetDiagnoser.runCommand posts to its worker thread; when the command's
 * timeout passes, it destroys that command's process, which also ends the blocked read of its
 * output.
 */
package com.galnotra.sdk;

class ProcessKiller2 implements Runnable {
    final NetDiagnoser owner;
    final Process process;

    ProcessKiller2(NetDiagnoser netDiagnoser, Process process) {
        owner = netDiagnoser;
        this.process = process;
    }

    @Override
    public void run() {
        if (process != null) {
            try {
                process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
