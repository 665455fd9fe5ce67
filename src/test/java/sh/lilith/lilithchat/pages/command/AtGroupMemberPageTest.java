/*
 * Reaches the private SectionComparator of AtGroupMemberPage through reflection and checks its
 * order. Members sort by sortLetter ascending, members with '#' go after all letters, and two
 * members with the same letter compare as equal whatever their names.
 */
package sh.lilith.lilithchat.pages.command;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

import sh.lilith.lilithchat.pojo.GroupMemberItem;

public class AtGroupMemberPageTest {
    private static GroupMemberItem member(String name, char letter) {
        GroupMemberItem item = new GroupMemberItem();
        item.nickname = name;
        item.sortLetter = letter;
        return item;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void membersSortByLetterWithOthersLastAndEqualLettersCompareEqual() throws Exception {
        // SectionComparator is an inner class, so its constructor takes the enclosing page.
        // Passing null for that page shows compare does not use it.
        Constructor<?> ctor = Class.forName("sh.lilith.lilithchat.pages.command.AtGroupMemberPage$SectionComparator")
                .getDeclaredConstructor(AtGroupMemberPage.class);
        ctor.setAccessible(true);
        Comparator<GroupMemberItem> comparator = (Comparator<GroupMemberItem>) ctor.newInstance((Object) null);

        assertEquals(0, comparator.compare(member("1a", '#'), member("2b", '#')));

        List<GroupMemberItem> members = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            // Every third member (i divisible by 3) gets '#', which makes 14 of the 40. The rest
            // count down from 'Z': i = 1 gives 'Y', i = 2 gives 'X', and i = 26 wraps back to 'Z'.
            members.add(member("m" + i, i % 3 == 0 ? '#' : (char) ('Z' - i % 26)));
        }
        Collections.sort(members, comparator);
        // Letters must never decrease between neighbours, and once a '#' appears, every later
        // member must be '#'.
        for (int i = 1; i < members.size(); i++) {
            char prev = members.get(i - 1).sortLetter;
            char cur = members.get(i).sortLetter;
            if (prev == '#') {
                assertEquals('#', cur);
            } else if (cur != '#') {
                assertEquals(true, prev <= cur);
            }
        }
        // the sort is stable within a letter
        assertEquals("m0", members.get(members.size() - 14).nickname);
    }
}
