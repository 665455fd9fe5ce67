/*
 * Turns a ChatMessage into the MessageItem subclass that will display it, choosing first by
 * direction (isOutgoing) and then by the numeric content type. A message that reports itself
 * unsupported always gets an unknown item for its direction. A supported message whose code
 * matches no branch yields null, so callers must handle a null result.
 */
package sh.lilith.lilithchat.im;

import sh.lilith.lilithchat.im.message.BattleVideoItem;
import sh.lilith.lilithchat.im.message.EmotionMessageCell;
import sh.lilith.lilithchat.im.message.MessageItem;
import sh.lilith.lilithchat.im.message.ContactCardReceivedItem;
import sh.lilith.lilithchat.im.message.ComplexMultipleReceivedItem;
import sh.lilith.lilithchat.im.message.ImageReceivedItem;
import sh.lilith.lilithchat.im.message.NotificationItem;
import sh.lilith.lilithchat.im.message.ShareCardReceivedItem;
import sh.lilith.lilithchat.im.message.TextReceivedItem;
import sh.lilith.lilithchat.im.message.UnknownReceivedItem;
import sh.lilith.lilithchat.im.message.ReceivedVoiceItem;
import sh.lilith.lilithchat.im.message.SentBattleVideoItem;
import sh.lilith.lilithchat.im.message.SentEmotionItem;
import sh.lilith.lilithchat.im.message.SentExtEmotionItem;
import sh.lilith.lilithchat.im.message.GameShareCardItem;
import sh.lilith.lilithchat.im.message.SentImageItem;
import sh.lilith.lilithchat.im.message.SentShareLocationHolder;
import sh.lilith.lilithchat.im.message.SentTextHolder;
import sh.lilith.lilithchat.im.message.SentUnknownHolder;
import sh.lilith.lilithchat.im.message.SentVoiceHolder;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class MessageFactory2 {
    /**
     * Expects a non-null message; the result is null for a supported code with no branch here.
     */
    public static MessageItem createItem(ChatContext chatContext, ChatMessage message) {
        int itemType = message.getContentType();
        if (message.isOutgoing()) {
            // isTypeSupported is checked before the code, so an unsupported message never reaches
            // the code branches whatever its value.
            if (!message.isTypeSupported()) {
                Logger.d(">>>>> item type not recognized!");
                return new SentUnknownHolder(chatContext, message);
            } else {
                // Codes 1 and 4 share one item class on both the sent and the received side.
                if (itemType == 1 || itemType == 4) {
                    return new SentTextHolder(chatContext, message);
                } else if (itemType == 3) {
                    return new SentImageItem(chatContext, message);
                } else if (itemType == 2) {
                    return new SentVoiceHolder(chatContext, message);
                } else if (itemType == 6) {
                    return new SentEmotionItem(chatContext, message);
                } else if (itemType == 7) {
                    return new SentExtEmotionItem(chatContext, message);
                } else if (itemType == 11) {
                    return new SentExtEmotionItem(chatContext, message);
                } else if (itemType == 8) {
                    return new SentShareLocationHolder(chatContext, message);
                } else if (itemType == 9) {
                    return new SentBattleVideoItem(chatContext, message);
                } else if (itemType == 10) {
                    // Code 10 gives GameShareCardItem when sent but ComplexMultipleReceivedItem
                    // when received.
                    return new GameShareCardItem(chatContext, message);
                }
            }
        } else {
            if (!message.isTypeSupported()) {
                Logger.d(">>>>> item type not recognized!");
                return new UnknownReceivedItem(chatContext, message);
            } else {
                if (itemType == 1 || itemType == 4) {
                    return new TextReceivedItem(chatContext, message);
                } else if (itemType == 3) {
                    return new ImageReceivedItem(chatContext, message);
                } else if (itemType == 2) {
                    return new ReceivedVoiceItem(chatContext, message);
                } else if (itemType == 6) {
                    return new EmotionMessageCell(chatContext, message);
                } else if (itemType == 7) {
                    return new ContactCardReceivedItem(chatContext, message);
                } else if (itemType == 11) {
                    return new ContactCardReceivedItem(chatContext, message);
                } else if (itemType == 8) {
                    return new ShareCardReceivedItem(chatContext, message);
                } else if (itemType == 9) {
                    return new BattleVideoItem(chatContext, message);
                } else if (itemType == 10) {
                    return new ComplexMultipleReceivedItem(chatContext, message);
                } else if (itemType == 5) {
                    return new NotificationItem(chatContext, message);
                }
            }
        }

        // Reached only for supported messages whose code has no branch, for example an outgoing
        // message with code 5.
        return null;
    }
}
