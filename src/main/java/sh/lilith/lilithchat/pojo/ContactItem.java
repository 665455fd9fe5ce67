/*
 * Holds one blacklist entry and turns it into the JSON object (uid, nickname, avatar_url) the
 * other side reads.
 */
package sh.lilith.lilithchat.pojo;

import org.json.JSONException;
import org.json.JSONObject;

/** An entry of the user's blacklist. */
public class ContactItem {
    public long uid;
    public String nickname;
    public String avatarUrl;

    /**
     * A failed put is only printed, so the object still comes back with the keys set before it; a
     * null nickname or avatar leaves its key out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("nickname", nickname);
            json.put("avatar_url", avatarUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
