package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Iterator;
import java.util.Map;

/**
 * Requests dispatcher for sending https/http requests
 *
 */
public class RequestDispatcher implements HttpRequestEngine.ResponseCallback{

    int port;

    private HttpRequestEngine.ResponseCallback responseCallback;

    private static final String TAG = "ProxyCheckRequestListener";

    private boolean useSecure;

    String appId;

    private String appSecret;

    public RequestDispatcher(HttpRequestEngine.ResponseCallback rCallback, int port, String appId, Map<String, String> params){
        // The built query string takes the secret's place and is later sent as the request params.
        this(rCallback, port, appId, ActionRegistry.ApiConstants.buildQuery(params));
    }

    public RequestDispatcher(HttpRequestEngine.ResponseCallback rCallback, int port, String appId, String secret){
        this.responseCallback = rCallback;
        this.appId = appId;
        this.appSecret = secret;
        this.port = port;
        // New dispatchers use HTTPS unless setSecure(false) is called; this constructor takes the
        // secret directly.
        useSecure = true;
    }

    public RequestDispatcher setSecure(boolean secure){
        useSecure = secure;
        return this;
    }

    /**
     * Success callback, handled on the executor thread
     * {@inheritDoc}
     */
    @Override
    public void onSuccess(int code, String data, Bundle extras) {
        /*
         * Transfer the callback to executor thread
         */
        SdkRuntime.getInstance().getThreadManager().getExecutor().execute(new SuccessNotifyTask(this, code, data, extras));
    }

    /**
     * Error callback, handled on the executor thread
     * {@inheritDoc}
     */
    @Override
    public void onError(int code, Exception e, Bundle extras) {
        /*
         * Transfer the callback to executor thread
         */
        SdkRuntime.getInstance().getThreadManager().getExecutor().execute(new ErrorNotifyTask(this, code, e, extras));
    }

    /**
     * Notifies the final response callback
     */
    void notifySuccess(int code, String resp, Bundle ex){
        if (responseCallback == null){
            return;
        }

        responseCallback.onSuccess(code, resp, ex);
    }

    /**
     * Notifies to final callback that contains error data
     */
    void notifyError(int code, Exception e, Bundle ext){
        if (responseCallback == null){
            return;
        }

        responseCallback.onError(code, e, ext);
    }

    private final void sendSecureRequest(String host, int port, String appId, String secretKey, Bundle extras, HttpRequestEngine.ResponseCallback callback){
        if (TextUtils.isEmpty(host)){
            return;
        }

        /*
        * the task should be executed in main thread
        */
        SdkRuntime.getInstance().getThreadManager().getMainHandler().post(new SecureRequestTask(this, host, port, appId, secretKey, extras, callback));
    }

    private final void sendPlainRequest(String host, int port, String appId, String secretKey, Bundle extras, HttpRequestEngine.ResponseCallback callback){

        if (TextUtils.isEmpty(host)){
            return;
        }

        /*
         * the task should be executed in main thread
         */
        SdkRuntime.getInstance().getThreadManager().getMainHandler().post(new PlainRequestTask(this, host, port, appId, secretKey, extras, callback));

    }

    private final void sendMapRequest(String host, int port, String path, Map<String, String> params, Bundle extras, HttpRequestEngine.ResponseCallback callback){

        if (TextUtils.isEmpty(host)){
            return;
        }

        /*
         * Must be executed on the main thread, dispatch the map request
         */
        SdkRuntime.getInstance().getThreadManager().getMainHandler().post(new MapRequestTask(this, host, port, path, params, extras, callback));
    }

    /**
     * Requests the server list file from the given address with a GET
     * @return true if request server list task dispatched
     */
    final boolean requestServerList(Pair<String, Integer> proxyInfo, Bundle extras){
        // Port 0 or below is rejected, and the caller then falls back to requestProxyCheck.
        if (proxyInfo == null || TextUtils.isEmpty(proxyInfo.first) || proxyInfo.second <= 0){
            return false;
        }

        HttpRequestEngine.ResponseCallback callback = new ServerListRequestListener(this);
        // A null map means no query parameters are sent.
        sendMapRequest(proxyInfo.first, proxyInfo.second, "/serverlist.txt", null, extras, callback);
        return true;
    }

    /**
     * Sends the request to the next host of the iterator
     * @return true if a request task has been dispatched
     */
    boolean tryNextServer(Iterator<String> iterator, int port, Bundle extras){
        // Returning false means the iterator is exhausted, or its next host is empty, which also
        // ends the chain.
        if (port <= 0 || iterator == null){
            return false;
        }

        if (iterator.hasNext()){
            String host = iterator.next();
            if (!TextUtils.isEmpty(host)){
                // The listener keeps the iterator so that a failure can go on to the next host.
                HttpRequestEngine.ResponseCallback callback = new BackupServerRequestListener(this, host, iterator, port);
                sendSecureRequest(host, port, appId, appSecret, extras, callback);
                return true;
            }
        }

        return false;
    }

    /**
     * Sends the request through the given proxy address
     * @param proxyInfo An error is notified while proxyInfo param is empty
     * @return true if proxy request task has been dispatched
     */
    final boolean requestProxyCheck(Pair<String, Integer> proxyInfo, Bundle extras){
        if (proxyInfo == null || TextUtils.isEmpty(proxyInfo.first) || proxyInfo.second <= 0){
            /*
            * DO NOT Hang
            * no proxy info, report the error to the callback
            */
            notifyError(-1, null, extras);
            return false;
        }

        HttpRequestEngine.ResponseCallback queue = new ProxyRequestListener(this, proxyInfo);
        if (useSecure){
            sendSecureRequest(proxyInfo.first, proxyInfo.second, appId, appSecret, extras, queue);
        } else {
            sendPlainRequest(proxyInfo.first, proxyInfo.second, appId, appSecret, extras, queue);
        }

        return true;
    }
}
