/*
 * Rejects null and any text not starting with the exact lowercase prefix; the check is
 * case-sensitive.
 */
package sh.lilith.lilithchat.lib.command.filter;

/** Lets a command through to the router only when it uses the bridge scheme "wh://". */
public class CommandFilter {
    public boolean accept(String command) {
        return command != null && command.startsWith("wh://");
    }
}
