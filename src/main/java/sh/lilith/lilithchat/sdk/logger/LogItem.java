/*
 * Stores one log record as a row of the chat_logger table through ActiveAndroid, holding a type, a
 * time stamp and a text, and lets it be passed in a Parcel. The nested builder gathers records
 * read from storage and turns them into one JSON upload body: the caller's parameters first, then
 * fixed device and environment fields, then a content array made by parsing each record's text as
 * JSON. After an upload succeeds, the same builder's collectIds gives the database ids of those
 * records so they can be deleted.
 */
package sh.lilith.lilithchat.sdk.logger;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.jni.AccessManager;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.DeviceUtil;

@Table(name = "chat_logger")
public class LogItem extends Model implements Parcelable {
    @Column(name = "type")
    private int type;

    @Column(name = "timestamp")
    private long timeStamp;

    @Column(name = "text")
    private String text;

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Fields are read in the order type, timeStamp, text, which must match writeToParcel; changing
     * one order without the other shifts every field.
     */
    private LogItem(Parcel source) {
        type = source.readInt();
        timeStamp = source.readLong();
        text = source.readString();
    }

    public static final Creator<LogItem> CREATOR = new Creator<LogItem>() {
        @Override
        public LogItem createFromParcel(Parcel source) {
            return new LogItem(source);
        }

        @Override
        public LogItem[] newArray(int size) {
            return new LogItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeLong(timeStamp);
        dest.writeString(text);
    }

    /**
     * A public no-argument constructor is kept beside the private Parcel one, so a record can be
     * made empty and filled through the setters.
     */
    public LogItem() {

    }

    public static class LogPayloadBuilder {
        /**
         * Held weakly so the builder never keeps a Context alive; once it is collected,
         * buildPayload leaves out every field that needs a Context.
         */
        private WeakReference<Context> contextRef = null;
        /**
         * The synchronized wrapper locks each single call such as addAll, but the for-each loops
         * in buildPayload and collectIds run outside that lock.
         */
        private final List<LogItem> items = Collections.synchronizedList(new ArrayList<LogItem>());

        public LogPayloadBuilder(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        /**
         * A null or empty list is ignored; returning this allows the call to be chained after the
         * constructor.
         */
        public LogPayloadBuilder addItems(List<LogItem> newItems) {
            if (null != newItems && !newItems.isEmpty()) {
                items.addAll(newItems);
            }
            return this;
        }

        public JSONObject buildPayload(Map<String, String> params) {
            // With no items the result is null, which LogReporter takes as nothing to send.
            if (items.isEmpty()) {
                return null;
            }
            JSONObject payload = new JSONObject();
            try {
                // Caller parameters go in first, so a fixed key written below replaces a parameter
                // of the same name; for example, a parameter os_type is overwritten with android.
                if (null != params && !params.isEmpty()) {
                    Set<String> keys = params.keySet();
                    for (String key : keys) {
                        payload.put(key, params.get(key));
                    }
                }

                payload.put("version", 1);
                payload.put("game_id", "");
                payload.put("idfa", "");
                payload.put("os_type", "android");
                payload.put("os_version", DeviceInfo.getOsVersion());
                payload.put("device_model", DeviceInfo.getDeviceModel());
                payload.put("client_type", "game");
                payload.put("env_id", AccessManager.getInstance().getEnvId());
                payload.put("access_type", AccessManager.getInstance().getAccessType());

                Context context = null;
                if (null != contextRef) {
                    context = contextRef.get();
                }
                // The package, app version, device id and language fields are present only while
                // the Context is still reachable.
                if (null != context) {
                    payload.put("package_name", context.getPackageName());
                    payload.put("app_version", DeviceInfo.getAppVersion(context));
                    payload.put("android_id", DeviceUtil.getAndroidId(context));
                    payload.put("google_aid", "");
                    payload.put("lang", DeviceInfo.getLanguage(context));
                }

                //put content here
                JSONArray content = new JSONArray();
                String itemText;
                // Duplicates are dropped by exact text: two records with the same text give one
                // content entry, yet both ids still come back from collectIds, so both are deleted
                // after a successful send.
                Set<String> uniques = new HashSet<String>();
                for (LogItem item : items) {
                    if (null == item) {
                        continue;
                    }
                    itemText = item.getText();
                    if (!TextUtils.isEmpty(itemText) && !uniques.contains(itemText)) {
                        try {
                            content.put(new JSONObject(itemText));
                            uniques.add(itemText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                payload.put("content", content);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return payload;
        }

        /**
         * Returns null when no items were added; otherwise every non-null item's id is included,
         * also those left out of content.
         */
        public Set<Long> collectIds() {
            if (items.isEmpty()) {
                return null;
            }
            Set<Long> ids = new HashSet<Long>();
            for (LogItem item : items) {
                if (null != item) {
                    ids.add(item.getId());
                }
            }
            return ids;
        }
    }
}
