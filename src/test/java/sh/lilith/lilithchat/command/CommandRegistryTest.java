/*
 * Checks the shared command registry from registration to rendering: commands are parsed from JSON
 * and kept by their command string, and a serialized command span is turned back into spans over
 * message text. Replacement, lookup and rejection of bad JSON are checked on the singleton first.
 * Then a span built by hand is serialized with toJson and fed to applyCommands along with a real
 * TextView.
 */
package sh.lilith.lilithchat.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.common.ui.RemoteImageSpan;
import sh.lilith.lilithchat.lib.ui.ClickSpan;

@RunWith(RobolectricTestRunner.class)
public class CommandRegistryTest {
    @Test
    public void commandsAreKeptByCommandStringAndRenderedAsSpans() throws Exception {
        CommandRegistry registry = CommandRegistry.getInstance();
        registry.registerJson("{\"command_str\":\"/gift\",\"title\":\"Gift\",\"command_end_str\":\" \","
                + "\"list\":[{\"id\":\"1\",\"title\":\"Sword\",\"icon_url_in_chat\":\"http://i/1\"},{\"title\":\"no id\"}]}");
        // This has the same command string as the first registration, so it replaces it. The
        // malformed text on the next line is dropped without an exception.
        registry.registerJson("{\"command_str\":\"/gift\",\"title\":\"Gift 2\",\"list\":[]}");
        registry.registerJson("not json");
        assertEquals("Gift 2", registry.getCommand("/gift").title);
        // Five is the length of "/gift", the only command string registered.
        assertEquals(5, registry.getMaxCommandLength());
        assertNull(registry.getCommand("/none"));

        CommandRegistry.Command command = CommandRegistry.Command.fromJson(
                "{\"command_str\":\"/gift\",\"list\":[{\"id\":\"1\",\"title\":\"Sword\",\"icon_url_in_chat\":\"http://i/1\"},{\"title\":\"no id\"}]}");
        // The list entry without an id is left out, so only the entry with id 1 remains.
        assertEquals(1, command.items.size());
        CommandRegistry.CommandSpan span = new CommandRegistry.CommandSpan();
        span.command = command;
        span.item = command.items.get(0);
        span.startIndex = 3;
        span.endIndex = 12;

        TextView view = new TextView(Robolectric.buildActivity(Activity.class).get());
        SpannableString text = new SpannableString("hi /gift Sword!");
        // In "hi /gift Sword!" the icon covers index 3 up to 3 + 5 = 8, where 5 is the command
        // string's length. The click span runs from 8 to one past endIndex, 12 + 1 = 13.
        CharSequence out = registry.applyCommands(view, text, new JSONArray().put(span.toJson()));
        Spanned spanned = (Spanned) out;
        RemoteImageSpan[] icons = spanned.getSpans(0, text.length(), RemoteImageSpan.class);
        ClickSpan[] clicks = spanned.getSpans(0, text.length(), ClickSpan.class);
        assertEquals(1, icons.length);
        assertEquals(3, spanned.getSpanStart(icons[0]));
        assertEquals(8, spanned.getSpanEnd(icons[0]));
        assertEquals(1, clicks.length);
        assertEquals(8, spanned.getSpanStart(clicks[0]));
        assertEquals(13, spanned.getSpanEnd(clicks[0]));
    }
}
