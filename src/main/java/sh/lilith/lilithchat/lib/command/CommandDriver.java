package sh.lilith.lilithchat.lib.command;

/**
 * Base of the objects whose @Command methods a CommandRouter calls. Each method takes the
 * PageActivityProvider first, then its @Param arguments.
 */
public abstract class CommandDriver {
}
