package sh.lilith.lilithchat.common.db;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.pojo.UserBasicInfo;

/**
 * Stored user profiles, one row per user id.
 */
public class UserBasicInfoDao {
    public static List<UserBasicInfo> getAllUserBasicInfo() {
        if (!Cache.isInitialized()) {
            return new ArrayList<>();
        }
        List<UserBasicInfo> list = new Select().from(UserBasicInfo.class).execute();
        for (UserBasicInfo info : list) {
            info.parseJsonFields();
        }
        return list;
    }

    public static UserBasicInfo getUserBasicInfo(long userId) {
        if (!Cache.isInitialized()) {
            return null;
        }
        UserBasicInfo info = new Select().from(UserBasicInfo.class).where("user_id=?", userId).executeSingle();
        // its roles, bubbles and guild from their stored JSON, as for a fetched one
        if (info != null) {
            info.parseJsonFields();
        }
        return info;
    }

    /**
     * A stored row of the same user that is not this object's own row is replaced.
     */
    public static void saveUserBasicInfo(UserBasicInfo userBasicInfo) {
        if (!Cache.isInitialized() || userBasicInfo == null) {
            return;
        }
        ActiveAndroid.beginTransaction();
        try {
            UserBasicInfo old = getUserBasicInfo(userBasicInfo.userId);
            if (old != null && !old.getId().equals(userBasicInfo.getId())) {
                old.delete();
            }
            userBasicInfo.save();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
