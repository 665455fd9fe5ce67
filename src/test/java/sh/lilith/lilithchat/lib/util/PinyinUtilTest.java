/*
 * Checks that PinyinUtil turns hanzi into uppercase pinyin with no separators, uppercases Latin
 * letters and keeps digits, and that getInitial gives an uppercase initial for both kinds of
 * character.
 */
package sh.lilith.lilithchat.lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinyinUtilTest {
    @Test
    public void hanziBecomePinyinOthersStay() {
        assertEquals("ZHANGSAN", PinyinUtil.toPinyin("张三"));
        assertEquals("LIA1", PinyinUtil.toPinyin("李a1"));
        assertEquals('Z', PinyinUtil.getInitial('张'));
        assertEquals('W', PinyinUtil.getInitial('w'));
    }
}
