/*
 * Any uid above 0 counts as logged in, and toMap hands the profile to JS under snake_case keys;
 * lastFetchTime, bubbleConfig and guild are not part of that map.
 */
package sh.lilith.lilithchat.pojo;

import com.facebook.react.bridge.WritableMap;

import sh.lilith.lilithchat.react.util.ReactMapFactory;

/** The logged-in user's own profile, as the session holds it. */
public class UserInfo2 {
    public long uid;
    public String nickname;
    public String avatarUrl;
    public String avatarFrameUrl;
    public String kingdomAvatarUrl;
    /** Milliseconds. */
    public long lastFetchTime;
    public BubbleConfigSet bubbleConfig;
    public int vipLevel;
    public GuildInfo guild;
    /** JSON array text. */
    public String subTitleList;
    public int textSize = 1;
    /** Whether the user shows the own profile to others. */
    public boolean showing = true;

    public boolean isLoggedIn() {
        // A uid of 0 or below, which is the default of a fresh object, means no one is logged in.
        return uid > 0;
    }

    /** Unread badges are shown only for a logged-in user. */
    public boolean canShowUnread() {
        return isLoggedIn();
    }

    public WritableMap toMap() {
        WritableMap map = ReactMapFactory.createMap();
        // When createMap gives null, the caller gets null instead of a map.
        if (map != null) {
            // The uid goes across as a double, the number type JS maps hold.
            map.putDouble("uid", uid);
            map.putString("nickname", nickname);
            map.putString("avatar_url", avatarUrl);
            map.putString("avatar_frame_url", avatarFrameUrl);
            map.putString("kingdom_avatar_url", kingdomAvatarUrl);
            map.putInt("vip_level", vipLevel);
            map.putString("sub_title_list", subTitleList);
            map.putInt("text_size", textSize);
            map.putBoolean("showing", showing);
        }
        return map;
    }
}
