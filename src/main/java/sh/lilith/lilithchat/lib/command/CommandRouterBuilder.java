/*
 * Builds a CommandRouter by applying filters, a driver and type converters to one router as each
 * call arrives, then hands that router out. build() refuses a router without a driver, so
 * withDriver must be called first.
 */
package sh.lilith.lilithchat.lib.command;

import sh.lilith.lilithchat.lib.command.converter.BooleanConverter;
import sh.lilith.lilithchat.lib.command.converter.Converter;
import sh.lilith.lilithchat.lib.command.converter.FloatConverter;
import sh.lilith.lilithchat.lib.command.converter.IntConverter;
import sh.lilith.lilithchat.lib.command.converter.LongConverter;
import sh.lilith.lilithchat.lib.command.converter.StringConverter;
import sh.lilith.lilithchat.lib.command.filter.CommandFilter;

public final class CommandRouterBuilder
{
    private CommandRouter router;

    public CommandRouterBuilder()
    {
        this.router = new CommandRouter();
    }

    public CommandRouterBuilder withFilter(CommandFilter filter)
    {
        router.addFilter(filter);
        return this;
    }

    public CommandRouterBuilder withDriver(CommandDriver driver)
    {
        router.setDriver(driver);
        return this;
    }

    public CommandRouterBuilder withConverter(Class<?> type, Converter converter)
    {
        router.registerConverter(type, converter);
        return this;
    }

    /**
     * Registers converters for the primitive boolean, float, int and long and for String; boxed
     * types get none here.
     */
    public CommandRouterBuilder registerDefaults()
    {
        withConverter(boolean.class, new BooleanConverter());
        withConverter(float.class, new FloatConverter());
        withConverter(int.class, new IntConverter());
        withConverter(long.class, new LongConverter());
        withConverter(String.class, new StringConverter());
        return this;
    }

    public CommandRouter build()
    {
        // The same router instance is returned on every call, so later builder calls still change
        // it.
        if (router.getDriver() == null)
        {
            throw new RuntimeException("CommandRouter has no driver!");
        }
        return router;
    }
}
