/*
 * Builds a bubble entry from JSON; a null object gives null, and a missing "url" leaves url null
 * rather than empty.
 */
package sh.lilith.lilithchat.pojo;

import org.json.JSONObject;

/** One chat bubble image: a nine-patch PNG at url. */
public class BubbleConfig {
    public String url;

    public static BubbleConfig parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        BubbleConfig config = new BubbleConfig();
        config.url = json.optString("url", null);
        return config;
    }
}
