/*
 * Routes command text to annotated driver methods by reflection. dispatch runs every filter first,
 * then parses the text as a Uri, matches its host against each driver's @Namespace and its path
 * against @Command names, and hands the match to invoke. invoke builds the argument array by
 * position: the provider goes to any PageActivityProvider parameter, and every other parameter
 * gets its @Param query value run through the converter registered for that exact parameter type.
 * Drivers, filters and converters must be registered before dispatching.
 */
package sh.lilith.lilithchat.lib.command;

import android.net.Uri;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sh.lilith.lilithchat.common.page2.PageActivityProvider;
import sh.lilith.lilithchat.lib.command.annotation.Command;
import sh.lilith.lilithchat.lib.command.annotation.Namespace;
import sh.lilith.lilithchat.lib.command.annotation.Param;
import sh.lilith.lilithchat.lib.command.converter.Converter;
import sh.lilith.lilithchat.lib.command.filter.CommandFilter;

/**
 * Calls the @Command method a command URL names: "wh://namespace/command?param=value". The
 * namespace is a driver's @Namespace name, the command a method's @Command name (default: the
 * method name); @Param arguments are converted to the parameter types by the registered converters.
 */
public class CommandRouter {
    private final List<CommandFilter> filters = new ArrayList<CommandFilter>();
    private final List<CommandDriver> drivers = new ArrayList<CommandDriver>();
    /**
     * Keyed by the exact parameter class, so int.class and Integer.class are separate keys and
     * each needs its own registration; registering the same class again replaces the earlier
     * converter.
     */
    private final Map<Class<?>, Converter> converters = new HashMap<Class<?>, Converter>();

    public void addFilter(CommandFilter filter) {
        filters.add(filter);
    }

    /** Adds a driver; each driver serves its own namespace. */
    public void setDriver(CommandDriver driver) {
        drivers.add(driver);
    }

    /**
     * Returns the first driver added, or null when none has been.
     */
    public CommandDriver getDriver() {
        return drivers.isEmpty() ? null : drivers.get(0);
    }

    public void registerConverter(Class<?> type, Converter converter) {
        converters.put(type, converter);
    }

    /** Runs the command; returns the method's result, or null when no filter lets it through. */
    public Object dispatch(PageActivityProvider provider, String command) {
        // Every filter must accept; one rejection ends the dispatch with null, and with no filters
        // every command passes.
        for (CommandFilter filter : filters) {
            if (!filter.accept(command)) {
                return null;
            }
        }
        Uri uri = Uri.parse(command);
        Invocation invocation = new Invocation(uri.getHost(), uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/", ""), command);
        // Drivers are tried in the order added; a driver whose namespace matches but has no such
        // method lets the search go on to later drivers.
        for (CommandDriver driver : drivers) {
            Namespace ns = driver.getClass().getAnnotation(Namespace.class);
            if (ns == null || !ns.name().equals(invocation.namespace)) {
                continue;
            }
            // getMethods sees only public methods, inherited ones included; the first annotated
            // one whose name matches runs, and an empty @Command name falls back to the Java
            // method name.
            for (Method method : driver.getClass().getMethods()) {
                Command c = method.getAnnotation(Command.class);
                if (c == null || !(c.name().length() > 0 ? c.name() : method.getName()).equals(invocation.command)) {
                    continue;
                }
                return invoke(driver, method, provider, uri, invocation);
            }
        }
        // Reached when no driver and method match, so an unknown command throws instead of
        // returning null.
        throw new RouterException("no command", invocation);
    }

    private Object invoke(CommandDriver driver, Method method, PageActivityProvider provider, Uri uri, Invocation invocation) {
        Class<?>[] types = method.getParameterTypes();
        Annotation[][] annotations = method.getParameterAnnotations();
        Object[] args = new Object[types.length];
        // The provider may sit at any index, not only the first.
        for (int i = 0; i < types.length; i++) {
            if (PageActivityProvider.class.isAssignableFrom(types[i])) {
                args[i] = provider;
                continue;
            }
            Param param = null;
            for (Annotation a : annotations[i]) {
                if (a instanceof Param) {
                    param = (Param) a;
                }
            }
            if (param == null) {
                // Every parameter other than the provider must carry @Param, or the call fails
                // before any argument is converted.
                throw new MethodCommandException("parameter " + i + " has no @Param", driver, method);
            }
            String value = uri.getQueryParameter(param.name());
            // An empty defaultValue means no default, so an absent key stays null; a default of ""
            // cannot be expressed.
            if (value == null && param.defaultValue().length() > 0) {
                value = param.defaultValue();
            }
            Converter converter = converters.get(types[i]);
            if (converter == null) {
                throw new MethodCommandException("no converter for " + types[i].getName(), driver, method);
            }
            try {
                // Converters only ever receive non-null text: an absent value gives null for
                // object types and convert("0") for primitives, so a missing int becomes 0 and a
                // missing boolean false. Runtime errors such as NumberFormatException become a
                // CommandException naming the parameter.
                args[i] = value == null ? (types[i].isPrimitive() ? converter.convert("0") : null) : converter.convert(value);
            } catch (RuntimeException e) {
                throw new CommandException("bad value of " + param.name(), e, invocation);
            }
        }
        try {
            return method.invoke(driver, args);
        } catch (IllegalAccessException e) {
            throw new CommandException(e, invocation);
        } catch (InvocationTargetException e) {
            // Unwraps the driver method's own exception so the CommandException carries the real
            // cause, not the reflection wrapper.
            throw new CommandException(e.getCause(), invocation);
        }
    }

    /** One dispatched command: its namespace, name and the command text. */
    public static class Invocation {
        final String namespace;
        final String command;
        final String text;

        Invocation(String namespace, String command, String text) {
            this.namespace = namespace;
            this.command = command;
            this.text = text;
        }

        @Override
        public String toString() {
            return namespace + "/" + command + " (" + text + ")";
        }
    }
}
