package sh.lilith.lilithchat.pages.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import net.neevek.android.lib.paginize.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.events.EventListener;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pojo.ConversationMessage;

@RunWith(RobolectricTestRunner.class)
public class EditGroupNamePageTest {
    @Test
    public void confirmingRenamesTheChannelEverywhereAndClosesThePage() throws Exception {
        PageActivity activity = PagesTestEnv.start();
        ConversationMessage channel = new ConversationMessage();
        channel.msgType = 5;
        channel.senderId = 700;
        channel.senderName = "Old";
        ConversationMessageDao.saveIfAbsent(channel);
        final List<Object> renamed = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public void onReceiveMessage(MessageEvent event) {
                renamed.add(event.payload);
            }
        };
        MessageDispatcher.getInstance().addListener(MessageEvent.MessageType.GROUP_NAME_CHANGED, listener);

        EditGroupNamePage page = new EditGroupNamePage(activity, "Old", ConversationKey.of(5, 700));
        page.show(false);
        EditText name = (EditText) page.getView().findViewById(R.id.lilithchat_sdk_et_edit_name);
        assertEquals("Old", name.getText().toString());
        name.setText("New Name");
        Toolbar toolbar = (Toolbar) page.getView().findViewById(R.id.lilithchat_sdk_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.lilithchat_sdk_menu_item_confirm, 0));

        PagesTestEnv.waitFor("the page to close", () -> activity.getPageCount() == 0);
        PagesTestEnv.waitFor("the event", () -> renamed.contains("New Name"));
        assertEquals("New Name", ConversationMessageDao.getConversationMessage(5, 700).senderName);
        MessageDispatcher.getInstance().removeListener(MessageEvent.MessageType.GROUP_NAME_CHANGED, listener);
    }
}
