/*
 * Turns emoji image file names such as "1f600.png" into the emoji text they stand for. A single
 * instance, built when its holder class is first touched, fills a map from file name to Unicode
 * code point. getEmoji looks up the code point and turns it into a string, and isEmoji tests a
 * string by converting every entry and comparing. The map is only written in the constructor, so
 * all later lookups read a fixed table.
 */
package sh.lilith.lilithchat.common.emoji;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EmojiMap {

    /**
     * Each key's hex part spells its value's code point, e.g. "1f600.png" holds 0x1F600 = 128512
     * and "263a.png" holds 0x263A = 9786; new entries should keep that pairing.
     */
    private Map<String, Integer> emojiCodes = new HashMap<String, Integer>();

    /**
     * Blank lines between entries only group them for reading and have no effect on lookups.
     */
    private EmojiMap() {
        emojiCodes.put("1f600.png",128512);
        emojiCodes.put("1f62c.png",128556);
        emojiCodes.put("1f601.png",128513);
        emojiCodes.put("1f602.png",128514);
        emojiCodes.put("1f603.png",128515);
        emojiCodes.put("1f604.png",128516);
        emojiCodes.put("1f605.png",128517);
        emojiCodes.put("1f606.png",128518);
        emojiCodes.put("1f607.png",128519);
        emojiCodes.put("1f609.png",128521);
        emojiCodes.put("1f60a.png",128522);
        emojiCodes.put("1f642.png",128578);
        emojiCodes.put("1f643.png",128579);
        emojiCodes.put("263a.png",9786);
        emojiCodes.put("1f60b.png",128523);
        emojiCodes.put("1f60c.png",128524);
        emojiCodes.put("1f60d.png",128525);
        emojiCodes.put("1f618.png",128536);
        emojiCodes.put("1f617.png",128535);
        emojiCodes.put("1f619.png",128537);
        emojiCodes.put("1f61a.png",128538);
        emojiCodes.put("1f61c.png",128540);
        emojiCodes.put("1f61d.png",128541);
        emojiCodes.put("1f61b.png",128539);
        emojiCodes.put("1f911.png",129297);
        emojiCodes.put("1f913.png",129299);
        emojiCodes.put("1f60e.png",128526);
        emojiCodes.put("1f917.png",129303);
        emojiCodes.put("1f60f.png",128527);


        emojiCodes.put("1f636.png",128566);
        emojiCodes.put("1f610.png",128528);
        emojiCodes.put("1f611.png",128529);
        emojiCodes.put("1f612.png",128530);
        emojiCodes.put("1f644.png",128580);
        emojiCodes.put("1f914.png",129300);

        emojiCodes.put("1f633.png",128563);
        emojiCodes.put("1f61e.png",128542);
        emojiCodes.put("1f61f.png",128543);
        emojiCodes.put("1f620.png",128544);
        emojiCodes.put("1f621.png",128545);
        emojiCodes.put("1f614.png",128532);
        emojiCodes.put("1f615.png",128533);
        emojiCodes.put("1f641.png",128577);
        emojiCodes.put("2639.png",9785);

        emojiCodes.put("1f623.png",128547);
        emojiCodes.put("1f616.png",128534);
        emojiCodes.put("1f62b.png",128555);
        emojiCodes.put("1f629.png",128553);
        emojiCodes.put("1f624.png",128548);
        emojiCodes.put("1f62e.png",128558);
        emojiCodes.put("1f631.png",128561);
        emojiCodes.put("1f628.png",128552);
        emojiCodes.put("1f630.png",128560);
        emojiCodes.put("1f62f.png",128559);
        emojiCodes.put("1f626.png",128550);
        emojiCodes.put("1f627.png",128551);
        emojiCodes.put("1f622.png",128546);
        emojiCodes.put("1f625.png",128549);
        emojiCodes.put("1f62a.png",128554);
        emojiCodes.put("1f613.png",128531);
        emojiCodes.put("1f62d.png",128557);
        emojiCodes.put("1f635.png",128565);
        emojiCodes.put("1f632.png",128562);
        emojiCodes.put("1f910.png",129296);
        emojiCodes.put("1f637.png",128567);
        emojiCodes.put("1f912.png",129298);
        emojiCodes.put("1f915.png",129301);
        emojiCodes.put("1f634.png",128564);
        emojiCodes.put("1f4a4.png",128164);
        emojiCodes.put("1f4a9.png",128169);
        emojiCodes.put("1f608.png",128520);
        emojiCodes.put("1f47f.png",128127);
        emojiCodes.put("1f479.png",128121);
        emojiCodes.put("1f47a.png",128122);
        emojiCodes.put("1f480.png",128128);
        emojiCodes.put("1f47b.png",128123);
        emojiCodes.put("1f47d.png",128125);
        emojiCodes.put("1f916.png",129302);
        emojiCodes.put("1f63a.png",128570);
        emojiCodes.put("1f638.png",128568);
        emojiCodes.put("1f639.png",128569);
        emojiCodes.put("1f63b.png",128571);
        emojiCodes.put("1f63c.png",128572);
        emojiCodes.put("1f63d.png",128573);
        emojiCodes.put("1f640.png",128576);
        emojiCodes.put("1f63f.png",128575);
        emojiCodes.put("1f63e.png",128574);

        emojiCodes.put("1f64c.png",128588);
        emojiCodes.put("1f44f.png",128079);
        emojiCodes.put("1f44b.png",128075);
        emojiCodes.put("1f44d.png",128077);
        emojiCodes.put("1f44e.png",128078);
        emojiCodes.put("1f44a.png",128074);
        emojiCodes.put("270a.png",9994);
        emojiCodes.put("270c.png",9996);
        emojiCodes.put("1f44c.png",128076);
        emojiCodes.put("270b.png",9995);
        emojiCodes.put("1f450.png",128080);
        emojiCodes.put("1f4aa.png",128170);
        emojiCodes.put("1f64f.png",128591);
        emojiCodes.put("261d.png",9757);
        emojiCodes.put("1f446.png",128070);
        emojiCodes.put("1f447.png",128071);
        emojiCodes.put("1f448.png",128072);
        emojiCodes.put("1f449.png",128073);
        emojiCodes.put("1f595.png",128405);
        emojiCodes.put("1f590.png",128400);
        emojiCodes.put("1f918.png",129304);
        emojiCodes.put("1f596.png",128406);
        emojiCodes.put("270d.png",9997);
        emojiCodes.put("1f485.png",128133);
        emojiCodes.put("1f444.png",128068);
        emojiCodes.put("1f445.png",128069);
        emojiCodes.put("1f442.png",128066);
        emojiCodes.put("1f443.png",128067);
        emojiCodes.put("1f441.png",128065);
        emojiCodes.put("1f440.png",128064);
        emojiCodes.put("1f919.png",129305);
        emojiCodes.put("1f91a.png",129306);
        emojiCodes.put("1f91b.png",129307);
        emojiCodes.put("1f91c.png",129308);
        emojiCodes.put("1f91d.png",129309);
        emojiCodes.put("1f91e.png",129310);

    }
    /**
     * The JVM initializes this holder, and so builds the map, on the first getInstance call; class
     * initialization makes the filled map visible to every thread.
     */
    private static class EmojiHolder {
        private static final EmojiMap INSTANCE = new EmojiMap();

    }
    public static final EmojiMap getInstance() {
        return EmojiHolder.INSTANCE;
    }

    /**
     * The key must be one of the map's file names: a missing key yields null, and unboxing it into
     * codePointToEmoji's int parameter throws NullPointerException.
     */
    public String getEmoji(String key){
        return codePointToEmoji( emojiCodes.get(key));
    }

    /**
     * Character.toChars gives a surrogate pair for code points above 0xFFFF, so 128512 becomes a
     * two-char string while 9786 fits in one char.
     */
    private String codePointToEmoji(int unicode) {
        String unicodeString = null;
        if (unicode == 9757){
            // U+261D gets the emoji variation selector (U+FE0F) appended
            unicodeString = new String(Character.toChars(unicode)) +  new String(Character.toChars(65039));
        }else{
            unicodeString = new String(Character.toChars(unicode));
        }
        return unicodeString;
    }

    /**
     * Rebuilds the string for every entry on each call, so cost grows with the map size; the match
     * must be exact, so text holding an emoji plus other characters returns false, as does null.
     */
    public boolean isEmoji(String s){

        Set<String> set = emojiCodes.keySet();
        for (Iterator<String> iterator = set.iterator(); iterator
                .hasNext();) {
            String e = iterator.next();
            // The entry for 261d yields the base character followed by U+FE0F, so a lone U+261D
            // without that selector is not matched.
            String string = getEmoji(e);
            if(string.equals(s)){
                return true;
            }
        }
        return false;
    }
}
