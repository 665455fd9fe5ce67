/*
 * Keeps a local SQLite "events" table of ticket events in step with server responses and local
 * sends, turning rows into Message objects through MessageFactory and telling registered observers
 * about additions, updates, deletions and read marks. Every instance shares one static read-write
 * lock and one static observer list: writers take the write lock and queries take the read lock
 * around each table access. Observer callbacks are never invoked on the calling thread; they are
 * posted to the main looper and so run later, on the main thread. Status values are plain
 * integers: server events are stored as 2, which markTicketAsRead turns into 3, and checkEvent
 * turns 0 into 4.
 */
package com.teldevo.support.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.teldevo.support.bean.message.ChangeStatusMessage;
import com.teldevo.support.bean.message.Message;
import com.teldevo.support.bean.message.MessageFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketDbManager {
    private static final String TAG = "DaiKe";
    /**
     * Column order used by every query that hands its cursor to
     * MessageFactory.createMessage(cursor).
     */
    private static final String[] projections = new String[]{"_id", "type",
            "timestamp", "json", "status"};

    private final SupportDbOpenHelper helper;
    /**
     * Static, so observers registered through any instance hear about changes made through any
     * other instance.
     */
    private static final List<Observer> observers = new LinkedList<>();
    /**
     * Static for the same reason: it serializes writers across all instances while letting queries
     * run side by side.
     */
    private static final ReadWriteLock lock = new ReentrantReadWriteLock();

    public TicketDbManager(Context context) {
        helper = SupportDbOpenHelper.getInstance(context);
    }

    public interface Observer {
        void onNewMessages(List<Message> newMessages);

        void onMessageUpdated(Message message);

        void onMessageDeleted(Message message);

        void onMessageOfTicketAllRead(String ticketId);
    }

    /**
     * The list is not checked for duplicates, so an observer registered twice receives every
     * callback twice.
     */
    public void registerObserver(Observer observer) {
        observers.add(observer);
    }


    public void unregisterObserver(Observer observer) {
        // List.remove drops only the first matching entry, so one unregister undoes one register.
        observers.remove(observer);
    }

    /**
     * 更新工单事件，并触发通知
     *
     * @param response 服务器返回的事件
     */
    public void updateEvents(JSONObject response) {
        List<Message> newMessages = new ArrayList<>();
        SQLiteDatabase database = helper.getWritableDatabase();
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            // The whole batch runs in one transaction, so the server events are committed together
            // or not at all.
            database.beginTransaction();
            JSONArray items = response.getJSONArray("events");
            for (int i = 0; i < items.length(); i++) {
                // Returns null when a row with the same ticket_id and timestamp already exists, so
                // events already stored are skipped rather than duplicated.
                Message newMessage = internalUpdateEventAndGetNewMessage(database, items.getJSONObject(i));
                if (newMessage != null) {
                    newMessages.add(newMessage);
                }
            }
            // Only reached when every item parsed; otherwise endTransaction rolls back the inserts
            // of the whole batch.
            database.setTransactionSuccessful();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
            writeLock.unlock();
        }
        // Observers get one onNewMessages call carrying the whole batch, posted after the write
        // lock is released.
        if (!newMessages.isEmpty()) {
            notifyAdd(newMessages);
        }
    }

    /**
     * 添加或更新事件（如果没有Id时为添加事件，有id时为更新事件）
     *
     * @param item      新事件内容
     * @param status    事件状态
     * @param imageData 图片数据（此参数只针对图片数据，若不带此参数则传null即可）
     * @return 事件的Id
     */
    public long addOrUpdateEvent(JSONObject item, int status, byte[] imageData) {
        boolean isUpdated = false;
        long newId = -1;
        SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        try {
            // A missing ticket_id, timestamp or type throws JSONException here, leaving newId at
            // -1, so nothing is written or announced and -1 is returned.
            values.put("ticket_id", item.getString("ticket_id"));
            values.put("timestamp", item.getString("timestamp"));
            values.put("type", item.getString("type"));
            values.put("json", item.toString());
            values.put("status", status);
            if (imageData != null) {
                values.put("local_image_data", imageData);
            }
            // Only statuses 1 and 3 try to overwrite an existing row; every other status always
            // inserts a new one.
            if (status == 1 || status == 3) {
                String type = item.getString("type");
                long eventId = -1;
                // For a message the target row id comes from reply_to; for an attachment it comes
                // from the numeric part of the file name before the last dot.
                if ("message".equals(type) && item.has("reply_to")) {
                    eventId = item.getLong("reply_to");
                } else if ("attachment".equals(type) && item.has("filename")) {
                    String fileName = item.getString("filename");
                    if (fileName != null) {
                        // Example: "42.jpg" gives index 2, substring "42" and eventId 42; "42" has
                        // no dot and parses whole; "img.png" throws NumberFormatException, leaving
                        // eventId at -1.
                        int index = fileName.lastIndexOf('.');
                        try {
                            if (index == -1) {
                                eventId = Long.parseLong(fileName);
                            } else {
                                eventId = Long.parseLong(fileName.substring(0, index));
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The update replaces every column in values, including json and status; if no row
                // has that _id, newId stays -1 and the event is inserted instead.
                if (eventId != -1 && database.update(
                            "events",
                            values,
                            "_id=?",
                            new String[]{String.valueOf(eventId)}) > 0) {
                    newId = eventId;
                    isUpdated = true;
                }
            }
            if (newId == -1) {
                // insert returns -1 on failure, which also suppresses the notification below and
                // becomes the return value.
                newId = database.insert("events", null, values);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The lock is released before observers are notified; a JSONException from
            // createMessage leaves message null, which the notify methods ignore.
            writeLock.unlock();
            if (newId != -1) {
                Message message = null;
                try {
                    message = MessageFactory.createMessage(newId, status, item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isUpdated) {
                    notifyUpdate(message);
                } else {
                    notifyAdd(message);
                }
            }
        }
        return newId;
    }

    /**
     * 获取最后的工单Id
     *
     * @return 工单Id
     */
    public String getLastTicketId() {
        SQLiteDatabase database = helper.getReadableDatabase();
        Lock readLock = lock.readLock();
        readLock.lock();
        // Orders by _id, so this is the ticket of the most recently inserted row, not the newest
        // timestamp; an empty table gives null.
        Cursor cursor = database.query("events",
                new String[]{"ticket_id"},
                null,
                null,
                null,
                null,
                "_id DESC",
                "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
            readLock.unlock();
        }
    }

    /***
     * 删除事件，及通知UI
     * @param id 事件Id
     * @return 被删除的消息对象（若不存在则返回null）
     */
    public Message deleteEvent(long id) {
        SQLiteDatabase database = helper.getWritableDatabase();
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        Cursor cursor = database.query("events", projections, "_id = " + id,
                null, null, null, null);
        try {
            // The row is turned into a Message before the delete, so observers still receive its
            // contents.
            if (cursor.moveToFirst()) {
                Message message = MessageFactory.createMessage(cursor);
                database.delete("events", "_id = " + id, null);
                // The callback is only posted here and runs on the main thread later, normally
                // after the lock has been released.
                notifyDelete(message);
                return message;
            }
        } finally {
            cursor.close();
            writeLock.unlock();
        }
        return null;
    }

    /**
     * 删除缓存数据，不触发通知
     *
     * @param id 事件Id
     * @return 被删除的消息对象（若不存在则返回null）
     */
    public Message deleteCacheData(long id) {
        SQLiteDatabase database = helper.getWritableDatabase();
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        Cursor cursor = database.query("events", projections, "_id = " + id,
                null, null, null, null);
        try {
            // Same as deleteEvent but without any observer callback.
            if (cursor.moveToFirst()) {
                Message message = MessageFactory.createMessage(cursor);
                database.delete("events", "_id = " + id, null);
                return message;
            }
        } finally {
            cursor.close();
            writeLock.unlock();
        }
        return null;
    }

    /**
     * 获取当前消息的本地图片字节数组
     *
     * @param eventId 事件Id
     * @return 本地图片字节数组，如果没有则返回null
     */
    public byte[] getCurrentLocalImage(long eventId) {
        SQLiteDatabase database = helper.getReadableDatabase();
        Lock readLock = lock.readLock();
        readLock.lock();
        Cursor cursor = database.query("events", new String[]{
                "local_image_data"
        }, "_id = " + eventId,
                null, null, null, null);
        try {
            // Any exception while reading, such as getColumnIndex returning -1 for an absent
            // column, ends in null, as does a missing row.
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(cursor.getColumnIndex("local_image_data"));
                return data;
            }
        } catch (Exception e) {
            // 读取失败时返回null
        } finally {
            cursor.close();
            readLock.unlock();
        }
        return null;
    }

    /**
     * 获取事件并触发删除通知
     *
     * @param id 事件Id
     * @return 被删除的消息对象（若不存在则返回null）
     */
    public Message getMessageAndNotifyDelete(long id) {
        SQLiteDatabase database = helper.getWritableDatabase();
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        Message message = null;
        Cursor cursor = database.query("events", projections, "_id = " + id,
                null, null, null, null);
        try {
            // The row is left in the table; observers are only told it was deleted.
            if (cursor.moveToFirst()) {
                message = MessageFactory.createMessage(cursor);
                notifyDelete(message);
            }
        } finally {
            cursor.close();
            writeLock.unlock();
        }
        return message;
    }

    /**
     * 设置工单为已读
     *
     * @param ticketId 工单Id
     */
    public void markTicketAsRead(String ticketId) {
        ContentValues values = new ContentValues();
        values.put("status", 3);
        SQLiteDatabase database = helper.getWritableDatabase();
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        // Only rows of this ticket with status 2 become 3; rows in any other status are left as
        // they are.
        database.update("events", values,
                "status = ? AND ticket_id = ?",
                new String[]{"2", ticketId});
        writeLock.unlock();
        // Sent even when no row changed.
        notifyAllRead(ticketId);
    }

    /**
     * 内部更新事件方法
     *
     * @param database 数据库
     * @param item     新事件内容
     * @return 新添加的消息，如果没有新消息则返回null
     * @throws JSONException 事件内容缺少必要字段时抛出
     */
    private Message internalUpdateEventAndGetNewMessage(SQLiteDatabase database, JSONObject item) throws JSONException {
        long newId = -1;
        Message newMessage = null;
        String ticketId = item.getString("ticket_id");
        String timestamp = item.getString("timestamp");
        // The caller holds the write lock and an open transaction; (ticket_id, timestamp) is
        // treated as the identity of a server event.
        Cursor cursor =
                database.query("events", new String[]{"_id",
                                "status"}, "ticket_id = ? AND timestamp = ?",
                        new String[]{ticketId, timestamp}, null, null, null);
        try {
            // An existing row is left untouched even if the incoming JSON differs from what is
            // stored.
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("ticket_id", item.getString("ticket_id"));
                values.put("timestamp", item.getString("timestamp"));
                values.put("type", item.getString("type"));
                values.put("status", 2);
                values.put("json", item.toString());
                newId = database.insert("events", null, values);
            }
        } finally {
            cursor.close();
            // newId stays -1 when the row already existed or the insert failed, and in both cases
            // null is returned.
            if (newId != -1) {
                try {
                    newMessage = MessageFactory.createMessage(newId, 2, item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return newMessage;
    }

    /**
     * 将状态为0的事件改为状态4，并触发更新通知
     *
     * @param id 事件Id
     */
    public void checkEvent(long id) {
        SQLiteDatabase database = helper.getWritableDatabase();
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        Cursor cursor = database.query("events", projections,
                "_id = " + id, null, null, null, null);
        try {
            // Rows with any status other than 0, and ids with no row, are ignored without a
            // notification.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("status")) ==
                    0) {
                ContentValues values = new ContentValues();
                values.put("status", 4);
                database.update("events", values, "_id = " + id, null);
                // The cursor was read before the update and still holds status 0, so the message
                // is set to 4 by hand to match the row.
                Message message = MessageFactory.createMessage(cursor);
                message.setStatus(4);
                notifyUpdate(message);
            }
        } finally {
            cursor.close();
            writeLock.unlock();
        }
    }

    /**
     * 修复状态为0且类型为改变状态或消息的事件
     */
    public void fixFailedEvents() {
        SQLiteDatabase database = helper.getWritableDatabase();
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        // Changes the table silently, with no observer callbacks, in two separate statements
        // outside a transaction.
        try {
            // 删除状态为0的改变状态事件
            database.delete("events",
                    "type = ? AND status = ?",
                    new String[]{"change_status", "0"});
            ContentValues values = new ContentValues();
            values.put("status", 4);
            // 状态为0的消息修改为状态4
            database.update("events", values,
                    "type = ? AND status = ?",
                    new String[]{"message", "0"});
        } finally {
            writeLock.unlock();
        }
    }

    public List<Message> getAllMessages() {
        SQLiteDatabase database = helper.getReadableDatabase();
        Lock readLock = lock.readLock();
        readLock.lock();
        Cursor cursor = database.query("events", projections, null, null, null, null,
                "timestamp ASC");
        List<Message> items = new ArrayList<>();
        // Rows for which MessageFactory returns null are skipped.
        while (cursor.moveToNext()) {
            Message message = MessageFactory.createMessage(cursor);
            if (message != null) {
                // Status changes to "closed" are dropped unless they are the very last row; for
                // rows [message, closed, message, closed] the result is the two messages followed
                // by the final closed change.
                if (cursor.isLast() || !(message.getType().equals("change_status") &&
                        message.getTicketStatus().equals("closed"))) {
                    items.add(message);
                }
            }
        }
        cursor.close();
        readLock.unlock();
        return items;
    }


    public List<Message> getUnreadMessages() {
        SQLiteDatabase database = helper.getReadableDatabase();
        Lock readLock = lock.readLock();
        readLock.lock();
        Cursor cursor = database.query("events",
                projections,
                "status = 2",
                null, null, null,
                "timestamp ASC");
        List<Message> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            Message message = MessageFactory.createMessage(cursor);
            // Keeps only stored status-2 rows that are not LOCAL in direction and report
            // themselves displayable.
            if (message != null && message.getDirection() != Message.Direction.LOCAL && message.isDisplayable()) {
                items.add(message);
            }
        }
        cursor.close();
        readLock.unlock();
        return items;
    }

    /**
     * @return 当前工单状态
     */
    public String getCurrentStatus() {
        SQLiteDatabase database = helper.getReadableDatabase();
        Lock readLock = lock.readLock();
        readLock.lock();
        // Looks only at the single row with the greatest timestamp across all tickets.
        Cursor cursor =
                database.query("events", projections, null, null, null, null,
                        "timestamp DESC", "1");
        try {
            if (cursor.moveToFirst()) {
                Message message = MessageFactory.createMessage(cursor);
                if (message != null && message instanceof ChangeStatusMessage) {
                    return message.getTicketStatus();
                }
            }
            // Returned when the table is empty or when the newest event is not a status change.
            return "ongoing";
        } finally {
            cursor.close();
            readLock.unlock();
        }
    }

    /**
     * @param ticketId 工单Id
     * @return 指定工单的当前状态
     */
    public String getCurrentStatus(String ticketId) {
        // A null ticket id answers "ongoing" without touching the database.
        if (ticketId == null) {
            return "ongoing";
        }
        SQLiteDatabase database = helper.getReadableDatabase();
        Lock readLock = lock.readLock();
        readLock.lock();
        Cursor cursor =
                database.query("events", projections,
                        "ticket_id = ?",
                        new String[]{ticketId}, null, null,
                        "timestamp DESC", "1");
        try {
            if (cursor.moveToFirst()) {
                Message message = MessageFactory.createMessage(cursor);
                if (message != null && message instanceof ChangeStatusMessage) {
                    return message.getTicketStatus();
                }
            }
            return "ongoing";
        } finally {
            cursor.close();
            readLock.unlock();
        }
    }

    public void clear(String[] ticketIds) {
        // A null or empty array deletes every event rather than none.
        if (ticketIds == null || ticketIds.length == 0) {
            clear();
            return;
        }

        SQLiteDatabase database = helper.getWritableDatabase();
        // Builds one placeholder per id; three ids give "?,?,?", exactly 3 * 2 - 1 = 5 characters.
        StringBuilder builder = new StringBuilder(ticketIds.length * 2 - 1);
        builder.append("?");
        for (int i = 1; i < ticketIds.length; ++i) {
            builder.append(",?");
        }
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        // Ids are bound as arguments rather than written into the SQL; no observers are notified.
        database.delete("events", "ticket_id IN (" + builder
                .toString() + ")", ticketIds);
        writeLock.unlock();
    }

    public void clear() {
        SQLiteDatabase database = helper.getWritableDatabase();
        Lock writeLock = lock.writeLock();
        writeLock.lock();
        // Deletes every row without notifying observers.
        database.delete("events", null, null);
        writeLock.unlock();
    }


    private void notifyAdd(final Message newMessage) {
        // Wraps a single message so observers always receive the list form; null is ignored.
        if (newMessage != null) {
            List<Message> newMessages = new ArrayList<>();
            newMessages.add(newMessage);
            notifyAdd(newMessages);
        }
    }

    private void notifyAdd(final List<Message> newMessages) {
        if (newMessages != null && !newMessages.isEmpty()) {
            // Observers are read when the runnable runs on the main thread, not when it is posted,
            // so the list at that moment is what gets notified.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (Observer o : observers) {
                        o.onNewMessages(newMessages);
                    }
                }
            });
        }
    }

    private void notifyUpdate(final Message message) {
        if (message != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (Observer o : observers) {
                        o.onMessageUpdated(message);
                    }
                }
            });
        }
    }

    private void notifyDelete(final Message message) {
        if (message != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (Observer o : observers) {
                        o.onMessageDeleted(message);
                    }
                }
            });
        }
    }

    private void notifyAllRead(final String ticketId) {
        // Unlike the other notify methods this one has no null check, so even a null ticket id is
        // passed on to every observer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Observer o : observers) {
                    o.onMessageOfTicketAllRead(ticketId);
                }
            }
        });
    }
}
