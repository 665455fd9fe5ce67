/*
 * Router exception for failed commands, carrying the cause and invocation; the short constructor
 * uses an empty message.
 */
package sh.lilith.lilithchat.lib.command;

public class CommandException  extends RouterException
{
    public CommandException(Throwable cause, CommandRouter.Invocation invocation)
    {
        super("", cause, invocation);
    }

    public CommandException(String msg, Throwable cause, CommandRouter.Invocation invocation)
    {
        super(msg, cause, invocation);
    }
}
