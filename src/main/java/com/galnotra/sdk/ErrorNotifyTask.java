package com.galnotra.sdk;

import android.os.Bundle;
import android.util.Pair;

import java.io.IOException;

/**
 * Runs on the executor after a failed request and decides which fallback request to send.
 */
class ErrorNotifyTask implements Runnable{

    final RequestDispatcher owner;
    final int statusCode;
    final Exception error;
    final Bundle extras;

    ErrorNotifyTask(RequestDispatcher owner, int statusCode, Exception error, Bundle extras) {
        this.owner = owner;
        this.statusCode = statusCode;
        this.error = error;
        this.extras = extras;
    }

    /**
     * DO NOT let user WAITING, it handles the failed request
     * <br/>
     *  while request failed:
     *  <p>
     * 1. *上游服务器错误（HTTP_ERROR 3xx|4xx） #requestServerList(Pair<String, Integer>, Bundle)
     *  <p>
     * 2. *网络链路失败（IO_ERROR） #requestServerList(Pair<String, Integer>, Bundle)
     *  <p>
     * 3. 其他错误 #requestProxyCheck(Pair<String, Integer>, Bundle)
     */
    @Override
    public void run() {

        // 3xx and 4xx codes or an IOException try the server list from the resolved host; if that
        // cannot be dispatched, control falls through to the default host.
        if (((this.statusCode >= 300 && this.statusCode < 400) || (this.statusCode >= 400 && this.statusCode < 500) || (this.error != null && this.error instanceof IOException))
                && this.owner.requestServerList(SdkRuntime.getInstance().getHttpsEngine().getResolvedHost(), this.extras)) {
            /*
             * Server list request dispatched, using the resolved host
             */
            return;

        }

        /*
         * Otherwise retry through the default server host
         */
        this.owner.requestProxyCheck(new Pair(ActionRegistry.ApiConstants.getServerHost(), this.owner.port), this.extras);
    }
}
