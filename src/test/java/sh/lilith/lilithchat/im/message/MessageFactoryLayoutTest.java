/*
 * Checks that MessageFactory2.createItem picks the item class and layout by side for content type
 * 10. With the session uid set to 100, a message from uid 100 becomes a GameShareCardItem with the
 * sent inner layout, and one from uid 7 becomes a ComplexMultipleReceivedItem with the received
 * inner layout. The two messages differ only in sender uid, so the side follows from comparing it
 * with SessionManager's uid, which has to be set before createItem is called.
 */
package sh.lilith.lilithchat.im.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.ChatContext;
import sh.lilith.lilithchat.im.MessageFactory2;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.session.SessionManager;

/** Game share cards: a sent card is shown with the sent layout, a received one with the received layout. */
@RunWith(RobolectricTestRunner.class)
public class MessageFactoryLayoutTest {
    @Test
    public void shareCardsUseTheLayoutOfTheirSide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the activity is given; every other ChatContext argument is null, and createItem
        // still builds both items.
        ChatContext context = new ChatContext(activity, null, null, null, null, null, null, null);
        SessionManager.getInstance().setUid(100L);

        MessageItem sent = MessageFactory2.createItem(context, ChatMessage.create(ConversationKey.of(2, 7L), 100L, 10, "[card]", null));
        MessageItem received = MessageFactory2.createItem(context, ChatMessage.create(ConversationKey.of(2, 7L), 7L, 10, "[card]", null));

        assertTrue(sent instanceof GameShareCardItem);
        assertEquals(R.layout.lilithchat_sdk_conversation_msg_sent_inner_game_share_card, ((GameShareCardItem) sent).getInnerLayoutId());
        assertTrue(received instanceof ComplexMultipleReceivedItem);
        assertEquals(R.layout.lilithchat_sdk_conversation_msg_received_inner_game_share_card, ((ComplexMultipleReceivedItem) received).getContentLayoutId());
    }
}
