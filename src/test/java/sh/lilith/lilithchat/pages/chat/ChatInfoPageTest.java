package sh.lilith.lilithchat.pages.chat;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import sh.lilith.lilithchat.pages.PagesTestEnv;

@RunWith(RobolectricTestRunner.class)
public class ChatInfoPageTest {
    private static void set(Object page, String field, Object value) throws Exception {
        Field f = ChatInfoPage.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(page, value);
    }

    /** The uids and action tags (1001 add, 1002 remove) the channel grid shows for count members. */
    private static Set<Object> grid(PageActivity activity, int count) throws Exception {
        ChatInfoPage page = ChatInfoPage.newInstance(activity, 5, 800);
        JSONArray members = new JSONArray();
        for (int i = 0; i < count; i++) {
            members.put(new JSONObject().put("uid", 1000 + i).put("role", 0));
        }
        set(page, "members", members);
        set(page, "msgType", 5);
        set(page, "showAddEntry", true);
        set(page, "isSelfInGroup", true);
        Constructor<?> ctor = Class.forName(ChatInfoPage.class.getName() + "$MemberAdapter").getDeclaredConstructor(ChatInfoPage.class);
        ctor.setAccessible(true);
        RecyclerView.Adapter adapter = (RecyclerView.Adapter) ctor.newInstance(page);

        Set<Object> shown = new HashSet<>();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, position);
            Object tag = holder.itemView.getTag();
            shown.add(tag instanceof JSONObject ? (Object) ((JSONObject) tag).getLong("uid") : tag);
        }
        return shown;
    }

    @Test
    public void theChannelGridShowsEveryMemberThatFitsBesideTheActionCells() throws Exception {
        PageActivity activity = PagesTestEnv.start();

        Set<Object> of38 = grid(activity, 38);
        assertEquals(40, of38.size());
        assertEquals(true, of38.contains(1001) && of38.contains(1002) && of38.contains(1037L));

        // 39 members leave room for the add cell only, and no member is hidden
        Set<Object> of39 = grid(activity, 39);
        assertEquals(40, of39.size());
        assertEquals(true, of39.contains(1001) && of39.contains(1038L));
    }
}
