/*
 * Thin static access to the NewFriendReq table through ActiveAndroid. When Cache is not
 * initialized, the query methods return an empty list or null, or do nothing, while save and
 * delete call the model directly without that check.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.pojo.NewFriendReq;

public class NewFriendReqDao {
    public static void save(NewFriendReq newFriendReq){
        newFriendReq.save();
    }

    public static void delete(NewFriendReq newFriendReq){
        newFriendReq.delete();
    }

    public static void deleteByUid(long uid){
        if (!Cache.isInitialized()) {
            return;
        }
        try {
            // Removes every row with this uid; errors are printed and swallowed.
            new Delete().from(NewFriendReq.class).where("uid=?", uid).execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static List<NewFriendReq> getAll() {
        if (!Cache.isInitialized()) {
            return new ArrayList<>();
        }
        // Newest first by timestamp; the list may be empty.
        return new Select().from(NewFriendReq.class).orderBy("timestamp DESC").execute();
    }

    public static NewFriendReq getByUid(long uid) {
        if (!Cache.isInitialized()) {
            return null;
        }
        // executeSingle gives one matching row or null; if a uid has several rows, only one is
        // returned.
        return new Select().from(NewFriendReq.class).where("uid=?", uid).executeSingle();
    }

    public static void updateStatus(final long uid, final int status) {
        if (!Cache.isInitialized()) {
            return;
        }
        try {
            // Changes every row with this uid; with no match nothing changes.
            new Update(NewFriendReq.class).set("status=?", status).where("uid=?", uid).execute();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
