/*
 * Keeps a process-wide registry of chat commands keyed by their command string and turns command
 * references in message text into styled spans. Commands are registered from JSON. applyCommands
 * reads span descriptions of the shape that CommandSpan.toJson writes and marks up a Spannable in
 * place. Each description gets a remote icon over the command string and a click span over the
 * rest. Tapping the click span sends a small JSON payload through NativeNotifier. Command and
 * CommandItem also convert to React maps for the JS side.
 */
package sh.lilith.lilithchat.command;

import android.text.Spannable;
import android.text.Spanned;
import android.widget.TextView;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.ui.RemoteImageSpan;
import sh.lilith.lilithchat.lib.ui.ClickSpan;
import sh.lilith.lilithchat.react.MapConvertible;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.sdk.NativeNotifier;

public class CommandRegistry {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile CommandRegistry instance = null;

    public static CommandRegistry getInstance() {
        if (instance == null) {
            synchronized (CommandRegistry.class) {
                if (instance == null) {
                    instance = new CommandRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Registering a command string a second time replaces the earlier command; maxCommandLength
     * only ever grows, as nothing is removed.
     */
    private final Map<String, Command> commands;
    private int maxCommandLength;

    private CommandRegistry() {
        this.commands = new HashMap<>();
        this.maxCommandLength = 0;
    }

    public List<String> getCommandStrings() {
        // Returns a new list in the HashMap's iteration order, which is unspecified.
        List<String> commandStrings = new ArrayList<>();
        commandStrings.addAll(commands.keySet());
        return commandStrings;
    }

    public List<Command> getCommands() {
        List<Command> commands = new ArrayList<>();
        for (String key : this.commands.keySet()) {
            commands.add(this.commands.get(key));
        }
        return commands;
    }

    public void register(Command command) {
        // Null commands and commands without a command string are ignored, which also covers JSON
        // that failed to parse.
        if (command != null && command.commandStr != null) {
            this.commands.put(command.commandStr, command);
            this.maxCommandLength = Math.max(this.maxCommandLength, command.commandStr.length());
        }
    }

    public Command getCommand(String commandStr) {
        if (commandStr != null) {
            return commands.get(commandStr);
        }

        return null;
    }

    public int getMaxCommandLength() {
        return maxCommandLength;
    }

    /**
     * Returns text unchanged when there are no span descriptions or the text is not Spannable;
     * otherwise the spans are set on text itself and that same object is returned.
     */
    public CharSequence applyCommands(final TextView textView, CharSequence text, JSONArray commandSpans) {
        if (commandSpans == null || commandSpans.length() == 0) {
            return text;
        }

        if (text == null || !(text instanceof Spannable)) {
            return text;
        }

        Spannable spannable = (Spannable) text;

        for (int i = 0; i < commandSpans.length(); ++i) {
            JSONObject commandSpanJson = commandSpans.optJSONObject(i);
            if (commandSpanJson == null) {
                continue;
            }

            String commandStr = commandSpanJson.optString("commandStr");
            String commandEndStr = commandSpanJson.optString("commandEndStr");
            String commandItemId = commandSpanJson.optString("id");
            String commandTitle = commandSpanJson.optString("title");
            String commandIconURL = commandSpanJson.optString("iconURL");
            String extContent = commandSpanJson.optString("gameContent");
            // A missing index defaults to -1, which fails the range check below, so that entry is
            // skipped.
            int startIndex = commandSpanJson.optInt("startIndex", -1);
            int endIndex = commandSpanJson.optInt("endIndex", -1);

            if (commandStr != null && commandEndStr != null &&
                    commandItemId != null && commandTitle != null &&
                    startIndex >= 0 && endIndex >= 0 &&
                    commandIconURL != null && textView != null) {
                // The icon covers [startIndex, startIndex + commandStr length); with startIndex 3
                // and a five-character command it spans 3 to 8, so the text needs at least 8
                // characters.
                if (commandStr.length() + startIndex <= spannable.length()) {
                    RemoteImageSpan commandIconSpan = new RemoteImageSpan(textView, textView.getContext(), R.drawable.lilithchat_sdk_icon_blank, 0, commandIconURL);
                    // Caps the icon at 1.5 times the text size, for example 60 px for 40 px text.
                    commandIconSpan.setMaxHeight((int)(textView.getTextSize() * 1.5f));
                    spannable.setSpan(commandIconSpan, startIndex, startIndex + commandStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // endIndex is inclusive, so the end is endIndex + 1; in the example above, an
                // endIndex of 12 gives a click span from 8 to 13. Whenever this check passes, the
                // icon check above passed as well.
                if (endIndex + 1 <= spannable.length() && startIndex + commandStr.length() <= endIndex + 1) {
                    JSONObject cmdJson = new JSONObject();
                    try {
                        cmdJson.put("command_str", commandStr);
                        cmdJson.put("id", commandItemId);
                        cmdJson.put("ext_content", extContent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The click payload holds the command string, item id and extra content, and
                    // is sent as raw text when tapped.
                    ClickSpan clickSpan = new ClickSpan(cmdJson.toString(), new ClickSpan.OnClickListener() {
                        @Override
                        public void onClick(String data) {
                            NativeNotifier.sendRawContent(data);
                        }
                    });
                    // The click span starts right after the icon span, so the two never overlap.
                    // It is applied only when it starts no later than it ends.
                    spannable.setSpan(clickSpan, startIndex + commandStr.length(), endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return spannable;
    }

    public static class CommandItem implements MapConvertible {
        public String id;
        public String title;
        public String subTitle;
        public String iconURL;
        public String iconURLInChat;
        public String extContent;

        /**
         * Returns null when json is null or has no "id"; any other field whose key is absent stays
         * null.
         */
        public static CommandItem fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }

            String cmdItemId = null;
            if (json.has("id")) {
                cmdItemId = json.optString("id");
            }

            if (cmdItemId == null) {
                return null;
            }

            CommandItem item = new CommandItem();
            item.id = cmdItemId;

            if (json.has("title")) {
                item.title = json.optString("title");
            }

            if (json.has("sub_title")) {
                item.subTitle = json.optString("sub_title");
            }

            if (json.has("icon_url")) {
                item.iconURL = json.optString("icon_url");
            }

            if (json.has("icon_url_in_chat")) {
                item.iconURLInChat = json.optString("icon_url_in_chat");
            }

            if (json.has("ext_content")) {
                item.extContent = json.optString("ext_content");
            }

            return item;
        }

        @Override
        public WritableMap toMap() {
            // Returns null when no React map can be created; the output keys are camelCase, while
            // fromJson reads snake_case keys.
            WritableMap map = ReactMapFactory.createMap();
            if (map == null) {
                return null;
            }

            map.putString("id", id);
            map.putString("title", title);
            map.putString("subTitle", subTitle);
            map.putString("iconURL", iconURL);
            map.putString("iconURLInChat", iconURLInChat);
            map.putString("extContent", extContent);
            return map;
        }
    }

    public static class Command implements MapConvertible {
        public String title;
        public String commandStr;
        public String commandEndStr;
        public String commandIconURL;
        public final List<CommandItem> items;

        public Command() {
            this.items = new ArrayList<>();
        }

        /**
         * Text that fails to parse leaves jsonObject null, so the call below returns null.
         */
        public static Command fromJson(String json) {
            if (json == null) {
                return null;
            }

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return fromJson(jsonObject);
        }

        /**
         * A command needs "command_str"; list entries that fail CommandItem.fromJson are dropped.
         */
        public static Command fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }

            String cmdStr = null;
            if (json.has("command_str")) {
                cmdStr = json.optString("command_str");
            }

            if (cmdStr == null) {
                return null;
            }

            Command command = new Command();
            command.commandStr = cmdStr;

            if (json.has("title")) {
                command.title = json.optString("title");
            }

            if (json.has("command_end_str")) {
                command.commandEndStr = json.optString("command_end_str");
            }

            if (json.has("command_icon_url")) {
                command.commandIconURL = json.optString("command_icon_url");
            }

            if (json.has("list")) {
                JSONArray list = json.optJSONArray("list");
                if (list != null && list.length() > 0) {
                    for (int i = 0; i < list.length(); ++i) {
                        CommandItem item = CommandItem.fromJson(list.optJSONObject(i));
                        if (item != null) {
                            command.items.add(item);
                        }
                    }
                }
            }

            return command;
        }

        @Override
        public WritableMap toMap() {
            WritableMap map = ReactMapFactory.createMap();
            if (map == null) {
                return null;
            }

            map.putString("title", title);
            map.putString("commandStr", commandStr);
            map.putString("commandEndStr", commandEndStr);
            map.putString("commandIconURL", commandIconURL);

            WritableArray array = ReactMapFactory.createArray();
            // When no array can be created, the "list" key is left out entirely.
            if (array != null) {
                for (CommandItem item : items) {
                    array.pushMap(item.toMap());
                }
                map.putArray("list", array);
            }
            return map;
        }
    }

    public static class CommandSpan {
        public Command command;
        public CommandItem item;

        public int startIndex;
        public int endIndex;

        /**
         * Writes exactly the keys that applyCommands reads back, filling "iconURL" from
         * iconURLInChat and "gameContent" from extContent; returns null if command or item is
         * missing.
         */
        public JSONObject toJson() {
            if (command == null || item == null) {
                return null;
            }

            JSONObject json = new JSONObject();
            try {
                json.put("commandStr", command.commandStr);
                json.put("commandEndStr", command.commandEndStr);
                json.put("id", item.id);
                json.put("title", item.title);
                json.put("iconURL", item.iconURLInChat);
                json.put("gameContent", item.extContent);
                json.put("startIndex", startIndex);
                json.put("endIndex", endIndex);
                return json;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public void registerJson(String json) {
        // Malformed JSON, or JSON without "command_str", yields null, which register ignores.
        register(Command.fromJson(json));
    }
}
