/*
 * Parses four bubble entries from one JSON object, each under its own key, through
 * BubbleConfig.parse.
 */
package sh.lilith.lilithchat.pojo;

import org.json.JSONObject;

/** A user's chat bubbles: left (received) and right (sent), each normal and pressed. */
public class BubbleConfigSet {
    public BubbleConfig leftNormal;
    public BubbleConfig leftPressed;
    public BubbleConfig rightNormal;
    public BubbleConfig rightPressed;

    /**
     * Delegates to BubbleConfig.parse, so a null object gives null.
     */
    public static BubbleConfig parseBubble(JSONObject json) {
        return BubbleConfig.parse(json);
    }

    public static BubbleConfigSet parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        BubbleConfigSet set = new BubbleConfigSet();
        // A missing or non-object key leaves only that bubble null while the others are still
        // parsed; a null object gives a null set.
        set.leftNormal = BubbleConfig.parse(json.optJSONObject("left_normal"));
        set.leftPressed = BubbleConfig.parse(json.optJSONObject("left_pressed"));
        set.rightNormal = BubbleConfig.parse(json.optJSONObject("right_normal"));
        set.rightPressed = BubbleConfig.parse(json.optJSONObject("right_pressed"));
        return set;
    }
}
