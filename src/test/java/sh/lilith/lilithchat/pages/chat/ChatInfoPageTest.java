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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sh.lilith.lilithchat.pages.PagesTestEnv;

@RunWith(RobolectricTestRunner.class)
public class ChatInfoPageTest {
    private static void set(Object page, String field, Object value) throws Exception {
        Field f = ChatInfoPage.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(page, value);
    }

    /**
     * The cell count and what the last three cells of the channel grid show for count members: a
     * member's uid, or the action tag (1001 add, 1002 remove).
     */
    private static List<Object> gridEnd(PageActivity activity, int count) throws Exception {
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

        List<Object> shown = new ArrayList<>();
        shown.add(adapter.getItemCount());
        for (int position = adapter.getItemCount() - 3; position < adapter.getItemCount(); position++) {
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

        assertEquals(Arrays.asList((Object) 40, 1037L, 1001, 1002), gridEnd(activity, 38));
        // 39 members leave room for the add cell only, and no member is hidden
        assertEquals(Arrays.asList((Object) 40, 1037L, 1038L, 1001), gridEnd(activity, 39));
    }
}
