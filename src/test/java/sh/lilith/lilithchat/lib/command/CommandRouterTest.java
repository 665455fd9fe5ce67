package sh.lilith.lilithchat.lib.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.common.page2.PageActivityProvider;
import sh.lilith.lilithchat.lib.command.annotation.Command;
import sh.lilith.lilithchat.lib.command.annotation.Namespace;
import sh.lilith.lilithchat.lib.command.annotation.Param;
import sh.lilith.lilithchat.lib.command.filter.CommandFilter;

@RunWith(RobolectricTestRunner.class)
public class CommandRouterTest {
    @Namespace(name = "common")
    public static class Common extends CommandDriver {
        @Command(name = "sum")
        public int sum(PageActivityProvider p, @Param(name = "a") int a, @Param(name = "b", defaultValue = "10") int b) {
            return a + b;
        }

        @Command
        public String echo(PageActivityProvider p, @Param(name = "text") String text, @Param(name = "loud") boolean loud) {
            return loud ? text.toUpperCase() : text;
        }
    }

    @Namespace(name = "page")
    public static class Page extends CommandDriver {
        @Command(name = "close")
        public String close(PageActivityProvider p) {
            return "closed";
        }
    }

    private final CommandRouter router = new CommandRouterBuilder().withFilter(new CommandFilter())
            .registerDefaults().withDriver(new Common()).withDriver(new Page()).build();

    @Test
    public void routesEachNamespaceToItsDriver() {
        assertEquals(5, router.dispatch(null, "wh://common/sum?a=2&b=3"));
        // b is absent, so its default of 10 applies: 4 + 10 = 14.
        assertEquals(14, router.dispatch(null, "wh://common/sum?a=4"));
        assertEquals("HI", router.dispatch(null, "wh://common/echo?text=hi&loud=true"));
        // The second driver is not lost when a first one is set (BridgeHost adds two).
        assertEquals("closed", router.dispatch(null, "wh://page/close"));
    }

    @Test
    public void rejectsForeignSchemesAndUnknownCommands() {
        // A scheme other than wh gives null rather than an exception.
        assertNull(router.dispatch(null, "http://common/sum?a=1"));
        // A command name with no matching method fails with RouterException.
        try {
            router.dispatch(null, "wh://common/missing");
            fail();
        } catch (RouterException expected) {
        }
        // The command exists, but x cannot be converted to the int parameter a, so the failure is
        // a CommandException instead.
        try {
            router.dispatch(null, "wh://common/sum?a=x");
            fail();
        } catch (CommandException expected) {
        }
    }
}
