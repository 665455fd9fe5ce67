/*
 * Checks that the shared emoji map turns an image file name into its emoji string; the file name
 * is a hexadecimal code point plus .png. It also checks that the map recognizes only exact emoji
 * strings.
 */
package sh.lilith.lilithchat.common.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmojiMapTest {
    @Test
    public void fileNamesTurnIntoEmojiStrings() {
        EmojiMap map = EmojiMap.getInstance();
        // Code points above 0xFFFF come back as a surrogate pair, which Character.toChars builds
        // for the comparison.
        assertEquals(new String(Character.toChars(0x1F600)), map.getEmoji("1f600.png"));
        assertEquals("\u263a", map.getEmoji("263a.png"));
        assertTrue(map.isEmoji(new String(Character.toChars(0x1F602))));
        assertFalse(map.isEmoji("a"));
    }

    @Test
    public void raisedIndexFingerCarriesTheEmojiSelector() {
        EmojiMap map = EmojiMap.getInstance();
        assertEquals("\u261d\ufe0f", map.getEmoji("261d.png"));
        assertTrue(map.isEmoji("\u261d\ufe0f"));
        // Without the trailing U+FE0F selector the same character is not matched, so the lookup is
        // on the whole string.
        assertFalse(map.isEmoji("\u261d"));
    }
}
