/*
 * Opens a chat with player 7 through PagesTestEnv, loads the emotion packs and taps through the
 * emotion selector. The first pack's first cell puts the text [smile] into the input, drawn by one
 * ImageSpan. The second pack's first cell sends a message at once. That message must be the last
 * chat item, a SentEmotionItem with content type 6 and ext id 1.
 */
package sh.lilith.lilithchat.pages.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import net.neevek.android.lib.paginize.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.im.message.SentEmotionItem;
import sh.lilith.lilithchat.lib.emotion.EmotionManager;
import sh.lilith.lilithchat.lib.emotion.EmotionSelector;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pages.chat.menu.EmotionPage;
import sh.lilith.lilithchat.pojo.ChatMessage;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatEmotionTest {
    @Test
    public void anEmojiGoesIntoTheTextAndAStickerIsSentAsAnEmotion() throws Exception {
        PageActivity game = PagesTestEnv.start();
        // the packs, as the chat loads them once its config is there
        EmotionManager.getInstance().loadPacks();
        ChatPage page = ChatPageTest.openChat(game, 2, 7);
        // The two packs used below, emoji first and stickers second; the selector needs both
        // listed before it is opened.
        PagesTestEnv.waitFor("the packs", () -> EmotionManager.getInstance().getPackList().size() == 2);
        EditText input = (EditText) page.getView().findViewById(R.id.lilithchat_sdk_et_chat_input);

        page.getView().findViewById(R.id.lilithchat_sdk_iv_emotion).performClick();
        EmotionSelector selector = (EmotionSelector) ((EmotionPage) page.getCurrentInnerPage()).getView()
                .findViewById(R.id.lilithchat_sdk_emotion_selector);
        // Child 0 of the selector is the cell grid and child 1 the row of pack tabs used below.
        GridView grid = (GridView) selector.getChildAt(0);
        // the emoji pack: [smile] as a picture in the input
        grid.performItemClick(null, 0, 0);
        assertEquals("[smile]", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        PagesTestEnv.shot(page.getContext(), "chat_emotions");

        // the sticker pack: sent at once
        ((LinearLayout) selector.getChildAt(1)).getChildAt(1).performClick();
        grid.performItemClick(null, 0, 0);
        assertTrue(page.items.get(page.items.size() - 1) instanceof SentEmotionItem);
        ChatMessage sticker = page.items.get(page.items.size() - 1).getMessage();
        // Content type 6 is the emotion message; its ext content carries the sticker's id, 1 for
        // the first cell.
        assertEquals(6, sticker.getContentType());
        assertEquals(1, sticker.extContent.getInt("id"));
    }
}
