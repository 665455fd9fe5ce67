/*
 * Plain mutable holder with public fields, returned by DataLoader.fetch.
 */
package sh.lilith.lilithchat.lib.cache;

import org.json.JSONObject;

/** A fetched response: code 0 on success, the payload and the server's message. */
public class DataResult {
    public int code;
    public JSONObject data;
    public String message;
}
