/*
 * Reads and writes ChatImage rows through ActiveAndroid query builders, keyed by message type,
 * target id and message index. Each method first checks that the ActiveAndroid cache is
 * initialized and returns null or does nothing when it is not. Saving runs on a worker thread,
 * while queries, deletes and updates run on the caller's thread.
 */
package sh.lilith.lilithchat.common.db;

import com.activeandroid.Cache;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.pojo.ChatImage;
import sh.lilith.lilithchat.pojo.ChatMessage;

/**
 * Dao for database operations
 *
 */
public class ChatImageDao {

	public static List<ChatImage> findByTypeAndTarget(int msgType,
			long targetId) {
		// When the database is not ready this returns null, not an empty list; results come back
		// in Id order.
		if (!Cache.isInitialized())
			return null;

		return new Select().from(ChatImage.class)
				.where("msg_type=? AND target_id=?", msgType, targetId)
				.orderBy("Id ASC").execute();
	}

	public static ChatImage findByTypeTargetAndIndex(int type, long targetId,
                                                     int msgIndex) {
		if (!Cache.isInitialized())
			return null;

		List<ChatImage> images = new Select().from(ChatImage.class)
				.where("msg_type=? AND target_id=? AND msg_index=?", type,
						targetId, msgIndex).orderBy("Id ASC").execute();

		// Zero matches and several matches both yield null; only a single match is returned.
		if (images != null && images.size() == 1)
			return images.get(0);

		return null;
	}

	public static void deleteByTypeAndTarget(final int msgType,
			final long targetId) {
		if (!Cache.isInitialized())
			return;

		new Delete().from(ChatImage.class)
				.where("msg_type=? AND target_id=?", msgType, targetId)
				.execute();
	}

	public static void saveImage(final ChatMessage message) {
		if (!Cache.isInitialized())
			return;

		// The row is built and saved later on a worker, so the message fields are read at that
		// point, not at call time.
		ThreadManager.executeOnWorker(new Runnable() {
			@Override
			public void run() {
				ChatImage image = new ChatImage();
				image.msgType = message.msgType;
				image.targetId = message.targetId;
				image.timestamp = message.timestamp;
				image.url = message.url;
				image.setMessageKey(message.getKey());
				image.showOrigin = message.showOrigin ? 1 : 0;

				image.save();
			}
		});
	}

	public static void updateUrl(final ChatMessage message) {
		if (!Cache.isInitialized())
			return;

		// Update failures are printed and swallowed, so the caller is never told.
		try {
			new Update(ChatImage.class).set("url=?", message.url)
					.where("msg_type=? AND target_id=? AND msg_index=?",
							message.msgType, message.targetId,
							message.getKey().getIndex())
					.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void updateShowOrigin(int msgType, double targetId,
			int msgIndex, boolean showOrigin) {
		if (!Cache.isInitialized())
			return;

		try {
			// The boolean is stored as 1 or 0, the same encoding saveImage uses.
			new Update(ChatImage.class).set("show_origin=?", showOrigin ? 1 : 0)
					.where("msg_type=? AND target_id=? AND msg_index=?",
							msgType, targetId, msgIndex)
					.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
