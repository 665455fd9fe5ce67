/*
 * Unchecked base for router errors; every constructor goes through the three-argument form, which
 * folds the cause message and invocation into the text.
 */
package sh.lilith.lilithchat.lib.command;

@SuppressWarnings("serial")
public class RouterException  extends RuntimeException
{
    protected RouterException()
    {
        this("", null, null);
    }

    public RouterException(String msg)
    {
        this(msg, null, null);
    }

    public RouterException(Throwable cause)
    {
        this("", cause);
    }

    public RouterException(String msg, CommandRouter.Invocation invocation)
    {
        this(msg, null, invocation);
    }

    public RouterException(String msg, Throwable cause)
    {
        this(msg, cause, null);
    }

    public RouterException(String msg, Throwable cause, CommandRouter.Invocation invocation)
    {
        // Message "bad" with a cause reading "x" and no invocation gives "bad : x"; an invocation
        // adds a new line and " @ " with its toString.
        super(msg + 
                (cause == null ? "" : " : " + cause.getMessage()) +
                (invocation == null ? "" : " \n @ " + invocation.toString()), cause);
    }
}
