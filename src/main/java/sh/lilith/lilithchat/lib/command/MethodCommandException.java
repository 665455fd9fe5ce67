/*
 * Command failure tied to a reflected method: the message gets " : " and the method name, then "
 * at " and the driver class name; invocation is always null.
 */
package sh.lilith.lilithchat.lib.command;

import java.lang.reflect.Method;

@SuppressWarnings("serial")
public class MethodCommandException extends CommandException
{
	public MethodCommandException(String msg, CommandDriver driver, Method method)
	{
		this(msg, null, driver, method);
	}

	public MethodCommandException(String msg, Throwable cause, CommandDriver driver, Method method)
	{
		super(msg + 
				(method == null ? "" : " : " + method.getName()) +
				(driver == null ? "" : " at " + driver.getClass().getName()), cause, null);
	}
}
