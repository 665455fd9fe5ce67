/*
 * Classifies each char of the input. Han chars become PINYIN tokens of their own, with a
 * transliterated target. Consecutive non-Han chars of the same class, ASCII or other, merge into
 * one token whose target equals its source. For example, "ab中c" gives a LATIN "ab", a PINYIN token
 * for the Han char, and a LATIN "c".
 */
package sh.lilith.lilithchat.lib.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * Splits text into tokens: each Han character becomes a PINYIN token with its pinyin (upper case,
 * without tones), runs of other characters stay as LATIN or UNKNOWN tokens.
 */
public class PinyinConverter {
    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        public int type;
        public String source;
        public String target;

        Token(int type, String source, String target) {
            this.type = type;
            this.source = source;
            this.target = target;
        }
    }

    private static final PinyinConverter INSTANCE = new PinyinConverter();
    /**
     * Chains three ICU transforms: Han to Latin with name readings, Latin to plain ASCII, and
     * everything to upper case.
     */
    private final Transliterator transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Any-Upper");

    public static PinyinConverter getInstance() {
        return INSTANCE;
    }

    public ArrayList<Token> tokenize(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        if (input == null) {
            return tokens;
        }
        StringBuilder run = new StringBuilder();
        // 0 means no run has started yet. The first non-Han char sets it.
        int runType = 0;
        for (int i = 0; i < input.length(); i++) {
            Token t = getToken(input.charAt(i));
            if (t.type == Token.PINYIN) {
                // A Han char ends any pending run, so run order is kept around it.
                if (run.length() > 0) {
                    tokens.add(new Token(runType, run.toString(), run.toString()));
                    run.setLength(0);
                }
                tokens.add(t);
            } else {
                // A change between ASCII and non-ASCII ends the current run.
                if (run.length() > 0 && runType != t.type) {
                    tokens.add(new Token(runType, run.toString(), run.toString()));
                    run.setLength(0);
                }
                runType = t.type;
                run.append(t.source);
            }
        }
        if (run.length() > 0) {
            tokens.add(new Token(runType, run.toString(), run.toString()));
        }
        return tokens;
    }

    /**
     * Synchronized so that threads share the single transliterator one at a time.
     */
    public synchronized Token getToken(char c) {
        String source = String.valueOf(c);
        // Chars are checked one at a time, so a character outside the BMP arrives as two surrogate
        // halves. Each half has no Han script and becomes an UNKNOWN token.
        if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
            return new Token(Token.PINYIN, source, transliterator.transliterate(source).trim());
        }
        return new Token(c < 128 ? Token.LATIN : Token.UNKNOWN, source, source);
    }
}
