/*
 * In-memory entry of the mention picker, carrying the section letter the list is grouped by.
 */
package sh.lilith.lilithchat.pojo;

/** A member of a group or channel in the @-mention picker. */
public class GroupMemberItem {
    public long uid;
    public String nickname;
    public String avatarUrl;
    /** Section letter of the A-Z list. */
    public char sortLetter;
}
