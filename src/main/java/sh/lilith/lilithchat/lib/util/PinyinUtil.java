/*
 * Turns text into upper-case pinyin strings and initials using the shared PinyinConverter
 * instance.
 */
package sh.lilith.lilithchat.lib.util;

import java.util.ArrayList;

/**
 * Utility class for getting Pinyin of Chinese charactors.
 */
public class PinyinUtil {

    public static String toPinyin(String name) {
        ArrayList<PinyinConverter.Token> arrayList = PinyinConverter.getInstance().tokenize(name);
        // 转成一个字符串
        StringBuilder py = new StringBuilder("");
        // A null or empty token list gives "".
        if (arrayList != null && arrayList.size() > 0) {
            for (PinyinConverter.Token obj : arrayList) {
                // 类型为2的token取转换结果，其余取原文
                if (2 == obj.type) {
                    py.append(obj.target);
                } else {
                    py.append(obj.source);
                }
            }
        }
        return py.toString().toUpperCase();
    }

    public static char getInitial(char name) {
        PinyinConverter.Token pinyinInfo = PinyinConverter.getInstance().getToken(name);
        // Needs a token with a non-empty target for the character; otherwise this line throws.
        return Character.toUpperCase(pinyinInfo.target.charAt(0));
    }
}
