/*
 * Builds a guild from its JSON object; an absent key gives 0 or an empty string instead of
 * throwing.
 */
package sh.lilith.lilithchat.pojo;

import org.json.JSONObject;

/** The guild a user belongs to. */
public class GuildInfo {
    public long id;
    public String name;
    public String avatarUrl;

    public GuildInfo(JSONObject json) {
        id = json.optLong("id");
        name = json.optString("name");
        avatarUrl = json.optString("avatar_url");
    }
}
