/*
 * Base for one server request that carries an action id, JSON params and a timeout, with
 * subclasses supplying send and onSuccess. setSeq gives it a sequence number and starts its clock,
 * and the manager wraps timeout, success and error callbacks between onBefore and onAfter.
 */
package sh.lilith.lilithchat.common.action;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public abstract class Action {
    public Action(int actionId, JSONObject params, int timeout) {
        this.actionId = actionId;
        this.params = params;
        this.timeout = timeout;
    }

    public boolean isExpired() {
        // A timeout of zero or less never expires.
        return timeout > 0 && System.currentTimeMillis() - startTime > timeout;
    }

    public void setSeq(int seq) {
        this.seq = seq;
        startTime = System.currentTimeMillis();
    }

    public long getElapsedTime() {
        // Capped at the timeout: with timeout 3000 and 4500 ms since setSeq, this returns 3000.
        return System.currentTimeMillis() - startTime > timeout ? timeout : System.currentTimeMillis() - startTime;
    }

    public JSONObject getParams() {
        return params;
    }

    public int getActionId() {
        return actionId;
    }

    public int getSeq() {
        return seq;
    }

    public void onError(int code, String message) {
    }

    public void onException(Exception e) {
    }

    public abstract void onSuccess(JSONObject data);

    public void onTimeout() {
    }

    public void onBefore() {
    }

    public void onAfter() {
    }

    public abstract void send()
            throws UnsupportedEncodingException;

    protected int seq;
    private int actionId;
    private int timeout;
    private long startTime;
    protected JSONObject params;
}
