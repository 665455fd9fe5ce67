/*
 * Turns chat-side events into JSON payloads and hands them to the native layer through
 * LilithChatInternal.notifyNative, each tagged with an integer type code. Most senders build a
 * small JSONObject, serialize it and encode it as UTF-8 bytes, while several send a bare "{}" body
 * where the code alone is the message. Conversation messages go through the shared
 * buildMessageJson, which flattens a message and its sender, channel and extension fields into one
 * object. Data is read from ConversationMessageDao, ShareMessageDao and SdkSettings at call time,
 * and the class keeps no state of its own, so calls may come in any order.
 */
package sh.lilith.lilithchat.sdk;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.db.ShareMessageDao;
import sh.lilith.lilithchat.im.storage.MessageKey;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.pojo.ShareMessage;

public class NativeNotifier {
    public static void sendEmptyType5() {
        LilithChatInternal.notifyNative(5, "{}".getBytes(Charset.forName("UTF-8")));
    }

    public static void sendEmptyType4() {
        LilithChatInternal.notifyNative(4, "{}".getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Reports per-conversation unread counts under type code 2. badgeCount is written as the
     * top-level unread_count exactly as given, not summed from the listed conversations, so the
     * two can differ.
     */
    public static void sendUnreadSummary(int badgeCount) {
        JSONObject info = new JSONObject();
        JSONArray conversations = new JSONArray();
        List<ConversationMessage> conversationMsgs = ConversationMessageDao.getAvailableMessages();
        for (int i = 0; i < conversationMsgs.size(); i++) {
            ConversationMessage conversationMessage = conversationMsgs.get(i);
            // Conversations with zero unread are left out, so an all-read list sends
            // "conversations": [] while unread_count still carries badgeCount.
            if (conversationMessage.unreadCount != 0) {
                JSONObject body = new JSONObject();
                try {
                    body.put("msg_type", conversationMessage.msgType);
                    // The sender id goes under both targetId and target_id, so a reader may use
                    // either key.
                    body.put("targetId", conversationMessage.senderId);
                    body.put("target_id", conversationMessage.senderId);
                    body.put("unread_count", conversationMessage.unreadCount);
                } catch (JSONException e) {
                    // A put failure is only logged; the partly filled body is still appended to
                    // the array.
                    e.printStackTrace();
                }
                conversations.put(body);
            }
        }
        try {
            info.put("unread_count", badgeCount);
            info.put("conversations", conversations);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(2, info.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void sendJsonMessage(JSONObject message) {
        try {
            // The catch also covers a null message, whose toString throws, so nothing is sent
            // then.
            LilithChatInternal.notifyNative(2, message.toString().getBytes(Charset.forName("UTF-8")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends a full message payload under type code 1. Content types 2 and 3 replace the text with
     * the voice and photo labels from SdkStrings; any other type sends message.content as it is.
     */
    public static void sendConversationMessage(ChatMessage message, String chatName, String avatarUrl, boolean isMentioned) {
        String messageContent;
        switch (message.getContentType()) {
            case 2:
                messageContent = SdkStrings.getString(R.string.lilithchat_sdk_voice);
                break;
            case 3:
                messageContent = SdkStrings.getString(R.string.lilithchat_sdk_photo);
                break;
            default:
                messageContent = message.content;
                break;
        }
        JSONObject ext = message.extJson;
        String extContent = null;
        String extGuildName = null;
        String extGuildAbbrName = null;
        int extVipLevel = 0;
        JSONObject languageList = null;
        // With an ext object, optString returns "" for a missing key rather than null, so the
        // guild fields reach buildMessageJson as empty strings and are still written; without ext
        // they stay null and putOpt leaves them out. extVipLevel is 0 in both cases when absent.
        if (ext != null) {
            extContent = ext.optString("ext_content");
            extVipLevel = ext.optInt("chat_ext_vip_level");
            extGuildName = ext.optString("chat_ext_guild_name");
            extGuildAbbrName = ext.optString("chat_ext_guild_abbr_name");
            languageList = ext.optJSONObject("language_list");
        }

        // Passes sub-type 0 and the message key, whose index becomes msg_index.
        String messageStr = buildMessageJson(message.msgType, message.getContentType(), message.uid,
                message.getSenderName(), ChatMessage.getTargetId(message),
                chatName, avatarUrl, messageContent, isMentioned, 0, message.getKey(), extContent, extVipLevel,
                extGuildName, extGuildAbbrName, languageList);

        // buildMessageJson returns null only when building threw; nothing is sent then.
        if (messageStr != null) {
            LilithChatInternal.notifyNative(1, messageStr.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * Same content mapping as sendConversationMessage, but sent under type code 18 with an empty
     * channel name and avatar and isMentioned false.
     */
    public static void sendConversationUpdate(ChatMessage message) {
        String messageContent;
        switch (message.getContentType()) {
            case 2:
                messageContent = SdkStrings.getString(R.string.lilithchat_sdk_voice);
                break;
            case 3:
                messageContent = SdkStrings.getString(R.string.lilithchat_sdk_photo);
                break;
            default:
                messageContent = message.content;
                break;
        }
        JSONObject ext = message.extJson;
        JSONObject languageList = null;
        String extGuildName = null;
        String extGuildAbbrName = null;
        int extVipLevel = 0;
        if (ext != null) {
            extVipLevel = ext.optInt("chat_ext_vip_level");
            extGuildName = ext.optString("chat_ext_guild_name");
            extGuildAbbrName = ext.optString("chat_ext_guild_abbr_name");
            languageList = ext.optJSONObject("language_list");
        }

        // Here ext_content is the whole ext object serialized, not its ext_content field; with no
        // ext the empty string makes buildMessageJson omit the key.
        String messageStr = buildMessageJson(message.msgType, message.getContentType(), message.uid,
                message.getSenderName(), ChatMessage.getTargetId(message),
                "", "", messageContent, false, 0, message.getKey(),
                message.extJson != null ? message.extJson.toString() : "", extVipLevel,
                extGuildName, extGuildAbbrName, languageList);

        if (messageStr != null) {
            LilithChatInternal.notifyNative(18, messageStr.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * The long argument goes under "uid" with code 12; sendTargetIdRequest is the same except for
     * the key target_id and code 13.
     */
    public static void sendUidRequest(long callbackId) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("uid", callbackId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(12, jsonBody.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void sendTargetIdRequest(long callbackId) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("target_id", callbackId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(13, jsonBody.toString().getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Builds msg_type 2, content_type 1, sub_type 1, using uid as both sender and channel id and
     * chatName as both names. The skin URL travels in the content field, and the null key gives
     * msg_index -1.
     */
    public static void sendPrivateMessage(long uid, String chatName, String avatarUrl,
                                          String modelPlayerSkinUrl) {
        String messageStr = NativeNotifier.buildMessageJson(2,
                1,
                uid, chatName, uid, chatName, avatarUrl, modelPlayerSkinUrl, false,
                1, null, null, 0, null, null, null);
        if (messageStr != null) {
            LilithChatInternal.notifyNative(1, messageStr.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * Same shape as sendPrivateMessage, but with sub_type 2 and templateId carried in content.
     */
    public static void sendSecondaryMessage(long uid, String chatName, String avatarUrl,
                                            String templateId) {
        String messageStr = NativeNotifier.buildMessageJson(2,
                1,
                uid, chatName, uid, chatName, avatarUrl, templateId, false,
                2, null, null, 0, null, null, null);
        if (messageStr != null) {
            LilithChatInternal.notifyNative(1, messageStr.getBytes(Charset.forName("UTF-8")));
        }
    }

    /**
     * sendExtContent and sendExtensionContent build the same {"ext_content": ...} body and differ
     * only in code, 6 versus 8. In org.json, put with a null value removes the key, so a null
     * extCtx sends "{}".
     */
    public static void sendExtContent(String extCtx) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("ext_content", extCtx);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(6, jsonBody.toString().getBytes(Charset.forName("UTF-8")));
    }

    /**
     * msgContent must be non-null; missing share fields fall back to type 0, id 0 and an empty
     * ext_content, so all five keys are always present.
     */
    public static void sendShareMessage(long targetId, int msgType, JSONObject msgContent) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("target_id", targetId);
            jsonBody.put("msg_type", msgType);
            jsonBody.put("share_message_type",
                    msgContent.optInt("chat_ext_share_type", 0));
            jsonBody.put("share_message_id",
                    msgContent.optLong("chat_ext_share_id", 0L));
            jsonBody.put("ext_content",
                    msgContent.optString("ext_content", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(9, jsonBody.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void sendRawContent(String content) {
        // The string is forwarded unchanged under code 7 with no JSON wrapping; a null content
        // throws before anything is sent.
        LilithChatInternal.notifyNative(7, content.getBytes(Charset.forName("UTF-8")));
    }

    public static void sendExtensionContent(String extCtx) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("ext_content", extCtx);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(8, jsonBody.toString().getBytes(Charset.forName("UTF-8")));
    }

    /**
     * The callback id travels alongside the caller-supplied array under code 10001, letting the
     * receiver pair the list with its request.
     */
    public static void sendChatMessageList(long callbackId, JSONArray messages) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("callback_id", callbackId);
            jsonBody.put("chat_message_list", messages);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(10001,
                jsonBody.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void sendRequestResponse(int requestType, JSONObject request, JSONObject response) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("type", requestType);
            // The type is always written; request and response are added only when non-null and
            // non-empty, so both empty sends just {"type": n}.
            if (request != null && request.length() > 0) {
                jsonBody.put("request", request);
            }
            if (response != null && response.length() > 0) {
                jsonBody.put("response", response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(10002,
                jsonBody.toString().getBytes(Charset.forName("UTF-8")));
    }

    public static void sendEmptyType3() {
        LilithChatInternal.notifyNative(3, "{}".getBytes(Charset.forName("UTF-8")));
    }

    public static void sendEmptyType16() {
        LilithChatInternal.notifyNative(16, "{}".getBytes(Charset.forName("UTF-8")));
    }

    public static void sendAllShareMessages() {
        // Runs only while SdkSettings reports offline; otherwise nothing is sent. Only the ids of
        // the messages the DAO returns for the configured retry count are sent, under code 17.
        if (SdkSettings.getInstance().offline) {
            JSONObject jsonBody = new JSONObject();
            List<ShareMessage> shareMessages = ShareMessageDao.getPendingShareMessages(SdkSettings.getInstance().retryCount);
            JSONArray shareMessageIdArray = new JSONArray();

            // A null list leaves the body as "{}" with no messages key, while an empty list sends
            // "messages": [].
            if (shareMessages != null) {
                for (ShareMessage msg : shareMessages) {
                    shareMessageIdArray.put(msg.shareMessageId);
                }
                try {
                    jsonBody.put("messages", shareMessageIdArray);
                } catch (JSONException e) {
                    // ignore
                }
            }
            LilithChatInternal.notifyNative(17, jsonBody.toString().getBytes(Charset.forName("UTF-8")));
        }
    }

    public static void sendChatTypeRequest(long targetId, int chatType) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("target_id", targetId);
            jsonBody.put("chat_type", chatType);
        } catch (JSONException e) {
            // ignore
        }
        LilithChatInternal.notifyNative(16, jsonBody.toString().getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Chat-scoped form of sendAllShareMessages: the same offline check and code 17, with target_id
     * and chat_type added beside the ids.
     */
    public static void sendShareMessagesForChat(long targetId, int chatType) {
        if (SdkSettings.getInstance().offline) {
            JSONObject jsonBody = new JSONObject();
            // Everything sits in one try, so a JSONException partway still sends whatever keys
            // were already written.
            try {
                jsonBody.put("target_id", targetId);
                jsonBody.put("chat_type", chatType);
                List<ShareMessage> shareMessages = ShareMessageDao.getPendingShareMessagesByChannel(SdkSettings.getInstance().retryCount, targetId, chatType);
                JSONArray shareMessageIdArray = new JSONArray();
                if (shareMessages != null) {
                    for (ShareMessage msg : shareMessages) {
                        shareMessageIdArray.put(msg.shareMessageId);
                    }
                    jsonBody.put("messages", shareMessageIdArray);
                }
            } catch (JSONException e) {
                // ignore
            }
            LilithChatInternal.notifyNative(17, jsonBody.toString().getBytes(Charset.forName("UTF-8")));
        }
    }

    public static void sendSoundEffect(String audioId) {
        // A null id returns early and no notification is sent.
        if (audioId == null) {
            return;
        }
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("sound_effect", audioId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LilithChatInternal.notifyNative(19, jsonBody.toString().getBytes(Charset.forName("UTF-8")));
    }

    /**
     * Returns null if any step throws, which every caller treats as "send nothing".
     */
    private static String buildMessageJson(int msgType, int contentType,
                                           long senderId, String senderName, long channelId,
                                           String channelName, String avatar, String content,
                                           boolean isMentioned, int messageSubType,
                                           MessageKey messageKey,
                                           String extContent,
                                           int extVipLevel,
                                           String extGuildName,
                                           String extGuildAbbrName,
                                           JSONObject languageList) {
        JSONObject jsonInfo = new JSONObject();
        try {
            jsonInfo.put("msg_type", msgType);
            jsonInfo.put("content_type", contentType);
            jsonInfo.put("sender_uid", senderId);
            jsonInfo.put("sender_name", senderName);
            jsonInfo.put("id", channelId);
            jsonInfo.put("name", channelName);
            jsonInfo.put("avatar_url", avatar);
            jsonInfo.put("content", content);
            jsonInfo.put("is_mentioned", isMentioned);
            jsonInfo.put("sub_type", messageSubType);
            // A null key gives -1, as with the private and secondary senders, which always pass
            // null.
            jsonInfo.put("msg_index", messageKey == null ? -1L : messageKey.getIndex());
            // Null and "" both leave ext_content out.
            if (extContent != null && extContent.length() > 0) {
                jsonInfo.put("ext_content", extContent);
            }
            // putOpt skips a key only when its value is null. The boxed int is never null, so
            // vip_level is always written, while guild_name and guild_abbr_name drop out when null
            // but stay when "".
            jsonInfo.putOpt("vip_level", extVipLevel);
            jsonInfo.putOpt("guild_name", extGuildName);
            jsonInfo.putOpt("guild_abbr_name", extGuildAbbrName);
            if (languageList != null) {
                jsonInfo.put("language_list", languageList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // org.json escapes "/" as "\/" when serializing; this undoes it across the whole text,
        // content included, so a\/b.png becomes a/b.png.
        return jsonInfo.toString().replaceAll("\\\\/", "/");
    }
}
