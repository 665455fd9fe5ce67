/*
 * Receives the outcome of an HttpTransport call: the payload JSON, a result code and a message.
 */
package sh.lilith.lilithchat.common.cache;

import org.json.JSONObject;

public interface ResponseCallback {
   void onResult(JSONObject data, int code, String message);
}
