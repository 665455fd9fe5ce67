/*
 * Caches a user's profile as an ActiveAndroid row. The richer parts (role labels, bubble configs,
 * guild) are stored as JSON text columns, and parseJsonFields turns them into objects. The parsed
 * fields roles, bubbleConfigs and guildInfo are not columns. After a row is loaded they stay null
 * until parseJsonFields runs or setSubTitleMap fills roles, and changing them does not change what
 * is stored.
 */
package sh.lilith.lilithchat.pojo;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Cached profile of any user: name, avatar, title, badge, role labels, bubbles and guild. */
@Table(name = "user_basic_info2")
public class UserBasicInfo extends Model {
    /** A role label shown beside the sender's name. */
    public static class RoleEntry {
        public String key;
        public String content;
        public String bgUrl;
    }

    @Column(name = "user_id")
    public long userId;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "avatar_url")
    public String avatarUrl;
    @Column(name = "avatar_frame_url")
    public String avatarFrameUrl;
    @Column(name = "title")
    public String title;
    @Column(name = "badge_url")
    public String badgeUrl;
    /** Milliseconds. */
    @Column(name = "timestamp")
    public long timestamp;
    @Column(name = "sub_title_list")
    public String subTitleList;
    @Column(name = "bubble_configs_json")
    public String bubbleConfigsJSON;
    @Column(name = "vip_level")
    public int vipLevel;
    @Column(name = "guild_json")
    public String guildJSON;

    public BubbleConfigSet bubbleConfigs;
    public GuildInfo guildInfo;
    /**
     * Keyed by RoleEntry.key; stays null until parseJsonFields or setSubTitleMap fills it.
     */
    private Map<String, RoleEntry> roles;

    public UserBasicInfo() {
        super();
    }

    public Map<String, RoleEntry> getRoles() {
        return roles;
    }

    public void setSubTitleMap(Map<String, RoleEntry> roles) {
        this.roles = roles;
    }

    /** Rebuilds roles, bubbles and guild from their stored JSON columns. */
    public void parseJsonFields() {
        try {
            // A null or empty column is skipped and leaves roles as it was instead of clearing it.
            if (subTitleList != null && subTitleList.length() > 0) {
                JSONArray array = new JSONArray(subTitleList);
                Map<String, RoleEntry> map = new HashMap<String, RoleEntry>();
                for (int i = 0; i < array.length(); i++) {
                    // getJSONObject throws for an element that is not an object; the throw is
                    // caught below, and roles keeps its old value because the half-built map is
                    // never stored.
                    JSONObject o = array.getJSONObject(i);
                    RoleEntry entry = new RoleEntry();
                    entry.key = o.optString("key");
                    entry.content = o.optString("content");
                    entry.bgUrl = o.optString("bg_url");
                    // Entries with the same key overwrite each other, so the last one in the array
                    // wins.
                    map.put(entry.key, entry);
                }
                roles = map;
            }
            if (bubbleConfigsJSON != null && bubbleConfigsJSON.length() > 0) {
                bubbleConfigs = BubbleConfigSet.parse(new JSONObject(bubbleConfigsJSON));
            }
            if (guildJSON != null && guildJSON.length() > 0) {
                guildInfo = new GuildInfo(new JSONObject(guildJSON));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
