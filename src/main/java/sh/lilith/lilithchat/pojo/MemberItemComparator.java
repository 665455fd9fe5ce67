/*
 * Orders contacts for sectioned lists by their initial first and by nickname only within a
 * section.
 */
package sh.lilith.lilithchat.pojo;

import java.util.Comparator;

/** A-Z by section letter with '#' last, then by nickname. */
public class MemberItemComparator implements Comparator<MemberItem> {
    @Override
    public int compare(MemberItem a, MemberItem b) {
        if (a.initial != b.initial) {
            // '#' sorts after every letter; other initials compare by char code, so 'B' (66) comes
            // before 'C' (67).
            if (a.initial == '#') return 1;
            if (b.initial == '#') return -1;
            return a.initial < b.initial ? -1 : 1;
        }
        // A null nickname compares as empty, which places it first within its section without
        // throwing.
        String na = a.nickname == null ? "" : a.nickname;
        String nb = b.nickname == null ? "" : b.nickname;
        return na.compareToIgnoreCase(nb);
    }
}
