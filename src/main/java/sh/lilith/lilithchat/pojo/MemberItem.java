/*
 * Plain in-memory contact for lists and pickers, which MemberItemComparator orders by initial and
 * then by nickname.
 */
package sh.lilith.lilithchat.pojo;

/** A contact in the friend list or a member picked for a group. */
public class MemberItem {
    public long uid;
    public String nickname;
    public String avatarUrl;
    public String avatarFrameUrl;
    public String signature;
    /** Section letter of the A-Z list, '#' for names without a letter. */
    public char initial;
}
